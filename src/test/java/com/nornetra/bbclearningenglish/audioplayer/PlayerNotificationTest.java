/*
 * Checks the player's status-bar notification under Robolectric. It plays two episodes from a
 * playlist built on Home, then inflates the notification's content view, taps its buttons, and
 * compares the player state and the layout that follows each state. Every helper looks up the
 * notification with id 100 through the shadow notification manager, so a notification must be
 * posted before any of them is called. A second test drives PlayerNotification directly to check
 * how a length in milliseconds becomes minutes and seconds.
 */
package com.nornetra.bbclearningenglish.audioplayer;

import static com.nornetra.bbclearningenglish.audioplayer.PlayerTest.COFFEE;
import static com.nornetra.bbclearningenglish.audioplayer.PlayerTest.media;
import static com.nornetra.bbclearningenglish.main.PlaylistTest.SLEEP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.main.MainActivity;
import com.nornetra.bbclearningenglish.main.PlaylistTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PlayerNotificationTest extends AppTestSupport {

    /**
     * The shadow of the app's NotificationManager keeps each posted notification by its id until
     * it is cancelled.
     */
    static ShadowNotificationManager notifications() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /** The notification as the status bar shows it. */
    static View shown() {
        Application app = RuntimeEnvironment.getApplication();
        // Inflates the posted RemoteViews into a fresh FrameLayout, so each call shows what the
        // latest notification 100 holds. It throws if no notification 100 is posted.
        return notifications().getNotification(100).contentView.apply(app, new FrameLayout(app));
    }

    static String text(int id) {
        return ((TextView) shown().findViewById(id)).getText().toString();
    }

    /** Taps a button of the notification and lets the broadcast arrive. */
    static void press(int button) {
        shown().findViewById(button).performClick();
        // A button's intent reaches the player only when the main looper runs. Half a second of
        // looper time lets the player act and repost the notification before the next check.
        idle(500);
    }

    static int layout() {
        // The layout id shows which buttons are offered: the pause/stop layout while playing and
        // the play/stop layout while paused.
        return notifications().getNotification(100).contentView.getLayoutId();
    }

    @Test
    public void notificationFollowsPlaybackAndItsButtonsControlThePlayer() throws Exception {
        // Registers both paths with the media player shadow so they play, with lengths of 125 s
        // and 60 s.
        media(COFFEE, 125000);
        media(SLEEP, 60000);
        ActivityController<MainActivity> screen = PlayerTest.home();
        MainActivity main = screen.get();
        RecyclerView home = main.findViewById(R.id.recyclerview);
        // Taps the playlist button of the first two Home rows, which gives the playlist the two
        // entries that openPlaylist is told to expect.
        for (int row = 0; row < 2; row++) {
            home.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btnPlaylist).performClick();
        }
        RecyclerView list = PlaylistTest.openPlaylist(main, 2);
        AudioPlayer player = AudioPlayer.getInstance();
        // Tapping the first playlist row starts the coffee episode, and that posts the
        // notification.
        PlaylistTest.tap(list, 0, 0);
        idle(500);
        assertEquals(R.layout.notification_pause_stop, layout());
        assertEquals("Coffee culture around the world", text(R.id.txt_current_music_notification));
        // 125000 ms is 2 minutes and 5 seconds, shown as 02:05.
        assertEquals("02:05", text(R.id.txt_duration_notification));

        press(R.id.btn_pause_notification);
        assertTrue(player.isPaused());
        assertEquals(R.layout.notification_play_stop, layout());
        press(R.id.btn_play_notification);
        assertTrue(player.isPlaying());
        assertEquals(R.layout.notification_pause_stop, layout());
        // Next moves to the second entry. Previous then returns to the first, and playback goes
        // on.
        press(R.id.btn_next_notification);
        assertEquals(SLEEP, player.getCurrentTrack().getPath());
        assertEquals("Why we need more sleep", text(R.id.txt_current_music_notification));
        press(R.id.btn_prev_notification);
        assertEquals(COFFEE, player.getCurrentTrack().getPath());
        assertTrue(player.isPlaying());

        // Sending the content intent records a started activity with the shadow application. That
        // activity must be MainActivity.
        notifications().getNotification(100).contentIntent.send();
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Stop ends both playing and paused states and cancels notification 100, so the lookup
        // then returns null.
        press(R.id.btn_stop_notification);
        assertFalse(player.isPlaying() || player.isPaused());
        assertEquals(null, notifications().getNotification(100));

        // Leaving the Playlist screen pauses and takes the notification away.
        PlaylistTest.tap(list, 1, 0);
        // Starting the second playlist entry posts exactly one notification again.
        assertEquals(1, notifications().size());
        screen.pause();
        // Pausing the screen removes the notification only after looper work, so the test waits
        // rather than checking at once.
        waitUntil(() -> notifications().size() == 0);
        assertTrue(player.isPaused());
    }

    @Test
    public void durationIsShownAsMinutesAndSeconds() {
        PlayerNotification notification = new PlayerNotification(RuntimeEnvironment.getApplication());
        // text() reads notification 100, so these calls must have posted it.
        notification.updateTitle("Episode");
        // 59999 ms is shown as 00:59, so seconds are truncated and not rounded. 3725000 ms is
        // shown as 62:05, so minutes are never folded into hours.
        long[] durations = {0, 59999, 125000, 3725000};
        String[] shown = {"00:00", "00:59", "02:05", "62:05"};
        for (int i = 0; i < durations.length; i++) {
            notification.onTimeChanged(durations[i]);
            assertEquals(shown[i], text(R.id.txt_duration_notification));
        }
    }
}
