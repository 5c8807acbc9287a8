/*
 * Checks that the app runs as ParseApplication and that MainActivity opens on Home with its title
 * and subtitle. It then waits for the list to fill from the server.
 */
package com.nornetra.bbclearningenglish.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestSupport {

    @Test
    public void startsOnHomeWithTheLatestEpisodes() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ParseApplication);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Home", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Latest content", activity.getSupportActionBar().getSubtitle().toString());
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // The adapter may still be null while loading, so it is checked before the count. If at
        // least 25 rows have not arrived within 20 s, the test fails.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 25);
    }
}
