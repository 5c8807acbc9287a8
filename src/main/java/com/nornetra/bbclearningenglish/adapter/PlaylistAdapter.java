/*
 * Lists ParseObjects in a RecyclerView. Each row shows the title with line breaks removed, the
 * localized section, and the title's first letter on a button. A click on a row, or on its
 * playlist button, is passed by adapter position to the single PlaylistActionListener set through
 * setListener. With no listener set, clicks are ignored.
 */
package com.nornetra.bbclearningenglish.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.parse.ParseObject;

import java.util.List;

/**
 * Adapter for displaying a list of items in a recycler list.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {

    private List<ParseObject> items;
    private final int itemType = 1;
    private final int headerType = 0;
    Context context;


    public PlaylistAdapter(List<ParseObject> items, Context context) {
        this.items = items;
        this.context = context;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // A null entry in the list is reported as the header type; any other entry is the item
        // type.
        if (items.get(position) != null) {
            return itemType;
        } else {
            return headerType;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        PlaylistViewHolder holder;

        // Both view types get the same layout and holder, so viewType does not change how a row is
        // created.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_playlist_item, parent, false);
        holder = new PlaylistViewHolder(view);
        view.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PlaylistViewHolder) {
            ParseObject object = items.get(position);
            PlaylistViewHolder playlistHolder = (PlaylistViewHolder) holder;

            // Carriage returns and line feeds are stripped before trimming, so a title that spans
            // several lines shows on one line.
            playlistHolder.titleView.setText(object.getString("title").replace("\n", "").replace("\r", "").trim());
            AppUtils.setLocalizedText(object.getString("section").trim(), playlistHolder.descriptionView);
            // Apostrophes are removed first, so "'Tis" shows "T". A title that is empty after that
            // makes substring(0, 1) throw.
            String letter = object.getString("title").replace("'", "").substring(0, 1);
            playlistHolder.iconButton.setText(letter);
        }
    }

    /**
     * Both click handlers read the listener when the click happens, so calling setListener after
     * rows are bound still takes effect.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView descriptionView;
        public Button iconButton;
        AppCompatImageView playlistButton;

        public PlaylistViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.textview_title);
            descriptionView = view.findViewById(R.id.textview_description);
            iconButton = view.findViewById(R.id.imageview_icon);
            playlistButton = view.findViewById(R.id.btnPlaylist);
            playlistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (listener != null) {
                        // getAdapterPosition gives RecyclerView.NO_POSITION (-1) for a row that is
                        // being removed, and that value is passed on unchanged.
                        listener.onPlaylistClick(getAdapterPosition());
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Listener invoked by PlaylistAdapter when an item or its playlist button is clicked
     */
    public interface PlaylistActionListener {
        void onItemClick(int position);

        void onPlaylistClick(int position);
    }

    /**
     * Each PlaylistAdapter keeps its own listener, so a destroyed screen's listener goes with its
     * adapter.
     */
    private PlaylistActionListener listener;

    /**
     * Register a new playlist listener for this adapter.
     *
     * @param pListener PlaylistActionListener
     */
    public void setListener(PlaylistActionListener pListener) {
        listener = pListener;
    }

}
