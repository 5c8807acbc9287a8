/*
 * Playlist error that is unchecked and catchable as a NullPointerException.
 */
package com.nornetra.bbclearningenglish.audioplayer.exception;

public class EmptyPlaylistException extends NullPointerException {

    public EmptyPlaylistException() {
        super("The playlist is empty or null");
    }

}
