package com.nornetra.bbclearningenglish.audioplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.main.ActivityTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Player controls over the shared AudioPlayer: title, elapsed and total time, a seek bar and the
 * control buttons. Calls may come from any thread: on the main thread they run at once, from others
 * they are posted to it in call order. The view shows the player notification when a track starts.
 */
public class JcPlayerView extends LinearLayout {

    public interface PlayerListener {
        void onError(AudioTrack track);
    }

    /**
     * Playback events for the player notification; AudioPlayer keeps one such listener.
     */
    public interface PlayerEventListener {
        void onCompleted();
        void onPaused();
        void onPlaying();
        void onStopped();
        void onResumed();
        void updateTitle(String title);
        void onTimeChanged(long total);
        void onProgressChanged(String progress, int percent);
    }

    /**
     * Playback status with position and duration in ms, on the main thread. A stop is reported
     * as onPausedStatus with position 0.
     */
    public interface JcPlayerViewStatusListener {
        void onPausedStatus(PlaybackInfo info);
        void onContinueAudioStatus(PlaybackInfo info);
        void onPlayingStatus(PlaybackInfo info);
        void onTimeChangedStatus(PlaybackInfo info);
        void onCompletedAudioStatus(PlaybackInfo info);
        void onPreparedAudioStatus(PlaybackInfo info);
    }

    public ImageButton playButton;
    public ImageButton previousButton;
    public ImageButton nextButton;
    public ImageButton downloadButton;
    public ImageButton playlistButton;
    public ImageButton favoriteButton;
    public ImageButton shareButton;

    private TextView titleView;
    private TextView elapsedView;
    private TextView durationView;
    private SeekBar seekBar;
    private boolean dragging;
    private PlayerListener playerListener;
    private PlayerNotification notification;
    private boolean notificationShown;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<JcPlayerViewStatusListener> statusListeners = new ArrayList<>();
    private final Relay relay = new Relay();

    public JcPlayerView(Context context) {
        this(context, null);
    }

    public JcPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JcPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_jcplayer, this);
        titleView = findViewById(R.id.jc_title);
        elapsedView = findViewById(R.id.jc_elapsed);
        durationView = findViewById(R.id.jc_duration);
        seekBar = findViewById(R.id.jc_seekbar);
        playButton = findViewById(R.id.jc_play);
        previousButton = findViewById(R.id.jc_previous);
        nextButton = findViewById(R.id.jc_next);
        downloadButton = findViewById(R.id.jc_download);
        playlistButton = findViewById(R.id.jc_playlist);
        favoriteButton = findViewById(R.id.jc_favorite);
        shareButton = findViewById(R.id.jc_share);

        playButton.setOnClickListener(v -> togglePlay());
        previousButton.setOnClickListener(v -> previous());
        nextButton.setOnClickListener(v -> next());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    elapsedView.setText(AudioPlayer.format(progress));
                    if (!dragging) {
                        setSeekto(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                setSeekto(bar.getProgress());
            }
        });
        showState();
    }

    /**
     * Replaces the playlist and shows the current (by default the first) track without starting
     * it. A track that is playing and is in the new list keeps playing.
     */
    public void setPlaylist(final List<AudioTrack> playlist) {
        act(() -> player().setPlaylist(playlist));
    }

    public void setPlayerListener(final PlayerListener listener) {
        onMain(() -> playerListener = listener);
    }

    public void playAudio(final AudioTrack track) {
        act(() -> player().play(track));
    }

    public void pause() {
        act(() -> player().pause());
    }

    public void continueAudio() {
        act(() -> player().continueAudio());
    }

    public void next() {
        act(() -> player().next());
    }

    public void previous() {
        act(() -> player().previous());
    }

    public void stop() {
        act(() -> player().stop());
    }

    public boolean isPlaying() {
        return AudioPlayer.getInstance().isPlaying();
    }

    /**
     * Stops and releases the player and drops the status listeners (the error listener stays). The
     * view stays usable: a later setPlaylist or playAudio attaches it again.
     */
    public void release() {
        act(() -> {
            AudioPlayer.getInstance().release();
            statusListeners.clear();
        });
    }

    /**
     * Removes the track from the playlist; if it is the current track, playback stops first.
     */
    public void removeAudio(final AudioTrack track) {
        act(() -> player().remove(track));
    }

    public List<AudioTrack> getMyPlaylist() {
        return AudioPlayer.getInstance().getPlaylist();
    }

    public void setSeekto(final int ms) {
        onMain(() -> player().seekTo(ms));
    }

    public void registerStatusListener(final JcPlayerViewStatusListener listener) {
        onMain(() -> {
            if (listener != null && !statusListeners.contains(listener)) {
                statusListeners.add(listener);
            }
            player();
        });
    }

    /**
     * True once the notification was shown for a started track and not cancelled since.
     */
    public boolean isNotificationShown() {
        return notificationShown;
    }

    public void cancelNotification() {
        if (notification != null) {
            notification.cancelNotification();
        }
        notificationShown = false;
    }

    /**
     * The shared player, with this view's relay and listeners attached to it.
     */
    private AudioPlayer player() {
        AudioPlayer player = AudioPlayer.getInstance();
        player.registerStatusListener(relay);
        for (JcPlayerViewStatusListener listener : statusListeners) {
            player.registerStatusListener(listener);
        }
        player.setErrorListener(relay);
        return player;
    }

    /**
     * Runs the action on the main thread, then shows the player's state.
     */
    private void act(final Runnable action) {
        onMain(() -> {
            action.run();
            showState();
        });
    }

    private void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    private void togglePlay() {
        AudioPlayer player = player();
        if (player.isPlaying()) {
            player.pause();
        } else if (player.isPaused()) {
            player.continueAudio();
        } else {
            player.play(player.getCurrentTrack());
        }
        showState();
    }

    /**
     * Shows the current track's title and the play or pause icon; time is reset when nothing
     * is loaded.
     */
    private void showState() {
        AudioPlayer player = AudioPlayer.getInstance();
        AudioTrack track = player.getCurrentTrack();
        titleView.setText(track != null ? track.getTitle() : "");
        playButton.setImageResource(player.isPlaying() ? R.drawable.ic_jc_pause : R.drawable.ic_jc_play);
        if (!player.isPlaying() && !player.isPaused()) {
            showTime(0, 0);
        }
    }

    private void showTime(long position, long duration) {
        durationView.setText(AudioPlayer.format(duration));
        seekBar.setMax((int) duration);
        if (!dragging) {
            elapsedView.setText(AudioPlayer.format(position));
            seekBar.setProgress((int) position);
        }
    }

    private void showNotification() {
        AudioTrack track = AudioPlayer.getInstance().getCurrentTrack();
        if (track == null) {
            return;
        }
        if (notification == null) {
            Activity activity = ActivityTracker.getInstance().getTrackedActivity();
            notification = new PlayerNotification(activity != null ? activity : getContext());
        }
        try {
            notification.showNotification(track.getTitle(), R.drawable.ic_music_notification);
            notificationShown = true;
        } catch (RuntimeException e) {
            // Playback goes on without a notification.
            Log.w("JcPlayerView", "Cannot show the player notification", e);
            AudioPlayer.getInstance().registerNotificationListener(null);
        }
    }

    /**
     * Keeps the view in step with the player and passes errors on to the player listener.
     */
    private class Relay implements JcPlayerViewStatusListener, PlayerListener {

        @Override
        public void onPreparedAudioStatus(PlaybackInfo info) {
            showState();
            showTime(info.getPosition(), info.getDuration());
        }

        @Override
        public void onPlayingStatus(PlaybackInfo info) {
            showState();
            showNotification();
        }

        @Override
        public void onContinueAudioStatus(PlaybackInfo info) {
            showState();
        }

        @Override
        public void onPausedStatus(PlaybackInfo info) {
            showState();
            showTime(info.getPosition(), info.getDuration());
        }

        @Override
        public void onTimeChangedStatus(PlaybackInfo info) {
            showTime(info.getPosition(), info.getDuration());
        }

        @Override
        public void onCompletedAudioStatus(PlaybackInfo info) {
            showState();
        }

        @Override
        public void onError(AudioTrack track) {
            showState();
            if (playerListener != null) {
                playerListener.onError(track);
            }
        }
    }
}
