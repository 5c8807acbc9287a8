/*
 * Receives the word whose span was tapped in a linked text view.
 */
package com.nornetra.bbclearningenglish.translate;

public interface WordClickListener {
    void onWordClick(String word);
}
