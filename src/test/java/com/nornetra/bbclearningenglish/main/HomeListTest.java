/*
 * Exercises the home list's paging, pull-to-refresh and offline cache against the rows in
 * backend/seed.json. seedTitles builds the expected newest-first order. The tests then wait for
 * the fragment's items to reach page sizes: 25 for the first page, and 30 after the second. While
 * the next page loads, a null placeholder sits at the end of the list. pullToRefresh and goOffline
 * reproduce a user's pull and a lost connection. The static helpers are also called from the
 * navigation tests.
 */
package com.nornetra.bbclearningenglish.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.parse.ParseObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class HomeListTest extends AppTestSupport {

    /** Titles of the seeded post-"1" rows of the given sections (null: all), newest first. */
    static List<String> seedTitles(String section) throws Exception {
        // The path is resolved against the working directory the tests run in, and the rows are
        // read from the "Test" array.
        JSONArray rows = new JSONObject(new String(Files.readAllBytes(Paths.get("backend/seed.json")))).getJSONArray("Test");
        // Rows are keyed by their ISO date text, which sorts in time order. descendingMap then
        // yields newest first. Two rows with the same date text would keep only the title read
        // last.
        TreeMap<String, String> byDate = new TreeMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("post").equals("1") && (section == null || row.getString("section").equals(section))) {
                byDate.put(row.getJSONObject("postedDate").getString("iso"), row.getString("title"));
            }
        }
        return new ArrayList<>(byDate.descendingMap().values());
    }

    static TestListFragment shownList(MainActivity activity) {
        return (TestListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    static List<String> titles(List<ParseObject> rows) {
        List<String> titles = new ArrayList<>();
        for (ParseObject row : rows) {
            // Null rows are kept as null, so a loading placeholder still shows up when title lists
            // are compared.
            titles.add(row == null ? null : row.getString("title"));
        }
        return titles;
    }

    /** What the user's pull on the list calls. */
    static void pullToRefresh(MainActivity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout gives no public way to fire its listener. The private mListener field
        // is therefore read by reflection. The spinner is set first so the tests can wait for the
        // screen to switch it off.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static void goOffline(Context context) {
        // With no active network info, the app's connectivity checks see the device as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void homeListsPagesRefreshesAndReadsTheCacheOffline() throws Exception {
        List<String> expected = seedTitles(null);
        // The seed holds 30 matching rows. At 25 per page, that is a full first page plus a second
        // page of 5.
        assertEquals(30, expected.size());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestListFragment home = shownList(activity);
        assertTrue(home instanceof SectionTestFragment);
        waitUntil(() -> home.items.size() == 25);
        assertEquals(expected.subList(0, 25), titles(home.items));

        RecyclerView list = activity.findViewById(R.id.recyclerview);
        // Scrolling far past the end triggers load-more. The list grows to 26: the 25 rows plus a
        // null placeholder, whose view type is 0.
        list.scrollBy(0, 100000);
        assertEquals(26, home.items.size());
        assertNull(home.items.get(25));
        assertEquals(0, list.getAdapter().getItemViewType(25));
        // The placeholder is replaced by the 5 remaining rows, giving 30 in seed order.
        waitUntil(() -> home.items.size() == 30 && !home.items.contains(null));
        assertEquals(expected, titles(home.items));

        list.scrollToPosition(0);
        idle(100);
        pullToRefresh(activity);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // A refresh replaces the list with the first page alone, so the count drops back from 30
        // to 25.
        waitUntil(() -> home.items.size() == 25 && !swipe.isRefreshing());
        assertEquals(expected.subList(0, 25), titles(home.items));

        goOffline(activity);
        // A new activity built while offline shows the toast. It still fills 25 rows from what the
        // earlier load cached.
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("No Connection Available.", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> shownList(offline).items.size() == 25);
        assertEquals(expected.subList(0, 25), titles(shownList(offline).items));
    }

    @Test
    public void loadMoreFiresOncePerApproachAndKeepsEveryRowOffline() throws Exception {
        List<String> expected = seedTitles(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestListFragment home = shownList(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        waitUntil(() -> home.items.size() == 25);
        list.scrollBy(0, 100000);
        // The second scroll arrives while the first load is pending. Only one placeholder is
        // added, so the count is 26 and not 27.
        list.scrollBy(0, 100000);
        assertEquals(26, home.items.size());
        waitUntil(() -> home.items.size() == 30 && !home.items.contains(null));

        // Offline, page 0 and then page 1 come from the query cache; page 2 was never cached.
        list.scrollToPosition(0);
        idle(100);
        goOffline(activity);
        pullToRefresh(activity);
        waitUntil(() -> home.items.size() == 25);
        list.scrollBy(0, 100000);
        assertNull(home.items.get(25));
        waitUntil(() -> home.items.size() == 30 && !home.items.contains(null));
        assertEquals(expected, titles(home.items));
        list.scrollBy(0, 100000);
        // A third approach adds a placeholder at index 30. The page behind it was never cached, so
        // it is dropped and the count stays at 30.
        assertNull(home.items.get(30));
        waitUntil(() -> home.items.size() == 30 && !home.items.contains(null));
        // Four further seconds pass, one at a time, to show that the failed page never removes or
        // reorders the 30 rows.
        for (int i = 0; i < 4; i++) {
            idle(1000);
            assertEquals(expected, titles(home.items));
        }
    }

    @Test
    public void failedLoadsEndTheirPlaceholderAndIndicators() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestListFragment home = shownList(activity);
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        waitUntil(() -> home.items.size() == 25);
        refuseRequests();
        // With requests refused, the load-more placeholder still appears. It is then removed,
        // leaving the original 25 rows.
        list.scrollBy(0, 100000);
        assertNull(home.items.get(25));
        waitUntil(() -> home.items.size() == 25 && !home.items.contains(null));

        list.scrollToPosition(0);
        idle(100);
        pullToRefresh(activity);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // A failed refresh must still stop the spinner and keep the rows already shown.
        waitUntil(() -> !swipe.isRefreshing());
        assertEquals(seedTitles(null).subList(0, 25), titles(home.items));

        DownloadTest.navigate(activity, R.id.sub_nav_tews);
        // The series screen's first load also fails. Its progress view must end up hidden with no
        // rows.
        waitUntil(() -> activity.tewsFragment.progressView.getVisibility() == View.GONE);
        assertTrue(activity.tewsFragment.items.isEmpty());
    }
}
