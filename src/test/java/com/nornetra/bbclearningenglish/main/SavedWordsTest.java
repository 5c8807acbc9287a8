/*
 * Drives the saved-words feature from start to finish on a Robolectric main screen. A vocabulary
 * row's bookmark button stores an entry in the "f_word" preferences, and the Words Bookmark drawer
 * page lists it. The entry's word and definition open the look-up dialog, the delete button
 * removes the entry only after a confirmation, and a pull-to-refresh picks up an entry written
 * straight to the store. The rows helper lays the list out at a fixed size so its children exist
 * to be read, and page, span, input and texts come from TranslateDialogTest. The steps depend on
 * the preferences each earlier step left, so their order matters.
 */
package com.nornetra.bbclearningenglish.main;

import static com.nornetra.bbclearningenglish.translate.TranslateDialogTest.input;
import static com.nornetra.bbclearningenglish.translate.TranslateDialogTest.openEpisode;
import static com.nornetra.bbclearningenglish.translate.TranslateDialogTest.page;
import static com.nornetra.bbclearningenglish.translate.TranslateDialogTest.span;
import static com.nornetra.bbclearningenglish.translate.TranslateDialogTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedWordsTest extends AppTestSupport {

    /** The texts shown by the rows of the Words Bookmark list. */
    static List<String> rows(RecyclerView list) {
        // Runs pending work first so the adapter's latest data is bound before the list is
        // measured.
        idle(100);
        // A list that is not on screen has no size and creates no children, so it is measured and
        // laid out at exactly 1080×1920 before getChildCount is read; rows that do not fit in that
        // height are not listed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes "title|detail", e.g. "happy|feeling pleased", which is the same
            // form as the key stored in f_word.
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText() + "|"
                    + ((TextView) list.getChildAt(i).findViewById(R.id.detail)).getText());
        }
        return out;
    }

    @Test
    public void vocabularyIsSavedListedLookedUpAndDeleted() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The look-up language was chosen on an earlier visit.
        main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE).edit().putInt("langPos", 0).commit();
        // Both stores are written, as the dialog does after a first choice: position 0 in the
        // package-named preferences and "vi" in "ielts".
        main.getSharedPreferences("ielts", Context.MODE_PRIVATE).edit().putString("lang", "vi").commit();
        // Row 3 of the Home list opens the episode whose first vocabulary entry is "happy".
        DetailActivity episode = openEpisode(main, 3);
        RecyclerView vocabulary = page(episode, 2).findViewById(R.id.recyclerView);
        vocabulary.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewBookmark).performClick();
        assertEquals("Added successfully.", ShadowToast.getTextOfLatestToast());
        // A second tap on the same row must not add a duplicate: the toast changes and the store
        // still holds a single entry.
        vocabulary.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageViewBookmark).performClick();
        assertEquals("Already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, episode.getSharedPreferences("f_word", Context.MODE_PRIVATE).getAll().size());
        // The stored key and its value are the same title|detail string.
        assertEquals("happy|feeling pleased", episode.getSharedPreferences("f_word", Context.MODE_PRIVATE).getString("happy|feeling pleased", null));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_words, 0);
        // Gives the drawer action and the fragment change time to finish before the title and the
        // fragment's view are read.
        idle(400);
        assertEquals("Words Bookmark", main.getSupportActionBar().getTitle().toString());
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.content).getView()
                .findViewById(R.id.recyclerview);
        assertEquals(Arrays.asList("happy|feeling pleased"), rows(list));

        // The word and its definition are looked up.
        TextView word = list.getChildAt(0).findViewById(R.id.title);
        // Tapping the word's span opens the look-up dialog with that word already typed.
        span(word, "happy").onClick(word);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("happy", input(dialog).getText().toString());
        // Waits for meanings so the look-up's reply arrives before the dialog is dismissed.
        waitUntil(() -> !texts(dialog, R.id.meaning).isEmpty());
        dialog.dismiss();
        TextView definition = list.getChildAt(0).findViewById(R.id.detail);
        // The definition is linked word by word too, so "pleased" is looked up on its own.
        span(definition, "pleased").onClick(definition);
        assertEquals("pleased", input(ShadowDialog.getLatestDialog()).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Delete asks first; NO keeps the word, YES removes it.
        list.getChildAt(0).findViewById(R.id.imageViewDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // rows lays the list out again, so the count reflects the adapter after NO was pressed.
        assertEquals(1, rows(list).size());
        list.getChildAt(0).findViewById(R.id.imageViewDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(0, rows(list).size());
        // YES clears the stored entry as well as the row.
        assertTrue(main.getSharedPreferences("f_word", Context.MODE_PRIVATE).getAll().isEmpty());

        // A pull lists a word saved since, and tells the list.
        AppUtils.saveString(main, "f_word", "happy|feeling pleased");
        // A one-element array lets the anonymous observer set a flag the test can read, because
        // captured locals must be effectively final.
        boolean[] told = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                told[0] = true;
            }
        });
        // The pull must reload from f_word and report a full data change through onChanged, not
        // just redraw the rows.
        PlaylistTest.pull(main.findViewById(R.id.swipeRefresh));
        assertTrue(told[0]);
        assertEquals(Arrays.asList("happy|feeling pleased"), rows(list));
    }
}
