package com.nornetra.bbclearningenglish.main;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Remembers the activity that currently hosts the audio player, so the player notification can
 * reopen it. Only a weak reference is kept, so a finished activity can still be collected.
 */
public class ActivityTracker {

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    private WeakReference<Activity> tracked;

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Tracks the given activity in place of the previous one; null clears the tracking.
     */
    public void track(Activity activity) {
        tracked = activity == null ? null : new WeakReference<>(activity);
    }

    /**
     * The tracked activity, or null if none is tracked or it has been collected.
     */
    public Activity getTrackedActivity() {
        return tracked == null ? null : tracked.get();
    }
}
