/*
 * Inflates row_meaning into itself and fills it from Gson data. The main meaning's "text" goes
 * into one TextView. Each sub-meaning's "text" is rendered as HTML in a new bordered TextView
 * appended to the subMeanings container.
 */
package com.nornetra.bbclearningenglish.main;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nornetra.bbclearningenglish.R;

import java.util.ArrayList;
import java.util.List;

public class MeaningView extends LinearLayout {

  Context context;
  /**
   * Holds the texts already added. It lives as long as the view, so a text repeated in the array,
   * or in a later bindMeaning call, never adds a second row.
   */
  List<String> shownMeanings = new ArrayList<>();

  public MeaningView(Context context) {
    super(context);
    this.context = context;
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.row_meaning, this, true);
  }

  /**
   * A null meaning hides the main wrapper. A non-null subMeanings must be a JSON array whose
   * entries are objects with a "text" string.
   */
  public void bindMeaning(com.google.gson.JsonObject meaning, com.google.gson.JsonElement subMeanings) {

    if (meaning != null) {
      ((TextView) findViewById(R.id.mainMeaning)).setText(meaning.get("text").getAsString());
    } else {
      findViewById(R.id.mainMeaningwrapper).setVisibility(GONE);
    }

    LinearLayout subMeaningsView = (LinearLayout) findViewById(R.id.subMeanings);
    if (subMeanings != null) {
      com.google.gson.JsonArray meaningArray = subMeanings.getAsJsonArray();
      for (int i = 0; i < meaningArray.size(); i++) {
        if (meaningArray.get(i) != null) {
          com.google.gson.JsonObject subMeaning = meaningArray.get(i).getAsJsonObject();
          TextView textView = new TextView(getContext());
          textView.setBackgroundResource(R.drawable.border_bottom);
          // Skip sub-meanings whose text was already added
          if (shownMeanings == null || !shownMeanings.contains(subMeaning.get("text").getAsString())) {
            // The text is recorded before its row is added, so a later duplicate is skipped. For
            // example, sub-meaning texts "a", "b", "a" give two rows.
            shownMeanings.add(subMeaning.get("text").getAsString());
            textView.setText(Html.fromHtml(subMeaning.get("text").getAsString()));
            subMeaningsView.addView(textView);
          }
        }
      }
    }
  }
}
