/*
 * Shows one learning record on screen: an audio player strip, or a video page for section "4",
 * above a swipeable set of pages whose number and contents depend on the record's section code.
 * onCreate takes the record from the AppDataLoader singleton and must succeed before anything else
 * runs; if it fails, the app's launch activity is started and setup stops. The shared player view
 * held by ParseApplication gets its download, playlist and favorite buttons repainted and rewired
 * for this record. SectionPagerAdapter decides how many pages there are and SectionFragment builds
 * each one from a Bundle copy of the record's fields, linking words to a TranslateDialog.
 * DownloadTask saves the audio file into the "bbc_audio_files" folder on external storage while
 * managed dialog 0 shows its progress.
 */
package com.nornetra.bbclearningenglish.main;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.nornetra.bbclearningenglish.adapter.AudioTranscriptAdapter;
import com.nornetra.bbclearningenglish.adapter.VocabularyAdapter;
import com.nornetra.bbclearningenglish.audioplayer.AudioTrack;
import com.nornetra.bbclearningenglish.translate.TranslateDialog;
import com.nornetra.bbclearningenglish.translate.WordClickListener;
import com.nornetra.bbclearningenglish.translate.WordSpanHelper;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.nornetra.bbclearningenglish.util.ParseRecord;
import com.nornetra.bbclearningenglish.util.PrefsHelper;
import com.nornetra.bbclearningenglish.util.StoragePermissionHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.merhold.extensiblepageindicator.ExtensiblePageIndicator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.sufficientlysecure.htmltextview.HtmlTextView;

/**
 * Implements WordClickListener so the toolbar's translate action can open the same lookup dialog
 * the pages use, passing an empty word.
 */
public class DetailActivity extends AppCompatActivity implements WordClickListener {

    /**
     * Holds the transcript bottom sheet only while it is open; the dismiss listener clears it
     * again.
     */
    private BottomSheetDialog transcriptSheet;
    /**
     * Record shown by this screen, assigned once in onCreate. Every button handler below reads its
     * "title" and "audio" strings again at click time.
     */
    ParseRecord content;
    private SectionPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    /**
     * Built only by onCreateDialog(0) and driven by DownloadTask through updateProgress.
     */
    ProgressDialog progressDialog;
    /**
     * Trimmed "section" code of the record, expected to be "1" to "13". "4" selects the video
     * layout and skips the audio player. It also indexes the features title array after
     * subtracting one.
     */
    String sectionType;
    /**
     * Most recent download. The dialog's Stop button cancels whichever task this field points to.
     */
    DownloadTask downloadTask;
    PrefsHelper settings;
    TranslateDialog translateDialog;


    /**
     * Makes a new task on each call, because an AsyncTask instance can be executed only once. The
     * URL is the record's "audio" value, and the saved file is named from it by
     * AppUtils.toMp3FileName, so the existence checks elsewhere find the finished file.
     */
    private void startDownload(String url) {
        downloadTask = new DownloadTask();
        downloadTask.execute(new String[]{url});
    }

    /**
     * Paints the download button from the file on disk, a red delete icon when the mp3 exists and
     * a grey cloud icon when it does not. It then installs a click handler that either asks to
     * delete the file or starts a download.
     */
    private void setupDownloadButton() {

        ParseApplication global = ((ParseApplication) getApplicationContext());

        // The file name comes from the "audio" URL through the same toMp3FileName call that
        // DownloadTask uses when it writes the file.
        if(AppUtils.audioFileExists(AppUtils.toMp3FileName(content.getString("audio")))){
            global.audioPlayerView.downloadButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_delete_black_24dp);
            global.audioPlayerView.downloadButton.setColorFilter(Color.parseColor("#ff0000"));
            // When the file is already on disk, the trimmed title is stored under "f_downloads"
            // through AppUtils.saveString. The record is then listed as downloaded even if
            // finishDownload never ran in this session.
            AppUtils.saveString(this, "f_downloads", content.getString("title").trim());
        }else{
            global.audioPlayerView.downloadButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_cloud_download_black_24dp);
            global.audioPlayerView.downloadButton.setColorFilter(Color.parseColor("#827f93"));
        }

        global.audioPlayerView.downloadButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // The state is checked again at click time, because the file may have been
                // downloaded or deleted since the button was painted.
                if (AppUtils.audioFileExists(AppUtils.toMp3FileName(content.getString("audio")))) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(DetailActivity.this);
                    builder.setTitle("WARNING");
                    builder.setMessage("Are you sure you want delete audio this?");
                    builder.setIcon(com.nornetra.bbclearningenglish.R.drawable.ic_delete_black_24dp);
                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The title entries, trimmed and as finishDownload writes it, are
                            // removed before the file is deleted.
                            SharedPreferences prefs = DetailActivity.this.getSharedPreferences("f_downloads", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove(content.getString("title").trim());
                            editor.remove(content.getString("title"));
                            editor.apply();

                            if (AppUtils.audioFileExists(AppUtils.toMp3FileName(content.getString("audio")))) {
                                // Same folder that DownloadTask writes into and that onCreate
                                // reads local tracks from: the external storage root plus
                                // "/bbc_audio_files".
                                File file = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
                                File file_mp3 = new File(file, AppUtils.toMp3FileName(content.getString("audio")));
                                if (file_mp3.exists())
                                    file_mp3.delete();
                            }

                            // Resets the button to the same look as the no-file branch of
                            // setupDownloadButton, so the next tap offers a download.
                            global.audioPlayerView.downloadButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_cloud_download_black_24dp);
                            global.audioPlayerView.downloadButton.setColorFilter(Color.parseColor("#827f93"));

                            Toast.makeText(getApplicationContext(), "Deleted",Toast.LENGTH_LONG).show();
                        }
                    });

                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                } else{

                    // This branch is reached only when no file exists, so the outcome depends on
                    // the network. Offline shows the connection message, otherwise a download of
                    // the "audio" URL starts.
                    if (!AppUtils.isNetworkAvailable(DetailActivity.this) &&
                            !AppUtils.audioFileExists(AppUtils.toMp3FileName(content.getString("audio")))) {
                        Toast.makeText(getApplicationContext(),getResources().getString(com.nornetra.bbclearningenglish.R.string.str_connection), Toast.LENGTH_LONG).show();
                    } else {
                        startDownload(content.getString("audio"));
                    }
                }
            }
        });
    }

    /**
     * Toggles the trimmed title in the "f_playlist" preferences. The button shows a red check icon
     * when the title is stored and a grey add icon when it is not.
     */
    private void setupPlaylistButton() {

        ParseApplication global = ((ParseApplication) getApplicationContext());

        if(AppUtils.hasPreference(this, "f_playlist", content.getString("title").trim())){
            global.audioPlayerView.playlistButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_playlist_add_check_black_24dp);
            global.audioPlayerView.playlistButton.setColorFilter(Color.parseColor("#ff0000"));
        }else{
            global.audioPlayerView.playlistButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_playlist_add_black_24dp);
            global.audioPlayerView.playlistButton.setColorFilter(Color.parseColor("#827f93"));
        }

        global.audioPlayerView.playlistButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // Membership is read from preferences on every click, so the icon always follows
                // the stored state rather than the last tap.
                if(AppUtils.hasPreference(DetailActivity.this, "f_playlist", content.getString("title").trim())){
                    AppUtils.removePreference(DetailActivity.this, "f_playlist", content.getString("title").trim());
                    global.audioPlayerView.playlistButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_playlist_add_black_24dp);
                    global.audioPlayerView.playlistButton.setColorFilter(Color.parseColor("#827f93"));
                }else{
                    AppUtils.saveString(DetailActivity.this, "f_playlist", content.getString("title").trim());
                    global.audioPlayerView.playlistButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_playlist_add_check_black_24dp);
                    global.audioPlayerView.playlistButton.setColorFilter(Color.parseColor("#ff0000"));
                }
            }
        });
    }

    /**
     * Same toggle pattern as setupPlaylistButton, applied to the "f_favorites" preferences and the
     * heart icons.
     */
    private void setupFavoriteButton() {

        ParseApplication global = ((ParseApplication) getApplicationContext());

        if(AppUtils.hasPreference(this, "f_favorites", content.getString("title").trim())){
            global.audioPlayerView.favoriteButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_favorite_black_24dp);
            global.audioPlayerView.favoriteButton.setColorFilter(Color.parseColor("#ff0000"));
        }else{
            global.audioPlayerView.favoriteButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_favorite_border_black_24dp);
            global.audioPlayerView.favoriteButton.setColorFilter(Color.parseColor("#827f93"));
        }

        global.audioPlayerView.favoriteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // Removing and adding both use the trimmed title, so one key per record is written
                // or cleared.
                if (AppUtils.hasPreference(DetailActivity.this, "f_favorites", content.getString("title").trim())) {
                    AppUtils.removePreference(DetailActivity.this, "f_favorites", content.getString("title").trim());
                    global.audioPlayerView.favoriteButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_favorite_border_black_24dp);
                    global.audioPlayerView.favoriteButton.setColorFilter(Color.parseColor("#827f93"));
                }else{
                    AppUtils.saveString(DetailActivity.this, "f_favorites", content.getString("title").trim());
                    global.audioPlayerView.favoriteButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_favorite_black_24dp);
                    global.audioPlayerView.favoriteButton.setColorFilter(Color.parseColor("#ff0000"));
                }
            }
        });
    }

    /**
     * Splits the record's "listTranscript" and "listSeekTo" strings into parallel arrays, where
     * row i of one pairs with row i of the other. For example, "Hello.|Goodbye." with "0|12" gives
     * ["Hello.", "Goodbye."] and ["0", "12"]. The sheet opens only while the shared player is
     * playing; otherwise a hint toast is shown.
     */
    private void showTranscriptSheet(){
        final String transcript = content.getString("listTranscript");
        final String seekTo = content.getString("listSeekTo");

        // String.split takes a regular expression, so the pipe is escaped. An unescaped "|" would
        // split between every character. The fab that calls this method is visible only when both
        // strings are non-null, which keeps these splits from receiving null.
        final String[] listTranscript = transcript.split("\\|");
        final String[] listSeekTo = seekTo.split("\\|");

        ParseApplication global = ((ParseApplication) getApplicationContext());

        if (global.audioPlayerView.isPlaying()) {
            transcriptSheet = new BottomSheetDialog(this);
            View view = getLayoutInflater().inflate(com.nornetra.bbclearningenglish.R.layout.list_bottomsheet_transcript, null);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(com.nornetra.bbclearningenglish.R.id.recyclerView);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(DetailActivity.this));
            // The adapter gets both arrays together with the shared player view and the list
            // itself.
            recyclerView.setAdapter(new AudioTranscriptAdapter(listTranscript, listSeekTo, DetailActivity.this, global.audioPlayerView, recyclerView));
            transcriptSheet.setContentView(view);
            transcriptSheet.show();

            transcriptSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Only the reference is dropped; the next tap on the fab builds a fresh sheet.
                    transcriptSheet = null;
                }
            });
        } else{
            Toast.makeText(getApplicationContext(),"Listen to English by sentence. Tap the \"play\" button to play the audio file.",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs settings to be assigned first, which onCreate does before calling this.
     */
    private void initTranslateDialog() {
        translateDialog = new TranslateDialog(this, settings);
    }

    /**
     * While the lookup dialog is up, the volume keys control the media stream. Every lookup,
     * including the empty one from the toolbar action, sets "remind_lookup" to true.
     */
    @Override
    public void onWordClick(String word) {
        DetailActivity.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        translateDialog.setWordAndTranslate(word);
        settings.setBoolean("remind_lookup", true);
    }

    /**
     * Acts on the WebView of the shown video page; other sections have none.
     */
    public void resumeVideo(){
        // findViewById searches the activity's whole view tree, which includes the attached pager
        // page that holds the video WebView.
        WebView webView = (WebView) findViewById(com.nornetra.bbclearningenglish.R.id.webView);
        if (webView != null) {
            webView.onResume();
        }

        if (webView != null) {
            // resumeTimers acts on the JavaScript timers of every WebView in the process, not just
            // this one.
            webView.resumeTimers();
        }
    }

    /**
     * Tears down the video WebView of the shown page, if there is one. After destroy the view can
     * no longer be used, so this is called only from onDestroy.
     */
    public void releaseVideo(){
        WebView webView = (WebView) findViewById(com.nornetra.bbclearningenglish.R.id.webView);
        if (webView == null) {
            return;
        }
        // Replacing the player page with a blank one stops the playing video before the clients
        // are detached and the view is destroyed.
        webView.loadUrl("about:blank");
        webView.stopLoading();
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
    }

    /**
     * Also reached from the toolbar's up arrow through onOptionsItemSelected.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * The order matters. The record is loaded first, then the layout is chosen by section,
     * settings are created, the audio track is started, and the toolbar and pager are built. The
     * translate dialog and the three player buttons come last. Either failure path returns early
     * and leaves the rest undone.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final ParseApplication global = (ParseApplication) getApplicationContext();

        // nextInt(3) returns 0, 1 or 2, so an interstitial is requested on about one opening in
        // three.
        if(new Random().nextInt(3) == 1) {
            global.showInterstitialAd();
        }

        try{
            // The record comes from the loader singleton, not from the intent. A missing record or
            // a missing "section" throws and lands in the fallback below.
            content = AppDataLoader.getInstance().getRecord();
            sectionType = content.getString("section").trim();

            ActivityTracker.getInstance().track(this);
        }catch(Exception ex){

            // Fallback: the package's own launch intent with FLAG_ACTIVITY_CLEAR_TOP brings the
            // launch activity forward and clears activities above it. Then onCreate returns
            // without setting a content view.
            Intent intent = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

            return;
        }

        // Section "4" uses the video layout. Its page WebView is the one that resumeVideo,
        // releaseVideo and onPause look up.
        if (sectionType.equals("4")) {
            setContentView(com.nornetra.bbclearningenglish.R.layout.activity_detail_video);
        } else {
            setContentView(com.nornetra.bbclearningenglish.R.layout.activity_detail);
        }

        // settings must exist before initTranslateDialog at the end of onCreate, because
        // TranslateDialog receives it.
        if(settings == null) {
            settings = new PrefsHelper(this);
        }

        // The permission request is started, but onCreate does not wait for the answer before
        // continuing.
        if(!AppUtils.hasStoragePermission(this)) {
            StoragePermissionHelper.requestStoragePermission(this, "");
        }

        // Container for the player strip. It is hidden for video and handed to the shared player
        // otherwise.
        LinearLayout lnr_data =  (LinearLayout) findViewById(com.nornetra.bbclearningenglish.R.id.linearLayout_player_detail);

        /*ADD AUDIO TRACKS START PLAYING */
        if (sectionType.equals("4")) {
            lnr_data.setVisibility(View.GONE);
        } else {

            ArrayList<AudioTrack> tracks = new ArrayList<>();
            String audioTitle = content.getString("title");

            AudioTrack audioTrack = null;
            // A downloaded file is preferred over streaming. The same record plays from local
            // storage once its mp3 exists.
            if(AppUtils.audioFileExists(AppUtils.toMp3FileName(content.getString("audio")))){

                File file = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");

                // The local path is the shared folder plus the mp3 name derived from the "audio"
                // URL.
                audioTrack = AudioTrack.fromLocalFile(audioTitle, file.getAbsolutePath() + "/"
                        + AppUtils.toMp3FileName(content.getString("audio").trim()));

            } else{
                audioTrack = AudioTrack.fromUrl(audioTitle, content.getString("audio"));
            }

            tracks.add(audioTrack);

            try {

                // Hands the one-track list, the record and the strip container to the application.
                // Any exception here also triggers the relaunch fallback.
                global.playTrackList(tracks, content, lnr_data);

                /* SAVE THE DETAIL REFERENCE TO AUDIO LAYOUT */
                global.secondaryPlayerLayout = lnr_data;
                // The three buttons are set enabled at full opacity each time a record opens,
                // whatever state the shared view was in before.
                global.audioPlayerView.downloadButton.setEnabled(true);
                global.audioPlayerView.downloadButton.setAlpha(1.0f);
                global.audioPlayerView.playlistButton.setEnabled(true);
                global.audioPlayerView.playlistButton.setAlpha(1.0f);
                global.audioPlayerView.favoriteButton.setEnabled(true);
                global.audioPlayerView.favoriteButton.setAlpha(1.0f);

                // Offline with a local file, the playback controls stay enabled but the connection
                // message still appears. Offline without a file, play, previous and next are
                // disabled, since nothing can be played.
                if (AppUtils.audioFileExists(AppUtils.toMp3FileName(content.getString("audio")))) {
                    if (!AppUtils.hasActiveConnection(this)) {
                        global.audioPlayerView.playButton.setEnabled(true);
                        global.audioPlayerView.previousButton.setEnabled(true);
                        global.audioPlayerView.nextButton.setEnabled(true);

                        Toast.makeText(getApplicationContext(), getResources().getString(com.nornetra.bbclearningenglish.R.string.str_connection), Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (!AppUtils.hasActiveConnection(this)) {
                        global.audioPlayerView.playButton.setEnabled(false);
                        global.audioPlayerView.previousButton.setEnabled(false);
                        global.audioPlayerView.nextButton.setEnabled(false);

                        Toast.makeText(getApplicationContext(), getResources().getString(com.nornetra.bbclearningenglish.R.string.str_connection), Toast.LENGTH_LONG).show();
                    }
                }

            }catch(Exception ex){
                Intent intent = getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage( getBaseContext().getPackageName() );

                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                return;
            }
        }

        /*SET UP TOOLBAR CONTENTS */
        Toolbar toolbar = (Toolbar) findViewById(com.nornetra.bbclearningenglish.R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        // The features array is indexed by the section code minus one; for example, section "4"
        // reads index 3. sectionType must parse as an integer from 1 to the array's length.
        supportActionBar.setTitle(getResources().getStringArray(com.nornetra.bbclearningenglish.R.array.features)[Integer.parseInt(sectionType) - 1]);
        supportActionBar.setSubtitle(content.getString("title"));

        // The adapter takes the record and code now. Pages are created later, when the pager asks
        // for them.
        pagerAdapter = new SectionPagerAdapter(getSupportFragmentManager(), content, sectionType);
        viewPager = (ViewPager) findViewById(com.nornetra.bbclearningenglish.R.id.container);
        viewPager.setAdapter(pagerAdapter);
        ExtensiblePageIndicator flexibleIndicator = (ExtensiblePageIndicator) findViewById(com.nornetra.bbclearningenglish.R.id.flexibleIndicator);
        // The indicator follows the pager, so it shows one mark per page that getCount reports.
        flexibleIndicator.initViewPager(viewPager);

        FloatingActionButton fab = (FloatingActionButton) findViewById(com.nornetra.bbclearningenglish.R.id.fab);

        String transcripts = content.getString("listTranscript");
        String seekTo = content.getString("listSeekTo");

        // Both strings must be present for the fab to show. This is the guard showTranscriptSheet
        // relies on before splitting them.
        if(seekTo != null && transcripts != null){
            fab.setVisibility(View.VISIBLE);
        }else{
            fab.setVisibility(View.GONE);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTranscriptSheet();
            }
        });

        // These run last: initTranslateDialog needs settings, and the three setup methods repaint
        // the shared player's buttons for this record. They run for the video section as well.
        initTranslateDialog();
        AppUtils.initRateDialog(this);
        setupPlaylistButton();
        setupFavoriteButton();
        setupDownloadButton();
    }

    /**
     * Only id 0 is handled, opened by showDialog(0) in onPreExecute and closed by dismissDialog(0)
     * in finishDownload. The dialog is not cancelable, so only Stop or the end of the download
     * closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Downloading file..");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        "Stop", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Stop removes the untrimmed title key, deletes any partly written
                                // file, then cancels the task.
                                SharedPreferences prefs = DetailActivity.this.getSharedPreferences("f_downloads", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.remove(content.getString("title"));
                                editor.apply();

                                if(AppUtils.audioFileExists(AppUtils.toMp3FileName(content.getString("audio")))) {
                                    File file = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
                                    File file_mp3 = new File(file, AppUtils.toMp3FileName(content.getString("audio")));
                                    if (file_mp3.exists())
                                        file_mp3.delete();
                                }

                                // After cancel, AsyncTask runs onCancelled instead of
                                // onPostExecute, so finishDownload does not record the title or
                                // show "Downloaded".
                                downloadTask.cancel(true);
                                progressDialog.dismiss();
                            }
                        });

                progressDialog.show();
                return progressDialog;
            default:
                return null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(com.nornetra.bbclearningenglish.R.menu.menu_detail, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Released while the pages' views are still attached.
        releaseVideo();
        super.onDestroy();
    }

    /**
     * The home arrow behaves like back. The translate action opens the lookup dialog with an empty
     * word.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == com.nornetra.bbclearningenglish.R.id.action_translate) {
            onWordClick("");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Video pages pause their WebView. Audio pages pause the shared player only when both the
     * application flag and the view say it is playing. If onCreate returned early, sectionType can
     * be null; the exception is then caught and leads to the relaunch fallback.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (sectionType.equals("4")) {
                // Paused here and resumed by onResume; released in onDestroy.
                WebView webView = (WebView) findViewById(com.nornetra.bbclearningenglish.R.id.webView);
                if (webView != null) {
                    webView.onPause();
                }
            } else {
                ParseApplication global = (ParseApplication) getApplicationContext();
                if (global.isPlaying) {
                    if (global.audioPlayerView.isPlaying()) {
                        global.audioPlayerView.pause();
                    }
                }
            }

            // Runs after the pause work, on every successful pause.
            ActivityTracker.getInstance().track(this);

        }catch(Exception ex){

            Intent intent = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );

            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    /**
     * resumeVideo does nothing on audio layouts, because their lookup returns null.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumeVideo();
    }

    /**
     * Maps a section code to a page count. An unknown code leaves pageCount at 0, so the pager
     * shows no pages. The class keeps its own content and sectionType, which hide the activity's
     * fields of the same names.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        String sectionType;
        ParseRecord content;
        int pageCount;

        public SectionPagerAdapter(FragmentManager fm, ParseRecord content, String sectionType) {
            super(fm);

            this.content = content;
            this.sectionType = sectionType;

            // Each code matches at most one of these checks. For example, "2" gives 5 pages, which
            // SectionFragment builds as summary, transcript, vocabulary, exercise and answers.
            if(sectionType.equals("1")) {
                pageCount = 2;
            }
            if(sectionType.equals("2")) {
                pageCount = 5;
            }
            if(sectionType.equals("3")) {
                pageCount = 3;
            }
            if(sectionType.equals("4")) {
                pageCount = 1;
            }
            if(sectionType.equals("5")) {
                pageCount = 2;
            }

            if(sectionType.equals("6")) {

                // For "6" and "7", a third page (the vocabulary list at position 2) exists only
                // when the record has "vocabulary". Without it, position 2 is never requested.
                if(content.getString("vocabulary") == null) {
                    pageCount = 2;
                }else{
                    pageCount = 3;
                }
            }
            if(sectionType.equals("7")) {
                if(content.getString("vocabulary") == null) {
                    pageCount = 2;
                }else{
                    pageCount = 3;
                }
            }
            if(sectionType.equals("8")) {
                pageCount = 3;
            }
            if(sectionType.equals("9")) {
                pageCount = 3;
            }
            if(sectionType.equals("10")) {
                pageCount = 2;
            }
            if(sectionType.equals("11")) {
                pageCount = 2;
            }
            if(sectionType.equals("12")) {
                pageCount = 3;
            }
            if(sectionType.equals("13")) {
                pageCount = 2;
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Called for a position only when the FragmentPagerAdapter has no fragment for it yet.
            // Each page receives the position together with the record and code.
            return SectionFragment.newInstance(position, content, sectionType);
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    /**
     * Static, so the framework can re-create it from its arguments Bundle alone. Every field of
     * the record a page needs is copied into that Bundle by newInstance.
     */
    public static class SectionFragment extends Fragment implements WordClickListener {

        /**
         * Collects every HTML view filled for this page so their words can be linked after
         * inflation.
         */
        List<HtmlTextView> sectionViews = new ArrayList<>();
        /**
         * Set by whichever branch matches section and position. It stays null when none matches,
         * and onCreateView then returns null. The fill and load helpers read views from it, so
         * they must run after the inflate.
         */
        View rootView;
        PrefsHelper settings;
        /**
         * Replaced by each load*Ad call. On pages that call both, the last one called wins.
         */
        AdView adView;
        TranslateDialog translateDialog;

        /**
         * Position goes under "section_number"; every other value is a string field copied from
         * the record. Only these keys are readable later through getArguments.
         */
        public static SectionFragment newInstance(int sectionNumber, ParseRecord content, String sectionType) {

            SectionFragment fragment = new SectionFragment();
            Bundle args = new Bundle();

            args.putInt("section_number", sectionNumber);
            args.putString("section", content.getString("section"));
            args.putString("summary", content.getString("summary"));
            args.putString("transcript", content.getString("transcript"));
            args.putString("image", content.getString("image"));
            args.putString("vocabulary", content.getString("vocabulary"));
            args.putString("des", content.getString("des"));
            args.putString("video", content.getString("video"));
            args.putString("exercise", content.getString("exercise"));
            args.putString("answers", content.getString("answers"));
            args.putString("urls", content.getString("urls"));
            args.putString("listWords", content.getString("listWords"));
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Uses this fragment's own settings and the hosting activity, so each page has its own
         * lookup dialog.
         */
        private void initTranslateDialog() {
            translateDialog = new TranslateDialog(getActivity(), settings);
        }

        /**
         * WordSpanHelper makes the words in each view clickable with this fragment as the
         * listener, so taps arrive at the fragment's onWordClick.
         */
        private void linkTextViews(List<HtmlTextView> sectionViews) {
            for (TextView tv : sectionViews) {
                WordSpanHelper.linkWordsInView(tv, this);
            }
        }


        /**
         * Reads section_label, so rootView must be a layout that contains it (layout_transcript
         * here). The view is queued for word linking.
         */
        private void fillTranscript() {

            /*SHOW TRANSCRIPT */
            HtmlTextView html_view_transcript = (HtmlTextView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.section_label);

            html_view_transcript.setHtml(getArguments().getString("transcript"));
            sectionViews.add(html_view_transcript);
        }

        /**
         * Reads contentTextView, present in both summary layouts. The view is queued for word
         * linking.
         */
        private void fillSummary() {

            /*SHOW SUMMARY */
            HtmlTextView html_view_summary = (HtmlTextView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.contentTextView);

            html_view_summary.setHtml(getArguments().getString("summary"));
            sectionViews.add(html_view_summary);
        }

        /**
         * Without an "image" value the drawee view is left as it is. The resize options ask Fresco
         * to decode at about 250 by 250, and the old controller is passed so Fresco can reuse it.
         */
        private void loadImage(){

            SimpleDraweeView draweeView = (SimpleDraweeView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.imageView);

            if(getArguments().getString("image") != null){
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(getArguments().getString("image")))
                        .setResizeOptions(new ResizeOptions(250, 250))
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setOldController(draweeView.getController())
                        .setImageRequest(request)
                        .build();
                draweeView.setController(controller);
            }
        }

        /**
         * Both ad methods read the ad unit id from global.bannerAdUnitId. adView keeps only the most
         * recent ad created on this page.
         */
        private void loadRectangleAd(){

            ParseApplication global = (ParseApplication) getActivity().getApplicationContext();
            String adUnitId = global.bannerAdUnitId;

            // A medium rectangle from the same ad unit as the banner, centred at the bottom of
            // adRectangleRelativeLayout.
            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(adUnitId);
            adView.setBackgroundColor(Color.WHITE);

            RelativeLayout rel = (RelativeLayout) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.adRectangleRelativeLayout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            adView.setLayoutParams(params);
            rel.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

            // The scroll view takes focus before its children, so a child that gains focus does
            // not make it jump away from the top.
            ScrollView content = (ScrollView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.content);
            content.setFocusableInTouchMode(true);
            content.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        }

        /**
         * Same steps as loadRectangleAd but a standard banner placed in adBannerRelativeLayout,
         * and without the focus change.
         */
        private void loadBannerAd(){

            ParseApplication global = (ParseApplication) getActivity().getApplicationContext();
            String adUnitId = global.bannerAdUnitId;

            adView = new AdView(getActivity());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adUnitId);
            adView.setBackgroundColor(Color.WHITE);

            RelativeLayout rel = (RelativeLayout) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.adBannerRelativeLayout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            adView.setLayoutParams(params);
            rel.addView(adView);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);
        }

        /**
         * Builds one page from the section code and "section_number". Most codes follow a summary
         * page then a transcript page; "2" adds vocabulary, exercise and answer pages, "4" has
         * only a video page, and the others add a vocabulary page. Views with HTML text are
         * gathered in sectionViews for word linking at the end.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            if(settings == null) {
                settings = new PrefsHelper(getActivity());
            }

            String section = getArguments().getString("section");

            assert section != null;
            if (section.equals("1")) {

                // Section "1": page 0 is the summary with image and rectangle ad, and page 1 is
                // the transcript with both ads. That matches pageCount 2.
                if (getArguments().getInt("section_number") == 0) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_summary, container, false);
                    fillSummary();
                    loadImage();
                    loadRectangleAd();
                }
                if (getArguments().getInt("section_number") == 1) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_transcript, container, false);
                    fillTranscript();
                    loadBannerAd();
                    loadRectangleAd();
                }
            }

            // Section "2" has five pages, matching pageCount 5. Page 0 shows "des" rather than
            // "summary".
            if (section.equals("2")) {

                if (getArguments().getInt("section_number") == 0) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_summary, container, false);
                    HtmlTextView html_view_summary = (HtmlTextView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.contentTextView);

                    html_view_summary.setHtml(getArguments().getString("des"));

                    loadImage();
                    loadRectangleAd();
                    sectionViews.add(html_view_summary);
                }

                if (getArguments().getInt("section_number") == 1) {

                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_transcript, container, false);
                    HtmlTextView html_view_transcript = (HtmlTextView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.section_label);

                    // &nbsp; entities are turned into plain spaces before highlightWords sees the
                    // transcript. This page needs a non-null "transcript".
                    html_view_transcript.setHtml(AppUtils.highlightWords(getArguments().getString("transcript").replace("&nbsp;", " "), getArguments().getString("vocabulary")));

                    loadRectangleAd();
                    sectionViews.add(html_view_transcript);
                }

                if (getArguments().getInt("section_number") == 2) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_detail_vocabulary, container, false);

                    // The vocabulary string is turned by AppUtils into words and their
                    // descriptions, as two parallel arrays. This list page is not added to
                    // sectionViews, so its words are not linked.
                    final String[] listWord = AppUtils.getFirstWords(getArguments().getString("vocabulary"));
                    final String[] listDes = AppUtils.getSecondWords(getArguments().getString("vocabulary"));

                    RecyclerView recyclerView = (RecyclerView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.recyclerView);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(new VocabularyAdapter(listWord, listDes, getActivity(), recyclerView));
                }

                if (getArguments().getInt("section_number") == 3) {

                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_transcript, container, false);
                    HtmlTextView html_view_transcript = (HtmlTextView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.section_label);
                    // The exercise HTML is built from "exercise" together with "vocabulary".
                    html_view_transcript.setHtml(AppUtils.formatNumberedHtml(getArguments().getString("exercise"), getArguments().getString("vocabulary")));

                    loadRectangleAd();
                    sectionViews.add(html_view_transcript);
                }

                if (getArguments().getInt("section_number") == 4) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_transcript, container, false);
                    HtmlTextView html_view_transcript = (HtmlTextView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.section_label);
                    // The answers page combines "answers" with "urls".
                    html_view_transcript.setHtml(AppUtils.buildHtmlExamples(getArguments().getString("answers"), getArguments().getString("urls")));

                    loadRectangleAd();
                    sectionViews.add(html_view_transcript);
                }
            }

            if (section.equals("3")) {

                if (getArguments().getInt("section_number") == 0) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_summary, container, false);
                    fillSummary();
                    loadImage();
                    loadRectangleAd();
                }
                if (getArguments().getInt("section_number") == 1) {

                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_transcript, container, false);
                    fillTranscript();
                    loadBannerAd();
                    loadRectangleAd();
                }
                if (getArguments().getInt("section_number") == 2) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_detail_vocabulary, container, false);

                    final String[] listWord = AppUtils.getFirstWords(getArguments().getString("vocabulary"));
                    final String[] listDes = AppUtils.getSecondWords(getArguments().getString("vocabulary"));

                    RecyclerView recyclerView = (RecyclerView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.recyclerView);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(new VocabularyAdapter(listWord, listDes, getActivity(), recyclerView));
                }
            }

            // Section "4" has a single page. Its text is the transcript when present and the
            // summary otherwise, followed by the embedded video.
            if (section.equals("4")) {

                if (getArguments().getInt("section_number") == 0) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_summary_video, container, false);

                    if (getArguments().getString("transcript") == null) {
                        fillSummary();
                    } else {
                        HtmlTextView html_view_summary = (HtmlTextView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.contentTextView);

                        html_view_summary.setHtml(getArguments().getString("transcript"));

                        sectionViews.add(html_view_summary);
                    }

                    loadRectangleAd();

                    // Same id that the activity's resumeVideo, releaseVideo and onPause look up
                    // after this page is attached.
                    WebView webView = (WebView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.webView);

                    String video = getArguments().getString("video");

                    if(video != null) {
                        try {
                            // The player is built only when today is not earlier than the date
                            // parsed here. Before that date only a console line is printed, and
                            // the WebView stays empty.
                            SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
                            Date date2 = myFormat.parse("14/08/2017");
                            Date today = new Date();
                            if(today.compareTo(date2)<0){
                                System.out.println("date2 is Greater than my date1");
                            }

                            else{

                                // The page loads the YouTube iframe API and an iframe for the
                                // video id extracted from "video". When the player reports ready,
                                // onPlayerReady calls playVideo so playback starts without a tap.
                                // The playsinline flag keeps playback inside the page.
                                String html5 = "<html>" +
                                        "<body style='margin:0px;padding:0px;'>" +
                                        "<script type='text/javascript' src='http://www.youtube.com/iframe_api'></script>" +
                                        "<script type='text/javascript'>" +
                                        "function onYouTubeIframeAPIReady()" +
                                        "{ytplayer=new YT.Player('playerId',{events:{onReady:onPlayerReady}})}" +
                                        "function onPlayerReady(a){a.target.playVideo();}" +
                                        "</script>" +
                                        "" +
                                        "<iframe id='playerId' type='text/html' width='100%' height='100%'" +
                                        " src='http://www.youtube.com/embed/" + AppUtils.extractYoutubeId(video) + "?enablejsapi=1&rel=0&playsinline=1&autoplay=1' frameborder='0'>" +
                                        "</body></html>";

                                if(webView !=null) {
                                    // keeps page navigation inside the WebView
                                    webView.setWebViewClient(new WebViewClient() {
                                        @Override
                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                            return false;
                                        }
                                    });
                                }

                                // JavaScript must be on for the iframe API script and the onReady
                                // callback to run.
                                webView.getSettings().setJavaScriptEnabled(true);
                                // The page is given as a string, with no base URL, and loaded
                                // straight into the WebView.
                                webView.loadData(html5, "text/html", "utf-8");
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Sections "6" and "7" show "des" with image, then the transcript, then the vocabulary
            // list when the pager asks for a third page.
            if (section.equals("6") || section.equals("7")) {

                if (getArguments().getInt("section_number") == 0) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_summary, container, false);
                    HtmlTextView html_view_summary = (HtmlTextView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.contentTextView);

                    html_view_summary.setHtml(getArguments().getString("des"));

                    loadImage();
                    loadRectangleAd();
                    sectionViews.add(html_view_summary);
                }

                if (getArguments().getInt("section_number") == 1) {

                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_transcript, container, false);
                    fillTranscript();
                    loadBannerAd();
                    loadRectangleAd();
                }

                if (getArguments().getInt("section_number") == 2) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_detail_vocabulary, container, false);

                    final String[] listWord = AppUtils.getFirstWords(getArguments().getString("vocabulary"));
                    final String[] listDes = AppUtils.getSecondWords(getArguments().getString("vocabulary"));

                    RecyclerView recyclerView = (RecyclerView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.recyclerView);
                    recyclerView.setHasFixedSize(true);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    recyclerView.setAdapter(new VocabularyAdapter(listWord, listDes, getActivity(), recyclerView));
                }
            }

            // Sections "5", "10" and "11" have two pages: "des" with image, then the transcript.
            // This matches pageCount 2.
            if (section.equals("5") || section.equals("10") || section.equals("11")) {

                if (getArguments().getInt("section_number") == 0) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_summary, container, false);
                    HtmlTextView html_view_summary = (HtmlTextView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.contentTextView);

                    html_view_summary.setHtml(getArguments().getString("des"));

                    loadImage();
                    loadRectangleAd();
                    sectionViews.add(html_view_summary);
                }

                if (getArguments().getInt("section_number") == 1) {

                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_transcript, container, false);
                    fillTranscript();

                    loadBannerAd();
                    loadRectangleAd();
                }
            }

            // Sections "8", "9" and "12" have three pages. Page 2 is a word list when "listWords"
            // exists, and otherwise shows the raw "vocabulary" HTML with both ads.
            if (section.equals("8") || section.equals("9") || section.equals("12")) {

                if (getArguments().getInt("section_number") == 0) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_summary, container, false);
                    fillSummary();
                    loadImage();
                    loadRectangleAd();
                }
                if (getArguments().getInt("section_number") == 1) {

                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_transcript, container, false);
                    fillTranscript();
                    loadBannerAd();
                    loadRectangleAd();
                }
                if (getArguments().getInt("section_number") == 2) {

                    // The list branch reads "listWords", not "vocabulary", and adds no ads.
                    if(getArguments().getString("listWords") != null){
                        rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_detail_vocabulary, container, false);

                        final String[] listWord = AppUtils.getFirstWords(getArguments().getString("listWords"));
                        final String[] listDes = AppUtils.getSecondWords(getArguments().getString("listWords"));

                        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.recyclerView);
                        recyclerView.setHasFixedSize(true);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                        recyclerView.setAdapter(new VocabularyAdapter(listWord, listDes, getActivity(), recyclerView));
                    } else{
                        rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_transcript, container, false);
                        HtmlTextView html_view_transcript = (HtmlTextView) rootView.findViewById(com.nornetra.bbclearningenglish.R.id.section_label);

                        html_view_transcript.setHtml(getArguments().getString("vocabulary"));
                        loadBannerAd();
                        loadRectangleAd();
                        sectionViews.add(html_view_transcript);
                    }
                }
            }

            // Section "13" follows the common two-page pattern of summary with image, then
            // transcript.
            if (section.equals("13")) {

                if (getArguments().getInt("section_number") == 0) {
                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_summary, container, false);
                    fillSummary();
                    loadImage();
                    loadRectangleAd();
                }

                if (getArguments().getInt("section_number") == 1) {

                    rootView = inflater.inflate(com.nornetra.bbclearningenglish.R.layout.layout_transcript, container, false);
                    fillTranscript();
                    loadBannerAd();
                    loadRectangleAd();
                }
            }

            // Word links and the translate dialog are set up after every branch, so they cover
            // whichever views this page filled.
            linkTextViews(sectionViews);
            // Runs after linking; the dialog is needed only when a linked word is tapped.
            initTranslateDialog();

            return rootView;
        }

        /**
         * Same behaviour as the activity's onWordClick but on this page's own dialog. getActivity
         * is non-null only while the fragment is attached.
         */
        @Override
        public void onWordClick(String word) {
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            translateDialog.setWordAndTranslate(word);
            settings.setBoolean("remind_lookup", true);
        }
    }

    /**
     * Raw AsyncTask: its parameters, progress values and result are handled as strings through the
     * casts below. As an inner class it reaches the activity's progressDialog, content and managed
     * dialogs.
     */
    public class DownloadTask extends AsyncTask {

        /**
         * Downloads param[0] into the shared folder. The length comes from one connection and the
         * bytes from a second one opened by openStream. Returns null on success or the exception's
         * text on failure.
         */
        protected String downloadFile(String... param) {
            int count;
            try {
                URL url = new URL(param[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                InputStream input = new BufferedInputStream(url.openStream());

                File file = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");

                // The folder and any missing parents are created on the first download.
                if (!file.exists()) {
                    file.mkdirs();
                }

                // Named from the URL through the same helper the existence checks use. Deleting or
                // reading the file later only needs the "audio" value.
                String filename = AppUtils.toMp3FileName(url.toString());

                File file_mp3 = new File(file, filename);

                // Both streams are closed however the copy ends.
                try (InputStream in = input; OutputStream output = new FileOutputStream(file_mp3)) {

                    // read may fill fewer than 1024 bytes, and count records how many were read.
                    byte data[] = new byte[1024];

                    long total = 0;

                    while ((count = in.read(data)) != -1) {
                        total += count;
                        // Progress is an integer percentage. For example, after three 1024-byte
                        // reads of a 10240-byte file, total is 3072 and 3072 * 100 / 10240 = 30.
                        // Because total is a long, total * 100 cannot overflow for any file size
                        // that fits an int length. Without a length (-1, or 0) no progress is
                        // shown.
                        if (lenghtOfFile > 0) {
                            int progress = (int) (total * 100 / lenghtOfFile);
                            publishProgress(new String[]{progress + ""});
                        }

                        // Only the count bytes just read are written, since the last read usually
                        // fills the buffer partly.
                        output.write(data, 0, count);
                    }

                    output.flush();
                } catch (IOException e) {
                    // A broken copy leaves no partial file behind.
                    file_mp3.delete();
                    return e.toString();
                }
            } catch (Exception e) {
                // Failures before the copy, such as a malformed URL or a failed connect, land
                // here. No file has been opened at that point.
                return e.toString();
            }
            // null means the file was saved; otherwise the error is returned.
            return null;
        }

        /**
         * Progress arrives as a string percentage from 0 to 100 and is set on the horizontal
         * dialog; this runs on the main thread.
         */
        protected void updateProgress(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * Records the untrimmed title as both key and value under "f_downloads", switches the
         * button to delete, and closes dialog 0. A failed download (result holds the error) is not
         * recorded: it is reported and the dialog closed.
         */
        protected void finishDownload(String result) {

            if (result != null) {
                Toast.makeText(getApplicationContext(), "Download failed", Toast.LENGTH_LONG).show();
                dismissDialog(0);
                return;
            }

            SharedPreferences prefs = DetailActivity.this.getSharedPreferences("f_downloads", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(content.getString("title"), content.getString("title"));
            editor.apply();

            ParseApplication global = ((ParseApplication) getApplicationContext());

            global.audioPlayerView.downloadButton.setImageResource(com.nornetra.bbclearningenglish.R.drawable.ic_delete_black_24dp);
            global.audioPlayerView.downloadButton.setColorFilter(Color.parseColor("#ff0000"));

            Toast.makeText(getApplicationContext(), "Downloaded",Toast.LENGTH_LONG).show();
            dismissDialog(0);
        }

        /**
         * startDownload passes a String[] to the varargs execute, so that same array arrives here
         * and the cast to String[] holds.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return downloadFile((String[]) params);
        }

        /**
         * Runs on the main thread in place of onPostExecute once the task has been cancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            downloadTask.cancel(true);
        }

        /**
         * A null result means success. Any other string is an error text that finishDownload
         * reports as a failure.
         */
        @Override
        protected void onPostExecute(Object result) {
            finishDownload((String)result);
        }

        /**
         * Opens dialog 0 on the main thread before the background work starts, so updateProgress
         * always has a dialog to update.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(0);
        }

        /**
         * publishProgress is given a String[], so the array received here casts to String[] in the
         * same way as the parameters.
         */
        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((String[]) values);
        }
    }
}
