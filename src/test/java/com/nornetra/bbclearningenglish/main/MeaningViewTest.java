/*
 * Checks MeaningView.bindMeaning. The main meaning fills a text view whose wrapper is shown only
 * when a main meaning is given. Each sub-meaning becomes one text row, with its markup gone and
 * repeated text skipped, including text shown by an earlier call on the same view. json parses
 * test input with Gson, and subMeanings reads the rows back in order.
 */
package com.nornetra.bbclearningenglish.main;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeaningViewTest extends AppTestSupport {

    static JsonElement json(String text) {
        return new JsonParser().parse(text);
    }

    static List<String> subMeanings(MeaningView view) {
        LinearLayout rows = view.findViewById(R.id.subMeanings);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return out;
    }

    @Test
    public void mainMeaningAndSubMeaningsShownOnce() {
        MeaningView view = new MeaningView(RuntimeEnvironment.getApplication());
        // The main meaning is passed as a JsonObject, and the sub-meanings as any JsonElement,
        // here an array. Its third entry repeats the first, so only two rows are expected.
        view.bindMeaning((JsonObject) json("{\"text\":\"café\"}"),
                json("[{\"text\":\"a <b>hot</b> drink\"},{\"text\":\"beans\"},{\"text\":\"a <b>hot</b> drink\"}]"));
        assertEquals("café", ((TextView) view.findViewById(R.id.mainMeaning)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.mainMeaningwrapper).getVisibility());
        // The bold tags do not appear in the row text, so "a <b>hot</b> drink" is compared as "a
        // hot drink".
        assertEquals(Arrays.asList("a hot drink", "beans"), subMeanings(view));

        // Texts shown by an earlier call are not repeated; no main meaning hides its wrapper.
        view.bindMeaning(null, json("[{\"text\":\"beans\"},{\"text\":\"a cup\"}]"));
        assertEquals(View.GONE, view.findViewById(R.id.mainMeaningwrapper).getVisibility());
        assertEquals(Arrays.asList("a hot drink", "beans", "a cup"), subMeanings(view));

        MeaningView empty = new MeaningView(RuntimeEnvironment.getApplication());
        // With both arguments null, the view hides the wrapper and adds no rows.
        empty.bindMeaning(null, null);
        assertEquals(View.GONE, empty.findViewById(R.id.mainMeaningwrapper).getVisibility());
        assertEquals(0, subMeanings(empty).size());
    }
}
