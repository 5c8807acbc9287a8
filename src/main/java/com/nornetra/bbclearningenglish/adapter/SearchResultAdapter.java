/*
 * Holds search results as ParseObjects for a RecyclerView and lets callers append, replace or
 * clear them, sending matching range notifications each time. Each row shows the title, the
 * localized section and the title's first letter. Tapping a row hands a ParseRecord of the item to
 * AppDataLoader and opens DetailActivity with the same record as an extra. The list given to the
 * constructor is changed in place by every update.
 */
package com.nornetra.bbclearningenglish.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.main.AppDataLoader;
import com.nornetra.bbclearningenglish.main.DetailActivity;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.nornetra.bbclearningenglish.util.ParseRecord;
import com.parse.ParseObject;

import java.util.Collection;
import java.util.List;

/**
 * Adapter class to display search results.
 */
public class SearchResultAdapter extends RecyclerView.Adapter {
    private List<ParseObject> items;

    public SearchResultAdapter(List<ParseObject> items) {
        this.items = items;

    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createResultHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindResult((SearchResultViewHolder) holder, position);
    }

    public void bindResult(SearchResultAdapter.SearchResultViewHolder holder, int position) {
        ParseObject item = items.get(position);

        holder.titleView.setText(item.getString("title"));
        AppUtils.setLocalizedText(item.getString("section").trim(), holder.detailView);
        // Apostrophes are dropped before the first character is taken, so "'Tis" shows "T". An
        // empty title throws here.
        String letter = item.getString("title").replace("'", "").substring(0, 1);
        holder.iconButton.setText(letter);
        // The listener captures this bind's item, so a recycled row opens whatever item it was
        // last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParseRecord record = new ParseRecord(item);
                Context context = view.getContext();
                Intent intent = new Intent(context, DetailActivity.class);
                // The same record object goes to AppDataLoader and to the Intent extra.
                AppDataLoader.getInstance().setRecord(record);
                intent.putExtra("testObject", record);
                context.startActivity(intent);
            }
        });
    }

    public void addResults(Collection<ParseObject> newDataSet) {
        // The old size is read before addAll. With 5 existing items and 3 new ones, notifyItemRangeInserted
        // receives (5, 3).
        int oldLength = items.size();
        int newItems = newDataSet.size();
        items.addAll(newDataSet);
        notifyItemRangeInserted(oldLength, newItems);
    }

    public void updateResults(Collection<ParseObject> newDataSet, boolean retainItems) {

        // When retainItems is true, the new results are added after the existing ones through
        // addResults.
        if (retainItems) {
            addResults(newDataSet);

        } else {
            // Both sizes are read before clear, because afterwards the old count is gone.
            int oldLength = items.size();
            int newItems = newDataSet.size();
            int change = oldLength - newItems;
            items.clear();
            items.addAll(newDataSet);
            // For example, 10 old and 4 new items give change 6, so the range (0, 4) changes and (4, 6) is
            // removed. 3 old and 7 new give change -4, so (0, 3) changes and (3, 4) is inserted.
            if (change > 0) {
                //the new dataset is smaller.
                notifyItemRangeChanged(0, newItems);
                notifyItemRangeRemoved(newItems, change);
            } else if (change < 0) {
                //The new set is bigger
                notifyItemRangeChanged(0, oldLength);
                notifyItemRangeInserted(oldLength, -change);
            } else {
                // Both are equal size
                notifyItemRangeChanged(0, newItems);
            }

        }

    }

    /**
     * Always replaces, never appends, so old results are dropped with range notifications.
     */
    public void setResults(Collection<ParseObject> results) {
        updateResults(results, false);
    }

    public SearchResultViewHolder createResultHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_search_result, parent, false);
        return new SearchResultViewHolder(view);
    }

    /**
     * Static, so holders keep no reference to the adapter.
     */
    public static class SearchResultViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, detailView;
        public Button iconButton;

        public SearchResultViewHolder(View view) {
            super(view);
            this.titleView = ((TextView) view.findViewById(R.id.textview_title));
            this.detailView = ((TextView) view.findViewById(R.id.textview_description));
            this.iconButton = ((Button) view.findViewById(R.id.imageview_icon));

        }
    }

    public void clearResults() {
        // The count is taken before clear, so with 4 results (0, 4) is removed.
        int resultCount = items.size();
        items.clear();
        // With zero results this notifies an empty range.
        notifyItemRangeRemoved(0, resultCount);
    }

    public void notifyResultsChanged() {
        // For edits made straight to the shared list, where no range is known, every row is
        // rebound.
        notifyDataSetChanged();
    }

}
