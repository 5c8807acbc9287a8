/*
 * Mutable snapshot of playback that holds the current track, its position, its duration and one of
 * four states. The no-argument form starts with no track and no times, in the uninitialized state.
 */
package com.nornetra.bbclearningenglish.audioplayer;

public class PlaybackInfo {
    /**
     * UNINTIALIZED marks a snapshot that has no track yet.
     */
    enum PlaybackState{
        PLAY, PAUSE, STOP, UNINTIALIZED;
    }

    private AudioTrack track;
    private long position;
    private long duration;
    private PlaybackState state;


    public PlaybackInfo() {
        // Chains to the full constructor with a null track and zero times.
        this(null, 0, 0, PlaybackState.UNINTIALIZED);
    }

    public PlaybackInfo(AudioTrack track, long position, long duration, PlaybackState state) {
        this.track = track;
        this.position = position;
        this.duration = duration;
        this.state = state;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * Playback position in milliseconds.
     */
    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setTrack(AudioTrack track) {
        this.track = track;
    }

    public void setState(PlaybackState state) {
        this.state = state;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
