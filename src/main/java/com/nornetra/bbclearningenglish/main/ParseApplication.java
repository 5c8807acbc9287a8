/*
 * Sets up app-wide services when the process starts: ad SDKs, the image loader, push, and the
 * Parse backend. It also owns one audio player view that screens attach into their own container.
 * playTrackList uses the episode argument together with pendingStop, isNewPlaylist and
 * currentSourceId to choose whether to rebuild the player with a new playlist or only report play
 * state through isPlaying. Each interstitial load creates a fresh ad object whose listener asks
 * for a new ad once the last one closes or fails. MainActivity reaches audioPlayerView directly to
 * stop playback when the main screen is destroyed.
 */
package com.nornetra.bbclearningenglish.main;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.audioplayer.JcPlayerView;
import com.nornetra.bbclearningenglish.util.ParseRecord;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.onesignal.OneSignal;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.util.ArrayList;

public class ParseApplication extends MultiDexApplication implements JcPlayerView.PlayerListener{
    private static ParseApplication instance;
    /**
     * Inflated once with no parent; playTrackList moves it into whichever container a screen
     * supplies.
     */
    LinearLayout audioPlayerLayout;
    LinearLayout secondaryPlayerLayout;
    JcPlayerView audioPlayerView;
    /**
     * Parse object id of the episode whose tracks are loaded; null until the first episode is
     * played.
     */
    public String currentSourceId;
    public String bannerAdUnitId;
    public String rectangleAdUnitId;
    InterstitialAd interstitialAd;
    public String interstitialAdUnitId;
    public String nativeAdUnitId;
    public boolean playerReady = false;
    /**
     * Reflects the state after the last playTrackList call, not what the player reports at any
     * later moment.
     */
    public Boolean isPlaying = false;
    /**
     * True once a playlist not tied to an episode has been loaded, and reset when an episode
     * replaces it.
     */
    public Boolean isNewPlaylist = false;
    /**
     * Needs loadInterstitialAd to have run once so that interstitialAd exists; if no ad is ready
     * yet, it starts a new load instead of waiting.
     */
    public void showInterstitialAd() {
        if(interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            loadInterstitialAd(interstitialAdUnitId);
        }

    }
    /**
     * Each call replaces the previous ad object, and the listener reloads after a close or a
     * failure so that the next show finds an ad ready.
     */
    public void loadInterstitialAd(String adUnitId) {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(adUnitId);
        AdRequest adRequest = new AdRequest.Builder().build();
        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                // Create ad request.
                AdRequest adRequest = new AdRequest.Builder().build();

                // Begin loading your interstitial.
                interstitialAd.loadAd(adRequest);
            }


            @Override
            public void onAdFailedToLoad(int iError) {
                // Create ad request.
                AdRequest adRequest = new AdRequest.Builder().build();

                // Begin loading your interstitial.
                interstitialAd.loadAd(adRequest);
            }

        });
    }
    @Override
    public void onError(com.nornetra.bbclearningenglish.audioplayer.AudioTrack audioTrack) {
        // Warns the user with the track's title, then stops the whole player rather than skipping
        // to the next track.
        Toast.makeText(this, audioTrack.getTitle() + " with problems", Toast.LENGTH_LONG).show();
        audioPlayerView.stop();
    }

    /**
     * Set whenever an episode is played; a later call without an episode reads it to know the
     * player holds an episode's playlist that must be torn down first.
     */
    public Boolean pendingStop = false;
    public void playTrackList(ArrayList<com.nornetra.bbclearningenglish.audioplayer.AudioTrack> trackList, ParseRecord episode, LinearLayout notificationBar) {
        // A view can have only one parent, and addView throws otherwise, so the shared layout is
        // detached from its previous container first.
        if(audioPlayerLayout.getParent()!=null)
            ((ViewGroup)audioPlayerLayout.getParent()).removeView(audioPlayerLayout);
        notificationBar.addView(audioPlayerLayout);

        // A null episode means a playlist not tied to any one episode; the player is reset only if
        // an episode was playing (pendingStop) or no such list is loaded yet (isNewPlaylist
        // false).
        if(episode == null) {
            if(pendingStop) {
                // Each reload first clears this app's notifications on a short-lived thread, off
                // the calling thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        android.app.NotificationManager notificationManager = (android.app.NotificationManager)getSystemService(
                                Context.NOTIFICATION_SERVICE
                        );

                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }

                    }
                }).start();
                // Stop and release tear down the current playback before the player reference is
                // read from the layout again and given the new tracks.
                audioPlayerView.stop();
                audioPlayerView.release();
                audioPlayerView = audioPlayerLayout.findViewById(R.id.jcplayer);
                pendingStop = false;
                isPlaying = true;
                audioPlayerView.setPlaylist(trackList);
                audioPlayerView.setPlayerListener(this);
            }
            if(!isNewPlaylist) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        android.app.NotificationManager notificationManager = (android.app.NotificationManager)getSystemService(
                                Context.NOTIFICATION_SERVICE
                        );

                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }

                    }
                }).start();
                isNewPlaylist = true;
                isPlaying = true;
                audioPlayerView.setPlaylist(trackList);
                audioPlayerView.setPlayerListener(this);
            }
        } else {
            pendingStop = true;
            if(audioPlayerView != null) {
                // Switching from a playlist that has no episode to an episode always rebuilds the
                // player and records the episode's id.
                if(isNewPlaylist) {
                    isNewPlaylist = false;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            android.app.NotificationManager notificationManager = (android.app.NotificationManager)getSystemService(
                                    Context.NOTIFICATION_SERVICE
                            );

                            if (notificationManager != null) {
                                notificationManager.cancelAll();
                            }

                        }
                    }).start();
                    audioPlayerView.stop();
                    audioPlayerView.release();
                    audioPlayerView = audioPlayerLayout.findViewById(R.id.jcplayer);
                    audioPlayerView.setPlaylist(trackList);
                    audioPlayerView.setPlayerListener(this);
                    isPlaying = true;
                    currentSourceId = episode.getObjectId();
                } else {
                    // The first episode ever played only stops and reloads, without a release.
                    if(currentSourceId == null) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                android.app.NotificationManager notificationManager = (android.app.NotificationManager)getSystemService(
                                        Context.NOTIFICATION_SERVICE
                                );

                                if (notificationManager != null) {
                                    notificationManager.cancelAll();
                                }

                            }
                        }).start();
                        audioPlayerView.stop();
                        audioPlayerView.setPlaylist(trackList);
                        audioPlayerView.setPlayerListener(this);
                        currentSourceId = episode.getObjectId();
                        isPlaying = true;
                    } else if(!currentSourceId.equals(episode.getObjectId())) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                android.app.NotificationManager notificationManager = (android.app.NotificationManager)getSystemService(
                                        Context.NOTIFICATION_SERVICE
                                );

                                if (notificationManager != null) {
                                    notificationManager.cancelAll();
                                }

                            }
                        }).start();
                        audioPlayerView.stop();
                        audioPlayerView.release();
                        audioPlayerView = audioPlayerLayout.findViewById(R.id.jcplayer);
                        audioPlayerView.setPlaylist(trackList);
                        audioPlayerView.setPlayerListener(this);
                        isPlaying = true;
                        currentSourceId = episode.getObjectId();
                    } else {
                        // The same episode again does not reload; isPlaying becomes the opposite
                        // of what the player reports, so while it plays the flag turns false.
                        if(audioPlayerView.isPlaying())
                            isPlaying = false;
                        else
                            isPlaying = true;
                    }
                }
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        android.app.NotificationManager notificationManager = (android.app.NotificationManager)getSystemService(
                                Context.NOTIFICATION_SERVICE
                        );

                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }

                    }
                }).start();
                // With no player view held yet, it is fetched from the layout before the playlist
                // is loaded.
                audioPlayerView = audioPlayerLayout.findViewById(R.id.jcplayer);
                audioPlayerView.setPlaylist(trackList);
                audioPlayerView.setPlayerListener(this);
                currentSourceId = episode.getObjectId();
                isPlaying = true;
            }
        }
    }
    /**
     * The layout is inflated without a parent so playTrackList can attach it anywhere; if no
     * inflater is returned, both fields stay null.
     */
    public void initAudioPlayer() {
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(inflater != null) {
            audioPlayerLayout = (LinearLayout) inflater.inflate(R.layout.layout_audio_player, null);
            audioPlayerView = audioPlayerLayout.findViewById(R.id.jcplayer);
        }
    }
    @Override
    public void onCreate() {
        // These SDKs are initialised before super.onCreate and before the ads-process check, so
        // they run in every process of the app.
        com.facebook.ads.AudienceNetworkAds.initialize(this);
        MobileAds.initialize(this, getResources().getString(R.string.app_id));
        Fresco.initialize(this);
        MultiDex.install(getApplicationContext());
        OneSignal.startInit(this).init();
        // Registers devices that are served test ads instead of live ones.
        AdSettings.addTestDevice("8621f756-db8d-4611-95fe-5cf3fb3acede");
        AdSettings.addTestDevice("ad24ccae-3c0f-4415-b4b6-d35801f10546");
        AdSettings.addTestDevice("75d5f387-90f0-4348-a6eb-20e93b690fe9");
        AdSettings.addTestDevice("88eb6e82-badd-4edc-a0ea-68541dc79b6d");
        AdSettings.addTestDevice("ba47ba70-6e71-4bd2-b974-241532541a7d");
        AdSettings.addTestDevice("5c98fcef-7a28-480d-bafb-1fe309702b9d");
        AdSettings.addTestDevice("41c36697-05b3-4889-8ba0-d3b38f4509af");
        AdSettings.addTestDevice("85b74a2b-6ece-422a-aab3-9fed3626d78f");
        AdSettings.addTestDevice("345abed4-8561-4441-8049-a7d3c6d9c88f");
        instance = this;
        super.onCreate();
        // When this process is the Audience Network ads process, the player and Parse setup below
        // are skipped.
        if(AudienceNetworkAds.isInAdsProcess(this))
            return;
        initAudioPlayer();
        // The server URL can be overridden by the system property "parse.server.url"; otherwise
        // the built-in address is used.
        try {
            // Initialize the Parse SDK.
            Parse.initialize(new Parse.Configuration.Builder(this)
                            .applicationId("YOUR_PARSE_APP_ID")
                            .clientKey("YOUR_PARSE_CLIENT_KEY")
                            .server(System.getProperty("parse.server.url", "http://parse-server.example:1337/parse/bbcenglish/"))
                            .build()
            );
            // Joins the push channel in the background; the outcome is only logged and does not
            // affect startup.
            ParsePush.subscribeInBackground("bbcenglish", new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
                    } else {
                        Log.e("com.parse.push", "failed to subscribe for push", e);
                    }
                }
            });
        } catch (Exception e) {
            // Initialization errors are ignored
        }
    }
}
