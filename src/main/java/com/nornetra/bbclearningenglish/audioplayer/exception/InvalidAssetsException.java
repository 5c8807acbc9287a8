/*
 * Checked error naming an assets file name that is not valid.
 */
package com.nornetra.bbclearningenglish.audioplayer.exception;

public class InvalidAssetsException extends Exception {

    public InvalidAssetsException(String file) {
        super("The file name is not a valid Assets file: " + file);
    }

}
