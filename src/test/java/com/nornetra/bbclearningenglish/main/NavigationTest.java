/*
 * Drives MainActivity's navigation. Each drawer item puts its own fragment into R.id.content, with
 * its own toolbar title, subtitle and arguments. Rate and the floating button open a store page.
 * Back closes the drawer, then the search, then the results, and only then finishes the activity.
 * Numbered section labels match the drawer's series titles. select and settleDrawer advance the
 * looper because the content switch and the drawer slide both complete after a delay.
 */
package com.nornetra.bbclearningenglish.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.util.AppUtils;

import org.cryse.widget.persistentsearch.PersistentSearchView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTestSupport {

    private static Fragment select(MainActivity activity, int itemId) {
        // performIdentifierAction fires the menu listener as a tap would. The wait matters because
        // the content does not switch at once: the toolbar still reads Home right after the call.
        activity.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(itemId, 0);
        idle(400);
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void assertToolbar(MainActivity activity, String title, String subtitle) {
        assertEquals(title, activity.getSupportActionBar().getTitle().toString());
        assertEquals(subtitle, activity.getSupportActionBar().getSubtitle().toString());
    }

    private static void assertStorePage(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("market://details?id="));
    }

    /** The drawer slides on the frames a phone draws; here its settling is run frame by frame. */
    private static void settleDrawer(DrawerLayout drawer, boolean open) {
        // The loop runs at most 40 steps of 20 ms, 800 ms in all. It calls computeScroll each time
        // to move the drawer on, and stops as soon as the drawer reaches the wanted state.
        for (int i = 0; i < 40 && drawer.isDrawerOpen(GravityCompat.START) != open; i++) {
            idle(20);
            drawer.computeScroll();
        }
        assertEquals(open, drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void drawerItemsSwitchTheContent() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.sub_nav_sme, 0);
        // Before any time passes, the toolbar still shows the home screen, which proves the switch
        // is deferred.
        assertToolbar(activity, "Home", "Latest content");
        idle(400);
        assertToolbar(activity, "Latest 6 Minute English", "Intermediate Level");
        TestListFragment series = HomeListTest.shownList(activity);
        // This series is filtered to section "3". Its expected titles come from the same seed rows
        // the home tests use.
        assertEquals(Arrays.asList("3"), series.getArguments().getStringArrayList("sections"));
        java.util.List<String> expected = HomeListTest.seedTitles("3");
        waitUntil(() -> HomeListTest.titles(series.items).equals(expected));
        RecyclerView list = activity.findViewById(R.id.recyclerview);
        idle(100);
        // The first row's section label shows the series name for that number.
        assertEquals("6 Minute English", ((TextView) list.getChildAt(0).findViewById(R.id.section)).getText().toString());

        Fragment downloads = select(activity, R.id.nav_downloaded);
        assertToolbar(activity, "Downloads", "");
        // Downloads and Favorites both pass a "type" list naming their preference set. Favorites
        // is shown with DownloadFragment.
        assertEquals(Arrays.asList("f_downloads"), downloads.getArguments().getStringArrayList("type"));
        assertTrue(select(activity, R.id.nav_playlist) instanceof PlaylistFragment);
        assertToolbar(activity, "Playlist", "");
        assertTrue(select(activity, R.id.nav_words) instanceof WordsFragment);
        assertToolbar(activity, "Words Bookmark", "");
        Fragment favorites = select(activity, R.id.nav_favorites);
        assertToolbar(activity, "Favorites", "");
        assertTrue(favorites instanceof DownloadFragment);
        assertEquals(Arrays.asList("f_favorites"), favorites.getArguments().getStringArrayList("type"));
        Fragment home = select(activity, R.id.nav_home);
        assertToolbar(activity, "Home", "Latest content");
        // The home screen lists all 13 sections, the same count as the 13 series items checked in
        // the last test.
        assertEquals(13, home.getArguments().getStringArrayList("sections").size());
    }

    @Test
    public void rateOpensTheStorePageAndThePromptCountsTheLaunch() throws Exception {
        // AppRate keeps the first context it is given in a static; each test's app gets its own.
        java.lang.reflect.Field singleton = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Map<String, ?> rate = activity.getSharedPreferences("android_rate_pref_file", 0).getAll();
        // On a fresh state, this first launch is counted once and an install time is stored. No
        // rating prompt is shown yet.
        assertEquals(1, ((Number) rate.get("android_rate_launch_times")).intValue());
        assertTrue(((Number) rate.get("android_rate_install_date")).longValue() > 0);
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.fab).performClick();
        // getNextStartedActivity consumes the intent it returns, so the next check sees only the
        // one started from the drawer's Rate item.
        assertStorePage(shadowOf(activity).getNextStartedActivity());
        select(activity, R.id.nav_rate);
        assertStorePage(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backClosesDrawerThenSearchThenResultsThenLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        PersistentSearchView search = activity.findViewById(R.id.searchview);
        RecyclerView results = activity.findViewById(R.id.recyclerview_search_result);
        SearchTest.submit(activity, "travel");
        waitUntil(() -> results.getAdapter().getItemCount() == 2);
        // Clicking the toolbar's home item opens the drawer. The search stays active underneath
        // it.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settleDrawer(drawer, true);

        // Each back press undoes one layer in turn: drawer, search box, results list. Only the
        // fourth press finishes the activity.
        activity.onBackPressed();
        settleDrawer(drawer, false);
        assertTrue(search.isSearching());
        activity.onBackPressed();
        assertFalse(search.isSearching());
        assertEquals(View.VISIBLE, results.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(0, results.getAdapter().getItemCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sectionLabelsNameTheDrawersSeries() {
        int[] series = {R.id.sub_nav_tews, R.id.sub_nav_witn, R.id.sub_nav_sme, R.id.sub_nav_pro, R.id.sub_nav_drama,
                R.id.sub_nav_nr, R.id.sub_nav_lh, R.id.sub_nav_smv, R.id.sub_nav_smg, R.id.sub_nav_eaw,
                R.id.sub_nav_ss, R.id.sub_nav_nr1, R.id.sub_nav_eau};
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A PopupMenu supplies an empty Menu, so the drawer's menu resource can be inflated
        // without an activity.
        Menu drawer = new PopupMenu(context, new View(context)).getMenu();
        new android.view.MenuInflater(context).inflate(R.menu.drawer_view, drawer);
        TextView label = new TextView(context);
        for (int i = 0; i < series.length; i++) {
            // Section number i + 1 must produce the title of series[i]; for example, "3" gives the
            // sub_nav_sme title.
            AppUtils.setLocalizedText(String.valueOf(i + 1), label);
            assertEquals(drawer.findItem(series[i]).getTitle().toString(), label.getText().toString());
        }
        // Number 14 maps to the same label as 13, so two section numbers share that title.
        AppUtils.setLocalizedText("14", label);
        assertEquals(drawer.findItem(R.id.sub_nav_eau).getTitle().toString(), label.getText().toString());
    }
}
