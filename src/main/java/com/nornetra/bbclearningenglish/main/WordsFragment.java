/*
 * Lists the words bookmarked under the "f_word" preference, with pull-to-refresh and a banner ad
 * at the bottom. Loading is synchronous: loadWords reads the keys, and showWords appends them on
 * "init" or replaces them on "refresh" in the list the adapter displays. The banner is built for
 * each view in onCreateView and destroyed with it.
 */
package com.nornetra.bbclearningenglish.main;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.adapter.WordListAdapter;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.parse.Parse;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.List;

public class WordsFragment extends androidx.fragment.app.Fragment {
  Activity activity;
  Handler handler;
  int offset = 0;
  View rootView;
  CircularProgressView progressView;
  SwipeRefreshLayout swipeRefresh;

  RecyclerView recyclerView;
  WordListAdapter adapter;
  /**
   * Shared with the adapter and kept across view recreation, so a new view reuses it without
   * reloading.
   */
  List<String> words = new ArrayList<>();
  com.google.android.gms.ads.AdView adView;

  /**
   * On "init" the keys are appended without clearing, so this is called only while words is empty.
   * On "refresh" the list is replaced; for example, ["a"] refreshed with ["a","b"] gives
   * ["a","b"]. An empty key list leaves words unchanged and shows a toast, but the indicator is
   * still dismissed.
   */
  private void showWords(List<String> objects, String type) {
    if (objects.size() > 0) {
      if (type.equals("refresh")) {
        words.clear();
      }
      words.addAll(objects);
      // The adapter, once made, shows this same list.
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    } else {
      Toast.makeText(activity.getApplicationContext(), "No Words Bookmark", Toast.LENGTH_LONG).show();
    }
    if (type.equals("init")) {
      progressView.setVisibility(View.GONE);
    }
    if (type.equals("refresh")) {
      swipeRefresh.setRefreshing(false);
    }
  }

  private void loadWords(final String type) throws ParseException {
    List<String> bookmarkedWords = AppUtils.getPreferenceKeys(activity, "f_word");
    showWords(bookmarkedWords, type);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_words, container, false);
    activity = getActivity();
    handler = new Handler();

    progressView = (CircularProgressView) rootView.findViewById(R.id.progress_view);
    progressView.startAnimation();
    progressView.setVisibility(View.VISIBLE);

    swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        offset = 0;
        try {
          loadWords("refresh");
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    });

    recyclerView = (RecyclerView) swipeRefresh.findViewById(R.id.recyclerview);
    recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

    // The first load runs before the adapter exists, so the notify in showWords is skipped and the
    // adapter is built from the already filled list below.
    if (words.isEmpty()) {
      try {
        loadWords("init");
      } catch (ParseException e) {
        e.printStackTrace();
      }
    } else {
      progressView.setVisibility(View.GONE);
    }

    adapter = new WordListAdapter(words, recyclerView, activity);
    recyclerView.setAdapter(adapter);

    loadAd();
    return rootView;
  }

  /**
   * Each call adds a new BANNER-size AdView, centred at the bottom of the ad container, and
   * requests an ad at once. The application object is reached through Parse rather than through
   * the activity.
   */
  public void loadAd() {
    final ParseApplication ps = (ParseApplication) Parse.getApplicationContext();
    adView = new com.google.android.gms.ads.AdView(getActivity());
    adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
    // The ad unit id comes from the application's bannerAdUnitId field.
    adView.setAdUnitId(ps.bannerAdUnitId);
    adView.setBackgroundColor(Color.WHITE);

    RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.adBannerRelativeLayout);
    RelativeLayout.LayoutParams rllp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rllp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    adView.setLayoutParams(rllp);
    rl.addView(adView);

    com.google.android.gms.ads.AdRequest request = new com.google.android.gms.ads.AdRequest.Builder().build();
    adView.loadAd(request);
  }

  @Override public void onDestroyView() {
    // Each view makes its own banner, which goes with the view.
    if (adView != null) {
      adView.destroy();
    }
    super.onDestroyView();
  }

  /**
   * Redraws rows from the current list when the screen returns. It does not reread the preference,
   * so new bookmarks appear only after a pull to refresh.
   */
  @Override public void onResume() {
    super.onResume();
    if (adapter != null && words.size() > 0) {
      adapter.notifyDataSetChanged();
    }
  }
}
