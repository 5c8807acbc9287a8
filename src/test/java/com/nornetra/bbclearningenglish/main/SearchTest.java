/*
 * Checks the toolbar search. submit opens the persistent search view through the menu action,
 * types a term and fires the keyboard's search action. The test reads the result titles, taps one,
 * and checks both the DetailActivity that was started and the record left in the AppDataLoader
 * singleton. A term with no match must end in the no-data toast instead.
 */
package com.nornetra.bbclearningenglish.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;

import org.cryse.widget.persistentsearch.PersistentSearchView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestSupport {

    /** Taps the toolbar's search action, types the term and presses the keyboard's search key. */
    static void submit(MainActivity activity, String term) {
        // clickMenuItem returns false when the item is not handled, so the assert catches a
        // missing search action.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_search));
        PersistentSearchView search = activity.findViewById(R.id.searchview);
        assertTrue(search.isEditing() && search.isSearching());
        EditText field = (EditText) search.findFocus();
        field.setText(term);
        // Sends the search action straight to the field, as pressing the keyboard key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void searchListsMatchingTitlesAndOpensTheEpisode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the shared record so the later check proves that the click stored the tapped
        // episode.
        AppDataLoader.getInstance().setRecord(null);
        // The upper-case term still matches mixed-case titles.
        submit(activity, "TRAVEL");
        RecyclerView results = activity.findViewById(R.id.recyclerview_search_result);
        waitUntil(() -> results.getAdapter().getItemCount() > 0);
        idle(100);
        assertEquals(View.VISIBLE, results.getVisibility());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            shown.add(((TextView) results.getChildAt(i).findViewById(R.id.textview_title)).getText().toString());
        }
        // The order matters, because the next step taps the second row.
        assertEquals(Arrays.asList("Travel on a tight budget", "Slow travel is back"), shown);

        // Tapping a result stores its record in AppDataLoader and starts DetailActivity.
        results.getChildAt(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Slow travel is back", AppDataLoader.getInstance().getRecord().getString("title"));

        submit(activity, "zebra");
        // A miss produces no rows, only a toast; waiting for the toast text covers the search
        // running in the background.
        waitUntil(() -> "No data - try again.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
