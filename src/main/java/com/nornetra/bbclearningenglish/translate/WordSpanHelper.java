/*
 * Makes each word of a TextView tappable. linkWordsInView splits the text at word boundaries and
 * attaches a span from createWordSpan to each segment that starts with a letter or digit. A tap
 * passes the word to the listener and briefly paints a light blue background behind it.
 */
package com.nornetra.bbclearningenglish.translate;

import android.graphics.Color;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.text.BreakIterator;
import java.util.Locale;

public class WordSpanHelper {

    public static ClickableSpan createWordSpan(String spanWord, WordClickListener listener) {
        return new ClickableSpan() {
            final String word = spanWord;
            boolean clicked = false;
            InvalidateTask invalidateTask = new InvalidateTask();

            @Override
            public void onClick(final View view) {
                System.out.println(word);
                listener.onWordClick(word);
                // The flag makes the next draw paint the highlight; updateDrawState clears it
                // after that draw, and the delayed task clears it and redraws after 500 ms.
                clicked = true;
                // Invalidate
                view.invalidate();
                // Removing any pending task first restarts the 500 ms window on repeated taps.
                view.removeCallbacks(invalidateTask);
                invalidateTask.setView(view);
                view.postDelayed(invalidateTask, 500);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
                if (clicked) {
                    ds.bgColor = Color.parseColor("#a8d1ff");
                    clicked = false;
                }
            }

            class InvalidateTask implements Runnable {
                private View view;

                public void setView(View view) {
                    this.view = view;
                }

                public void run() {
                    clicked = false;
                    if (view != null)
                        view.invalidate();
                }
            }
        };
    }

    public static void linkWordsInView(TextView mTextView, final WordClickListener listener) {
        final String text = mTextView.getText().toString();


        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The cast needs the TextView to already hold a Spannable, for example text set with
        // BufferType.SPANNABLE.
        final Spannable spantext = (Spannable) mTextView.getText();
        final BreakIterator iterator = BreakIterator.getWordInstance(Locale.US);
        iterator.setText(text);
        int start = iterator.first();
        for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
            String word = text.substring(start, end);
            // For "Hi, you" the segments are "Hi", ",", " " and "you", and only "Hi" and "you" get
            // spans.
            if (Character.isLetterOrDigit(word.charAt(0))) {
                spantext.setSpan(createWordSpan(word, listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
