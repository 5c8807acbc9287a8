/*
 * Covers the playlist from end to end. It adds and removes episodes from home rows and from the
 * player, lists them in the Playlist screen and in the player, and plays them with previous and
 * next. It also reloads the list offline and removes an entry after a confirmation. Membership
 * lives in the "f_playlist" preferences, keyed by title. The application's audioPlayerView and the
 * AudioPlayer instance carry playback state through each step. openPlaylist, tap and pull are
 * public or package helpers that other tests can reuse.
 */
package com.nornetra.bbclearningenglish.main;

import static com.nornetra.bbclearningenglish.audioplayer.PlayerTest.COFFEE;
import static com.nornetra.bbclearningenglish.audioplayer.PlayerTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.audioplayer.AudioPlayer;
import com.nornetra.bbclearningenglish.audioplayer.AudioTrack;
import com.nornetra.bbclearningenglish.audioplayer.JcPlayerView;
import com.nornetra.bbclearningenglish.audioplayer.PlayerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest extends AppTestSupport {

    /**
     * This address serves the second episode's audio and is compared with the path of the player's
     * second track.
     */
    public static final String SLEEP = "http://127.0.0.1:8081/audio/more-sleep.mp3";

    /** Opens the Playlist screen from the drawer and waits for its rows. */
    public static RecyclerView openPlaylist(MainActivity main, int rows) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_playlist, 0);
        idle(350);
        RecyclerView list = main.findViewById(R.id.content).findViewById(R.id.recyclerview);
        // The wait requires both the row count and a laid-out holder for the last row, because tap
        // reads holders by position and would fail on an unlaid row.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows
                && list.findViewHolderForAdapterPosition(rows - 1) != null);
        return list;
    }

    public static void tap(RecyclerView list, int row, int button) {
        // A button of 0 means the row itself is tapped. Any other value is the id of a child view
        // inside that row.
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        (button == 0 ? item : item.findViewById(button)).performClick();
        idle(500);
    }

    /** A pull on the list: under Robolectric the spinner's animation never ends, so its listener is called. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // This repeats the reflection used by HomeListTest.pullToRefresh.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void playlistIsToggledListedPlayedRefreshedAndEdited() throws Exception {
        ParseApplication app = PlayerTest.app();
        SharedPreferences prefs = app.getSharedPreferences("f_playlist", 0);
        MainActivity main = PlayerTest.home().get();
        RecyclerView home = main.findViewById(R.id.recyclerview);
        // Row 2 is clicked twice, which adds it and then takes it out again. Only the titles of
        // rows 0 and 1 remain stored.
        for (int row : new int[] {0, 1, 2, 2}) {
            home.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btnPlaylist).performClick();
        }
        assertEquals(new HashSet<>(Arrays.asList("Coffee culture around the world", "Why we need more sleep")),
                prefs.getAll().keySet());
        PlayerTest.open(main, 2);
        // The player's playlist button toggles the same preference: once on, once off.
        app.audioPlayerView.playlistButton.performClick();
        assertTrue(prefs.contains("The secret life of city gardens"));
        app.audioPlayerView.playlistButton.performClick();
        assertFalse(prefs.contains("The secret life of city gardens"));

        // Newest first, in the player in the same order, with the episode-only buttons hidden.
        RecyclerView list = openPlaylist(main, 2);
        JcPlayerView player = app.audioPlayerView;
        List<AudioTrack> tracks = player.getMyPlaylist();
        assertEquals(COFFEE, tracks.get(0).getPath());
        assertEquals(SLEEP, tracks.get(1).getPath());
        for (View button : new View[] {player.favoriteButton, player.downloadButton, player.shareButton}) {
            assertFalse(button.isEnabled());
            // The hidden buttons are both disabled and fully transparent.
            assertEquals(0f, button.getAlpha(), 0f);
        }
        media(COFFEE, 60000);
        media(SLEEP, 60000);
        // Tapping row 1 plays the player's second track, the same AudioTrack object, not a copy
        // with the same path.
        tap(list, 1, 0);
        assertTrue(player.isPlaying());
        assertSame(tracks.get(1), AudioPlayer.getInstance().getCurrentTrack());
        // Previous from index 1 moves to index 0, and next returns to 1. Playback keeps going
        // through both moves.
        player.previousButton.performClick();
        idle(500);
        assertSame(tracks.get(0), AudioPlayer.getInstance().getCurrentTrack());
        player.nextButton.performClick();
        idle(500);
        assertSame(tracks.get(1), AudioPlayer.getInstance().getCurrentTrack());
        assertTrue(player.isPlaying());

        // Offline, a pull reloads the list with only the downloaded episode, played from its file.
        String file = PlayerTest.downloaded("more-sleep.mp3");
        media(file, 60000);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
        pull(swipe);
        // Offline, only the episode saved as a file is listed, so the count drops from 2 to 1. The
        // reload also stops playback.
        waitUntil(() -> list.getAdapter().getItemCount() == 1 && !swipe.isRefreshing());
        assertFalse(player.isPlaying());
        tap(list, 0, 0);
        // The track now plays from the downloaded file path instead of the server address.
        assertEquals(file, AudioPlayer.getInstance().getCurrentTrack().getPath());
        assertTrue(player.isPlaying());

        // Removing asks first; YES takes it out of the preferences, the player and the list.
        tap(list, 0, R.id.btnPlaylist);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(500);
        // After YES, the title is gone from the preferences and the player's playlist is empty.
        // The list shows no rows and playback is stopped.
        assertFalse(prefs.contains("Why we need more sleep"));
        assertTrue(player.getMyPlaylist().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(player.isPlaying());
        // With nothing left to play, the player's detail area is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.linearLayout_player_detail).getVisibility());
    }
}
