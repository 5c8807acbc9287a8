/*
 * Exercises the audio player on the episode screen. The test fakes playable media through the
 * MediaPlayer shadow, starts Home and waits for its list, and opens an episode from a row. It then
 * plays, pauses, seeks and leaves the screen, reading the seek bar as the playback position. The
 * static helpers are public so that the notification test and other tests can reuse them. Time
 * moves only when the main looper is idled, so each step is followed by an idle before the
 * position is read.
 */
package com.nornetra.bbclearningenglish.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.main.DetailActivity;
import com.nornetra.bbclearningenglish.main.MainActivity;
import com.nornetra.bbclearningenglish.main.ParseApplication;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTestSupport {

    /**
     * The stream URL of the first Home episode. It must equal the track path exactly for media()
     * to apply to that track.
     */
    public static final String COFFEE = "http://127.0.0.1:8081/audio/coffee-culture.mp3";

    /** What the device would find at the path: a playable track of the given length. */
    public static void media(String path, int durationMs) {
        // The shadow MediaPlayer plays only data sources that have a MediaInfo entry. The 0 is the
        // preparation delay in milliseconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    public static ActivityController<MainActivity> home() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.recyclerview);
        // Rows are tapped once the list and the ads configuration have arrived.
        waitUntil(() -> app().interstitialAdUnitId != null && list.findViewHolderForAdapterPosition(1) != null);
        return main;
    }

    /** Taps Home's row and opens the episode screen it starts. */
    public static ActivityController<DetailActivity> open(MainActivity main, int row) {
        RecyclerView list = main.findViewById(R.id.recyclerview);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The row tap only records the intent with the shadow activity. The screen is then built
        // from that intent and run through create, start and resume by setup.
        return Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    public static ParseApplication app() {
        return (ParseApplication) RuntimeEnvironment.getApplication();
    }

    /** A file as the download saves it; its path. */
    public static String downloaded(String name) throws IOException {
        // This is the folder where the app's download saves files. A file at this path makes the
        // episode play it in place of the stream.
        File file = new File(Environment.getExternalStorageDirectory(), "bbc_audio_files/" + name);
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, and that fails the test. The
        // file it creates is empty.
        assertTrue(file.createNewFile());
        return file.getAbsolutePath();
    }

    public static int position(JcPlayerView player) {
        // The seek bar progress is read as the position in milliseconds, matching the 30000 passed
        // to setSeekto below.
        return ((SeekBar) player.findViewById(R.id.jc_seekbar)).getProgress();
    }

    @Test
    public void episodeScreenPlaysPausesSeeksAndReportsFailures() throws Exception {
        media(COFFEE, 60000);
        MainActivity main = home().get();
        ActivityController<DetailActivity> detail = open(main, 0);
        JcPlayerView player = detail.get().findViewById(R.id.jcplayer);
        AudioTrack track = AudioPlayer.getInstance().getCurrentTrack();
        assertEquals(COFFEE, track.getPath());
        assertFalse(player.isPlaying());

        // The first tap plays. After 2 s of looper time the position must be at least 1500, which
        // leaves room for the update ticks.
        player.playButton.performClick();
        idle(2000);
        assertTrue(player.isPlaying());
        assertTrue(position(player) >= 1500);

        // The second tap pauses. The position must then stay exactly the same through 2 more
        // seconds.
        player.playButton.performClick();
        int paused = position(player);
        idle(2000);
        assertFalse(player.isPlaying());
        assertEquals(paused, position(player));

        player.playButton.performClick();
        idle(1000);
        assertTrue(player.isPlaying());
        assertTrue(position(player) > paused);
        // Next followed by previous must leave the very same AudioTrack object current, not a new
        // one for the same path.
        player.nextButton.performClick();
        player.previousButton.performClick();
        assertSame(track, AudioPlayer.getInstance().getCurrentTrack());

        player.setSeekto(30000);
        // After a seek to 30000 ms and 600 ms of playback, the position must lie from 30000 up to,
        // but not including, 31000.
        idle(600);
        assertTrue(position(player) >= 30000 && position(player) < 31000);

        // Leaving the screen pauses; the same episode opened again keeps its track and position.
        detail.pause();
        assertFalse(player.isPlaying());
        // Reopening row 0 must keep the same track object, and the earlier seek must not be lost.
        open(main, 0);
        assertSame(track, AudioPlayer.getInstance().getCurrentTrack());
        assertTrue(position(player) >= 30000);

        // Another episode replaces the track, with its downloaded file in place of the stream; a
        // file the device cannot play fails.
        String file = downloaded("more-sleep.mp3");
        open(main, 1);
        assertEquals(file, AudioPlayer.getInstance().getCurrentTrack().getPath());
        assertFalse(player.isPlaying());
        // No media info is registered for the empty file, so playing it fails. The toast is the
        // title followed by " with problems", and the player ends neither playing nor paused.
        player.playButton.performClick();
        idle(500);
        assertEquals("Why we need more sleep with problems", ShadowToast.getTextOfLatestToast());
        assertFalse(player.isPlaying() || AudioPlayer.getInstance().isPaused());
    }
}
