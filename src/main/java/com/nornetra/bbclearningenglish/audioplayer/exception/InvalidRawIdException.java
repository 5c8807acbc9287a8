/*
 * Checked error for a raw resource id, passed as text.
 */
package com.nornetra.bbclearningenglish.audioplayer.exception;

public class InvalidRawIdException extends Exception {

    public InvalidRawIdException(String rawId) {
        super("Not a valid raw file id: " + rawId);
    }

}
