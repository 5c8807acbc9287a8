package com.nornetra.bbclearningenglish.audioplayer;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nornetra.bbclearningenglish.audioplayer.PlaybackInfo.PlaybackState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app-wide player: plays the tracks of one playlist through a single MediaPlayer and reports
 * to the status listeners, the notification listener and the error listener. Use it on the main
 * thread; every callback arrives there. While a track plays the position is reported every 500 ms.
 */
public class AudioPlayer {

    private static final int TICK_MS = 500;
    private static AudioPlayer instance;

    private interface StatusCall {
        void on(JcPlayerView.JcPlayerViewStatusListener listener);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<JcPlayerView.JcPlayerViewStatusListener> statusListeners = new ArrayList<>();
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!prepared || paused) {
                return;
            }
            final PlaybackInfo info = info(PlaybackState.PLAY);
            each(l -> l.onTimeChangedStatus(info));
            if (notificationListener != null) {
                long duration = info.getDuration();
                notificationListener.onTimeChanged(duration);
                notificationListener.onProgressChanged(format(info.getPosition()),
                        duration > 0 ? (int) (info.getPosition() * 100 / duration) : 0);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    private MediaPlayer mediaPlayer;
    private List<AudioTrack> playlist = new ArrayList<>();
    private AudioTrack currentTrack;
    /** A track has been handed to the MediaPlayer and is preparing, playing or paused. */
    private boolean loaded;
    private boolean prepared;
    private boolean paused;
    private JcPlayerView.PlayerEventListener notificationListener;
    private JcPlayerView.PlayerListener errorListener;

    private AudioPlayer() {
    }

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Replaces the playlist (the list itself is kept, not copied). If the current track is not in
     * it, playback stops and the first track becomes current without starting.
     */
    public void setPlaylist(List<AudioTrack> tracks) {
        playlist = tracks != null ? tracks : new ArrayList<AudioTrack>();
        if (currentTrack == null || !playlist.contains(currentTrack)) {
            stop();
            currentTrack = playlist.isEmpty() ? null : playlist.get(0);
        }
    }

    public List<AudioTrack> getPlaylist() {
        return playlist;
    }

    public AudioTrack getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Makes the track current and starts it once prepared; on failure the error listener gets it.
     */
    public void play(AudioTrack track) {
        if (track == null) {
            return;
        }
        stopTicks();
        currentTrack = track;
        loaded = true;
        prepared = false;
        paused = false;
        try {
            MediaPlayer player = mediaPlayer();
            player.setDataSource(track.getPath());
            player.prepareAsync();
        } catch (Exception e) {
            Log.w("AudioPlayer", "Cannot play " + track.getPath(), e);
            fail(track);
        }
    }

    public void pause() {
        if (!loaded || paused) {
            return;
        }
        paused = true;
        stopTicks();
        if (prepared) {
            mediaPlayer.pause();
        }
        final PlaybackInfo info = info(PlaybackState.PAUSE);
        each(l -> l.onPausedStatus(info));
        if (notificationListener != null) {
            notificationListener.onPaused();
        }
    }

    /**
     * Resumes a paused track. A track paused while still preparing starts once prepared.
     */
    public void continueAudio() {
        if (!loaded || !paused) {
            return;
        }
        paused = false;
        if (!prepared) {
            return;
        }
        mediaPlayer.start();
        final PlaybackInfo info = info(PlaybackState.PLAY);
        each(l -> l.onContinueAudioStatus(info));
        if (notificationListener != null) {
            notificationListener.onResumed();
        }
        startTicks();
    }

    /**
     * Plays the next track; on the last one nothing changes. previous() works the same way.
     */
    public void next() {
        move(1);
    }

    public void previous() {
        move(-1);
    }

    private void move(int step) {
        int index = playlist.indexOf(currentTrack) + step;
        if (index >= 0 && index < playlist.size()) {
            play(playlist.get(index));
        }
    }

    /**
     * Stops the loaded track; the current track stays selected. Status listeners get
     * onPausedStatus with state STOP and position 0, the notification listener onStopped().
     */
    public void stop() {
        if (!loaded) {
            stopTicks();
            return;
        }
        unload();
        final PlaybackInfo info = new PlaybackInfo(currentTrack, 0, 0, PlaybackState.STOP);
        each(l -> l.onPausedStatus(info));
        if (notificationListener != null) {
            notificationListener.onStopped();
        }
    }

    public void seekTo(int ms) {
        if (!prepared) {
            return;
        }
        mediaPlayer.seekTo(ms);
        final PlaybackInfo info = info(paused ? PlaybackState.PAUSE : PlaybackState.PLAY);
        info.setPosition(ms);
        each(l -> l.onTimeChangedStatus(info));
    }

    /**
     * True from play() until pause, stop, an error or the end of the playlist, including while
     * the track is still preparing.
     */
    public boolean isPlaying() {
        return loaded && !paused;
    }

    /**
     * True when a track is loaded and paused.
     */
    public boolean isPaused() {
        return loaded && paused;
    }

    /**
     * Removes the track from the playlist, stopping it first if it is the current one.
     */
    void remove(AudioTrack track) {
        int index = playlist.indexOf(track);
        if (index < 0) {
            return;
        }
        boolean current = track == currentTrack;
        if (current) {
            stop();
        }
        playlist.remove(index);
        if (current) {
            currentTrack = playlist.isEmpty() ? null : playlist.get(Math.min(index, playlist.size() - 1));
        }
    }

    /**
     * Sets the one notification listener; null clears it.
     */
    public void registerNotificationListener(JcPlayerView.PlayerEventListener listener) {
        notificationListener = listener;
    }

    public void registerStatusListener(JcPlayerView.JcPlayerViewStatusListener listener) {
        if (listener != null && !statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public void setErrorListener(JcPlayerView.PlayerListener listener) {
        errorListener = listener;
    }

    /**
     * Stops, releases the MediaPlayer and forgets the current track and every listener. The
     * playlist stays: PlaylistFragment refills the same list after a refresh.
     */
    public void release() {
        stop();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentTrack = null;
        statusListeners.clear();
        notificationListener = null;
        errorListener = null;
    }

    private MediaPlayer mediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            return mediaPlayer;
        }
        final MediaPlayer player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            if (mp == mediaPlayer && loaded) {
                onPrepared();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (mp == mediaPlayer && loaded) {
                onCompletion();
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            if (mp == mediaPlayer && loaded) {
                fail(currentTrack);
            }
            return true;
        });
        mediaPlayer = player;
        return player;
    }

    private void onPrepared() {
        prepared = true;
        if (paused) {
            final PlaybackInfo info = info(PlaybackState.PAUSE);
            each(l -> l.onPreparedAudioStatus(info));
            return;
        }
        mediaPlayer.start();
        final PlaybackInfo info = info(PlaybackState.PLAY);
        each(l -> l.onPreparedAudioStatus(info));
        each(l -> l.onPlayingStatus(info));
        if (notificationListener != null) {
            notificationListener.updateTitle(currentTrack.getTitle());
            notificationListener.onPlaying();
        }
        startTicks();
    }

    /**
     * Reports the end of the track, then plays the next one if there is one.
     */
    private void onCompletion() {
        stopTicks();
        final PlaybackInfo info = info(PlaybackState.STOP);
        int next = playlist.indexOf(currentTrack) + 1;
        boolean more = next > 0 && next < playlist.size();
        if (!more) {
            loaded = false;
            prepared = false;
        }
        each(l -> l.onCompletedAudioStatus(info));
        if (notificationListener != null) {
            notificationListener.onCompleted();
        }
        if (more) {
            play(playlist.get(next));
        }
    }

    private void fail(AudioTrack track) {
        unload();
        if (errorListener != null) {
            errorListener.onError(track);
        }
    }

    private void unload() {
        stopTicks();
        loaded = false;
        prepared = false;
        paused = false;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
    }

    private PlaybackInfo info(PlaybackState state) {
        long position = 0;
        long duration = 0;
        if (prepared) {
            position = mediaPlayer.getCurrentPosition();
            duration = mediaPlayer.getDuration();
        }
        return new PlaybackInfo(currentTrack, position, duration, state);
    }

    private void each(StatusCall call) {
        for (JcPlayerView.JcPlayerViewStatusListener listener : new ArrayList<>(statusListeners)) {
            call.on(listener);
        }
    }

    private void startTicks() {
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, TICK_MS);
    }

    private void stopTicks() {
        handler.removeCallbacks(ticker);
    }

    /**
     * Milliseconds as mm:ss, e.g. 125000 gives "02:05".
     */
    static String format(long ms) {
        long seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
