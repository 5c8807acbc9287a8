/*
 * Shows saved vocabulary entries, each one string holding a word and its definition separated by
 * '|', as two HTML text views whose words are made clickable. A click on a linked word comes back
 * through onWordClick, which opens the shared TranslateDialog for that word and sets a flag in
 * PrefsHelper. The delete button asks for confirmation, removes the entry from the "f_word" set
 * and from the list held by reference, then redraws every row.
 */
package com.nornetra.bbclearningenglish.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.translate.TranslateDialog;
import com.nornetra.bbclearningenglish.translate.WordClickListener;
import com.nornetra.bbclearningenglish.translate.WordSpanHelper;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.nornetra.bbclearningenglish.util.PrefsHelper;

import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class WordListAdapter extends RecyclerView.Adapter implements WordClickListener {
    /**
     * Hosts the confirmation and translate dialogs and sets the volume stream when a word is
     * looked up.
     */
    Activity activity;

    private final int TYPE_WORD = 1;
    private final int TYPE_OTHER = 0;

    private List<String> words;

    TranslateDialog translateDialog;
    PrefsHelper prefs;

    public WordListAdapter(List<String> lst, RecyclerView recyclerView, Activity activity) {
        this.words = lst;
        this.activity = activity;

        // A new adapter has no prefs yet, so each adapter builds its own PrefsHelper and shares it
        // with its TranslateDialog.
        if (prefs == null) {
            prefs = new PrefsHelper(activity);
        }
        // One dialog is reused for every lookup from this list.
        translateDialog = new TranslateDialog(activity, prefs);
    }

    @Override
    public int getItemCount() {
        return words.size();
    }

    /**
     * Both types are inflated as the same word row by onCreateViewHolder, so they bind the same
     * way.
     */
    @Override
    public int getItemViewType(int position) {
       return words.get(position) != null ? TYPE_WORD : TYPE_OTHER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_word_item, parent, false);
        WordViewHolder vh = new WordViewHolder(v);
        v.setTag(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof WordViewHolder) {
            final String word = words.get(position);
            // The bar is escaped because split takes a regular expression; "reckon | to think"
            // gives "reckon" and "to think" after trimming.
            String[] chunks = word.split("\\|");

            final WordViewHolder wordHolder = ((WordViewHolder) holder);
            wordHolder.wordText.setHtml(chunks[0].trim());
            wordHolder.definitionText.setHtml(chunks[1].trim());

            // This adapter is the click listener, so a tap on any linked word reaches onWordClick.
            WordSpanHelper.linkWordsInView(wordHolder.wordText, this);
            WordSpanHelper.linkWordsInView(wordHolder.definitionText, this);

            wordHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("WARNING");
                    builder.setMessage("Are you sure you want delete word this?");
                    builder.setIcon(R.drawable.ic_delete_black_24dp);
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The preference is removed by the full stored string, definition
                            // included.
                            AppUtils.removePreference(activity, "f_word", word);
                            // Uses the position captured when the row was bound, then redraws the
                            // whole list.
                            words.remove(position);
                            WordListAdapter.this.notifyDataSetChanged();
                        }
                    });
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    @Override
    public void onWordClick(String word) {
        // While this activity is in front, the volume keys control the music stream.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        translateDialog.setWordAndTranslate(word);

        // Set to true on every lookup, not only the first.
        prefs.setBoolean("remind_lookup", true);
    }

    public class WordViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        HtmlTextView wordText;
        HtmlTextView definitionText;
        AppCompatImageView deleteButton;

        public WordViewHolder(View view) {
            super(view);
            rootView = view;
            wordText = (HtmlTextView) view.findViewById(R.id.title);
            definitionText = (HtmlTextView) view.findViewById(R.id.detail);
            deleteButton = (AppCompatImageView) view.findViewById(R.id.imageViewDelete);
        }
    }
}
