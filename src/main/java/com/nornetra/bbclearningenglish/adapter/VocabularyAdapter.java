/*
 * Shows vocabulary words and their details as HTML in a RecyclerView, with the words in both texts
 * made clickable through WordSpanHelper. A word click comes back to onWordClick, which passes the
 * word to the adapter's TranslateDialog and sets the "remind_lookup" flag through PrefsHelper. The
 * bookmark button saves the word and its detail as one "word|detail" string under "f_word", unless
 * that exact string is already stored.
 */
package com.nornetra.bbclearningenglish.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.translate.TranslateDialog;
import com.nornetra.bbclearningenglish.translate.WordClickListener;
import com.nornetra.bbclearningenglish.translate.WordSpanHelper;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.nornetra.bbclearningenglish.util.PrefsHelper;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class VocabularyAdapter extends RecyclerView.Adapter implements WordClickListener {


    /**
     * A row gets the green background only when its position equals this value. It starts at -1,
     * so at first no row does.
     */
    int selected = -1;
    String[] words;

    String[] details;

    Activity activity;

    RecyclerView recyclerView;

    TranslateDialog translateDialog;

    PrefsHelper settings;

    public VocabularyAdapter(String[] titles, String[] details, Activity context, RecyclerView recyclerView) {
        this.words = titles;
        this.details = details;
        this.activity = context;
        this.recyclerView = recyclerView;

        // Fields start null, so each adapter builds its own PrefsHelper, which the TranslateDialog
        // below then shares.
        if (settings == null) {
            settings = new PrefsHelper(this.activity);
        }

        // One dialog per adapter, reused for every word click.
        this.translateDialog = new TranslateDialog(context, settings);

    }


    @Override
    public int getItemCount() {
        return this.words.length;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createVocabularyHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindVocabulary((VocabularyViewHolder) holder, position);
    }

    public void bindVocabulary(final VocabularyViewHolder holder, final int position) {
        holder.word = this.words[position];
        holder.titleView.setHtml(this.words[position]);
        holder.detailView.setHtml(details[position]);

        // Runs after setHtml, so the links apply to the text now in each view, and this adapter
        // receives the clicks.
        WordSpanHelper.linkWordsInView(holder.titleView, this);
        WordSpanHelper.linkWordsInView(holder.detailView, this);

        // Recycled rows are reset to transparent unless they hold the selected position.
        holder.itemView.setBackgroundColor(this.selected == position ? Color.GREEN : Color.TRANSPARENT);

        holder.titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


            }
        });

        holder.position = position;
        holder.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the word is trimmed, not the detail: " run " with "to move fast" gives
                // "run|to move fast". The duplicate check compares the whole string, so the same
                // word with a different detail is saved as a new entry.
                String target = words[position].trim() + "|" + details[position];
                if (!AppUtils.hasPreference(activity, "f_word", target)) {
                    AppUtils.saveString(activity, "f_word", target);
                    Toast.makeText(activity.getApplicationContext(), "Added successfully.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(activity.getApplicationContext(), "Already exists.", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onWordClick(String data) {
        // While this activity is shown, its volume keys adjust the music stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.translateDialog.setWordAndTranslate(data);
        this.settings.setBoolean("remind_lookup", true);
    }

    public VocabularyViewHolder createVocabularyHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_vocabulary_item, parent, false);
        return new VocabularyViewHolder(view);
    }


    /**
     * Holds the row's two HTML views and its bookmark button; rootView is the same view as
     * itemView.
     */
    public class VocabularyViewHolder extends RecyclerView.ViewHolder {
        public String word;
        View rootView;
        public int position;
        HtmlTextView titleView;
        HtmlTextView detailView;
        AppCompatImageView bookmarkButton;

        public VocabularyViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.titleView = ((HtmlTextView) itemView.findViewById(R.id.title));
            this.detailView = ((HtmlTextView) itemView.findViewById(R.id.detail));
            this.bookmarkButton = itemView.findViewById(R.id.imageViewBookmark);
        }

        public String toString() {
            return super.toString() + " '" + this.titleView.getText() + "'";
        }
    }


}
