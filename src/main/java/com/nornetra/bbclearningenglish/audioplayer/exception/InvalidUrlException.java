/*
 * Unchecked error for a URL that does not look valid.
 */
package com.nornetra.bbclearningenglish.audioplayer.exception;

public class InvalidUrlException extends IllegalStateException {

    public InvalidUrlException(String url) {
        super("The url does not appear valid: " + url);
    }

}
