/*
 * Shows the saved playlist. Titles stored under the "f_playlist" preference are looked up in the
 * Parse class "Test". Each result goes both into playlistItems, which the adapter displays, and
 * into audioTracks, which the application-wide player plays. The type string "init" or "refresh"
 * decides which loading indicator is dismissed and whether the old player is stopped. Row taps and
 * deletions act on the player's playlist at the row's own position, so both lists are built in
 * step.
 */
package com.nornetra.bbclearningenglish.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nornetra.bbclearningenglish.R;
import com.nornetra.bbclearningenglish.adapter.PlaylistAdapter;
import com.nornetra.bbclearningenglish.audioplayer.AudioTrack;
import com.nornetra.bbclearningenglish.util.AppUtils;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaylistFragment extends androidx.fragment.app.Fragment {
	/**
	 * Holds the hosting activity, set in onCreateView. Every Toast, preference read and cast to
	 * ParseApplication goes through it.
	 */
	Context context;
	Handler handler;
	int offset = 0;
	View rootView;
	CircularProgressView progressView;
	SwipeRefreshLayout swipeRefresh;

	RecyclerView recyclerView;
	PlaylistAdapter adapter;
	/**
	 * Shared with the adapter, which is built from this same list, so clearing or adding here
	 * changes the rows it shows.
	 */
	List<ParseObject> playlistItems = new ArrayList<>();
    /**
     * Keeps the same order as playlistItems. An item is added to both lists or to neither, which
     * keeps row positions usable as player playlist indexes.
     */
    ArrayList<AudioTrack> audioTracks = new ArrayList<>();

    public void setupViews(){

    }

	/**
	 * Rebuilds both lists from query results. Online, every item is kept. Offline, only items
	 * whose MP3 is already on storage are kept. For example, three results with one downloaded
	 * file give one row offline, but three rows online: one local track and two streamed.
	 */
	private void showPlaylist(List<ParseObject> objects, String type){
        if(objects.size()>0) {

            playlistItems.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // On refresh the tracks are rebuilt from scratch, so a player still holding the
            // previous tracks is stopped and released first.
            if (type.equals("refresh")) {
                if (audioTracks.size() > 0) {
                    ParseApplication ps = (ParseApplication) context.getApplicationContext();
                    if (ps.audioPlayerView != null) {
                        ps.audioPlayerView.stop();
                        ps.audioPlayerView.release();
                    }
                }
                audioTracks.clear();
            }

            for (ParseObject po : objects) {
                if(AppUtils.isNetworkAvailable(context)) {
                    playlistItems.add(po);
                    String title = po.getString("title");
                    // A downloaded copy is preferred. The MP3 name derived from the audio field is
                    // checked on storage; if it is present, the track plays from that folder on
                    // external storage, otherwise it streams from the audio URL.
                    if (AppUtils.audioFileExists(AppUtils.toMp3FileName(po.getString("audio")))) {
                        File file = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");

                        String fileUri = file.getAbsolutePath() + "/" + AppUtils.toMp3FileName(po.getString("audio").trim());
                        audioTracks.add(AudioTrack.fromLocalFile(title, fileUri));
                    } else {
                        String fileUri = po.getString("audio");
                        audioTracks.add(AudioTrack.fromUrl(title, fileUri));
                    }
                }else{
                    // Offline: only items whose audio was already downloaded are kept
                    String title = po.getString("title");
                    if (AppUtils.audioFileExists(AppUtils.toMp3FileName(po.getString("audio")))) {
                        playlistItems.add(po);
                        File file = new File(Environment.getExternalStorageDirectory() + "/bbc_audio_files");
                        String fileUri = file.getAbsolutePath() + "/" + AppUtils.toMp3FileName(po.getString("audio").trim());
                        audioTracks.add(AudioTrack.fromLocalFile(title, fileUri));
                    }
                }

            }

            // With at least one track, the player area is shown and the tracks are handed to the
            // application player, which also keeps this layout as its secondary layout. Favourite,
            // download and share are disabled and made fully transparent.
            if(audioTracks.size()>0){
                final ParseApplication ps = (ParseApplication)context.getApplicationContext();
                LinearLayout main = (LinearLayout) rootView.findViewById(R.id.linearLayout_player_detail);
                main.setVisibility(View.VISIBLE);
                ps.playTrackList(audioTracks, null, main);
                ps.secondaryPlayerLayout = main;
                ps.audioPlayerView.favoriteButton.setEnabled(false);
                ps.audioPlayerView.favoriteButton.setAlpha(0f);
                ps.audioPlayerView.downloadButton.setEnabled(false);
                ps.audioPlayerView.downloadButton.setAlpha(0f);
                ps.audioPlayerView.shareButton.setEnabled(false);
                ps.audioPlayerView.shareButton.setAlpha(0f);
            }else{
                // Reached when results exist but none survived the offline filter.
                Toast.makeText(context.getApplicationContext(), "No Playlist", Toast.LENGTH_LONG).show();
                progressView.setVisibility(View.GONE);
            }


        }else{
            // An empty result hides the player area; loadPlaylist itself only passes non-empty
            // lists here.
            Toast.makeText(context.getApplicationContext(), "No Playlist", Toast.LENGTH_LONG).show();
            LinearLayout main = (LinearLayout) rootView.findViewById(R.id.linearLayout_player_detail);
            main.setVisibility(View.GONE);
        }
        // Whatever the outcome, the indicator matching the load type is dismissed: the spinner for
        // "init", the swipe indicator for "refresh".
        if(type.equals("init")){
            progressView.setVisibility(View.GONE);
        }
        if(type.equals("refresh")) {
            swipeRefresh.setRefreshing(false);
        }
	}
    /**
     * Returns the one-value list ["1"] used against the "post" field, so only objects whose post
     * is "1" are returned.
     */
    private List<String> createPlaylistFilter(){
        List<String> fieldsLists = new ArrayList<>();
        fieldsLists.add("1");
        return fieldsLists;
    }
	/**
	 * Runs the query in the background and reports through the callback. Results go to
	 * showPlaylist. No results, or an error, each show a toast and stop both loading indicators.
	 */
	private void loadPlaylist(final String type) throws ParseException {
		List<String> playlist = AppUtils.getPreferenceKeys(context, "f_playlist");
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Test");
		// Matches objects whose title is one of the saved titles, newest postedDate first.
		query.whereContainedIn("title", playlist);
		query.orderByDescending("postedDate");
        query.whereContainedIn("post", createPlaylistFilter());

		// Online, the query goes only to the server. Offline, it reads only Parse's local query
		// cache and warns that there is no connection.
		if(AppUtils.isNetworkAvailable(context)){
			query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
		}else{
			query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ONLY);
            Toast.makeText(context, "No Connection Available.", Toast.LENGTH_LONG).show();
		}

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, com.parse.ParseException e) {
				if (e == null) {
					if(objects.size()>0){
						showPlaylist(objects, type);
					}else{
						Toast.makeText(context.getApplicationContext(), "No Playlist", Toast.LENGTH_LONG).show();
						progressView.setVisibility(View.GONE);
						swipeRefresh.setRefreshing(false);
					}

				} else {
					Toast.makeText(context, "Error updating data - please make sure you have internet connection",Toast.LENGTH_LONG).show();
					progressView.setVisibility(View.GONE);
					swipeRefresh.setRefreshing(false);
				}
            }
        });
	}
	/**
	 * Deletes the entry at itenToRemove from the saved titles in "f_playlist", from the player's
	 * playlist at the same index, and from the rows, in that order. Change animations are on only
	 * for the removal. Any exception, for example an index past either list, skips the remaining
	 * steps and starts MainActivity.
	 */
	private void removeItem(int itenToRemove){
		try {
			final ParseApplication ps = (ParseApplication) context.getApplicationContext();
			((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(true);
			ParseObject po = playlistItems.get(itenToRemove);
			AppUtils.removePreference(context, "f_playlist", po.getString("title").trim());
			ps.audioPlayerView.removeAudio(ps.audioPlayerView.getMyPlaylist().get(itenToRemove));
			playlistItems.remove(itenToRemove);
			adapter.notifyItemRemoved(itenToRemove);
			((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

			// Once the last row is gone, the player area is hidden.
			if (playlistItems.size() == 0) {
				LinearLayout main = (LinearLayout) rootView.findViewById(R.id.linearLayout_player_detail);
				main.setVisibility(View.GONE);
			}
		}catch (Exception e){
			Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
			startActivity(intent);
		}
	}
    /**
     * Pauses only when both the application flag and the player report playing, then removes the
     * player's notification. Any exception in these steps is ignored, so leaving the screen goes
     * on.
     */
    @Override
    public void onPause() {
        super.onPause();
		try {
			final ParseApplication ps = (ParseApplication) context.getApplicationContext();
			if(ps.isPlaying && ps.audioPlayerView.isPlaying()){
				ps.audioPlayerView.pause();
			}
			if(ps.audioPlayerView.isNotificationShown()) {
				ps.audioPlayerView.cancelNotification();
			}
		}catch (Exception e){

		}

    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
		context = getActivity();
		// A Handler built here uses the main thread's looper, because onCreateView runs on the
		// main thread.
		handler = new Handler();

		progressView = (CircularProgressView) rootView.findViewById(R.id.progress_view);
		progressView.startAnimation();
		progressView.setVisibility(View.VISIBLE);
		ActivityTracker.getInstance().track(getActivity());


		if(!AppUtils.isNetworkAvailable(context)){
			Toast.makeText(context, "No Connection Available.", Toast.LENGTH_LONG).show();
		}

		// Clears this app's shown notifications off the main thread; the same step runs again
		// after the first load is posted.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nMgr != null) {
					nMgr.cancelAll();
				}

			}
		});
		thread.start();

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                offset = 0;
                try {
                    // A pull reloads with "refresh", which stops the current player and replaces
                    // both lists.
                    loadPlaylist("refresh");
                } catch (com.parse.ParseException e) {
                    e.printStackTrace();
                }
            }
        });

		recyclerView = (RecyclerView) swipeRefresh.findViewById(R.id.recyclerview);
		recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

		// The fields outlive the view. When the view is recreated with items already loaded, no
		// query runs; the existing tracks are handed to the player again with the new layout.
		Runnable firstLoad = new Runnable() {
			@Override
			public void run() {
				if(playlistItems.isEmpty()) {
					try {
						loadPlaylist("init");
					} catch (com.parse.ParseException e) {
						e.printStackTrace();
					}
				}else{
					progressView.setVisibility(View.GONE);
					final ParseApplication ps = (ParseApplication) context.getApplicationContext();
					LinearLayout main = (LinearLayout) rootView.findViewById(R.id.linearLayout_player_detail);
					main.setVisibility(View.VISIBLE);
					ps.playTrackList(audioTracks, null, main);
					ps.secondaryPlayerLayout = main;
					ps.audioPlayerView.favoriteButton.setEnabled(false);
					ps.audioPlayerView.favoriteButton.setAlpha(0f);
					ps.audioPlayerView.downloadButton.setEnabled(false);
					ps.audioPlayerView.downloadButton.setAlpha(0f);
					ps.audioPlayerView.shareButton.setEnabled(false);
					ps.audioPlayerView.shareButton.setAlpha(0f);
				}
			}
		};
		// Run on the main thread: the load shows toasts and both branches change views.
		handler.post(firstLoad);

		Thread thread2 = new Thread(new Runnable() {
			@Override
			public void run() {
				NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nMgr != null){
					nMgr.cancelAll();
				}

			}
		});
		thread2.start();

		// The adapter is created after firstLoad is posted but before it runs, because posted work
		// waits until onCreateView returns.
		adapter = new PlaylistAdapter(playlistItems, context);
		recyclerView.setAdapter(adapter);

		setupViews();


		adapter.setListener(new PlaylistAdapter.PlaylistActionListener() {
			@Override
			public void onItemClick(int position) {
				// A tap stops the current audio and plays the player's track at the row's
				// position. Any failure opens MainActivity instead.
				try {
					final ParseApplication ps = (ParseApplication) context.getApplicationContext();
					ps.audioPlayerView.stop();
					ps.audioPlayerView.playAudio(ps.audioPlayerView.getMyPlaylist().get(position));
				}catch (Exception e){
					Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);
					PlaylistFragment.this.startActivity(intent);
				}
			}
			@Override
			public void onPlaylistClick(int position) {

                // Deletion needs confirmation: only YES calls removeItem with the tapped position,
                // and NO just cancels the dialog.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
                builder.setTitle("WARNING");
                builder.setMessage("Are you sure you want delete audio this?");
                builder.setIcon(R.drawable.ic_delete_black_24dp);
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						removeItem(position);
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

		((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);



		return rootView;

	}
}
