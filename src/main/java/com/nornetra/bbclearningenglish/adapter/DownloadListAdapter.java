/*
 * Backs a ListView of stored ParseObjects in one of two modes: 1 for downloaded audio and 2 for
 * favorites. getView reuses rows through a holder kept in the view's tag and fills in the title,
 * section, date and a resized image. It also wires two clicks. The row opens DetailActivity with a
 * ParseRecord of the item when storage permission is granted, and asks for the permission
 * otherwise. The delete button asks for confirmation, then drops the item's title from a
 * preference and the item from the list, and in download mode also deletes the mp3 file. The list
 * given to the constructor is shared, so removals change the caller's list too.
 */
package com.nornetra.bbclearningenglish.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.main.AppDataLoader;
import com.nornetra.bbclearningenglish.main.DetailActivity;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.nornetra.bbclearningenglish.util.ParseRecord;
import com.nornetra.bbclearningenglish.util.StoragePermissionHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadListAdapter extends BaseAdapter {


    List<ParseObject> items = new ArrayList<>();
    /**
     * Only 1 and 2 give the delete button any behavior; any other value makes it do nothing.
     */
    int mode = 0;//1 download 2 favorite

    Context context;

    public DownloadListAdapter(List<ParseObject> items, Context context, int mode) {
        this.items = items;

        this.context = context;
        this.mode = mode;

    }


    public ParseObject getParseObject(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getParseObject(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift after a deletion.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        // The holder's constructor stores itself as the view's tag, so the cast below works for
        // new rows and recycled rows alike.
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.list_item_download, null);
            new DownloadViewHolder(view);
        }

        final DownloadViewHolder holder = (DownloadViewHolder) view.getTag();
        ParseObject object = getParseObject(position);
        // title and section must be present: trim() on a missing value throws.
        holder.titleView.setText(object.getString("title").trim());
        holder.loadingPanel.setVisibility(View.VISIBLE);
        // Without an image URL, no new request is made for this row, and a recycled row drops
        // the previous item's picture.
        if (object.getString("image") != null) {
            // The picture is decoded at 150 by 150. Passing the row's old controller lets Fresco
            // reuse it for the new request.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(object.getString("image"))).setResizeOptions(new ResizeOptions(150, 150)).build();

            holder.imageView.setController(Fresco.newDraweeControllerBuilder().setOldController(holder.imageView.getController()).setImageRequest(request).build());
        } else {
            holder.imageView.setController(null);
        }


        // The click handlers, rebuilt on every bind, read the item from here, so they act on the
        // row's current item.
        holder.item = object;
        AppUtils.setFormattedDate(object.getDate("postedDate"), holder.dateView);

        AppUtils.setLocalizedText(object.getString("section").trim(), holder.sectionView);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("OpenDbListAdapter ", "List View Clicked");
                boolean hasPermission = AppUtils.hasStoragePermission(context);
                if (hasPermission) {

                    Intent mIntent = new Intent(view.getContext(), DetailActivity.class);
                    // One ParseRecord goes into the Intent extra and a separate one goes to
                    // AppDataLoader, both built from the same item.
                    mIntent.putExtra("testObject", new ParseRecord(holder.item));
                    AppDataLoader.getInstance().setRecord(new ParseRecord(holder.item));
                    view.getContext().startActivity(mIntent);
                } else {
                    StoragePermissionHelper.requestStoragePermission(context, "");
                }

            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("OpenDbListAdapter ", "List View Clicked");
                if (mode == 1) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("WARNING");
                    alertDialogBuilder
                            .setMessage("Are you sure you want delete audio this?");
                    alertDialogBuilder.setIcon(R.drawable.ic_delete_black_24dp);
                    alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The file name comes from the item's "audio" value through
                            // toMp3FileName. It is deleted from the "bbc_audio_files" folder under
                            // external storage only if both AppUtils and the File agree that it
                            // exists.
                            if (AppUtils.audioFileExists(AppUtils.toMp3FileName(holder.item.getString("audio")))) {
                                File fileRoot = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");

                                File audioFile = new File(fileRoot, AppUtils.toMp3FileName(holder.item.getString("audio")));
                                if (audioFile.exists())
                                    audioFile.delete();
                            }
                            // The title leaves the "f_downloads" preference even when no file was
                            // found, so the item drops out of the saved list either way.
                            AppUtils.removePreference(context, "f_downloads", holder.item.getString("title").trim());
                            // position is the one captured at bind time. Removing an item shifts
                            // all later items, and notifyDataSetChanged rebinds every visible row
                            // so their captured positions are refreshed.
                            items.remove(position);
                            notifyDataSetChanged();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.show();

                }
                // The two modes are separate checks on the same value, so at most one dialog is
                // shown.
                if (mode == 2) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle("WARNING");
                    alertDialogBuilder
                            .setMessage("Are you sure you want delete favorite this?");
                    alertDialogBuilder.setIcon(R.drawable.ic_launcher);
                    alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Removing a favorite only edits the "f_favorites" preference; no file
                            // is touched.
                            AppUtils.removePreference(context, "f_favorites", holder.item.getString("title").trim());
                            items.remove(position);
                            notifyDataSetChanged();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alertDialogBuilder.show();

                }
            }
        });
        return view;
    }


    /**
     * Caches the row's views plus the bound item; one instance lives in each row view's tag.
     */
    class DownloadViewHolder {
        TextView titleView, sectionView, dateView;
        SimpleDraweeView imageView;
        AppCompatImageView deleteButton;
        RelativeLayout loadingPanel;
        ParseObject item;

        public DownloadViewHolder(View view) {
            titleView = ((TextView) view.findViewById(R.id.title));
            sectionView = ((TextView) view.findViewById(R.id.section));
            dateView = ((TextView) view.findViewById(R.id.date));
            imageView = ((SimpleDraweeView) view.findViewById(R.id.list_image));
            deleteButton = view.findViewById(R.id.imageButtonDetele);
            loadingPanel = ((RelativeLayout) view.findViewById(R.id.loadingPanel));
            view.setTag(this);
        }
    }
}
