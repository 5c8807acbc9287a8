/*
 * Shows a paged, swipe-to-refresh RecyclerView of Parse "Test" records in the fragment's sections,
 * newest first and 25 per page, with a banner whose unit id comes from a Parse ads record. When no
 * items are held, onCreateView starts the first "init" load at once if offline, or else after the
 * native ad succeeds or fails. Pull-to-refresh resets page and loads "refresh", and the adapter's
 * load-more hook appends a null placeholder row and loads "more" two seconds later. All of these
 * share items and page through loadItems, whose callback edits items in place, notifies the
 * adapter and advances page.
 */
package com.nornetra.bbclearningenglish.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.adapter.AudioListAdapter;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQuery.CachePolicy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TestListFragment extends androidx.fragment.app.Fragment {

    Context context;

    /**
     * Used only to delay the "more" load after the placeholder row is inserted.
     */
    protected Handler handler;
    List<ParseObject> items = new ArrayList<>();
    SwipeRefreshLayout swipeRefresh;
    AudioListAdapter adapter;

    /**
     * Zero-based index of the next page to fetch; the query skips page * 25 records, so page 2
     * skips 50. It rises after each non-empty result and goes back to 0 on refresh.
     */
    int page = 0;
    /**
     * Reset at the start of every load and set only by a successful callback; the offline wind-up
     * acts only on a load that has not succeeded.
     */
    Boolean loaded = false;

    ArrayList<String> sections;
    CircularProgressView progressView;
    View rootView;

    /**
     * Created only when onCreateView runs online with no items, so it stays null offline or when
     * items were kept.
     */
    NativeAd nativeAd;
    com.google.android.gms.ads.AdView adView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_test, container, false);
        this.context = getActivity();

        this.handler = new Handler();

        this.progressView = (CircularProgressView) rootView.findViewById(R.id.progress_view);
        this.progressView.startAnimation();

        // The arguments must carry a "sections" list, as the SectionTestFragment factories
        // provide.
        this.sections = getArguments().getStringArrayList("sections");

        this.swipeRefresh = (SwipeRefreshLayout) this.rootView.findViewById(R.id.swipeRefresh);
        this.swipeRefresh.setColorSchemeResources(R.color.s1, R.color.s2, R.color.s3, R.color.s4);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                TestListFragment.this.page = 0;
                TestListFragment.this.loadItems("refresh");
            }
        });
        // The RecyclerView is a child of the SwipeRefreshLayout, so it is looked up from there.
        RecyclerView recyclerView = (RecyclerView) this.swipeRefresh.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        // Loading happens only when no items are held; otherwise the kept list is shown again and
        // the spinner hidden.
        if (this.items.isEmpty()) {
            // Offline there is no native ad to wait for, so the cache-only first load starts at
            // once; online, loadNativeAd's listener starts it.
            if (!AppUtils.isNetworkAvailable(this.context)) {
                loadItems("init");
            }else {
                loadNativeAd();
                // showNotice is called only while the current date is before the fixed date parsed
                // below; a parse failure is only printed.
                try {
                    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
                    if (new Date().compareTo(format.parse("27/02/2018")) < 0) {
                        System.out.println("date2 is Greater than my date1");
                        showNotice();
                    }
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            this.progressView.setVisibility(View.GONE);
        }

        // Built after loadNativeAd so that it receives the new NativeAd instance, or null when
        // none was created.
        this.adapter = new AudioListAdapter(this.items, recyclerView, this.nativeAd, this.context);
        recyclerView.setAdapter(this.adapter);
        this.adapter.setLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The null entry is a placeholder row at the end of the list. loadItems("more")
                // takes it off again before adding the new page, or when the page comes back
                // empty.
                TestListFragment.this.items.add(null);
                // The placeholder's index is the last one; after a first page of 25 items it is
                // 25.
                TestListFragment.this.adapter.insertItemAt(TestListFragment.this.items.size() - 1);
                TestListFragment.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TestListFragment.this.loadItems("more");
                    }
                }, 2000);
            }
        });

        loadBannerAd();

        return this.rootView;
    }

    private void showNotice(){
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rows are rebound on return to the screen only once an adapter exists and holds items.
        if (this.adapter!=null && this.items.size()>0) {
            this.adapter.notifyDataChanged();
        }
    }

    /**
     * Either outcome of the native ad starts the first load, so the list appears whether or not
     * the ad loads. onAdLoaded ignores callbacks for any ad other than the current nativeAd.
     */
    private void loadNativeAd() {
        this.nativeAd = new NativeAd(this.context, getResources().getString(R.string.fbnative_ad_unit_id));
        this.nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("FBAudienceNetwork", "Native ad failed to load: " + adError.getErrorMessage());
                TestListFragment.this.loadItems("init");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (ad == TestListFragment.this.nativeAd) {
                    TestListFragment.this.loadItems("init");
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        this.nativeAd.loadAd();
    }

    /**
     * type is "init", "refresh" or "more"; it decides how items is edited and which indicator is
     * ended. Offline the query reads only Parse's query cache, so it returns a page only if an
     * earlier online query with the same skip and filters stored one; otherwise the error branch
     * runs.
     */
    private void loadItems(final String type) {
        loaded = false;
        ParseQuery query = ParseQuery.getQuery("Test");
        if (AppUtils.isNetworkAvailable(this.context)) {
            query.setCachePolicy(CachePolicy.NETWORK_ONLY);
        } else {
            query.setCachePolicy(CachePolicy.CACHE_ONLY);
            Toast.makeText(this.context, "No Connection Available.", Toast.LENGTH_LONG).show();

        }
        query.setSkip(this.page * 25);
        query.setLimit(25);
        query.orderByDescending("postedDate");
        query.whereContainedIn("section", this.sections);
        query.whereContainedIn("post", AppUtils.getDefaultList());

        query.findInBackground(new FindCallback<ParseObject>() {
            public void handleResult(List<ParseObject> list, ParseException parseException) {
                if (parseException == null) {
                    loaded = true;
                    if (list.size() > 0) {
                        if (type.equals("refresh")) {
                            TestListFragment.this.items.clear();
                        }
                        if (type.equals("more")) {
                            // The null placeholder is dropped first. removeItemAt then gets the
                            // new size, which is the placeholder's former index: 26 entries become
                            // 25, and index 25 is removed.
                            TestListFragment.this.items.remove(TestListFragment.this.items.size() - 1);
                            TestListFragment.this.adapter.removeItemAt(TestListFragment.this.items.size());
                        }
                        TestListFragment.this.items.addAll(list);
                        // With more than two items and a loaded native ad, an init or refresh
                        // inserts a second reference to the item at index 2 at that same index.
                        // The list grows by one and the original moves to index 3; "more" pages
                        // never get this.
                        if (TestListFragment.this.items.size() > 2 && TestListFragment.this.nativeAd != null && TestListFragment.this.nativeAd.isAdLoaded() && (type.equals("init") || type.equals("refresh"))) {
                            TestListFragment.this.items.add(2, TestListFragment.this.items.get(2));
                        }
                        if (type.equals("more")) {
                            TestListFragment.this.adapter.refreshItems();
                        } else {
                            TestListFragment.this.adapter.notifyDataChanged();
                        }
                        // page advances only for a non-empty result, so an empty "more" page
                        // leaves the next request at the same offset.
                        TestListFragment.this.page++;
                    } else if (type.equals("more")) {
                        TestListFragment.this.items.remove(TestListFragment.this.items.size() - 1);
                        TestListFragment.this.adapter.removeItemAt(TestListFragment.this.items.size());
                        TestListFragment.this.adapter.refreshItems();
                    }
                    if (type.equals("init")) {
                        TestListFragment.this.progressView.setVisibility(View.GONE);
                    }
                    if (type.equals("refresh")) {
                        TestListFragment.this.swipeRefresh.setRefreshing(false);
                    }
                } else {
                    Log.d("Test", "Error: " + parseException.getMessage());
                    // A failed load, online or offline with nothing in the query cache, is wound
                    // up here: the placeholder is removed, or the spinner or refresh indicator is
                    // ended.
                    if (!loaded && type.equals("more")) {
                        TestListFragment.this.items.remove(TestListFragment.this.items.size() - 1);
                        TestListFragment.this.adapter.removeItemAt(TestListFragment.this.items.size());
                        TestListFragment.this.adapter.refreshItems();
                    }
                    if (!loaded && type.equals("init")) {
                        TestListFragment.this.progressView.setVisibility(View.GONE);
                        // The "No Data." notice appears only when earlier items are still held.
                        if (!TestListFragment.this.items.isEmpty()) {
                            Toast.makeText(TestListFragment.this.context, "No Data.", Toast.LENGTH_LONG).show();
                        }
                    }
                    if (!loaded && type.equals("refresh")) {
                        TestListFragment.this.swipeRefresh.setRefreshing(false);
                        if (!TestListFragment.this.items.isEmpty()) {
                            Toast.makeText(TestListFragment.this.context, "No Data.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            @Override
            public void done(List<ParseObject> result, ParseException error) {
                handleResult(result, error);
            }
        });
    }

    /**
     * Fetches the first ads record whose name equals the app's package name, from the network
     * only. Offline or on any error, no banner is added and the application's ad unit ids stay as
     * they were.
     */
    public void loadBannerAd(){
        ParseQuery query = ParseQuery.getQuery("ads_bbc_systemstudio");
        query.setCachePolicy(CachePolicy.NETWORK_ONLY);
        query.whereEqualTo("name", Parse.getApplicationContext().getPackageName());

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            public void handleResult(ParseObject parseObject, ParseException parseException) {
                if (parseObject != null && parseException==null) {
                    // String.valueOf turns a missing field into the text "null".
                    String banner = String.valueOf(parseObject.get("banner"));
                    String rectangle = String.valueOf(parseObject.get("rectangle"));
                    String interstitial = String.valueOf(parseObject.get("interstitial"));
                    String native_fb = String.valueOf(parseObject.get("native_fb"));

                    Log.d("banner", banner);
                    Log.d("rectangle", rectangle);
                    Log.d("interstitial", interstitial);
                    Log.d("native_fb", native_fb);

                    // The trimmed ids are stored on the application for other screens, such as
                    // DownloadBaseFragment.loadBannerAd. The interstitial load and this banner use
                    // the values as read, untrimmed.
                    ParseApplication app = (ParseApplication) Parse.getApplicationContext();
                    app.bannerAdUnitId = banner.trim();
                    app.rectangleAdUnitId = rectangle.trim();
                    app.interstitialAdUnitId = interstitial.trim();
                    app.nativeAdUnitId =native_fb.trim();

                    app.loadInterstitialAd(interstitial);

                    TestListFragment.this.adView = new com.google.android.gms.ads.AdView(context);
                    TestListFragment.this.adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
                    TestListFragment.this.adView.setAdUnitId(banner);
                    TestListFragment.this.adView.setBackgroundColor(Color.WHITE);

                    RelativeLayout bannerContainer = (RelativeLayout) TestListFragment.this.rootView.findViewById(R.id.adRelativeLayout);

                    // The banner is centred horizontally in adRelativeLayout; unlike
                    // DownloadBaseFragment's banner, it is not pinned to the bottom.
                    RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    rl.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    TestListFragment.this.adView.setLayoutParams(rl);
                    bannerContainer.addView(TestListFragment.this.adView);

                    com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

                    TestListFragment.this.adView.loadAd(adRequest);
                }
            }

            // GetCallback's done delivers the first match, or the error, to handleResult.
            @Override
            public void done(ParseObject result, ParseException error) {
                handleResult(result, error);
            }
        });
    }
}
