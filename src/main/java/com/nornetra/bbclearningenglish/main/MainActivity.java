/*
 * Runs the app's main screen: a navigation drawer whose items swap prebuilt fragments into the
 * R.id.content container, a toolbar whose icons open the drawer or a persistent search bar, and a
 * results list filled from an asynchronous Parse query. onCreate sets the toolbar first, then
 * calls initViews for the drawer, the restored or Home content and the header, then initSearch for
 * the voice delegate and the search listeners. The drawer toggle is built from the toolbar field,
 * so the toolbar must be assigned before initViews runs. The chosen drawer item lives in
 * navItemId, which is saved across recreation and read by delayed fragment switches posted to a
 * shared Handler. onDestroy drops any switch still pending and stops the audio player held by the
 * application object.
 */
package com.nornetra.bbclearningenglish.main;

import android.animation.Animator;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.adapter.SearchResultAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.cryse.widget.persistentsearch.PersistentSearchView;
import org.cryse.widget.persistentsearch.VoiceRecognitionDelegate;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Each fragment is built once per activity instance and reused, so returning to an item shows
     * the same object rather than a new one.
     */
    private final PlaylistFragment playlistFragment = new PlaylistFragment();
    private final WordsFragment bookmarksFragment = new WordsFragment();

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * -1 means no drawer item has been chosen yet; any other value is a menu item id that
     * initViews reselects after recreation.
     */
    private int navItemId = -1;
    /**
     * Created during field initialisation on the main thread, so posted runnables run on the main
     * thread and may touch views.
     */
    private final Handler handler = new Handler();
    private PersistentSearchView searchView;
    private MenuItem searchMenuItem;
    private View searchTint;
    private RecyclerView searchResultsView;
    private SearchResultAdapter searchAdapter;

    /**
     * Home gets all thirteen section ids "1" to "13" through newInstance, the same set
     * getSectionIds feeds to search.
     */
    SectionTestFragment homeFragment = SectionTestFragment.newInstance(
            new ArrayList<>(
                    Arrays.asList("1","2","3","4","5",
                            "6","7","8","9","10",
                            "11","12","13")
            )
    );
    /**
     * Each section fragment gets exactly one id through newSectionsInstance; for example,
     * sub_nav_witn selects witnFragment, whose list is ["2"].
     */
    SectionTestFragment tewsFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("1")
            )
    );
    SectionTestFragment witnFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("2")
            )
    );
    SectionTestFragment smeFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("3")
            )
    );
    SectionTestFragment proFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("4")
            )
    );
    SectionTestFragment dramaFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("5")
            )
    );
    SectionTestFragment nrFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("6")
            )
    );
    SectionTestFragment lhFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("7")
            )
    );
    SectionTestFragment smvFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("8")
            )
    );
    SectionTestFragment smgFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("9")
            )
    );
    SectionTestFragment eawFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("10")
            )
    );
    SectionTestFragment ssFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("11")
            )
    );
    SectionTestFragment nr1Fragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("12")
            )
    );
    SectionTestFragment eauFragment = SectionTestFragment.newSectionsInstance(
            new ArrayList<>(
                    Arrays.asList("13")
            )
    );
    /**
     * Downloads and favorites share one fragment class and differ only in the key passed,
     * "f_downloads" or "f_favorites".
     */
    DownloadFragment downloadsFragment = DownloadFragment.newInstance(
            new ArrayList<>(
                    Arrays.asList("f_downloads")
            )
    );
    DownloadFragment favoritesFragment = DownloadFragment.newInstance(
            new ArrayList<>(
                    Arrays.asList("f_favorites")
            )
    );

    /**
     * Builds a query on the "Test" class, newest postedDate first, limited to sections "1" to "13"
     * and post "1", then hands it to fetchResultsFromParse; results arrive later through the
     * callback, not as a return value.
     */
    private void runSearch(String keyword) throws ParseException {
        // Case-insensitive title search across all sections; the term is matched as plain text
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
        query.orderByDescending("postedDate");
        query.whereContainedIn("section", getSectionIds());
        query.whereContainedIn("post", getPostIds());
        // For example, the keyword "c++" becomes \Qc++\E, so the plus signs are not read as regex
        // quantifiers.
        query.whereMatches( "title", Pattern.quote(keyword), "i");
        // With a connection the query goes only to the server; offline it reads only what the
        // Parse query cache holds, and the toast tells the user why results may be stale or
        // absent.
        if(com.nornetra.bbclearningenglish.util.AppUtils.isNetworkAvailable(this)) {
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        } else {
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ONLY);
            Toast.makeText(getApplicationContext(), "No Connection Available.", Toast.LENGTH_LONG).show();
        }
        fetchResultsFromParse(query);
    }
    /**
     * Three outcomes: a non-empty list replaces the adapter's results; an empty list clears them
     * and asks the user to retry; an error leaves the previous results shown and only toasts.
     */
    private void fetchResultsFromParse(final ParseQuery<ParseObject> query) {
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    if (results.size() > 0) {
                        searchAdapter.setResults(results);
                        searchAdapter.notifyResultsChanged();
                    } else {
                        searchAdapter.clearResults();
                        Toast.makeText(getApplicationContext(), "No data - try again.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "No data", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * User selected a navigation item, switch contents
     *
     * @param itemId id of the menu item selected from navigation drawer.
     */
    private void selectNavItem(int itemId) {

        // Both stay null for the Rate item and for unknown ids, which return before the commit
        // below, so the commit never sees a null transaction.
        Fragment fragment = null;
        FragmentTransaction transaction = null;
        // Handle navigation view item clicks here.
        switch (itemId) {
            // Every content case follows one pattern: set title and subtitle, open a transaction,
            // pick a prebuilt fragment, and break to the shared commit.
            case R.id.sub_nav_witn:
                getSupportActionBar().setTitle("Latest Words in the News");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = witnFragment;
                break;
            case R.id.sub_nav_tews:
                getSupportActionBar().setTitle("Latest The English We Speak");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = tewsFragment;
                break;
            case R.id.sub_nav_eau:
                getSupportActionBar().setTitle("Latest English at University");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = eauFragment;
                break;
            case R.id.sub_nav_nr1:
                getSupportActionBar().setTitle("Latest News Review");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = nr1Fragment;
                break;
            case R.id.sub_nav_eaw:
                getSupportActionBar().setTitle("English At Work");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = eawFragment;
                break;
            case R.id.sub_nav_ss:
                getSupportActionBar().setTitle("Latest Shakespeare Speaks");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = ssFragment;
                break;
            case R.id.sub_nav_smg:
                getSupportActionBar().setTitle("Latest 6 Minute Grammar");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = smgFragment;
                break;
            case R.id.sub_nav_smv:
                getSupportActionBar().setTitle("Latest 6 Minute Vocabulary");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = smvFragment;
                break;
            case R.id.sub_nav_lh:
                getSupportActionBar().setTitle("Latest LingoHack");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = lhFragment;
                break;
            case R.id.sub_nav_drama:
                getSupportActionBar().setTitle("Latest Drama");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = dramaFragment;
                break;
            case R.id.sub_nav_nr:
                getSupportActionBar().setTitle("Latest News Report");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = nrFragment;
                break;
            case R.id.sub_nav_pro:
                getSupportActionBar().setTitle("Latest The Sounds of English");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = proFragment;
                break;
            case R.id.sub_nav_sme:
                getSupportActionBar().setTitle("Latest 6 Minute English");
                getSupportActionBar().setSubtitle("Intermediate Level");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = smeFragment;
                break;
            // Personal lists clear the subtitle so no level text from an earlier section remains.
            case R.id.nav_downloaded:
                getSupportActionBar().setTitle("Downloads");
                getSupportActionBar().setSubtitle("");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = downloadsFragment;
                break;
            case R.id.nav_playlist:
                getSupportActionBar().setTitle("Playlist");
                getSupportActionBar().setSubtitle("");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = playlistFragment;
                break;
            case R.id.nav_words:
                getSupportActionBar().setTitle("Words Bookmark");
                getSupportActionBar().setSubtitle("");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = bookmarksFragment;
                break;
            case R.id.nav_favorites:
                getSupportActionBar().setTitle("Favorites");
                getSupportActionBar().setSubtitle("");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = favoritesFragment;
                break;
            case R.id.nav_home:
                getSupportActionBar().setTitle("Home");
                getSupportActionBar().setSubtitle("Latest content");
                transaction = getSupportFragmentManager().beginTransaction();
                fragment = homeFragment;
                break;
            // Leaves the current fragment and toolbar title untouched and returns early, which is
            // also why initViews never restores this id.
            case R.id.nav_rate:
                // Rate Us
                Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse("market://details?id=com.example.learningenglish"));
                startActivity(goToMarket);
                return;
            // Any other id leaves both the title and the content unchanged.
            default:
                return;
        }
        // The switch may come after the state was saved, when the user left within the delay.
        transaction.replace(R.id.content, fragment).commitAllowingStateLoss();
    }

    /**
     * Returns a fresh list on each call, so callers may modify it; the thirteen ids match the home
     * fragment's.
     */
    private List<String> getSectionIds(){
        List<String> sectionIds = new ArrayList<>();
        sectionIds.add("1");sectionIds.add("2");sectionIds.add("3");
        sectionIds.add("4");sectionIds.add("5");sectionIds.add("6");
        sectionIds.add("7");sectionIds.add("8");sectionIds.add("9");
        sectionIds.add("10");sectionIds.add("11");sectionIds.add("12");
        sectionIds.add("13");
        return sectionIds;
    }
    /**
     * Search is narrowed to post "1" alone.
     */
    private List<String> getPostIds(){
        List<String> postIds = new ArrayList<>();
        postIds.add("1");
        return postIds;
    }
    /**
     * Must run after the toolbar is set and before initSearch, and it reads the saved navItemId
     * before deciding which content to show.
     */
    public void initViews(Bundle savedInstanceState) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Load saved navigation state if present
        if (null != savedInstanceState) {
            // onSaveInstanceState always writes this key, so a restored bundle carries the last
            // chosen item, or -1 if none was chosen.
            navItemId = savedInstanceState.getInt("navItemId");
        }
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Setup drawer toggle
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.open, R.string.close);
        drawerLayout.setDrawerListener(drawerToggle);
        // Aligns the hamburger indicator with the drawer's current open or closed state, which
        // matters after recreation when the drawer may still be open.
        drawerToggle.syncState();

        // A restored drawer item is shown again (the Rate item only opens the store); else Home.
        if (navItemId != -1 && navItemId != R.id.nav_rate) {
            // Called directly rather than through the handler, because no drawer is closing here
            // and the content should appear at once.
            selectNavItem(navItemId);
        } else {
            showHomeFragment();
        }

        // Passing navigationView with attachToRoot false gives the header correct layout params
        // without adding it twice.
        View headerView = getLayoutInflater().inflate(R.layout.nav_header, navigationView,
                false);

        navigationView.addHeaderView(headerView);

        // Acts as a Home shortcut: it closes the drawer, records nav_home so Home survives
        // rotation, and switches after the same 350 ms delay used for menu items so the close
        // animation is not interrupted.
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                drawerLayout.closeDrawer(GravityCompat.START);
                navItemId = R.id.nav_home;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showHomeFragment();
                    }
                }, 350);
                // inflateMenu appends to the existing menu, so clearing first avoids duplicate
                // items; the fresh menu also has no checked item.
                navigationView.getMenu().clear();
                navigationView.inflateMenu(R.menu.drawer_view);
            }
        });
    }
    /**
     * The runnable reads navItemId when it runs, not when it is posted, so if two items are picked
     * within 350 ms both runnables switch to the latest choice.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Remember the selected item
        navItemId = item.getItemId();

        // Close the drawer
        drawerLayout.closeDrawer(GravityCompat.START);

        // Switch content after a short delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Select navigation menu item
                selectNavItem(navItemId);
            }
        }, 350);
        // Rebuilding the menu resets every checked flag, and the chosen id is then checked again,
        // so exactly one item shows as selected.
        navigationView.getMenu().clear();
        navigationView.inflateMenu(R.menu.drawer_view);
        navigationView.getMenu().findItem(navItemId).setChecked(true);
        return true;
    }
    /**
     * Finds the views, wires voice input, then setupSearchView; that order matters because
     * setupSearchView dereferences searchTint and searchView.
     */
    public void initSearch() {
        searchTint = findViewById(R.id.view_search_tint);
        searchView = (PersistentSearchView) findViewById(R.id.searchview);
        // Request code 1023 is the value onActivityResult matches to accept recognizer results;
        // the delegate is attached only when the device reports that recognition is available.
        VoiceRecognitionDelegate delegate = new org.cryse.widget.persistentsearch.DefaultVoiceRecognizerDelegate(this, 1023);
        if(delegate.isVoiceRecognitionAvailable())
            searchView.setVoiceRecognitionDelegate(delegate);
        setupSearchView();
    }
    /**
     * Same effect as the nav_home case, but navItemId is left as it is, so a later save still
     * records the previous value.
     */
    public void showHomeFragment() {
        getSupportActionBar().setTitle("Home");
        getSupportActionBar().setSubtitle("Latest content");
        getSupportFragmentManager().beginTransaction().replace(R.id.content, homeFragment).commitAllowingStateLoss();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful voice result for request 1023 fills the search text with the
        // recognized phrases.
        if(requestCode == 1023 && resultCode == RESULT_OK) {
            java.util.ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            searchView.populateEditText(matches);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Independently of the request code, a result of 1 (RESULT_FIRST_USER, unlike RESULT_OK -1
        // or RESULT_CANCELED 0) from any child activity is passed on to this activity's caller and
        // closes this screen.
        if(resultCode==1) {
            super.setResult(1);
            this.finish();
        }
    }

    // Back press
    @Override
    public void onBackPressed() {
        // Each press peels off one layer in order: open drawer, active search bar, visible results
        // list; only when none applies does the default back action run.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (searchView.isSearching()) {
            searchView.closeSearch();
        } else if (searchResultsView.getVisibility() == View.VISIBLE) {
            searchAdapter.clearResults();
            searchResultsView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Forward device configuration changes to drawer toggle
        super.onConfigurationChanged(newConfig);
        // Lets the toggle refresh its indicator for the new configuration, because the activity
        // handles some changes itself instead of being recreated.
        drawerToggle.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Replaces the up arrow with the menu icon; onOptionsItemSelected treats that icon's
            // id, android.R.id.home, as a request to open the drawer.
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        }
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initViews(savedInstanceState);
        initSearch();
        com.nornetra.bbclearningenglish.util.AppUtils.initRateDialog(this);

        // Clear all notifications
        runOnUiThread(new Runnable(){

            @Override
            public void run() {
                NotificationManager notificationManager = (NotificationManager)getSystemService(
                        Context.NOTIFICATION_SERVICE
                );

                notificationManager.cancelAll();

            }
        });
        final FloatingActionButton fab = findViewById(R.id.fab);
        // The floating button appears only on API 21 and later and opens the same store page as
        // the Rate drawer item; on older devices it is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final Context context = view.getContext();
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=com.example.learningenglish"));
                    context.startActivity(i);
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Kept so onOptionsItemSelected can tell whether the menu exists before opening search.
        searchMenuItem = menu.findItem(R.id.action_search);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A drawer switch still waiting for its delay is dropped with the screen.
        handler.removeCallbacksAndMessages(null);

        // The cast relies on ParseApplication being the application class; its player view is
        // shared across screens, so it is paused and stopped here so that audio does not outlive
        // the screen.
        ParseApplication pa = (ParseApplication) getApplicationContext();
        if(pa.audioPlayerView != null) {
            pa.audioPlayerView.pause();
            pa.audioPlayerView.stop();
        }
        NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here: Home opens the drawer,
        // search opens the search view.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            drawerLayout.openDrawer(Gravity.START);
            return true;
        } else if (id == R.id.action_search) {
            // Before the options menu is created there is no anchor for the search animation, so
            // the click is reported as not handled.
            if (searchMenuItem != null) {
                openSearch();
                return true;
            } else {
                return false;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // Android overridden methods for save/restore instance state
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that initViews reads back.
        outState.putInt("navItemId", navItemId);
    }

    public void openSearch() {
        // The toolbar's search action view is the origin of the search bar's opening animation.
        View v = findViewById(R.id.action_search);
        searchView.setStartPositionFromMenuItem(v);
        searchView.openSearch();
    }

    public void setupSearchView() {
        searchResultsView = (RecyclerView) findViewById(R.id.recyclerview_search_result);
        searchResultsView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
        searchResultsView.setLayoutManager(layoutManager);
        // Starts with an empty list; fetchResultsFromParse later replaces or clears its contents.
        searchAdapter = new SearchResultAdapter(new ArrayList<ParseObject>());
        searchResultsView.setAdapter(searchAdapter);
        // Tapping the dimmed backdrop cancels editing, which fires onSearchEditClosed and fades
        // the tint out.
        searchTint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.cancelEditing();
            }
        });
        searchView.setHomeButtonListener(new PersistentSearchView.HomeButtonListener() {
            @Override
            public void onHomeButtonClick() {
                // The search bar's own home button only shows a toast; it does not open the
                // drawer.
                Toast.makeText(MainActivity.this, "Menu click", Toast.LENGTH_LONG).show();
            }
        });

        searchView.setSearchListener(new PersistentSearchView.SearchListener() {

            @Override
            public void onSearchEditOpened() {
                // The tint is made visible before it fades in, or the animation would run on a
                // view that cannot be seen.
                searchTint.setVisibility(View.VISIBLE);
                searchTint.animate().alpha(1.0f).setDuration(300).setListener(new com.nornetra.bbclearningenglish.util.AnimationListener()).start();
            }

            @Override
            public void onSearchEditClosed() {
                // Visibility changes to GONE only when the fade ends, so the tint keeps blocking
                // touches while it fades out.
                searchTint.animate().alpha(0.0f).setDuration(300).setListener(new com.nornetra.bbclearningenglish.util.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        searchTint.setVisibility(View.GONE);
                    }
                }).start();
            }

            // Typing triggers no query; a search runs only when a term is submitted through
            // onSearch.
            @Override
            public void onSearchTermChanged(String searchString) {
            }

            @Override
            public void onSearch(String searchString) {
                // The list is shown before the query returns, so results appear as soon as the
                // callback fills the adapter, and back can hide it again.
                searchResultsView.setVisibility(View.VISIBLE);
                try {
                    // A ParseException is only printed; the user sees no message for it here.
                    runSearch(searchString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onSearchEditBackPressed() {
                // Returning true consumes the back press while editing; false lets the search view
                // handle back itself.
                if(searchView.isEditing()) {
                    searchView.cancelEditing();
                    return true;
                }
                return false;
            }

            @Override
            public void onSearchExit() {
                // Leaving search empties and hides the results, so reopening search starts with a
                // blank list.
                searchAdapter.clearResults();
                if(searchResultsView.getVisibility() == View.VISIBLE)
                    searchResultsView.setVisibility(View.GONE);
            }
        });
    }
}
