/*
 * Checks two things that starting MainActivity does against the local Parse server. First, the
 * four ad unit ids are read from the server into ParseApplication's fields, and the banner is
 * placed. Second, the installation is subscribed to a push channel, which is verified by querying
 * the server's REST interface directly. Both tests poll through waitUntil because the answers
 * arrive asynchronously.
 */
package com.nornetra.bbclearningenglish.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.parse.ParseInstallation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class AdsAndPushTest extends AppTestSupport {

    @Test
    public void adUnitIdsComeFromTheServerAndTheBannerIsPlaced() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ParseApplication app = (ParseApplication) activity.getApplication();
        // Once the interstitial ad object exists, the test expects all four ids to be in place.
        waitUntil(() -> app.interstitialAd != null);
        assertEquals("banner-unit-1", app.bannerAdUnitId);
        assertEquals("rectangle-unit-1", app.rectangleAdUnitId);
        assertEquals("interstitial-unit-1", app.interstitialAdUnitId);
        assertEquals("native-unit-1", app.nativeAdUnitId);
        ViewGroup bannerSlot = activity.findViewById(R.id.adRelativeLayout);
        assertEquals(1, bannerSlot.getChildCount());
        // The banner slot must hold exactly one child, an AdView that carries the banner id from
        // the server.
        assertEquals("banner-unit-1", ((AdView) bannerSlot.getChildAt(0)).getAdUnitId());
        // The native ad never fills; the list loads all the same.
        waitUntil(() -> HomeListTest.shownList(activity).items.size() == 25);
    }

    @Test
    public void installationIsSubscribedToTheChannelOnTheServer() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        assertNotNull(id);
        // Builds a Parse REST where-clause, URL-encoded for the query string. It matches this
        // installation id whose channels array contains every listed channel.
        String where = URLEncoder.encode(new JSONObject().put("installationId", id).put("channels", new JSONObject().put("$all", new JSONArray().put("bbcenglish"))).toString(), "UTF-8");
        URL url = new URL(System.getProperty("parse.server.url") + "installations?where=" + where);
        // The subscription is saved in the background, so the query is repeated on each looper
        // turn until exactly one installation matches. Any failed request fails the test at once.
        waitUntil(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // The query sends the application-id and master-key headers that the local server
                // checks.
                connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APP_ID");
                connection.setRequestProperty("X-Parse-Master-Key", "local-master-key");
                return new JSONObject(new String(connection.getInputStream().readAllBytes())).getJSONArray("results").length() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
