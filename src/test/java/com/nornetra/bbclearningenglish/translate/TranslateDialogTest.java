/*
 * Exercises the word look-up dialog from each place that opens it: a transcript word, a vocabulary
 * row and the toolbar translate action. Its public static helpers are shared with other tests for
 * reaching episode pages, clickable word spans and the dialog's fields. The single test runs in a
 * fixed order. The first look-up stores a language choice, a spinner change runs the look-up
 * again, the search action lower-cases its word, and the menu dialog is dismissed and shown again
 * with its state kept. The Before/After pair turns on Robolectric's real spinner selection for
 * each test in this class and turns it off afterwards.
 */
package com.nornetra.bbclearningenglish.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.mikepenz.iconics.IconicsDrawable;
import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.main.DetailActivity;
import com.nornetra.bbclearningenglish.main.MainActivity;
import com.nornetra.bbclearningenglish.main.MeaningView;
import com.rey.material.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TranslateDialogTest extends AppTestSupport {

    /** Taps the Home row at the given position: the episode screen it opens. */
    public static DetailActivity openEpisode(MainActivity main, int row) {
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // The Home list fills in the background, so this waits until it holds more than row items.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > row);
        // Scrolling first makes sure the row has a bound view holder to click.
        list.scrollToPosition(row);
        idle(100);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The click only records the started intent; the DetailActivity is built from that intent
        // and set up here.
        return Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The span on the given word of a linked text view. */
    public static ClickableSpan span(TextView view, String word) {
        // The text must be a Spanned, as left by the word linker; plain text fails this cast.
        Spanned text = (Spanned) view.getText();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            // Matches the span's whole text exactly, so a span whose text is "happy," or "unhappy"
            // is not taken for "happy".
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(word)) {
                return span;
            }
        }
        throw new AssertionError("no span on " + word);
    }

    /** The view of the episode screen's page at the given position, once shown. */
    public static View page(DetailActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position);
        // Lets the pager create and attach the page's fragment before its view is read.
        idle(500);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Pages are picked by their section_number argument rather than by their order in the
            // fragment manager.
            if (fragment.getArguments().getInt("section_number") == position) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    public static EditText input(Dialog dialog) {
        return dialog.findViewById(R.id.word);
    }

    public static List<String> texts(Dialog dialog, int id) {
        List<String> out = new ArrayList<>();
        LinearLayout layout = dialog.findViewById(id);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            // A MeaningView reads as main meaning, a colon and the number of sub-meanings, e.g.
            // "hạnh phúc:2"; any other child is read as a TextView.
            out.add(child instanceof MeaningView
                    ? ((TextView) child.findViewById(R.id.mainMeaning)).getText() + ":" + ((LinearLayout) child.findViewById(R.id.subMeanings)).getChildCount()
                    : ((TextView) child).getText().toString());
        }
        return out;
    }

    static void touch(Dialog dialog, int id) {
        // Sends only a down event at (1,1); the tabs and the play button react to it without a
        // matching up event.
        long now = SystemClock.uptimeMillis();
        dialog.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** The spinner reports a choice from its layout pass, with the chosen row's view, as a phone does. */
    @Before
    public void realSpinner() {
        // Set before each test so the spinners created during it use real selection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void legacySpinner() {
        // Cleared afterwards so other test classes keep the default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void wordsFromLessonsAndVocabularyAreLookedUp() {
        DetailActivity activity = openEpisode(Robolectric.buildActivity(MainActivity.class).setup().get(), 3);
        assertEquals("Feeling happy at work", activity.getSupportActionBar().getSubtitle().toString());
        TextView transcript = page(activity, 1).findViewById(R.id.section_label);
        span(transcript, "happy").onClick(transcript);

        // First opening: no stored language, so the spinner opens on the first one (the device's
        // en-US is not listed) and the choice is stored; its selection re-runs the look-up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The look-up runs in the background, so this waits until its three meaning rows arrive.
        waitUntil(() -> texts(dialog, R.id.meaning).size() == 3);
        assertEquals("happy", input(dialog).getText().toString());
        Spinner spinner = dialog.findViewById(R.id.chooseLanguage);
        // mPopup is the spinner's private popup, and reading its isShowing through reflection
        // confirms the chooser opened on first use.
        assertEquals(true, ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(spinner, "mPopup"), "isShowing"));
        assertEquals(0, spinner.getSelectedItemPosition());
        // The first choice is stored in two places: the code "vi" in "ielts" and position 0 in the
        // package-named preferences.
        assertEquals("vi", activity.getSharedPreferences("ielts", Context.MODE_PRIVATE).getString("lang", null));
        assertEquals(0, activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getInt("langPos", -1));
        assertEquals(Arrays.asList("hạnh phúc:2", "vui vẻ:2", ":1"), texts(dialog, R.id.meaning));

        View meanings = dialog.findViewById(R.id.meaningWrapper);
        // Tab 2 hides the meanings block and tab 1 shows it again.
        touch(dialog, R.id.tab2);
        assertEquals(View.GONE, meanings.getVisibility());
        touch(dialog, R.id.tab1);
        assertEquals(View.VISIBLE, meanings.getVisibility());

        ImageView play = dialog.findViewById(R.id.playAudio);
        // Before anything plays, the button's current state is an icon drawable.
        assertTrue(((StateListDrawable) play.getDrawable()).getCurrent() instanceof IconicsDrawable);
        DataSource sound = DataSource.toDataSource("http://audio.example/get_audios1.php?q=happy");
        // Registers 5 s of media for the pronunciation address so the shadow player can be
        // prepared and started.
        ShadowMediaPlayer.addMediaInfo(sound, new ShadowMediaPlayer.MediaInfo(5000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener captures the shadow of the MediaPlayer that the dialog makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        touch(dialog, R.id.playAudio);
        idle(100);
        assertEquals(sound, players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // Another language re-runs the look-up of the typed word.
        spinner.setSelection(1);
        // Position 1 looks the same typed word up again and stores "fr" with position 1.
        waitUntil(() -> texts(dialog, R.id.meaning).equals(Arrays.asList("heureux:2", "content:2", ":1")));
        assertEquals("fr", activity.getSharedPreferences("ielts", Context.MODE_PRIVATE).getString("lang", null));
        assertEquals(1, activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).getInt("langPos", -1));

        // The search action; a capitalised word is found through its lower-case form.
        input(dialog).setText("Coffee");
        // Fires the field's search action in the same way as the keyboard key.
        input(dialog).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitUntil(() -> texts(dialog, R.id.meaning).equals(Arrays.asList("café:2", ":1")));
        // The field is rewritten in lower case, as the form that was found.
        assertEquals("coffee", input(dialog).getText().toString());
        assertEquals(Arrays.asList("I drink coffee every morning.\n-> Je bois du café tous les matins.",
                "This coffee is too strong.\n-> Ce café est trop fort."), texts(dialog, R.id.examples));
        // The not-found view stays hidden when a word is found.
        assertEquals(View.GONE, dialog.findViewById(R.id.cannotfound).getVisibility());

        // A vocabulary row.
        RecyclerView vocabulary = page(activity, 2).findViewById(R.id.recyclerView);
        TextView word = vocabulary.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title);
        span(word, "happy").onClick(word);
        Dialog rowDialog = ShadowDialog.getLatestDialog();
        // The vocabulary row opens a new dialog rather than reusing the earlier one.
        assertTrue(rowDialog != dialog && rowDialog.isShowing());
        assertEquals("happy", input(rowDialog).getText().toString());
        waitUntil(() -> texts(rowDialog, R.id.meaning).size() >= 3);

        // The menu's translate action; an unknown word through the translate button.
        shadowOf(activity).clickMenuItem(R.id.action_translate);
        Dialog menuDialog = ShadowDialog.getLatestDialog();
        assertTrue(menuDialog.isShowing());
        idle(500);
        input(menuDialog).setText("xyzzy");
        // The translate button runs the same look-up as the search action.
        menuDialog.findViewById(R.id.translate).performClick();
        waitUntil(() -> menuDialog.findViewById(R.id.cannotfound).getVisibility() == View.VISIBLE);
        // An unknown word shows the not-found view and a single placeholder example row.
        assertEquals(Arrays.asList("No example found!"), texts(menuDialog, R.id.examples));
        menuDialog.dismiss();
        // Lets the dismissal finish before the action is used again.
        idle(1000);
        assertTrue(!menuDialog.isShowing());
        shadowOf(activity).clickMenuItem(R.id.action_translate);
        // The menu action shows the very same dialog object again, so the typed word and the
        // not-found state are kept.
        assertTrue(menuDialog.isShowing());
        assertEquals("xyzzy", input(menuDialog).getText().toString());
        assertEquals(View.VISIBLE, menuDialog.findViewById(R.id.cannotfound).getVisibility());
    }
}
