/*
 * Shows a swipe-to-refresh list of Parse "Test" records whose title is among the preference keys
 * stored under the first "type" argument, newest first. onCreateView builds the views and the
 * adapter over the shared items list. It starts an "init" load only when that list is empty, and a
 * pull-to-refresh starts a "refresh" load. Both go through loadItems, whose background callback
 * fills items or shows the empty view, then ends the matching progress indicator. On a non-empty
 * result it also adds a banner through loadBannerAd.
 */
package com.nornetra.bbclearningenglish.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.adapter.DownloadListAdapter;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQuery.CachePolicy;

import java.util.ArrayList;
import java.util.List;

public class DownloadBaseFragment extends androidx.fragment.app.Fragment {
    View rootView;
    CircularProgressView progressView;
    TextView emptyView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Belongs to the fragment instance, so it outlives a re-created view. loadItems changes this
     * list in place and then calls notifyDataSetChanged on the adapter that was given it.
     */
    List<ParseObject> items = new ArrayList<>();
    Context context;

    ListView listView;
    DownloadListAdapter adapter;

    com.google.android.gms.ads.AdView adView;

    /**
     * Only the first element is read. It picks the adapter mode and the preference key set used
     * for the title filter.
     */
    public ArrayList<String> types;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_download, container, false);
        this.context = getActivity();


        this.progressView = (CircularProgressView) this.rootView.findViewById(R.id.progress_view);
        this.progressView.startAnimation();

        this.emptyView = (TextView) this.rootView.findViewById(R.id.empty_view);
        this.listView = (ListView) this.rootView.findViewById(R.id.listView);

        // The arguments must carry a non-empty "type" list, as DownloadFragment.newInstance sets;
        // the get(0) calls below depend on it.
        this.types = getArguments().getStringArrayList("type");
        // A non-empty list means this instance already loaded before its view was re-created, so
        // the spinner is hidden and no query is made.
        if (this.items.isEmpty()) {
            loadItems("init");
        } else {
            this.progressView.setVisibility(View.GONE);
        }
        // The "f_downloads" type gets adapter mode 1, and any other type gets mode 2.
        if (this.types.get(0).equals("f_downloads")) {
            this.adapter = new DownloadListAdapter(this.items, this.context, 1);
        } else {
            this.adapter = new DownloadListAdapter(this.items, this.context, 2);
        }
        this.listView.setAdapter(this.adapter);
        this.swipeRefresh = (SwipeRefreshLayout) this.rootView.findViewById(R.id.swipeRefresh);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                DownloadBaseFragment.this.loadItems("refresh");
            }
        });
        return this.rootView;
    }


    /**
     * type is "init" or "refresh"; it decides whether items is cleared first and which indicator
     * the callback ends. Online the query goes only to the network; offline it reads only Parse's
     * query cache, so it can return only what an earlier online run of the same query stored.
     */
    private void loadItems(final String type) {
        ParseQuery query = ParseQuery.getQuery("Test");
        if (AppUtils.isNetworkAvailable(this.context)) {
            query.setCachePolicy(CachePolicy.NETWORK_ONLY);
        } else {
            query.setCachePolicy(CachePolicy.CACHE_ONLY);
            Toast.makeText(this.context, "No Connection Available.", Toast.LENGTH_LONG).show();
        }

        // A record matches only if its title is one of the preference keys for the first type and
        // its post is in AppUtils.getDefaultList().
        query.whereContainedIn("title", AppUtils.getPreferenceKeys(this.context, this.types.get(0)));
        query.orderByDescending("postedDate");
        query.whereContainedIn("post", AppUtils.getDefaultList());

        query.findInBackground(new FindCallback<ParseObject>() {
            public void handleResult(List<ParseObject> list, ParseException parseException) {
                if (parseException == null) {
                    if (list.size() > 0) {
                        // A refresh replaces the list only when the new result is non-empty; an
                        // empty result leaves the earlier items in memory while the empty view
                        // hides the list.
                        if (type.equals("refresh")) {
                            DownloadBaseFragment.this.items.clear();
                        }

                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);

                        DownloadBaseFragment.this.items.addAll(list);
                        DownloadBaseFragment.this.adapter.notifyDataSetChanged();

                        DownloadBaseFragment.this.progressView.setVisibility(View.GONE);

                        loadBannerAd();
                    } else {
                        DownloadBaseFragment.this.progressView.setVisibility(View.GONE);

                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }


                    // Init and refresh each end their own progress indicator.
                    if (type.equals("init")) {
                        DownloadBaseFragment.this.progressView.setVisibility(View.GONE);
                    }
                    if (type.equals("refresh")) {
                        DownloadBaseFragment.this.swipeRefresh.setRefreshing(false);
                    }
                } else {
                    Log.d("Test", "Error: " + parseException.getMessage());
                    // A failed query ends both indicators and says so.
                    DownloadBaseFragment.this.progressView.setVisibility(View.GONE);
                    DownloadBaseFragment.this.swipeRefresh.setRefreshing(false);
                    Toast.makeText(DownloadBaseFragment.this.context, "Error updating data - please make sure you have internet connection", Toast.LENGTH_LONG).show();
                }
            }

            // done is the FindCallback method Parse calls with either the list or the error; it
            // only forwards both to handleResult.
            @Override
            public void done(List<ParseObject> result, ParseException error) {
                handleResult(result, error);
            }
        });
        // Offline, the refresh indicator is stopped here, right after the cache query is started,
        // without waiting for its callback.
        if (!AppUtils.isNetworkAvailable(getActivity())) {
            if (type.equals("refresh")) {
                this.swipeRefresh.setRefreshing(false);
            }
            Toast.makeText(getActivity(), R.string.str_connection, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The ad unit id is read from bannerAdUnitId, which TestListFragment.loadBannerAd fills from the
     * "banner" field of the ads record. A screen that was left before its query answered gets
     * no banner.
     */
    public void loadBannerAd(){
        if (getActivity() == null) {
            return;
        }
        // The cast requires the app's Application class to be ParseApplication, which holds
        // bannerAdUnitId.
        ParseApplication app = (ParseApplication) Parse.getApplicationContext();

        this.adView = new com.google.android.gms.ads.AdView(getActivity());
        this.adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
        this.adView.setAdUnitId(app.bannerAdUnitId);
        this.adView.setBackgroundColor(Color.WHITE);

        RelativeLayout bannerContainer = (RelativeLayout) this.rootView.findViewById(R.id.adBannerRelativeLayout);

        // The banner is centred horizontally and pinned to the bottom of the
        // adBannerRelativeLayout container.
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        this.adView.setLayoutParams(rl);
        bannerContainer.addView(this.adView);

        com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

        this.adView.loadAd(adRequest);
    }
}
