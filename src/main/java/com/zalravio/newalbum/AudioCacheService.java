/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time. It starts
 * downloads into that map through the FileDownloader service, and saves or restores the map
 * through the AudioCacheSaver and AudioCacheLoader services. Requests arrive through the binder or
 * as action intents. Results come back as local broadcasts to the four inner receivers, which
 * update cacheMap, pendingDownloads and activeDownloads and re-broadcast under AudioCache action
 * names. A static registry keyed by cache file name passes maps to the saver and loader. onCreate
 * must run first, because every broadcast uses the LocalBroadcastManager it fetches.
 */
package com.zalravio.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a bound service (onBind wraps this instance in a ServiceBinder) and as a started
 * service driven by action strings in onStartCommand. The receivers are registered with
 * LocalBroadcastManager, so their onReceive calls run on the main thread, the same thread as the
 * service callbacks.
 */
public class AudioCacheService extends Service implements CacheListener {
	/**
	 * Name of the private SharedPreferences file holding one "notfound_" plus cache-file-name
	 * boolean per file, written by markNotFound and read by wasNotFound.
	 */
	private static final String SHARED_PREF_NAME = "AudioCacheService";

	/**
	 * Name of the cache file whose contents cacheMap holds. It stays empty until setCurrentFile
	 * runs. Each download is tagged with it, so a result can later be matched back to this map or
	 * routed to AudioCacheUpdater.
	 */
	String currentFile = "";
	/**
	 * Cache file name of the load in progress. While it is set, loadFile rejects a second request
	 * for the same name. The loader receiver clears it on LOADED, CANCELLED or an error for that
	 * name.
	 */
	private String loadingFile;
	/**
	 * Cache file name being written by AudioCacheSaver. startSaving drops a new request for the
	 * same name, and the saver receiver ignores results whose name differs from this one.
	 */
	private String savingFile;
    /**
     * It is loaded once the running save ends (saved, cancelled or failed) and is then reset to
     * empty.
     */
    private String queuedFile = ""; //The next file to be loaded

    /**
     * Stamped on every status change of the current map and after each applied load. Together with
     * lastSaveTime it decides isDirty.
     */
    private long lastUpdateTime;
    /**
     * Stamped only when the saver reports SAVED for savingFile.
     */
    private long lastSaveTime;
	/**
	 * Number of downloads that keep the service in the foreground. Each finish, cancel or error
	 * that matches decrements it, and it is clamped at zero. Reaching zero saves the map if it is
	 * dirty and removes the foreground notification.
	 */
	private int activeDownloads;

	/**
	 * Keys of downloads in flight. The set is null instead of empty: addPending creates it lazily,
	 * and every removal path nulls it when the last key leaves, so isPending must tolerate null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Registry shared by all instances, created on first putCache. startSaving registers a map
	 * here before starting the saver, which receives only the file name, and loaded maps are read
	 * back from here by name.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * The four receivers are registered once in onCreate (each guarded by a null check) and
	 * unregistered and nulled in onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once and reused, so each progress update rebuilds the same ongoing notification with
     * new text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Assigned in onCreate. All broadcast helpers and the item listener dereference it.
     */
    LocalBroadcastManager broadcastManager;
	/**
	 * Optional external callback that gets every status change after the local broadcast. It may
	 * be null.
	 */
	private CacheListener.CacheCallback listener;

	/**
	 * Given to every map this service creates or adopts. It turns a deletion result into a DELETED
	 * broadcast, or into an ERROR broadcast whose message names the path.
	 */
	private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public final void onFileDeleted(String key, String filePath, boolean successful) {
			if (successful) {
				broadcastDeleted(key, filePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * The map for currentFile. The initializer attaches only mapListener; statusCallback is
	 * attached in onCreate, setCurrentFile and the loader receiver. onDestroy sets it to null,
	 * which is why the public delegates check for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Attached as the statusCallback of the current map. Each change marks the cache dirty,
	 * broadcasts STATUS_CHANGE with the status name and key, then notifies listener.
	 */
	private CacheListener.CacheCallback itemListener = new CacheListener.CacheCallback() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
			// Stamping here means any status change on the current map, including ones from
			// download and deletion, makes the next saveCurrent write the map.
			lastUpdateTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.zalravio.newalbum.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.putExtra("com.zalravio.newalbum.extra.STATUS", status.name());
			intent.putExtra("com.zalravio.newalbum.extra.FILE", key);

			broadcastManager.sendBroadcast(intent);

			if (listener != null)
				listener.onStatusChanged(key, status);
		}
	};

	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
	 * tagged with a cache file that is not current. Every branch ignores a missing or empty key. A
	 * key counts against activeDownloads only if this instance still holds it as pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.zalravio.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.zalravio.newalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					final String filePath = intent.getStringExtra("com.zalravio.newalbum.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.zalravio.newalbum.extra.AUTOPLAY", false);

					// The autoplay intent is fired before any bookkeeping. A PendingIntent that
					// was cancelled is skipped without error.
					if (autoplay) {
					    PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalravio.newalbum.extra.AUTOPLAY_INTENT");
					    if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a key this instance tracks lowers the counter. A key it does not track
                    // still produces a DOWNLOADED broadcast, so listeners learn the saved path
                    // either way.
                    if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						broadcastDownloaded(key, filePath);

						// Example: with two downloads running the count is 2. The first result
						// drops it to 1 and nothing else happens. The second drops it to 0, which
						// saves the map if it is dirty and calls stopForeground(true) to remove
						// the notification. The clamp keeps extra results from pushing the count
						// below zero.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
                            saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, filePath);
					}
				}
			} else if ("com.zalravio.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.zalravio.newalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("com.zalravio.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.zalravio.newalbum.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * A null map removes the entry for the name. A null or empty name is ignored before the
	 * registry is created.
	 */
	public static void putCache(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (caches == null) caches = new ConcurrentHashMap<>();
			if (map != null) {
				caches.put(fileName, map);
			} else {
				caches.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before the first putCache, or when nothing is
	 * registered under the name.
	 */
	public static AudioCacheMap getCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (caches != null) return caches.get(fileName);
		}
		return null;
	}

	/**
	 * Expects a non-null name. An empty name returns false, and so does a name that markNotFound
	 * never flagged.
	 */
	static boolean wasNotFound(Context context, String fileName) {
		if (fileName.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
			if (prefs != null) return prefs.getBoolean("notfound_" + fileName, false);
		}
		return false;
	}

	/**
	 * Stores true under "notfound_" plus the name. apply() writes in the background. Nothing in
	 * this class sets the flag back to false.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + fileName, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Whether the cache changed since the last save
	 */
	private boolean isDirty() {
		// Example: a status change at 1000 ms after a save at 900 ms makes the cache dirty. A
		// SAVED result at 1200 ms makes it clean again until the next change.
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
	 * notification is ongoing and alerts only once, so frequent progress updates stay silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
	    if (notificationBuilder == null) {
	        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	                .setContentTitle(getString(R.string.status_downloading))
	                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
	                .setTicker("")
	                .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

	/**
	 * Duplicate keys collapse because the container is a set, so calls from both download and the
	 * DOWNLOADING broadcast leave one entry.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(key);
	}

	/**
	 * Null-safe for both the set and the key, so callers need no checks of their own.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	/**
	 * Generic error with an empty FILE extra and no message. It is used for saver and loader
	 * failures and for downloader errors that carry no message.
	 */
	final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalravio.newalbum.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries both the key and a readable message, as used for deletion failures.
     */
    final void broadcastErrorMessage(final String key, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.newalbum.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalravio.newalbum.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zalravio.newalbum.extra.FILE", key);

        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * LOADED carries only the cache file name. Receivers read the data through the binder
	 * accessors.
	 */
	final void broadcastLoaded(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.newalbum.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalravio.newalbum.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for cancelled saves and cancelled loads alike, with the same extras, so receivers
     * cannot tell the two apart.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.newalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalravio.newalbum.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED and DOWNLOADED share the FROM_URI (key) and TO_PATH (local file) extras.
     */
    final void broadcastDeleted(final String key, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.newalbum.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalravio.newalbum.extra.FROM_URI", key);
        intent.putExtra("com.zalravio.newalbum.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

	final void broadcastDownloaded(final String key, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.zalravio.newalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zalravio.newalbum.extra.FROM_URI", key);
        intent.putExtra("com.zalravio.newalbum.extra.TO_PATH", filePath);

        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * Unlike saveCurrent, this saves whether or not the map is dirty.
	 */
	final void saveFile(final String fileName) {
		startSaving(fileName, cacheMap);
	}

	/**
	 * Skips the save when nothing changed since the last SAVED result. The map is written under
	 * currentFile.
	 */
	private void saveCurrent() {
		if (isDirty()) {
			startSaving(currentFile, cacheMap);
		}
	}

	/**
	 * Registers the map under the name before starting the saver, because the intent carries only
	 * the name. A request whose name matches savingFile is dropped, not queued, until the saver
	 * receiver clears savingFile. ContextCompat starts a foreground service on Android O and later
	 * and a plain service on older versions.
	 */
	private void startSaving(final String fileName, final AudioCacheMap cacheMap) {
		if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(fileName, cacheMap);
			intent.putExtra("com.zalravio.newalbum.extra.FILENAME", fileName);
			savingFile = fileName;

			ContextCompat.startForegroundService(this, intent);
		}
    }

	/**
	 * Like the other delegates, does nothing once onDestroy has nulled cacheMap.
	 */
	public final void setProgress(String key, int value) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, value);
		}
	}

	public final void setStatus(String key, CacheItem.CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Switches to the cache of the given file, loading it if it is not in memory yet.
	 */
	final void setCurrentFile(String fileName, boolean merge) {
		final AudioCacheMap map = getCache(fileName);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusCallback = itemListener;
			putCache(fileName, cacheMap);
			loadFile(fileName);
		} else {
			// An adopted map gets both listeners, so deletions and status changes on it reach this
			// service.
			map.deleteListener = mapListener;
			map.statusCallback = itemListener;
			// The instance check keeps a map from being merged into itself. The direction is
			// fixed: the registered map absorbs the previous current map.
			if (merge && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		currentFile = fileName;
	}

    /**
     * Returns true when the key is already pending, already cached on disk, or a new download has
     * started. It returns false for a null map, an empty name, or no connectivity, and in that
     * case leaves the status unchanged.
     */
    public final boolean download(final String fileName, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        // A repeated request for a key in flight starts nothing new and leaves activeDownloads
        // unchanged.
        if (isPending(fileName)) return true;

        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            // overwrite skips this shortcut. An entry marked downloaded whose file is missing from
            // disk falls through and is downloaded again.
            if (!overwrite && cacheMap.isDownloaded(fileName)) {
                final String filePath = cacheMap.getFilePath(fileName);
                if (new File(filePath).exists()) {
                    // Setting READY makes itemListener broadcast STATUS_CHANGE, before the
                    // ALREADY_IN_CACHE broadcast below.
                    cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.zalravio.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.zalravio.newalbum.extra.FROM_URI", fileName);
                    intent.putExtra("com.zalravio.newalbum.extra.TO_PATH", filePath);

                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (Connectivity.isConnected()) {
                cacheMap.setStatus(fileName, CacheItem.CacheStatus.QUEUED);

                (new File(cacheMap.getDirectory())).mkdirs();
                // The target name is generated and recorded in the map before the intent is built,
                // so getFilePath returns the new path for TO_PATH.
                String toPath = cacheMap.generateFileName(fileName);
                cacheMap.setFileName(fileName, toPath);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zalravio.newalbum.extra.FROM_URI", fileName);
                intent.putExtra("com.zalravio.newalbum.extra.TO_PATH", cacheMap.getFilePath(fileName));
                intent.putExtra("com.zalravio.newalbum.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zalravio.newalbum.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current now. FileDownloaderReceiver
                // compares the tag with currentFile to choose between updating this map and
                // handing the result to AudioCacheUpdater.
                intent.putExtra("com.zalravio.newalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.zalravio.newalbum.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    intent.putExtra("com.zalravio.newalbum.extra.AUTOPLAY_INTENT", autoplayIntent);

                intent.putExtra("com.zalravio.newalbum.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.zalravio.newalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The counter rises and the service goes to the foreground before the downloader
                // starts. Progress updates reuse the same notification id, so they replace this
                // notification instead of adding one.
                final Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);

                startService(intent);

                // Added after the downloader starts. The DOWNLOADING broadcast adds the key again,
                // which the set ignores.
                addPending(fileName);

                return true;
            }
        }

        return false;
    }

    /**
     * Ignores a null or empty name and a name already loading. The loader is started with
     * startService, unlike the saver. Loading the queued file clears the queue so it is not loaded
     * twice.
     */
    final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.zalravio.newalbum.extra.FILENAME", fileName);
			loadingFile = fileName;

			startService(intent);

			if (fileName.equals(queuedFile)) queuedFile = "";
		}
	}

	public final void setDownloaded(String key, boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, downloaded);
		}
	}

	/**
	 * Cached copies are reused, nothing is played afterwards, and no PendingIntent is attached.
	 */
	public final boolean downloadNoAutoplay(String fileName) {
        return download(fileName, false, false, null);
    }

	/**
	 * Requires connectivity and a key marked as downloaded, otherwise it returns false. It returns
	 * true even when the path is empty or the file is already gone. In the gone case the entry is
	 * reset at once, with no DELETED broadcast. An existing file is deleted in the background, and
	 * the callback resets the entry or reports the failure.
	 */
	public final boolean deleteCachedFile(final String fileName) {
		if (cacheMap != null && fileName != null && fileName.length() > 0 && Connectivity.isConnected()) {
			if (cacheMap.isDownloaded(fileName)) {
				final String filePath = cacheMap.getFilePath(fileName);
				if (filePath != null && filePath.length() > 0) {
					File file = new File(filePath);
					if (file.exists()) {
						(new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public final void onDeleted(boolean successful) {
								if (successful) {
									// Marking the entry not downloaded and READY lets a later
									// download call fetch it again instead of reporting it as
									// already cached.
									cacheMap.setDownloaded(fileName, false);
									cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
									broadcastDeleted(fileName, filePath);
								} else {
									broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						})).execute(filePath);
						return true;
					} else {
						cacheMap.setDownloaded(fileName, false);
						cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Callers always get an item, the empty one when no map is attached. getFilePath likewise
	 * returns "" instead of null.
	 */
	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean containsItem(String key) {
		if (cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;
	}

	public final boolean isDownloaded(String key) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(key);
		}
		return false;
	}

	public final String getFilePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(key);
		}
		return "";
	}

	/**
	 * Each bind creates a new binder around this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * broadcastManager is fetched first, because the receiver registration below depends on it. On
	 * Android O and later the channel must exist before download calls startForeground with a
	 * notification on "audio_cache".
	 */
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Connectivity.init(getApplicationContext());
        AudioCacheMap.init(this);


        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
		    final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

		    notificationManager.createNotificationChannel(channel);
        }

		// Replaces the shared EMPTY map so that status callbacks and downloads never write into
		// it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}

		cacheMap.statusCallback = itemListener;

		// Registering each receiver also resets the guard field its results clear, so a fresh
		// instance never refuses a first save or load.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalravio.newalbum.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.zalravio.newalbum.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.zalravio.newalbum.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.zalravio.newalbum.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.zalravio.newalbum.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalravio.newalbum.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.zalravio.newalbum.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.zalravio.newalbum.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, filter);
			savingFile = "";
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalravio.newalbum.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.zalravio.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.zalravio.newalbum.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.zalravio.newalbum.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, filter);
			loadingFile = "";
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.zalravio.newalbum.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.zalravio.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.zalravio.newalbum.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, filter);
		}
    }

	/**
	 * Receivers are unregistered first, so no result can touch the map while it is shut down.
	 * saveCurrent then hands a dirty map to the saver. The saver's result is no longer received
	 * here, so savingFile is not consulted again.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrent();

		// Detaching both listeners stops the map, which may stay in the static registry, from
		// calling back into the destroyed service.
		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Every action returns START_NOT_STICKY, so the system does not recreate the service with a
	 * null intent after killing it. START and SET_ITEM only make sure the service is running, and
	 * onCreate has then registered the receivers.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.zalravio.newalbum.AudioCache.action.START")) {

		} else if (action.equals("com.zalravio.newalbum.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.zalravio.newalbum.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. If both are empty, saveFile
			// does nothing.
			if ((fileName == null ||fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
			    fileName = currentFile;
            }

			// Example: ONLY_IF_CHANGED true with lastUpdateTime 500 and lastSaveTime 800 returns
			// here without saving. The check reads the dirty state of the current map.
			if (intent.getBooleanExtra("com.zalravio.newalbum.extra.ONLY_IF_CHANGED", false) && !isDirty() ) return START_NOT_STICKY;
			saveFile(fileName);
		} else if (action.equals("com.zalravio.newalbum.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.zalravio.newalbum.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0) {
                fileName = currentFile;
            }

			loadFile(fileName);
		} else if (action.equals("com.zalravio.newalbum.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.zalravio.newalbum.AudioCache.action.DOWNLOAD")) {
		    // The boolean result of download is dropped. Outcomes reach callers only through
		    // broadcasts.
		    download(intent.getStringExtra("com.zalravio.newalbum.extra.FROM_URI"), intent.getBooleanExtra("com.zalravio.newalbum.extra.OVERWRITE",false), intent.getBooleanExtra("com.zalravio.newalbum.extra.AUTOPLAY", false), intent.getParcelableExtra("com.zalravio.newalbum.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.zalravio.newalbum.AudioCache.action.DELETE")) {
		    deleteCachedFile(intent.getStringExtra("com.zalravio.newalbum.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}


    /**
     * Routes downloader results. A result updates this map when it was tagged with currentFile or
     * when the map already contains its key. DOWNLOADED results tagged with another file are also
     * passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.zalravio.newalbum.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started while the same cache file was current.
            final boolean isCurrentFile = fileName != null && fileName.equals(currentFile);

            if ("com.zalravio.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.zalravio.newalbum.extra.FROM_URI");
                // Also covers downloads this instance did not start: the key becomes pending here,
                // so their later result lowers activeDownloads.
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    final String toPath = intent.getStringExtra("com.zalravio.newalbum.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                    addPending(key);

                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.zalravio.newalbum.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.zalravio.newalbum.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.zalravio.newalbum.extra.TO_PATH", toPath);

                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // Two independent parts. The first updates this map when the result matches it. The
            // second hands results tagged with another cache file to AudioCacheUpdater. Both run
            // when the current map contains the key but the tag names a different file.
            if ("com.zalravio.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.zalravio.newalbum.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        final String toPath = intent.getStringExtra("com.zalravio.newalbum.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.zalravio.newalbum.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalravio.newalbum.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the key is removed below, because after removal
                        // isPending would return false.
                        final boolean lowerActiveDownloads = isCurrentFile || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // Listeners hear of the new file before the counter change can trigger a
                        // save and stopForeground.
                        broadcastDownloaded(key, toPath);

                        if (lowerActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!isCurrentFile) {
                        // The download belongs to another cache file, so let the updater record it there
                        String toPath = intent.getStringExtra("com.zalravio.newalbum.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            // Copies all of the downloader's extras, including the autoplay ones,
                            // and adds the tag as the cache file name plus KEY and PATH. The
                            // result returns as an AudioCacheUpdater broadcast handled by
                            // AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.zalravio.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.zalravio.newalbum.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.zalravio.newalbum.extra.KEY", key);
                            updaterIntent.putExtra("com.zalravio.newalbum.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // Only refreshes the notification; the map and broadcasts are untouched.
            if ("com.zalravio.newalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.zalravio.newalbum.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    final long progressBytes = intent.getLongExtra("com.zalravio.newalbum.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.zalravio.newalbum.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("com.zalravio.newalbum.extra.TO_PATH");
                    String toFile = "";
                    // Shows only the file name. Example: "/music/a/song.mp3" becomes "song.mp3". A
                    // backslash is searched only when there is no slash, and a path with neither
                    // is shown whole.
                    if (toPath != null) {
                        toFile = toPath;
                        int index = toFile.lastIndexOf('/');
                        if (index < 0) index = toFile.lastIndexOf('\\');
                        if (index >= 0) toFile = toFile.substring(index + 1);
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(toFile)
                            .setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Uses the id passed to startForeground, so this replaces the foreground
                    // notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            // The status becomes CANCELLED whenever the result matches this map. The counter falls
            // only for tagged or pending keys, as with DOWNLOADED.
            if ("com.zalravio.newalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.zalravio.newalbum.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // Sends a message-bearing ERROR when the downloader supplied a non-empty message,
            // otherwise the generic one.
            if ("com.zalravio.newalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.zalravio.newalbum.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                    final String errorMessage = intent.getStringExtra("com.zalravio.newalbum.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.zalravio.newalbum.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.zalravio.newalbum.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.zalravio.newalbum.extra.FILE", key);

                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Only results naming savingFile count. Results for any other name are ignored completely.
     * Each handled branch clears savingFile and then starts the queued load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalravio.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalravio.newalbum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // Stamping here clears isDirty until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    final Intent saveIntent = new Intent();
                    saveIntent.setAction("com.zalravio.newalbum.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory("android.intent.category.DEFAULT");
                    saveIntent.putExtra("com.zalravio.newalbum.extra.FILENAME", fileName);

                    broadcastManager.sendBroadcast(saveIntent);
                    savingFile = "";

                    if (queuedFile != null && !queuedFile.isEmpty()) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            if ("com.zalravio.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalravio.newalbum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";

                    if (queuedFile != null && !queuedFile.isEmpty()) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            if ("com.zalravio.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalravio.newalbum.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";

                    if (queuedFile != null && !queuedFile.isEmpty()) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. LOADED has two modes: a normal load of the current file, or
     * MERGE_AND_DELETE, which folds another cache file into the current one. Failures in merge
     * mode send no error broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.zalravio.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalravio.newalbum.extra.FILENAME");
                boolean updated = false;
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zalravio.newalbum.extra.MERGE_AND_DELETE", false);
                    // Example: current "a", result for "b". The map loaded for "b" absorbs the
                    // current map, becomes current and is registered under "a". The "b" file is
                    // deleted from disk, flagged as not found and removed from the registry. A
                    // result for the current file is skipped.
                    if (mergeAndDelete) {
                        //Load new cache and merge files
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            //Load and merge cache and delete the old cache file
                            final AudioCacheMap newCache = getCache(fileName);
                            if (newCache != null) {
                                newCache.deleteListener = mapListener;
                                newCache.statusCallback = itemListener;
                                if (newCache != cacheMap && cacheMap != null) {
                                    newCache.merge(cacheMap);
                                }
                                // Registering under currentFile means the next saveCurrent writes
                                // the merged contents under the current name.
                                cacheMap = newCache;
                                putCache(currentFile, cacheMap);
                                updated = true;

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final File cacheFile = getFileStreamPath(fileName);
                                final String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean successful) {
                                        }
                                    })).execute(cachePath);
                                }

                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                            }
                        }

                        if (updated) {
                            // Stamping makes the merged map dirty, so the next saveCurrent writes
                            // it. loadingFile stays unchanged in this mode.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A normal LOADED result applies only while its file is still current. Any
                        // other name is ignored.
                        if (fileName.equals(currentFile)) {
                            // Merge true keeps items added to the placeholder map while the load
                            // ran, by merging them into the loaded map.
                            setCurrentFile(fileName, true);

                            if (fileName.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            loadingFile = "";
                        }
                    }
                }
                return;
            }

            // Reported only for the load this instance is tracking.
            if ("com.zalravio.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalravio.newalbum.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
                return;
            }

            // In merge mode a missing file is recorded with markNotFound and nothing is broadcast.
            // Otherwise the tracked load ends with a generic error.
            if ("com.zalravio.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalravio.newalbum.extra.FILENAME");
                if (intent.getBooleanExtra("com.zalravio.newalbum.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }

            if ("com.zalravio.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.zalravio.newalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalravio.newalbum.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

}
