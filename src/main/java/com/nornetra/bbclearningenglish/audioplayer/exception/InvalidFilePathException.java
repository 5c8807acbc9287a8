/*
 * Checked error for an invalid file path, whose message also suggests file permission.
 */
package com.nornetra.bbclearningenglish.audioplayer.exception;

public class InvalidFilePathException extends Exception {

    public InvalidFilePathException(String path) {
        super("The file path is not a valid path: " + path + "\nHave you add File Access Permission?");
    }

}
