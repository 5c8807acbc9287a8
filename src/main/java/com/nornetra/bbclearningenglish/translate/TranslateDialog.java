/*
 * Dictionary dialog that translates an English word into a language the user picks, showing
 * meanings and example sentences under two tabs. The constructor builds the dialog once, and the
 * spinner stores the chosen language code and index in preferences under "lang" and "langPos".
 * translate reads the stored code when it builds the lookup request, clears the previous results,
 * fetches JSON asynchronously with Ion and fills the meaning and example lists in the callback.
 * When nothing is found, a word with capitals is retried in lower case. playAudio streams the
 * word's pronunciation, and setWordAndTranslate fills the input and runs a lookup.
 */
package com.nornetra.bbclearningenglish.translate;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.main.MeaningView;
import com.nornetra.bbclearningenglish.util.PrefsHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.view.IconicsImageView;
import com.rey.material.widget.EditText;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TranslateDialog {
    /**
     * The preferences hold "lang", the language code sent as the target, and "langPos", the
     * spinner index, where -1 means no language has been chosen yet.
     */
    PrefsHelper preferences;
    Activity activity;
    Spinner languageSpinner;
    EditText wordInput;

    public TranslateDialog(Activity activity, PrefsHelper preferences) {
        this.activity = activity;
        this.preferences = preferences;
        // The dialog and all its listeners exist as soon as the constructor returns, so translate
        // and setWordAndTranslate can be called straight away.
        setupDialog();
    }
    com.rey.material.app.Dialog dialog;
    private void setupDialog() {
        // Views are wired only when no dialog exists yet; the show listener at the end is set on
        // every call.
        if (dialog == null) {
            dialog = new com.rey.material.app.Dialog(activity);
            dialog.applyStyle(R.style.CustomeDialog)
                    .title("Translate English to...")
                    .contentView(R.layout.dialog_translate)
                    .cancelable(true);
            languageSpinner = (Spinner) dialog.findViewById(R.id.chooseLanguage);
            // A stored index other than -1 restores the saved language in the spinner.
            int langPos = preferences.getInt("langPos", -1);

            if (langPos != -1) {
                languageSpinner.setSelection(langPos);
            }

            languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                    // Before any language is saved, the selected row flashes through four colours
                    // and settles on its drawing-cache background colour over 800 ms. Once a
                    // selection stores langPos, neither this flash nor the auto-pick on show runs
                    // again.
                    if (preferences.getInt("langPos", -1) == -1) {
                        ValueAnimator colorAnimation = ValueAnimator.ofInt(Color.parseColor("#00ff00"), Color.parseColor("#00fff0"), Color.parseColor("#f0ff0f"), Color.parseColor("#f0af0f"), view.getDrawingCacheBackgroundColor());
                        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                view.setBackgroundColor((Integer) valueAnimator.getAnimatedValue());
                            }
                        });
                        colorAnimation.setDuration(800);
                        colorAnimation.start();
                    }
                    // The array lists language codes in spinner order, so the selected position
                    // indexes it directly. Any non-empty input is translated again into the new
                    // language at once.
                    String[] languages = activity.getResources().getStringArray(R.array.size_values);
                    preferences.setString("lang", languages[position]);
                    preferences.setInt("langPos", position);
                    if(!wordInput.getText().toString().equals("")){
                        translate(wordInput.getText().toString());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The tabs are toggled by hand: tab1 shows the meanings panel and tab2 hides it.
            // Returning false lets the touch continue to the view's normal handling.
            dialog.findViewById(R.id.tab1).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dialog.findViewById(R.id.tab1).setPressed(true);
                    dialog.findViewById(R.id.tab2).setPressed(false);
                    dialog.findViewById(R.id.meaningWrapper).setVisibility(View.VISIBLE);
                    return false;
                }
            });
            dialog.findViewById(R.id.tab2).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    dialog.findViewById(R.id.tab1).setPressed(false);
                    dialog.findViewById(R.id.tab2).setPressed(true);
                    dialog.findViewById(R.id.meaningWrapper).setVisibility(View.GONE);
                    return false;
                }
            });

            wordInput = (EditText) dialog.findViewById(R.id.word);
            // The translate button and the keyboard's search action both look up the current
            // input.
            dialog.findViewById(R.id.translate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    translate(wordInput.getText().toString());
                }
            });
            wordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        translate(wordInput.getText().toString());
                        return true;
                    }
                    return false;
                }
            });

            IconicsImageView playView = (IconicsImageView) dialog.findViewById(R.id.playAudio);
            playView.setImageDrawable(preferences.createStateDrawable(GoogleMaterial.Icon.gmd_volume_up,25,activity.getResources().getColor(R.color.primary_light)));

        }

        // On a show with no saved language, preselects the device language and opens the spinner
        // so the user confirms a choice.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (preferences.getInt("langPos", -1) == -1) {
                    // The first two letters of the three-letter ISO code are looked up in the
                    // array, so "eng" becomes "en"; an empty code is used as it is.
                    String languageCode = Locale.getDefault().getISO3Language();
                    if (!languageCode.equals("")) {
                        languageCode = languageCode.substring(0, 2);
                    }
                    String[] languages = activity.getResources().getStringArray(R.array.size_values);
                    List<String> list = Arrays.asList(languages);
                    // With the key unset, the default is the index found above. A -1, whether from
                    // a missing code or a stored -1, is clamped to 0, the first language.
                    int selectedLangIndex = preferences.getInt("langPos", list.indexOf(languageCode));
                    selectedLangIndex = Math.max(selectedLangIndex, 0);
                    languageSpinner.setSelection(selectedLangIndex);
                    languageSpinner.performClick();
                }
            }
        });
    }

    /**
     * Shows the dialog, hides the keyboard, clears old results, shows the loading view and sends
     * the request. A failed request, or an exception while parsing, shows the not-found line
     * below whatever was already added.
     */
    public void translate(final String word) {
        dialog.show();
        ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(wordInput.getWindowToken(), 0);

        String language = preferences.getString("lang");

        ((LinearLayout) dialog.findViewById(R.id.meaning)).removeAllViews();
        ((LinearLayout) dialog.findViewById(R.id.examples)).removeAllViews();
        dialog.findViewById(R.id.cannotfound).setVisibility(View.GONE);
        dialog.findViewById(R.id.tabWrapper).setVisibility(View.GONE);
        dialog.findViewById(R.id.loadingDic).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.playAudio).setVisibility(View.GONE);
        // The lookup.url system property can override the base address. The source language is
        // always English and the target is the stored code. Uri.encode percent-encodes the phrase,
        // so "ice cream" is sent as ice%20cream.
        String url = System.getProperty("lookup.url", "https://glosbe.com/gapi/translate") + "?from=eng&dest=" + language + "&format=json&phrase=" + Uri.encode(word) + "&page=1&pretty=false&tm=true";
        Ion.with(activity).load(url).asJsonObject().setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(final Exception error, JsonObject result) {
                try {
                    // Only a "result" of "ok" is rendered; anything else finds nothing.
                    if (result != null && result.get("result").getAsString().equals("ok")) {
                        // The "tuc" array holds the translation entries, and each usable entry
                        // becomes one MeaningView.
                        JsonArray arr = result.getAsJsonArray("tuc");
                        int size = arr.size();
                        Log.v("meaning", "size" + arr.toString());
                        LinearLayout meaningLayout = (LinearLayout) dialog.findViewById(R.id.meaning);
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                MeaningView meaningView = new MeaningView(activity);
                                JsonObject entry = null;
                                JsonObject phrase = null;
                                // Entries with neither key are skipped. When "phrase" is missing,
                                // a null phrase is passed; when "meanings" is missing, entry.get
                                // returns null and that null is passed.
                                if (arr.get(i).getAsJsonObject().get("phrase") != null || arr.get(i).getAsJsonObject().get("meanings") != null) {
                                    if (arr.get(i).getAsJsonObject().get("phrase") != null) {
                                        phrase = arr.get(i).getAsJsonObject().get("phrase").getAsJsonObject();
                                        entry = arr.get(i).getAsJsonObject();
                                    } else {
                                        phrase = null;
                                        entry = arr.get(i).getAsJsonObject();
                                    }
                                    meaningView.bindMeaning(phrase, entry.get("meanings"));
                                    meaningLayout.addView(meaningView);
                                }
                            }
                            // The audio button is wired and shown only when there is at least one
                            // entry, and each touch starts a new playback of the word.
                            dialog.findViewById(R.id.playAudio).setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    playAudio(word);
                                    v.setPressed(true);
                                    return false;
                                }
                            });
                            dialog.findViewById(R.id.playAudio).setVisibility(View.VISIBLE);
                        } else {
                            // With no entries, a word with capitals is retried in lower case, so
                            // "London" becomes "london". The early return skips the rest, and the
                            // new request shows its own loading view. A word already in lower case
                            // shows the not-found line.
                            if (!word.toLowerCase().equals(word)) {
                                setWordAndTranslate(word.toLowerCase());
                                return;
                            }
                            dialog.findViewById(R.id.cannotfound).setVisibility(View.VISIBLE);
                        }
                        JsonArray examples = result.getAsJsonArray("examples");
                        LinearLayout examplesLayout = (LinearLayout) dialog.findViewById(R.id.examples);
                        for (int i = 0; i < examples.size(); i++) {
                            TextView textView = new TextView(activity);
                            textView.setBackgroundResource(R.drawable.border_bottom);
                            // Each example shows the English sentence, then a line break and an
                            // arrow, then the translation in italics.
                            textView.setText(Html.fromHtml(examples.get(i).getAsJsonObject().get("first").getAsString() + "<br> -> <i>" + examples.get(i).getAsJsonObject().get("second").getAsString() + "</i>"));
                            examplesLayout.addView(textView);
                        }
                        // The tabs appear only when there are both entries and examples; with no
                        // examples, a placeholder line is added instead.
                        if (examples.size() == 0) {
                            TextView textView = new TextView(activity);
                            textView.setText("No example found!");
                            examplesLayout.addView(textView);
                        } else if (size > 0) {
                            dialog.findViewById(R.id.tabWrapper).setVisibility(View.VISIBLE);
                        }

                    } else {
                        dialog.findViewById(R.id.cannotfound).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    dialog.findViewById(R.id.cannotfound).setVisibility(View.VISIBLE);
                }
                // Reached after success and after a caught exception, so the loading view is
                // hidden either way.
                dialog.findViewById(R.id.loadingDic).setVisibility(View.GONE);
            }
        });
    }

    /**
     * Streams the word's audio. Newlines become '.' and the word is URL-encoded for the query, so
     * spaces become '+'. On completion the player is released and the button's pressed state
     * cleared.
     */
    public void playAudio(String word) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource("http://audio.example/get_audios1.php?q=" + URLEncoder.encode(word.replace('\n', '.'), "UTF-8"));
            // prepareAsync returns at once; playback starts from the prepared listener.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(final MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    dialog.findViewById(R.id.playAudio).setPressed(false);
                    mediaPlayer.release();
                }
            });
        } catch (IOException e) {
            // Only setDataSource and the encoding can throw here; the error is printed and nothing
            // plays.
            e.printStackTrace();
        }
    }

    public void setWordAndTranslate(String word) {
        // An empty word only shows the dialog, without a lookup.
        if (word.isEmpty())
            dialog.show();
        else{
            wordInput.setText(word);
            // Places the cursor after the last character.
            wordInput.setSelection(word.length());
            translate(wordInput.getText().toString());
            // translate never changes meaningWrapper, so this keeps the tab highlight matched to
            // whichever panel the tabs last left visible.
            if (dialog.findViewById(R.id.meaningWrapper).getVisibility() == View.VISIBLE) {
                dialog.findViewById(R.id.tab1).setPressed(true);
                dialog.findViewById(R.id.tab2).setPressed(false);
            } else {
                dialog.findViewById(R.id.tab1).setPressed(false);
                dialog.findViewById(R.id.tab2).setPressed(true);
            }
        }
    }
}
