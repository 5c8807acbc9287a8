/*
 * Tests the transcript sheet that follows audio playback. One test drives the whole app: it
 * presses the fab before and after playback starts, checks that the bottom sheet's lines light up
 * as the application's JcPlayerView advances, and checks that tapping a line seeks back. The other
 * test builds two AudioTranscriptAdapter lists directly on one paused player, one with a timestamp
 * for every line and one missing a timestamp, and then seeks to boundary positions. Both tests
 * read the lit line through highlighted, and both wait through settle, because the player's
 * updates arrive asynchronously.
 */
package com.nornetra.bbclearningenglish.main;

import static com.nornetra.bbclearningenglish.audioplayer.PlayerTest.COFFEE;
import static com.nornetra.bbclearningenglish.audioplayer.PlayerTest.media;
import static com.nornetra.bbclearningenglish.audioplayer.PlayerTest.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.adapter.AudioTranscriptAdapter;
import com.nornetra.bbclearningenglish.audioplayer.AudioTrack;
import com.nornetra.bbclearningenglish.audioplayer.JcPlayerView;
import com.nornetra.bbclearningenglish.audioplayer.PlayerTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TranscriptSheetTest extends AppTestSupport {

    /** The highlighted line, or -1. */
    static int highlighted(RecyclerView lines) {
        // Every line must have a bound view holder, so the list has to be laid out with all of its
        // rows visible.
        for (int i = 0; i < lines.getAdapter().getItemCount(); i++) {
            Drawable background = lines.findViewHolderForAdapterPosition(i).itemView.getBackground();
            // A line counts as lit only when its background is a ColorDrawable of exactly this
            // colour; any other background, including none, does not count.
            if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == 0xffababab) {
                return i;
            }
        }
        return -1;
    }

    /** Lets the player's updates arrive, without moving the clock. */
    static void settle(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times with real 10 ms sleeps, about 2 s in all, and runs pending tasks
        // with idle(0) each round so the clock and playback position stay put while waiting.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        // Fails if the condition is still false after the last try.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void sheetFollowsThePlaybackAndSeeksToATappedLine() throws Exception {
        // Registers COFFEE as 60 s of media, which is long enough for every step below.
        media(COFFEE, 60000);
        MainActivity main = PlayerTest.home().get();
        DetailActivity detail = PlayerTest.open(main, 0).get();
        // Before anything plays, the fab shows only a hint toast, not the sheet.
        detail.findViewById(R.id.fab).performClick();
        assertEquals("Listen to English by sentence. Tap the \"play\" button to play the audio file.",
                ShadowToast.getTextOfLatestToast());

        // The application holds the player, so the detail screen and the sheet drive the same one.
        JcPlayerView player = ((ParseApplication) detail.getApplication()).audioPlayerView;
        player.playButton.performClick();
        idle(100);
        detail.findViewById(R.id.fab).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        RecyclerView lines = sheet.findViewById(R.id.recyclerView);
        settle(() -> lines.getChildCount() == 3);
        // Right after the sheet opens, no line is lit.
        assertEquals(-1, highlighted(lines));
        idle(400);
        settle(() -> highlighted(lines) == 0);
        idle(1000);
        settle(() -> highlighted(lines) == 1);

        lines.findViewHolderForAdapterPosition(0).itemView.performClick();
        settle(() -> highlighted(lines) == 0);
        assertTrue(position(player) < 500);
    }

    @Test
    public void linesAreBoundByTheirTimestampsAndNeedOneEach() throws Exception {
        media(COFFEE, 60000);
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A standalone player on a plain Activity keeps this test independent of the app's
        // screens.
        JcPlayerView player = new JcPlayerView(activity);
        AudioTrack track = AudioTrack.fromUrl("Coffee", COFFEE);
        player.setPlaylist(new ArrayList<>(Collections.singletonList(track)));
        // Starting and then pausing the track leaves its position to change only through setSeekto
        // below.
        player.playAudio(track);
        idle(10);
        player.pause();
        String[] text = {"One.", "Two.", "Three."};
        RecyclerView full = new RecyclerView(activity);
        RecyclerView few = new RecyclerView(activity);
        LinearLayout screen = new LinearLayout(activity);
        for (RecyclerView lines : new RecyclerView[] {full, few}) {
            lines.setHasFixedSize(true);
            lines.setLayoutManager(new LinearLayoutManager(activity));
            lines.setAdapter(new AudioTranscriptAdapter(text, lines == full ? new String[] {"0", "1", "2"}
                    : new String[] {"0", "1"}, activity, player, lines));
            // A fixed 300×600 box for each list lets all three rows bind.
            screen.addView(lines, new LinearLayout.LayoutParams(300, 600));
        }
        activity.setContentView(screen);
        idle(0);
        // Lines are redrawn on the main thread only.
        Set<Thread> redrawn = new HashSet<>();
        // Records the thread behind each row-range change.
        full.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                redrawn.add(Thread.currentThread());
            }
        });

        int[][] steps = {{0, 0}, {1000, 1}, {999, 0}, {1999, 1}, {2000, 1}, {60000, 1}};
        for (int[] step : steps) {
            player.setSeekto(step[0]);
            settle(() -> highlighted(full) == step[1]);
            // The extra sleep and idle after the condition holds check that the highlight stays
            // where it is.
            Thread.sleep(100);
            idle(0);
            assertEquals(step[1], highlighted(full));
            // The list that is missing a timestamp never lights any line.
            assertEquals(-1, highlighted(few));
        }
        assertEquals(Collections.singleton(Looper.getMainLooper().getThread()), redrawn);
        // Tapping full's third row seeks to its timestamp: "2" becomes 2000 ms.
        full.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(2000, position(player));
        // Tapping a row of few leaves the position at 2000 and lights nothing.
        few.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(0);
        assertEquals(2000, position(player));
        assertEquals(-1, highlighted(few));
    }
}
