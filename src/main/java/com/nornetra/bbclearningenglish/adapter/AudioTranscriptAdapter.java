/*
 * Shows transcript lines in a RecyclerView and keeps the line that matches the playback position
 * highlighted. The constructor registers the adapter as a player status listener only when there
 * are at least as many timestamps as lines. After that, each time-change callback is posted to the
 * main thread, where highlightLine finds the interval that holds the position, redraws the old and
 * new rows and scrolls to the new one. Tapping a line selects it and seeks the player to that
 * line's timestamp. selectedIndex is shared by the playback path and the click path, and bindLine
 * reads it to color every row.
 */
package com.nornetra.bbclearningenglish.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.audioplayer.JcPlayerView;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class AudioTranscriptAdapter extends RecyclerView.Adapter implements JcPlayerView.JcPlayerViewStatusListener {

    /**
     * Starts at -1, so no row is drawn as selected until the first highlight or tap.
     */
    int selectedIndex = -1;
    String[] lines;
    String[] timestamps;
    Context context;
    private JcPlayerView player;
    RecyclerView recyclerView;

    public AudioTranscriptAdapter(String[] lines, String[] timestamps, Context context, JcPlayerView player, RecyclerView recyclerView) {
        this.lines = lines;
        this.timestamps = timestamps;
        this.context = context;
        this.player = player;
        // Mapping time to lines needs a timestamp for every line. With fewer timestamps than
        // lines, the adapter never listens to playback, and the click handler below skips seeking
        // under the same test.
        if (this.timestamps.length >= this.lines.length) {
            this.player.registerStatusListener(this);
        }
        this.recyclerView = recyclerView;
    }

    /***Highlight the text of active line and scroll to the line**/
    private void highlightLine(long time) {
        // The loop stops one short of the end because each line's interval closes at the next
        // timestamp. A position at or after the last timestamp matches no line and leaves the
        // selection unchanged.
        for (int i = 0; i < this.timestamps.length - 1; i++) {
            // Appending "000" to the text multiplies the value by 1000, so " 12 " becomes 12000.
            // Text that is not a number makes parseInt throw.
            long start = Integer.parseInt(this.timestamps[i].trim() + "000");
            long end = Integer.parseInt(this.timestamps[i + 1].trim() + "000");
            if (time >= start && time < end) {
                // Only a change of line leads to the calls below: the old line, then the new one,
                // are redrawn.
                if (selectedIndex != i) {
                    notifyItemChanged(selectedIndex);
                    selectedIndex = i;
                    notifyItemChanged(selectedIndex);
                    recyclerView.smoothScrollToPosition(selectedIndex);
                }
            }
        }

    }

    /**
     * info is final so the posted Runnable can read it. The highlight runs later, using the
     * position captured in this callback.
     */
    private void highlightOnMainThread(final com.nornetra.bbclearningenglish.audioplayer.PlaybackInfo info) {

        // The adapter and the list are changed on the main thread only.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                highlightLine(info.getPosition());
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.lines.length;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createLineHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindLine((TranscriptViewHolder) holder, position);
    }

    /**
     * Rows are recycled, so every bind sets both colors: grey background with yellow text for the
     * selected row, and transparent with black for all others.
     */
    public void bindLine(final TranscriptViewHolder holder, final int position) {
        holder.textView.setHtml(this.lines[position]);
        holder.itemView.setBackgroundColor(selectedIndex == position ? Color.parseColor("#ababab") : Color.TRANSPARENT);
        holder.textView.setTextColor(selectedIndex == position ? Color.YELLOW : Color.BLACK);

        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AudioTranscriptAdapter.this.timestamps.length >= AudioTranscriptAdapter.this.lines.length) {
                    // A holder without an adapter position ends the click without any change.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                        return;
                    // The old row is redrawn first so it loses its colors, then selectedIndex
                    // moves and the new row is redrawn with them.
                    notifyItemChanged(selectedIndex);
                    selectedIndex = holder.getAdapterPosition();
                    notifyItemChanged(selectedIndex);

                    // The seek uses holder.position, recorded at the last bind, while the
                    // selection uses the adapter position. Both name the same line as long as the
                    // list has not changed since the bind. The "000" conversion matches
                    // highlightLine's.
                    player.setSeekto(Integer.parseInt(timestamps[holder.position].trim() + "000"));
                }
            }
        });

        // Read by the click handler when it fires, so it can be set after the listener.
        holder.position = position;

    }

    @Override
    public void onPausedStatus(com.nornetra.bbclearningenglish.audioplayer.PlaybackInfo info) {
        Log.d("ContentValues", "song position = " + info.getPosition());
    }

    @Override
    public void onContinueAudioStatus(com.nornetra.bbclearningenglish.audioplayer.PlaybackInfo info) {
        Log.d("ContentValues", "song position = " + info.getPosition());
    }

    public TranscriptViewHolder createLineHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_list_item, parent, false);
        return new TranscriptViewHolder(view);
    }

    @Override
    public void onPlayingStatus(com.nornetra.bbclearningenglish.audioplayer.PlaybackInfo info) {

    }

    @Override
    public void onTimeChangedStatus(com.nornetra.bbclearningenglish.audioplayer.PlaybackInfo info) {
        // Only time changes drive highlighting. Paused and continue events just log the position,
        // and the other callbacks do nothing.
        this.highlightOnMainThread(info);
    }


    @Override
    public void onCompletedAudioStatus(com.nornetra.bbclearningenglish.audioplayer.PlaybackInfo info) {

    }

    @Override
    public void onPreparedAudioStatus(com.nornetra.bbclearningenglish.audioplayer.PlaybackInfo info) {

    }

    public class TranscriptViewHolder extends RecyclerView.ViewHolder {
        public int position;

        private final HtmlTextView textView;

        private TranscriptViewHolder(View view) {
            super(view);
            this.textView = ((HtmlTextView) view.findViewById(R.id.title));
        }

        public String toString() {
            return super.toString() + " '" + textView.getText() + "'";
        }
    }
}
