/*
 * Maps the notification button broadcast to the shared AudioPlayer: each ACTION value calls one
 * player method, and any other or missing value is ignored. STOP also cancels the notification
 * with id 100 along with the playback.
 */
package com.nornetra.bbclearningenglish.audioplayer;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Carries out the player notification's buttons, which send the string extra "ACTION" with
 * PLAY, PAUSE, NEXT, PREVIOUS or STOP.
 */
public class JcPlayerNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AudioPlayer player = AudioPlayer.getInstance();
        String action = intent.getStringExtra("ACTION");
        if ("PLAY".equals(action)) {
            // PLAY resumes a paused track, starts the current track when nothing is loaded, and
            // does nothing while a track is already playing or preparing.
            if (player.isPaused()) {
                player.continueAudio();
            } else if (!player.isPlaying()) {
                player.play(player.getCurrentTrack());
            }
        } else if ("PAUSE".equals(action)) {
            player.pause();
        } else if ("NEXT".equals(action)) {
            player.next();
        } else if ("PREVIOUS".equals(action)) {
            player.previous();
        } else if ("STOP".equals(action)) {
            player.stop();
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(100);
            }
        }
    }
}
