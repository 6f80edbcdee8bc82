/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Callers build intents with the static factories. onHandleIntent
 * handles them one at a time, while a cancel intent is acted on earlier, in onStartCommand on the
 * main thread, so it can flag work that is already running. Every status change goes both to the
 * status field and to shared preferences, so the static checks can read it from any context. A
 * static current playlist links the steps: a load sets it, an expand reads and replaces it, and a
 * save writes it to a private file.
 */
package com.zalravio.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio537863_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.zalravio.newalbum.Audio537863.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zalravio.newalbum.Audio537863.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zalravio.newalbum.Audio537863.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zalravio.newalbum.Audio537863.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_ERROR = "com.zalravio.newalbum.Audio537863.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.zalravio.newalbum.Audio537863.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalravio.newalbum.Audio537863.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalravio.newalbum.Audio537863.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.zalravio.newalbum.Audio537863.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_FILENAME = "com.zalravio.newalbum.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalravio.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.zalravio.newalbum.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.zalravio.newalbum.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.zalravio.newalbum.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.zalravio.newalbum.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalravio.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalravio.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalravio.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.zalravio.newalbum.Audio537863.PlaylistManager";
	private static final String SERVICE_NAME = "Audio537863_PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile Playlist.Expander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and carries a loaded playlist over to later
	 * expand and save intents.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	/**
	 * The result arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR, with the file name as
	 * an extra.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio537863_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 disables the age check. When the extra is absent, onHandleIntent uses a day instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The four resource ids name string arrays that the expander reads side by side. An empty file
	 * name turns saving off even when saveAfterExpanding is true.
	 */
	static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String fileName, boolean saveAfterExpanding) {
		Intent intent = new Intent(ACTION_EXPAND, null, context, Audio537863_PlaylistManager.class);
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		return intent;
	}

	/**
	 * Matches the prefix of the action and broadcast constants, so a receiver can filter on it.
	 * The extra keys use a shorter prefix without the Audio537863 part.
	 */
	public static String getActionPrefix() {
		return "com.zalravio.newalbum.Audio537863.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These checks read the stored status, not the field, so they report the last status written
	 * by any instance, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS))
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return playlistStatus;
	}

	/**
	 * The system creates the service through this no-argument constructor. The name is used for
	 * the worker thread.
	 */
	public Audio537863_PlaylistManager() {
		super(SERVICE_NAME);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and onCreate runs before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save keeps its file state, so that write is not marked cancelled. Only a
		// pending or running load is.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.State.PENDING || playlistFile.state == Playlist.PlaylistFile.State.RUNNING))
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		if (playlistExpander != null && (playlistExpander.state == Playlist.Expander.State.PENDING || playlistExpander.state == Playlist.Expander.State.RUNNING))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.playlistFile != null)
					this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				this.stopSelf();
			}
		}
		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = this.loadPlaylist(fileName, maxAge);
					// A cancel can arrive while the file loads, so all three cancel sources are
					// checked afterwards. Any one of them turns even a successful load into
					// CANCELLED_LOADING.
					if (!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
						if (playlist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcaster.sendBroadcast(loadedIntent);
						} else {
							// The status explains the failure: NOT_FOUND, STALE or ERROR_LOADING
							// from loadPlaylist. When the file ends in FAILED state, no status is
							// set, so the broadcast carries LOADING.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							this.broadcaster.sendBroadcast(notLoadedIntent);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(fileName, null);
					}
				} else {
					// A null name makes broadcastError leave out the file name extra.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Needs a playlist from an earlier load or from setCurrentPlaylist. Without one,
				// the error carries neither a file name nor an id.
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String playlistId = playlist.id;
					// 0 is the default when an extra is missing. It is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test. If saving is requested, savePlaylist then
					// rejects the null name and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
					} else {
						Resources resources = this.getResources();
						// The expander is stored in the field before expand runs, so a cancel
						// arriving meanwhile can reach it. The playlist's metadata is copied over,
						// and the tracks come from the resource arrays.
						this.playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						this.playlistExpander.description = playlist.description;
						this.playlistExpander.imageUrl = playlist.imageUrl;
						this.playlistExpander.author = playlist.author;
						this.playlistExpander.copyright = playlist.copyright;
						expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
					}
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if expand returned a playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Order: the status becomes EXPANDED, AudioService is told, the current
						// playlist is replaced, the broadcast goes out, and only then does the
						// optional save run, setting SAVING and then SAVED or ERROR_SAVING.
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcaster.sendBroadcast(expandedIntent);
						if (saveAfterExpanding)
							this.savePlaylist(expandedPlaylist, fileName);
					} else if (!this.cancelled) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				// Setting SAVING here also keeps onDestroy from marking the file cancelled. A null
				// current playlist or a missing file name ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			// cancelling is handled in onStartCommand
			if (ACTION_CANCEL.equals(action))
				return;
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAge) {
		// The file object goes into the field before loading, so a cancel can mark it while load
		// runs.
		this.playlistFile = new Playlist.PlaylistFile();
		try {
			// now is taken before the load, so time spent reading does not count toward the age.
			long now = System.currentTimeMillis();
			this.playlistFile.load(this, fileName);
			if (this.playlistFile.isCancelled() || this.playlistFile.state == Playlist.PlaylistFile.State.FAILED)
				return null;
			// Example: maxAge is a day (86,400,000 ms) and the timestamp is 90,000,000 ms before
			// now, so the age is over maxAge and the result is STALE. A timestamp after now gives
			// a negative age, which is also STALE.
			long age = now - this.playlistFile.timestamp;
			// a non-positive maxAge disables the age check
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = new Playlist(this.playlistFile);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		}
		catch (FileNotFoundException e) {
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * A null playlist or a null or empty name skips the write and falls through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a cancel can set its state to CANCELLED while the write runs.
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				this.playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
				DataOutputStream dataOutputStream = null;
				try {
					// MODE_PRIVATE replaces any existing file of that name.
					dataOutputStream = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(fileName, Context.MODE_PRIVATE)));
					this.playlistFile.write(dataOutputStream);
					this.playlistFile.state = Playlist.PlaylistFile.State.DONE;
				}
				catch (IOException e) {
					// Rethrown so the outer catch and the error tail still run after the state is
					// marked FAILED.
					this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
					throw e;
				}
				finally {
					if (dataOutputStream != null) {
						// An IOException from flush or close also reaches the outer catch and ends
						// in ERROR_SAVING, even after the state is DONE. The stream is closed either way.
						try {
							dataOutputStream.flush();
						}
						finally {
							dataOutputStream.close();
						}
					}
				}
				// Reached only when write, flush and close all succeed.
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				this.broadcaster.sendBroadcast(intent);
				// Returning here skips the error tail below.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the arguments are invalid or after any IOException during the write.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
	}

	/**
	 * The reason for the error is the current status name. The file name and playlist id are added
	 * only when non-null, so receivers must allow for either one to be missing.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(intent);
	}

	/**
	 * The field feeds this instance's broadcasts, and the preference feeds the static checks.
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * follows it.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}
}
