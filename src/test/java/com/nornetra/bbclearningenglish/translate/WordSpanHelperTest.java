/*
 * Checks that WordSpanHelper.linkWordsInView gives each word of a text its own ClickableSpan and
 * that clicking a span reports that word. In "Don't stop — 42 times, café!" the spans cover Don't,
 * stop, 42, times and café, while the spaces, the dash, the comma and the "!" get none.
 */
package com.nornetra.bbclearningenglish.translate;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.nornetra.bbclearningenglish.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WordSpanHelperTest extends AppTestSupport {

    @Test
    public void onlyWordsGetSpansAndEachReportsItsWord() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        view.setText("Don't stop — 42 times, café!");
        List<String> clicked = new ArrayList<>();
        // clicked::add collects the word each span reports.
        WordSpanHelper.linkWordsInView(view, clicked::add);

        Spanned text = (Spanned) view.getText();
        List<String> covered = new ArrayList<>();
        for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class)) {
            covered.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            // Spans are clicked in the order getSpans returns them, so both lists must come out in
            // text order.
            span.onClick(view);
        }
        List<String> words = Arrays.asList("Don't", "stop", "42", "times", "café");
        assertEquals(words, covered);
        assertEquals(words, clicked);
    }
}
