/*
 * Lists the album's tracks, each with a cache status line, and connects that list to two services.
 * onCreate starts a playlist load, starts and binds the cache service, and registers for local
 * broadcasts; the receiver then rebuilds the list or redraws it as answers arrive. When the saved
 * playlist is not found, the album is built from string resources and sent off to be expanded.
 * Track info comes by one of three paths while a progress dialog and a timeout wait: a network
 * request for a stream, metadata for a downloaded file, or the item's own details. Each path
 * clears the dialog and the timer, fills the shared trackInfo fields, and shows one reused view in
 * one dialog.
 */
package com.zalravio.newalbum;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The main screen: the album's tracks, each with its cache status. A tap downloads a track; a long
 * press offers its track info and deleting it from the cache.
 */
public class Audio537863 extends ListActivity {
	/**
	 * The same name goes to both the load and the expand intents, so an album expanded on one
	 * launch can be the one loaded on the next.
	 */
	private static final String PLAYLIST_FILE = "album.playlist";
	private static final String CACHE_FILE = "album.cache";
	/**
	 * The receiver matches this prefix with startsWith, so every playlist action except NOT_LOADED
	 * rebuilds the list.
	 */
	private static final String PLAYLIST_BROADCAST = Audio537863_PlaylistManager.getActionPrefix() + "broadcast.";
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * onContextItemSelected checks only for MENU_TRACK_INFO, so any other item id leads to a
	 * delete.
	 */
	private static final int MENU_TRACK_INFO = 1;
	private static final int MENU_DELETE_FROM_CACHE = 2;
	/**
	 * How long track info may take before TrackInfoTimeout gives up on it.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLISECS = 20000;

	/**
	 * These fields are shared by all three track-info paths and read by updateTrackInfoViews. An
	 * empty value hides its line in the dialog.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * Set to true just before the dialog is shown, and back to false by the dialog's dismiss
	 * listener.
	 */
	boolean showingTrackInfo;
	/**
	 * The last stream whose track info could not be had.
	 */
	String lastFailedUrl;

	/**
	 * Runs the timeout and ItemInfoRunnable on the main thread, where the dialogs are touched.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * At most one timeout is pending at a time; requestTrackInfo removes the old one before
	 * posting a new one.
	 */
	private Runnable progressTimer;
	/**
	 * Inflated once and then kept. The track-info dialog wraps this same view, so every showing
	 * updates its text in place.
	 */
	private View trackInfoView;
	private ArrayAdapter<AudioItem> tracks;
	/**
	 * Indexed by CacheStatus ordinal, so the resource needs one entry for each of the six
	 * statuses, in enum order.
	 */
	private String[] cacheStatuses;
	/**
	 * Null until the binding connects and again after a disconnect. Every use checks for null
	 * first.
	 */
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Assumes the service returns a ServiceBinder of AudioCacheService from its bind.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Loads the index now and saves it later.
			cacheService.setCurrentFile(CACHE_FILE, false);
			// Rows drawn before the service was bound showed an empty status; this redraws them
			// with real statuses.
			tracks.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only a NOT_FOUND status leads to expansion. Any other failure to load leaves the
			// list as it is.
			if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
				if (Audio537863_PlaylistManager.readStatus(Audio537863.this) == PlaylistStatus.NOT_FOUND)
					expandAlbum();
			} else if (action.startsWith(PLAYLIST_BROADCAST)) {
				showTracks();
			} else {
				// The rest are cache broadcasts. They change only statuses, which getView reads
				// anew on each redraw.
				tracks.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cacheStatuses = getResources().getStringArray(R.array.cache_statuses);
		// text1 is the adapter's own text field. getView then writes both lines itself, so text1
		// shows the title and not the item's toString.
		tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				AudioItem item = getItem(position);
				((TextView) view.findViewById(android.R.id.text1)).setText(item.title);
				((TextView) view.findViewById(android.R.id.text2)).setText(getCacheStatus(item));
				return view;
			}
		};
		setListAdapter(tracks);
		registerForContextMenu(getListView());

		IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
		filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
		filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
		filter.addAction("com.zalravio.newalbum.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.zalravio.newalbum.AudioCache.broadcast.LOADED");
		filter.addAction("com.zalravio.newalbum.AudioCache.broadcast.DOWNLOADED");
		filter.addAction("com.zalravio.newalbum.AudioCache.broadcast.DELETED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the services are started, so their first answers find the receiver in
		// place.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		startService(Audio537863_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		// Started as well as bound, so the service keeps running after unbindService in onDestroy.
		startService(new Intent("com.zalravio.newalbum.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		// Saves the cache index when it changed since the last save.
		Intent save = new Intent("com.zalravio.newalbum.AudioCache.action.SAVE_CACHE", null, this, AudioCacheService.class);
		save.putExtra("com.zalravio.newalbum.extra.ONLY_IF_CHANGED", true);
		// Sent on every stop, not only on destroy, so the index is written when the screen goes to
		// the background.
		startService(save);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The pending timeout is removed first, so it cannot touch dialogs of a destroyed
		// activity.
		stopProgressTimer();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * No saved playlist: the album is made from its string resources, and the manager expands its
	 * tracks and saves it.
	 */
	private void expandAlbum() {
		Playlist.Expander album = new Playlist.Expander(getString(R.string.album_id), getString(R.string.album_title));
		album.description = getString(R.string.album_description);
		album.imageUrl = getString(R.string.album_image_url);
		album.author = getString(R.string.album_author);
		album.copyright = getString(R.string.album_copyright);
		// No expand has run on this Expander, so the current playlist holds the album's details
		// with zero tracks until the expansion answers.
		Audio537863_PlaylistManager.setCurrentPlaylist(album.toPlaylist());
		startService(Audio537863_PlaylistManager.createExpandIntent(this, R.array.album_files, R.array.album_titles, R.array.album_descriptions, R.array.album_track_types, PLAYLIST_FILE, true));
	}

	private void showTracks() {
		Playlist playlist = Audio537863_PlaylistManager.getCurrentPlaylist();
		// The adapter notifies on its own after clear and addAll. A null playlist leaves the list
		// empty.
		tracks.clear();
		if (playlist != null)
			tracks.addAll(playlist.items);
	}

	private String getCacheStatus(AudioItem item) {
		// Streams are never cached, so the service is not asked about them.
		if (item.isStream())
			return getString(R.string.live_stream);
		// An empty status is shown until the service is bound.
		if (cacheService == null)
			return "";
		// getItem never returns null. A URL not in the index yields a fresh item with status
		// READY.
		CacheItem cacheItem = cacheService.getItem(item.url);
		// A cached file that is not being downloaded again shows as in the cache.
		CacheItem.CacheStatus status = cacheItem.downloaded && cacheItem.status == CacheItem.CacheStatus.READY ? CacheItem.CacheStatus.DOWNLOADED : cacheItem.status;
		return cacheStatuses[status.ordinal()];
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) {
		AudioItem item = tracks.getItem(position);
		// A tap on a stream, or before the service is bound, does nothing.
		if (cacheService != null && !item.isStream())
			cacheService.downloadNoAutoplay(item.url);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, MENU_TRACK_INFO, Menu.NONE, R.string.track_info);
		menu.add(Menu.NONE, MENU_DELETE_FROM_CACHE, Menu.NONE, R.string.delete_from_cache);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The position comes from the list's context menu info; onCreate registered the list for a
		// context menu.
		AudioItem item = tracks.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		if (menuItem.getItemId() == MENU_TRACK_INFO)
			requestTrackInfo(item);
		else if (cacheService != null)
			cacheService.deleteCachedFile(item.url);
		// The selection is consumed in both cases, even when no service was bound to delete from.
		return true;
	}

	private void requestTrackInfo(AudioItem item) {
		// The progress dialog is shown before the timer is restarted. Only the newest request
		// keeps a pending timeout.
		showDialog(DIALOG_PROGRESS);
		stopProgressTimer();
		progressTimer = new TrackInfoTimeout(this);
		// After 20000 ms, TrackInfoTimeout runs unless a result path has called stopProgressTimer
		// first.
		handler.postDelayed(progressTimer, TRACK_INFO_TIMEOUT_MILLISECS);
		if (item.isStream())
			new TrackInfoRequest(item.url, new StreamInfoCallback(this, item)).start();
		else if (cacheService != null && cacheService.isDownloaded(item.url))
			TrackMetadata.load(cacheService.getFilePath(item.url), new FileInfoListener(this, item));
		else
			handler.post(new ItemInfoRunnable(this, item));
	}

	/**
	 * Does nothing when no timeout is pending. Called by every result path and by onDestroy.
	 */
	void stopProgressTimer() {
		if (progressTimer != null) {
			handler.removeCallbacks(progressTimer);
			progressTimer = null;
		}
	}

	/**
	 * What FileInfoListener does for a file, for a stream: its title, or the item's when it sent
	 * none, and its station.
	 */
	void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
		// The progress dialog is removed and the timeout stopped before anything else, so a
		// timeout toast cannot follow a result.
		removeDialog(DIALOG_PROGRESS);
		stopProgressTimer();
		// Example: a stream that sends an empty title shows the item's own title.
		trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
		// Cleared so that artist, album and year from an earlier file's metadata do not carry over
		// into a stream's dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = trackInfo.shoutcast != null ? trackInfo.shoutcast : "";
		trackInfoDescription = item.description;
		updateTrackInfoViews();
		showingTrackInfo = true;
		// showDialog builds a dialog only the first time for an id and then reuses it. The view
		// must therefore exist and hold current text before it is shown.
		prepareTrackInfoDialog();
		showDialog(DIALOG_TRACK_INFO);
	}

	void updateTrackInfoViews() {
		if (trackInfoView == null)
			return;
		// Each value goes in as the argument of its format string.
		setTrackInfoText(R.id.track_info_title, R.string.track_info_title, trackInfoTitle);
		setTrackInfoText(R.id.track_info_artist, R.string.track_info_artist, trackInfoArtist);
		setTrackInfoText(R.id.track_info_album, R.string.track_info_album, trackInfoAlbum);
		setTrackInfoText(R.id.track_info_year, R.string.track_info_year, trackInfoYear);
		setTrackInfoText(R.id.track_info_shoutcast, R.string.track_info_shoutcast, trackInfoShoutcast);
		setTrackInfoText(R.id.track_info_description, R.string.track_info_description, trackInfoDescription);
	}

	/**
	 * An empty value hides its line.
	 */
	private void setTrackInfoText(int viewId, int formatId, String value) {
		TextView view = trackInfoView.findViewById(viewId);
		boolean empty = value == null || value.length() == 0;
		// The value is inserted through getString with formatId, so each format string takes a
		// single argument.
		view.setText(empty ? "" : getString(formatId, value));
		view.setVisibility(empty ? View.GONE : View.VISIBLE);
	}

	void prepareTrackInfoDialog() {
		if (trackInfoView == null)
			trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
		updateTrackInfoViews();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_PROGRESS) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			// Indeterminate, because no request reports how far it has got.
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == DIALOG_TRACK_INFO) {
			// The view must exist before the builder is given it.
			prepareTrackInfoDialog();
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			// Any dismissal, whether by OK or by back, clears showingTrackInfo.
			dialog.setOnDismissListener(closed -> showingTrackInfo = false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Hands the outcome of a track-info request back to the activity, for the item captured when this
	 * callback was created.
	 */
	static final class StreamInfoCallback implements TrackInfoRequest.Callback {
		final Audio537863 activity;
		final AudioItem item;

		StreamInfoCallback(Audio537863 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onResult(TrackInfo trackInfo) {
			// The result shows even after the timeout has fired, because nothing cancels the
			// request.
			activity.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String url, int code) {
			// only error codes -1 and -3 remember the URL
			if (code != -3 && code != -1)
				return;
			activity.lastFailedUrl = url;
		}
	}

	/**
	 * Fills the track info from a downloaded file's metadata. The title always comes from the
	 * item, and a null metadata clears artist, album and year.
	 */
	static final class FileInfoListener implements TrackMetadataListener {
		final Audio537863 activity;
		final AudioItem item;

		FileInfoListener(Audio537863 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onMetadataLoaded(TrackMetadata metadata) {
			activity.removeDialog(DIALOG_PROGRESS);
			activity.stopProgressTimer();
			activity.trackInfoTitle = item.title;
			if (metadata != null) {
				// Values are copied as given. A null or empty field hides its line through
				// setTrackInfoText.
				activity.trackInfoArtist = metadata.artist;
				activity.trackInfoAlbum = metadata.album;
				activity.trackInfoYear = metadata.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// Fields are filled and the views updated before the dialog is prepared and shown, so it
			// shows this item's data.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfoViews();
			activity.showingTrackInfo = true;
			activity.prepareTrackInfoDialog();
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Used for a file that is not downloaded, or when no service is bound: only the item's title
	 * and description are shown.
	 */
	static final class ItemInfoRunnable implements Runnable {
		final Audio537863 activity;
		final AudioItem item;

		ItemInfoRunnable(Audio537863 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_PROGRESS);
			activity.stopProgressTimer();
			// Preparing before filling the fields works, because updateTrackInfoViews below
			// redraws the view with the new values.
			activity.prepareTrackInfoDialog();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.updateTrackInfoViews();
			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes the progress dialog and shows a toast. The request itself keeps running, and a late
	 * result still opens the track-info dialog.
	 */
	static final class TrackInfoTimeout implements Runnable {
		final Audio537863 activity;

		TrackInfoTimeout(Audio537863 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			activity.removeDialog(DIALOG_PROGRESS);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
