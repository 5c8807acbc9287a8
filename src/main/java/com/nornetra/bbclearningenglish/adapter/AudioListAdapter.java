/*
 * Backs a RecyclerView of ParseObject lesson records. Each entry becomes a lesson row, a native ad
 * row at position 2, or a spinner row when the entry is null. Binding a lesson row wires its click
 * to DetailActivity, and wires its playlist, favourite and download buttons to preference sets
 * keyed by the trimmed title. Downloads run through DownloadTask, which copies the audio URL into
 * bbc_audio_files on external storage while a ProgressDialog owned by the adapter shows the
 * percent; pendingItem and downloadButton carry the row from the click to the task's end. A scroll
 * listener asks the OnLoadMoreListener for more data near the end, and then stays quiet until
 * refreshItems or resetLoading clears the loading flag.
 */
package com.nornetra.bbclearningenglish.adapter;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.main.AppDataLoader;
import com.nornetra.bbclearningenglish.main.DetailActivity;
import com.nornetra.bbclearningenglish.main.OnLoadMoreListener;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.nornetra.bbclearningenglish.util.ParseRecord;
import com.nornetra.bbclearningenglish.util.StoragePermissionHelper;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeAdViewAttributes;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.parse.ParseObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class AudioListAdapter extends RecyclerView.Adapter {

    /**
     * Used for dialogs, preference access, permission checks and toasts, so it must be a themed
     * Context able to host an AlertDialog and a ProgressDialog.
     */
    Context context;
    /**
     * Record whose download was last requested, set before any permission request; the Stop button
     * and onDownloadFinished read its title and audio URL.
     */
    ParseObject pendingItem;
    /**
     * Task most recently started by startDownload; the Stop button in the progress dialog cancels
     * this one.
     */
    DownloadTask downloadTask;
    /**
     * May be null, in which case no row ever becomes an ad row.
     */
    private NativeAd nativeAd;

    /**
     * View type ids returned by getItemViewType; onCreateViewHolder gives every type other than
     * item and ad the progress layout.
     */
    private final int TYPE_ITEM = 1;
    private final int TYPE_PROGRESS = 0;
    private final int TYPE_AD = 2;
    private final int TYPE_OTHER = 3;

    private OnLoadMoreListener loadMoreListener;
    /**
     * Set true when a load-more request fires and cleared only by resetLoading or refreshItems, so
     * scrolling while a load runs does not fire it again.
     */
    private boolean loading;
    /**
     * How many rows from the end the last visible row may be before more data is requested.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    /**
     * Replaced on each download by showProgressDialog and updated by the running task.
     */
    private ProgressDialog progressDialog;

    /**
     * Held by reference, not copied; callers change it and then call insertItemAt, removeItemAt or
     * refreshItems. A null entry stands for a loading row.
     */
    private List<ParseObject> items;
    /**
     * Download button of the non-section-4 row bound most recently; onDownloadFinished switches
     * this button to the delete icon.
     */
    ImageButton downloadButton;

    /**
     * Holder for null entries; it only shows an indeterminate spinner.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder{
        public CircularProgressView progressBar;

        public ProgressViewHolder(View view) {
            super(view);
            progressBar = (CircularProgressView) view.findViewById(R.id.progressBar1);
        }
    }

    /**
     * The scroll listener is attached only when the RecyclerView already has a LinearLayoutManager
     * (or a subclass); otherwise load-more never fires.
     */
    public AudioListAdapter(List<ParseObject> lst, RecyclerView recyclerView, NativeAd ad, Context context) {
        items = lst;
        nativeAd = ad;
        this.context = context;

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {

            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);

                            // For example, with 20 rows and row 15 last visible, 20 <= 15 + 5
                            // holds, so more data is requested.
                            totalItemCount = layoutManager.getItemCount();
                            lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                            if (!loading
                                    && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                // End has been reached
                                if (loadMoreListener != null){
                                    loadMoreListener.onLoadMore();
                                }
                                // Set even when no listener is registered, so no further request
                                // fires until the flag is reset.
                                loading = true;
                            }
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A loaded ad at position 2 replaces the record stored there, and that record is not shown; a
     * null entry at position 2 still gets the spinner, as does every null entry.
     */
    @Override
    public int getItemViewType(int position) {
        // The native ad takes position 2 once it has loaded
        return nativeAd != null && position == 2 && nativeAd.isAdLoaded() && items.get(position) != null ? TYPE_AD : (items.get(position) != null ? TYPE_ITEM : TYPE_PROGRESS);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        View v;
        // Ad rows reuse ItemViewHolder, so onBindViewHolder's instanceof check sends both kinds to
        // one branch, which then tells them apart by position.
        if (viewType == TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_row, parent, false);
            vh = new ItemViewHolder(v);
        } else if (viewType == TYPE_AD) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.native_ad, parent, false);
            vh = new ItemViewHolder(v);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_item, parent, false);
            vh = new ProgressViewHolder(v);
        }
        v.setTag(vh);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            final ItemViewHolder itemHolder = ((ItemViewHolder) holder);

            // Same test as getItemViewType, except that the entry at position 2 is not checked for
            // null here.
            if (nativeAd != null && nativeAd.isAdLoaded() && position == 2) {

                NativeAdViewAttributes attributes = new NativeAdViewAttributes()
                        .setBackgroundColor(Color.BLACK)
                        .setTitleTextColor(Color.WHITE)
                        .setDescriptionTextColor(Color.LTGRAY)
                        .setButtonColor(Color.WHITE)
                        .setButtonTextColor(Color.BLACK );

                View inlineAdView = NativeAdView.render(context, nativeAd, attributes);
                // A rebound row shows only the new ad view.
                itemHolder.adContainer.removeAllViews();

                // The ad is sized to the full width and a height of three quarters of the screen
                // width, e.g. 810 px on a 1080 px wide screen.
                itemHolder.adContainer.addView(inlineAdView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDisplayMetrics().widthPixels * 3 / 4));
            } else {
                final ParseObject oj = items.get(position);

                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The detail screen opens only with write storage permission; without it
                        // the click just requests the permission.
                        if(hasStoragePermission()) {
                            ParseRecord item = new ParseRecord(oj);
                            Context context = v.getContext();
                            Intent intent = new Intent(context, DetailActivity.class);
                            // The record is handed over twice: through the AppDataLoader singleton
                            // and as the "testObject" intent extra.
                            AppDataLoader.getInstance().setRecord(item);
                            intent.putExtra("testObject", item);
                            context.startActivity(intent);
                        }else{
                            StoragePermissionHelper.requestStoragePermission(context, "");
                        }
                    }
                });

                itemHolder.titleText.setText(oj.getString("title").trim());
                itemHolder.descriptionText.setText(oj.getString("des").trim());
                itemHolder.loadingPanel.setVisibility(View.VISIBLE);

                // Fresco decodes the image down to about 250 by 250, and passing the old
                // controller lets a recycled row reuse it; rows with no image keep whatever
                // controller they had.
                if(oj.getString("image") != null) {
                    ImageRequest imageRequest = ImageRequestBuilder
                            .newBuilderWithSource(Uri.parse(oj.getString("image")))
                            .setResizeOptions(new ResizeOptions(250, 250))
                            .build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setOldController(itemHolder.thumbnail.getController())
                            .setImageRequest(imageRequest)
                            .build();
                    itemHolder.thumbnail.setController(controller);
                }

                AppUtils.setFormattedDate(oj.getDate("postedDate"), itemHolder.dateText);
                AppUtils.setLocalizedText(oj.getString("section").trim(), itemHolder.sectionText);

                // Playlist membership is the trimmed title in the "f_playlist" set: a red check
                // icon when present and a grey add icon when absent.
                if(AppUtils.hasPreference(context, "f_playlist", oj.getString("title").trim())) {
                    itemHolder.playlistButton.setImageResource(R.drawable.ic_playlist_add_check_black_24dp);
                    itemHolder.playlistButton.setColorFilter(Color.parseColor("#ff0000"));
                } else {
                    itemHolder.playlistButton.setImageResource(R.drawable.ic_playlist_add_black_24dp);
                    itemHolder.playlistButton.setColorFilter(Color.parseColor("#827f93"));
                }
                // Toggles membership and redraws only this button, without rebinding the row.
                itemHolder.playlistButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(AppUtils.hasPreference(context, "f_playlist", oj.getString("title").trim())) {
                            AppUtils.removePreference(context, "f_playlist", oj.getString("title").trim());
                            itemHolder.playlistButton.setImageResource(R.drawable.ic_playlist_add_black_24dp);
                            itemHolder.playlistButton.setColorFilter(Color.parseColor("#827f93"));
                        } else {
                            AppUtils.saveString(context, "f_playlist", oj.getString("title").trim());
                            itemHolder.playlistButton.setImageResource(R.drawable.ic_playlist_add_check_black_24dp);
                            itemHolder.playlistButton.setColorFilter(Color.parseColor("#ff0000"));
                        }
                    }
                });

                // Favourites follow the same toggle pattern, with the "f_favorites" set and a
                // heart icon.
                if(AppUtils.hasPreference(context, "f_favorites", oj.getString("title").trim())) {
                    itemHolder.starButton.setImageResource(R.drawable.ic_favorite_black_24dp);
                    itemHolder.starButton.setColorFilter(Color.parseColor("#ff0000"));
                } else {
                    itemHolder.starButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                    itemHolder.starButton.setColorFilter(Color.parseColor("#827f93"));
                }
                itemHolder.starButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(AppUtils.hasPreference(context, "f_favorites", oj.getString("title").trim())) {
                            AppUtils.removePreference(context, "f_favorites", oj.getString("title").trim());
                            itemHolder.starButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                            itemHolder.starButton.setColorFilter(Color.parseColor("#827f93"));
                        } else {
                            AppUtils.saveString(context, "f_favorites", oj.getString("title").trim());
                            itemHolder.starButton.setImageResource(R.drawable.ic_favorite_black_24dp);
                            itemHolder.starButton.setColorFilter(Color.parseColor("#ff0000"));
                        }
                    }
                });

                // Rows whose section is "4" get no download or playlist button.
                if(!oj.getString("section").trim().equals("4")) {
                    itemHolder.downloadButton.setVisibility(View.VISIBLE);
                    itemHolder.playlistButton.setVisibility(View.VISIBLE);
                    // A file already in the folder counts as downloaded, and the title is added to
                    // "f_downloads" if missing, so that set follows what is on disk.
                    if(fileExists(toFileName(oj.getString("audio")))) {
                        itemHolder.downloadButton.setImageResource(R.drawable.ic_delete_black_24dp);
                        itemHolder.downloadButton.setColorFilter(Color.parseColor("#ff0000"));
                        if(!AppUtils.hasPreference(context, "f_downloads", oj.getString("title").trim())) {
                            AppUtils.saveString(context, "f_downloads", oj.getString("title").trim());
                        }
                    } else {
                        itemHolder.downloadButton.setImageResource(R.drawable.ic_cloud_download_black_24dp);
                        itemHolder.downloadButton.setColorFilter(Color.parseColor("#827f93"));
                    }
                    // Overwritten on every bind of such a row, not only when its button is
                    // clicked.
                    downloadButton = itemHolder.downloadButton;
                    itemHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An existing file turns the button into delete: a confirmation
                            // dialog, then removal of the title from "f_downloads" and of the
                            // file.
                            if(fileExists(toFileName(oj.getString("audio")))) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle("WARNING");
                                builder.setMessage("Are you sure you want delete audio this?");
                                builder.setIcon(R.drawable.ic_delete_black_24dp);
                                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Removes the title key from the SharedPreferences file
                                        // named "f_downloads" directly, without going through
                                        // AppUtils.
                                        SharedPreferences check = context.getSharedPreferences("f_downloads", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = check.edit();
                                        editor.remove(oj.getString("title").trim());
                                        editor.apply();
                                        if (fileExists(toFileName(oj.getString("audio")))) {
                                            File folder = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
                                            File outputFile = new File(folder, toFileName(oj.getString("audio")));
                                            if(outputFile.exists()) {
                                                outputFile.delete();
                                            }
                                        }
                                        itemHolder.downloadButton.setImageResource(R.drawable.ic_cloud_download_black_24dp);
                                        itemHolder.downloadButton.setColorFilter(Color.parseColor("#827f93"));
                                        Toast.makeText(context.getApplicationContext(), "Deleted", Toast.LENGTH_LONG).show();
                                        // Rebinding every row refreshes each row's icons from disk
                                        // and preferences.
                                        AudioListAdapter.this.notifyDataSetChanged();
                                    }
                                });
                                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                builder.show();
                            } else if (isNetworkAvailable() || fileExists(toFileName(oj.getString("audio")))) {
                                pendingItem = oj;
                                // Runtime permission requests apply only from API 23; on older
                                // versions the permission is granted at install, so the download
                                // starts at once.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasStoragePermission()) {
                                    StoragePermissionHelper.requestStoragePermission(context, "abcd");
                                } else {
                                    startDownload(oj.getString("audio"));
                                }
                            } else {
                                Toast.makeText(context.getApplicationContext(),
                                        context.getResources().getString(R.string.str_connection),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                  } else {
                    itemHolder.downloadButton.setVisibility(View.GONE);
                    itemHolder.playlistButton.setVisibility(View.GONE);
                }

                // Lets code holding the holder reach the record it now shows.
                itemHolder.item = oj;
            }
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    public void setLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout cardView;
        public TextView titleText;
        public TextView sectionText;
        public TextView dateText;
        public TextView descriptionText;
        public SimpleDraweeView thumbnail;
        public RelativeLayout loadingPanel;
        public RelativeLayout adContainer;
        public ImageButton downloadButton;
        public ImageButton starButton;
        public ImageButton playlistButton;
        public LinearLayout topLayout;

        public ParseObject item;

        public ItemViewHolder(View view) {
            super(view);

            cardView = (RelativeLayout) view.findViewById(R.id.card_view);
            titleText = (TextView) view.findViewById(R.id.title);
            sectionText = (TextView) view.findViewById(R.id.section);
            dateText = (TextView) view.findViewById(R.id.date);
            descriptionText = (TextView) view.findViewById(R.id.description);
            thumbnail = (SimpleDraweeView) view.findViewById(R.id.thumbnail);
            loadingPanel = (RelativeLayout) view.findViewById(R.id.loadingPanel);
            adContainer = (RelativeLayout) view.findViewById(R.id.native_ad_container);
            starButton = (ImageButton) view.findViewById(R.id.btnStar);
            downloadButton = (ImageButton) view.findViewById(R.id.btnDownload);
            playlistButton = (ImageButton) view.findViewById(R.id.btnPlaylist);
            topLayout = (LinearLayout) view.findViewById(R.id.layoutTop);
        }
    }

    /**
     * Lets the scroll listener request more data again.
     */
    public void resetLoading() {
        this.loading = false;
    }

    /**
     * Only notifies; the caller must already have changed the list at this position.
     */
    public void insertItemAt(int position) {
        notifyItemInserted(position);
    }

    public void removeItemAt(int position) {
        notifyItemRemoved(position);
    }

    /**
     * Called once a "more" load has ended, so the next approach to the end can load again.
     */
    public void refreshItems() {
        notifyDataSetChanged();
        resetLoading();
    }

    /**
     * Unlike refreshItems, this leaves the loading flag as it is.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /**
     * Looks for the name inside bbc_audio_files on external storage; a null name, as toFileName
     * gives for a URL without one, counts as absent.
     */
    private boolean fileExists(String filename) {
        if(filename != null) {
            File folder = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
            File f = new File(folder.getAbsolutePath() + "/" + filename);
            if (f.exists())
                return true;
        }
        return false;
    }

    /**
     * Takes the text between the last '/' and the last '.', and appends ".mp3"; a URL ending in
     * "/episode.m4a" gives "episode.mp3". If the last '.' comes before the last '/', substring
     * throws, the warning is logged and null is returned.
     */
    private String toFileName(String fileUrl) {
        String fileName = null;
        if(fileUrl != null) {
            try {
                fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.lastIndexOf('.')) + ".mp3";
            } catch (Exception e) {
                Log.w("AudioListAdapter", "No file name in " + fileUrl, e);
            }
        }
        return fileName;
    }

    /**
     * Each call creates a new task; its onPreExecute shows the progress dialog before the
     * background copy starts.
     */
    private void startDownload(String fileUrl) {
        downloadTask = new DownloadTask();
        downloadTask.execute(fileUrl);
    }

    /**
     * Checked by both the row click and the download click; without it the app requests the
     * permission instead of acting.
     */
    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * No active network, or one that is not connected, counts as unavailable.
     */
    private Boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The dialog cannot be dismissed with back, so Stop is the only way out. Stop removes the
     * title from "f_downloads", deletes any partial file and cancels the task.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Downloading file...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Stop", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences check = context.getSharedPreferences("f_downloads",Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = check.edit();
                editor.remove(pendingItem.getString("title").trim());
                editor.apply();
                if(fileExists(toFileName(pendingItem.getString("audio")))) {
                    File folder = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
                    File outputFile = new File(folder, toFileName(pendingItem.getString("audio")));
                    if(outputFile.exists()) {
                        outputFile.delete();
                    }
                }
                downloadTask.cancel(true);
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Guards against no dialog having been shown yet.
     */
    private void dismissProgressDialog() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Takes the audio URL as its only parameter, publishes the percent as a string, and returns
     * null on success or the error text on failure.
     */
    public class DownloadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                URL url = new URL(params[0]);
                URLConnection conection = url.openConnection();
                conection.connect();

                // -1 when the server sends no length, which turns off progress below.
                int lenghtOfFile = conection.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                InputStream input = new BufferedInputStream(url.openStream());
                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/bbc_audio_files");
                // Creates the folder on the first download; if it already exists this does
                // nothing.
                folder.mkdirs();

                // Named through toFileName, as in fileExists, so a finished file is found by the
                // row checks. A URL without a file name gives null, and then the File constructor
                // throws; the outer catch returns that as the error.
                File audioFile = new File(folder, toFileName(url.toString()));

                // Both streams are closed however the copy ends.
                try (InputStream in = input; OutputStream output = new FileOutputStream(audioFile)) {

                    byte data[] = new byte[1024];

                    long total = 0;
                    int count;

                    while ((count = in.read(data)) != -1) {
                        total += count;
                        // The product is computed in long because total * 100 overflows int past
                        // about 21 MB. For example, 512000 of 1024000 bytes gives "50". Without a
                        // length (-1, or 0) no progress is shown.
                        if (lenghtOfFile > 0) {
                            publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        }
                        output.write(data, 0, count);
                    }

                    output.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("ERR", e.toString());
                    // A broken copy leaves no partial file behind.
                    audioFile.delete();
                    return e.toString();
                }

            } catch (Exception e) {
                // Failures before the copy, such as a bad URL or a failed connection, are returned
                // as the error text without touching the folder.
                return e.toString();
            }

            // null means the file was saved; otherwise the error is returned.
            return null;
        }

        /**
         * Runs on the UI thread through onProgressUpdate and turns the percent string back into
         * the bar's value from 0 to 100.
         */
        protected void onDownloadProgress(String... progress) {
            Log.d("ANDRO_ASYNC",progress[0]);
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            onDownloadProgress(values);
        }

        /**
         * Runs on the UI thread through onPostExecute. On success it records the title, switches
         * the shared downloadButton to delete, and rebinds all rows.
         */
        protected void onDownloadFinished(String result) {
            // A failed download is not recorded; the row keeps its download icon.
            if (result != null) {
                Toast.makeText(context.getApplicationContext(), "Download failed", Toast.LENGTH_LONG).show();
                dismissProgressDialog();
                return;
            }
            AppUtils.saveString(context, "f_downloads", pendingItem.getString("title").trim());
            downloadButton.setImageResource(R.drawable.ic_delete_black_24dp);
            downloadButton.setColorFilter(Color.parseColor("#ff0000"));
            Toast.makeText(context.getApplicationContext(), "Downloaded", Toast.LENGTH_LONG).show();
            AudioListAdapter.this.notifyDataSetChanged();
            dismissProgressDialog();
        }

        @Override
        protected void onPostExecute(String s) {
            onDownloadFinished(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            downloadTask.cancel(true);
        }
    }
}
