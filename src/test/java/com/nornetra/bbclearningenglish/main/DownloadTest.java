/*
 * Tests episode downloads against the local server. It covers downloading from a Home row and from
 * the player's button, cancelling and confirming deletion, stopping mid-download, failed
 * downloads, offline taps, and the Downloads screen. A download counts as kept when the file under
 * external storage matches the server's bytes and the title is recorded in the "f_downloads"
 * preference; leftOver is true if either one remains. A button's state is read from the drawable
 * resource its ImageView was created from: the delete icon when kept, the cloud icon otherwise.
 * Several helpers come from DetailActivityTest through a static import.
 */
package com.nornetra.bbclearningenglish.main;

import static com.nornetra.bbclearningenglish.main.DetailActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nornetra.bbclearningenglish.AppTestSupport;
import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestSupport {

    static final String COFFEE = "Coffee culture around the world";
    /**
     * Resource ids of the two icons a download button can show.
     */
    static final int DELETE = R.drawable.ic_delete_black_24dp, CLOUD = R.drawable.ic_cloud_download_black_24dp;

    static File saved() {
        return new File(Environment.getExternalStorageDirectory(), "bbc_audio_files/coffee-culture.mp3");
    }

    /** The file holds what the server sends for the episode's audio, and the title is recorded. */
    static void assertDownloaded() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:8081/audio/coffee-culture.mp3").openStream()) {
            // Compares the saved file byte for byte with a fresh fetch of the same URL.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved().toPath()));
        }
        assertTrue(AppUtils.hasPreference(RuntimeEnvironment.getApplication(), "f_downloads", COFFEE));
    }

    static boolean leftOver() {
        return saved().exists() || AppUtils.hasPreference(RuntimeEnvironment.getApplication(), "f_downloads", COFFEE);
    }

    static int icon(View button) {
        // The shadow drawable keeps the resource id it was loaded from, which tells which icon is
        // showing.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    static View rowButton(MainActivity main) {
        return row(main.homeFragment, COFFEE).findViewById(R.id.btnDownload);
    }

    /** Taps the button, checks the progress dialog and waits for it to close. */
    static void download(View button) {
        button.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The tap must show a ProgressDialog at once. Waiting for it to close waits for the
        // download to end, whether it succeeds or fails.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        waitUntil(() -> !progress.isShowing());
    }

    /** Answers the latest "are you sure" dialog. */
    static void confirm(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // A short idle lets the dialog's click handler run before anything is checked.
        idle(100);
    }

    @Test
    public void downloadFromARowAndFromThePlayerThenDeleteAsksFirst() throws Exception {
        MainActivity main = startHome();
        download(rowButton(main));
        assertDownloaded();
        assertEquals(DELETE, icon(rowButton(main)));

        // The episode plays the downloaded file; its player deletes it, then downloads it again.
        open(main, row(main.homeFragment, COFFEE));
        ParseApplication app = (ParseApplication) RuntimeEnvironment.getApplication();
        // The first playlist entry must play the saved file's path and not the stream URL.
        assertEquals(saved().getAbsolutePath(), app.audioPlayerView.getMyPlaylist().get(0).getPath());
        View button = app.audioPlayerView.downloadButton;
        assertEquals(DELETE, icon(button));
        button.performClick();
        // The negative answer keeps the file. The positive answer below removes both the file and
        // the record, and switches the icon to the cloud.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(saved().exists());
        button.performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertFalse(leftOver());
        assertEquals(CLOUD, icon(button));
        download(button);
        assertDownloaded();
        assertEquals(DELETE, icon(button));

        // On a downloaded episode the row's button also asks before deleting.
        rowButton(main).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertFalse(leftOver());
        assertEquals(CLOUD, icon(rowButton(main)));
    }

    @Test
    public void stopRemovesThePartialFileAndOfflineOnlyTellsSo() {
        MainActivity main = startHome();
        // The download's background work waits for the test: Stop is tapped, the bytes are
        // written, then the tap is handled before the task reports its end.
        List<Runnable> background = new ArrayList<>();
        // Each AsyncTask runnable is added to the list and not run, so the test decides when the
        // download's background work happens.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        View playerButton = ((ParseApplication) RuntimeEnvironment.getApplication()).audioPlayerView.downloadButton;
        for (View button : new View[]{rowButton(main), playerButton}) {
            // The player's download button belongs to the shared player view and is tapped only
            // after an episode screen is open.
            if (button == playerButton) open(main, row(main.homeFragment, COFFEE));
            button.performClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Runs the queued download after Stop was tapped, so the file gets written. The idle
            // then delivers the stop, which must remove the file and the record and close the
            // dialog.
            background.remove(0).run();
            assertTrue(saved().exists());
            idle(100);
            assertFalse(progress.isShowing() || leftOver());
            assertEquals(CLOUD, icon(button));
        }

        // A null active network makes the app treat the device as offline.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Dialog last = ShadowDialog.getLatestDialog();
        for (View button : new View[]{rowButton(main), playerButton}) {
            int toasts = ShadowToast.shownToastCount();
            button.performClick();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals(main.getString(R.string.str_connection), ShadowToast.getTextOfLatestToast());
            // Offline, a tap only shows the connection toast. No new dialog opens and no
            // background work is queued.
            assertSame(last, ShadowDialog.getLatestDialog());
            assertTrue(background.isEmpty());
        }
    }

    /** Answers each request with the first kilobyte of a chunked body, then drops the connection. */
    static String droppingServer() throws IOException {
        // Port 0 binds any free port on the loopback address, with a backlog of 10.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread serve = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads and discards the request headers, up to the blank line.
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) { }
                    // Announces a chunk of hex 400, which is 1024 bytes, and sends it. The socket
                    // then closes without the final zero-length chunk, so the client's read fails
                    // mid-body.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n".getBytes());
                    socket.getOutputStream().write(new byte[1024]);
                } catch (IOException e) {
                    return;
                }
            }
        });
        // Any IOException ends the loop. As a daemon thread, the server does not keep the JVM
        // running after the tests.
        serve.setDaemon(true);
        serve.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/coffee-culture.mp3";
    }

    @Test
    public void aFailedDownloadIsNeitherKeptNorRecorded() throws Exception {
        MainActivity main = startHome();
        View playerButton = ((ParseApplication) RuntimeEnvironment.getApplication()).audioPlayerView.downloadButton;
        assertEquals(COFFEE, main.homeFragment.items.get(0).getString("title"));
        // Two failures are tried: first another path on the local server, then the server that
        // drops the connection.
        for (String audio : new String[]{"http://127.0.0.1:8081/missing/coffee-culture.mp3", droppingServer()}) {
            // Changes the first Home item's audio URL in place, so both buttons download from the
            // failing address.
            main.homeFragment.items.get(0).put("audio", audio);
            for (View button : new View[]{rowButton(main), playerButton}) {
                if (button == playerButton) open(main, row(main.homeFragment, COFFEE));
                download(button);
                // Each failure must show "Download failed" and leave no file, no record and the
                // cloud icon.
                assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
                assertFalse(leftOver());
                assertEquals(CLOUD, icon(button));
            }
        }
    }

    /** Picks a drawer item as a user would, and lets the drawer's delay pass. */
    static void navigate(MainActivity main, int item) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        // The drawer switches screens after a delay, so 350 ms of looper time lets the fragment
        // change.
        idle(350);
    }

    /** The saved-episodes list once it shows the given number of rows. */
    static ListView savedList(MainActivity main, int rows) {
        waitUntil(() -> {
            ListView list = main.findViewById(R.id.listView);
            // Waits until the list exists, is visible and holds exactly that many child views.
            return list != null && list.getVisibility() == View.VISIBLE && list.getChildCount() == rows;
        });
        return main.findViewById(R.id.listView);
    }

    @Test
    public void downloadsScreenListsOpensAndDeletes() throws Exception {
        MainActivity main = startHome();
        navigate(main, R.id.nav_downloaded);
        assertEquals("Downloads", main.getSupportActionBar().getTitle().toString());
        // With nothing downloaded, the Downloads screen shows its empty view.
        waitUntil(() -> main.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);

        navigate(main, R.id.sub_nav_tews);
        // The tews list holds three episodes once it has loaded.
        waitUntil(() -> main.tewsFragment.items.size() == 3);
        download(row(main.tewsFragment, COFFEE).findViewById(R.id.btnDownload));
        assertDownloaded();
        navigate(main, R.id.nav_downloaded);
        View row = savedList(main, 1).getChildAt(0);
        assertEquals(COFFEE, ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(COFFEE, open(main, row).getSupportActionBar().getSubtitle().toString());

        // The delete button of the saved row asks before removing, as the other delete buttons do.
        row.findViewById(R.id.imageButtonDetele).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertFalse(leftOver());
        assertEquals(0, savedList(main, 0).getAdapter().getCount());
    }

    @Test
    public void aSavedListLeftOrRefusedEndsItsLoad() throws Exception {
        MainActivity main = startHome();
        AppUtils.saveString(main, "f_downloads", COFFEE);
        // Left before the answer came: the screen is shown and closed at once.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content, main.downloadsFragment).commitNow();
        main.getSupportFragmentManager().beginTransaction().remove(main.downloadsFragment).commitNow();
        waitUntil(() -> main.downloadsFragment.items.size() == 1);

        // From here on the server refuses requests, so the favorites load fails, hides its
        // progress view and shows the error toast.
        refuseRequests();
        navigate(main, R.id.nav_favorites);
        waitUntil(() -> main.favoritesFragment.progressView.getVisibility() == View.GONE);
        assertEquals("Error updating data - please make sure you have internet connection", ShadowToast.getTextOfLatestToast());
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefresh);
        // A pull to refresh against the refusing server must also end with the spinner stopped.
        PlaylistTest.pull(swipe);
        waitUntil(() -> !swipe.isRefreshing());
    }
}
