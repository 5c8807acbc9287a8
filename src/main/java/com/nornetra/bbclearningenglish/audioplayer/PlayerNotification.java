/*
 * Keeps a media-control notification for the audio player in step with playback events. Pause,
 * resume, title and time events each rebuild it through showNotification, which first stores the
 * title and icon in fields so later redraws can reuse them. The content view comes from
 * createRemoteViews, whose buttons broadcast an ACTION extra to JcPlayerNotificationReceiver and
 * whose play-or-pause button follows AudioPlayer's paused state. cancelNotification removes the
 * notification again.
 */
package com.nornetra.bbclearningenglish.audioplayer;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.nornetra.bbclearningenglish.R;

class PlayerNotification implements JcPlayerView.PlayerEventListener {

    /**
     * Title and icon from the last showNotification call, kept so event callbacks and
     * refreshNotification can redraw without arguments; updateTitle also sets the title.
     */
    private String title;
    private int iconRes;
    private Notification notification;
    private NotificationManager notificationManager;
    private Context context;
    /**
     * Elapsed-time text shown in the notification; it reads 00:00 until onTimeChanged first runs.
     */
    private String durationText="00:00";

    public PlayerNotification(Context context){
        this.context = context;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onPaused() {
        // Redrawing on pause swaps the pause button for play, because createRemoteViews picks its
        // layout from the player's paused state.
        showNotification(title, iconRes);
    }

    @Override
    public void onPlaying() {

    }

    @Override
    public void onStopped() {

    }

    @Override
    public void onResumed() {
        showNotification(title, iconRes);
    }

    @Override
    public void updateTitle(String title) {
        this.title = title;
        showNotification(title, iconRes);
    }

    @Override
    public void onTimeChanged(long total) {
        // Converts milliseconds to zero-padded mm:ss. For example, 125000 gives 125 s, which is
        // minute 2 and second 5, so "02:05". Minutes are not capped at two digits, so 6000000
        // gives "100:00".
        long second = (total / 1000) % 60;
        long minute = (total / 1000) / 60;
        String minuteStr = minute < 10 ? "0" + minute : minute + "";
        String secondStr = second < 10 ? "0" + second : second + "";
        durationText = minuteStr + ":" + secondStr;
        showNotification(title, iconRes);
    }

    @Override
    public void onProgressChanged(String progress, int percent) {
    }

    @SuppressLint("WrongConstant")
    public void showNotification(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;

        // Tapping the notification starts the component of the context's own class in a new task.
        Intent intentNotification = new Intent(context, context.getClass());
        intentNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        AudioPlayer.getInstance().registerNotificationListener(this);
        if(notificationManager == null){
            notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // There are three paths by API level: Oreo and later need a channel, versions before
        // Lollipop use the support builder, and the rest use the framework builder without a
        // channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            String CHANNEL_ID = "systemstudio_bbc";// The id of the channel.
            CharSequence name = "LEB English Player";
            // Low importance, with lights, sound, vibration and badge all off, so the frequent
            // reposts from time ticks stay quiet.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            // Configure the notification channel.
            mChannel.setDescription(name+"");
            mChannel.enableLights(false);
            mChannel.setSound(null, null);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);

            // This runs on every post; creating a channel whose id already exists does not change
            // that channel's importance.
            notificationManager.createNotificationChannel(mChannel);
            Notification.Builder mBuilder = new Notification.Builder(context)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.ic_music_notification)
                    .setLargeIcon(createLargeIcon())
                    .setContent(createRemoteViews())
                    .setContentIntent(PendingIntent.getActivity(context, 100, intentNotification,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setCategory(Notification.CATEGORY_SOCIAL)
                    .setChannelId(CHANNEL_ID);
            notification = mBuilder.build();
            // All three paths post under id 100, the id cancelNotification also clears, so each
            // post replaces the previous notification instead of adding one.
            notificationManager.notify(100, notification);
        }else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            // This path uses iconRes as the small icon and builds no large icon, since
            // createLargeIcon relies on VectorDrawable and Context.getDrawable(int), both added in
            // API 21.
            notificationBuilder = new NotificationCompat.Builder(context)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(iconRes)
                    .setContent(createRemoteViews())
                    .setContentIntent(PendingIntent.getActivity(context, 100, intentNotification,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setCategory(Notification.CATEGORY_SOCIAL);
            notificationManager.notify(100, notificationBuilder.build());
        }else{
            Notification.Builder mBuilder = new Notification.Builder(context)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.drawable.ic_music_notification)
                    .setLargeIcon(createLargeIcon())
                    .setContent(createRemoteViews())
                    .setContentIntent(PendingIntent.getActivity(context, 100, intentNotification,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setCategory(Notification.CATEGORY_SOCIAL);
            notification = mBuilder.build();
            notificationManager.notify(100, notification);
        }
    }

    private NotificationCompat.Builder notificationBuilder;


    /**
     * Draws the notification vector icon into a square bitmap whose side is the
     * notification_large_dim dimension, at alpha 100 of 255, about 39% opacity. A null drawable
     * leaves the bitmap blank and transparent.
     */
    private Bitmap createLargeIcon(){
        VectorDrawable d = (VectorDrawable)
                context.getDrawable(R.drawable.ic_music_notification);

        int w = context.getResources()
                .getDimensionPixelSize(R.dimen.notification_large_dim);
        int h = context.getResources()
                .getDimensionPixelSize(R.dimen.notification_large_dim);

        Bitmap largeIcon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(largeIcon);
        if(d != null){
            d.setBounds(0, 0, c.getWidth(), c.getHeight());
            d.setAlpha(100);
            d.draw(c);
        }
        return largeIcon;
    }

    /**
     * The five intents differ only in their ACTION extra, which PendingIntent matching ignores.
     * Each action therefore uses its own request code (NEXT 0, PREVIOUS 1, PLAY 2, PAUSE 3, STOP
     * 4) so it stays a separate PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an
     * existing one.
     */
    private RemoteViews createRemoteViews() {
        Intent intentPlay = new Intent(context.getApplicationContext(), JcPlayerNotificationReceiver.class);
        Intent intentPause = new Intent(context.getApplicationContext(), JcPlayerNotificationReceiver.class);
        Intent intentNext = new Intent(context.getApplicationContext(), JcPlayerNotificationReceiver.class);
        Intent intentPrevious = new Intent(context.getApplicationContext(), JcPlayerNotificationReceiver.class);
        Intent intentStop = new Intent(context.getApplicationContext(), JcPlayerNotificationReceiver.class);

        RemoteViews views;
        // When paused, the play-and-stop layout is used and bound to PLAY; otherwise the
        // pause-and-stop layout is used and bound to PAUSE.
        if (AudioPlayer.getInstance().isPaused()) {
            views = new RemoteViews(context.getPackageName(), R.layout.notification_play_stop);
            intentPlay.putExtra("ACTION", "PLAY");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 2, intentPlay, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.btn_play_notification, pendingIntent);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.notification_pause_stop);
            intentPause.putExtra("ACTION", "PAUSE");
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 3, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.btn_pause_notification, pendingIntent);
        }

        // These read the stored fields, which is why showNotification assigns its fields before
        // building the views.
        views.setTextViewText(R.id.txt_current_music_notification, title);
        views.setTextViewText(R.id.txt_duration_notification, durationText);
        views.setImageViewResource(R.id.icon_player, iconRes);

        intentNext.putExtra("ACTION", "NEXT");
        PendingIntent pendingIntentNext = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intentNext, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_next_notification, pendingIntentNext);

        intentPrevious.putExtra("ACTION", "PREVIOUS");
        PendingIntent pendingIntentPrevious = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intentPrevious, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_prev_notification, pendingIntentPrevious);

        intentStop.putExtra("ACTION", "STOP");
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(context.getApplicationContext(), 4, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.btn_stop_notification, pendingIntentStop);

        return views;
    }




    /**
     * Reposts with the stored title and icon, for example after the paused state has changed.
     */
    public void refreshNotification(){
        showNotification(title, iconRes);
    }

    /**
     * Cancels id 100 and then every notification this app has posted, on a new thread. It does
     * nothing if showNotification never ran, since only that method fetches the manager. A
     * NullPointerException from the manager is printed and ignored.
     */
    public void cancelNotification(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (notificationManager != null) {
                    try {
                        notificationManager.cancel(100);
                        notificationManager.cancelAll();
                    }catch (NullPointerException exp){
                        exp.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
