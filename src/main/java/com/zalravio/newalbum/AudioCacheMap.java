/*
 * Keeps one CacheItem per URL in insertion order. Entries are created lazily on their first
 * change, and a fresh placeholder is handed out for unknown keys. Every access to items holds the
 * map's lock, but the status callback and the delete listener are called after the lock is
 * released. The file stores a count, then each key, file name and downloaded flag; status and
 * progress are never stored.
 */
package com.zalravio.newalbum;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: track URL (the key) to CacheItem. The service changes it on the main
 * thread while the saver and the updater write it on theirs, so each access holds its lock.
 */
final class AudioCacheMap {
	interface FileDeleteListener {
		void onFileDeleted(String key, String filePath, boolean successful);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	/**
	 * The folder of the cached audio files, shared by every map; set up by init.
	 */
	private static File directory;

	/**
	 * Read once into a local before it is called, so a concurrent change between the null check
	 * and the call cannot matter.
	 */
	volatile CacheListener.CacheCallback statusCallback;
	/**
	 * Told of each file that the map deletes itself.
	 */
	volatile FileDeleteListener deleteListener;
	private final Map<String, CacheItem> items = new LinkedHashMap<>();

	AudioCacheMap(FileDeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Maps are built before the service has a context, so its onCreate sets up their folder: in the
	 * app's external files folder or, where there is none, in its files folder.
	 */
	static void init(Context context) {
		File files = context.getExternalFilesDir(null);
		// Example: with no external files folder, the directory is the files folder plus "audio".
		// The folder is not created here.
		directory = new File(files != null ? files : context.getFilesDir(), "audio");
	}

	String getDirectory() {
		// init must have run first, or directory is null.
		return directory.getPath();
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// The placeholder is not stored, so changes made to it never reach the map.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Every caller already holds the lock.
	 */
	private CacheItem itemToChange(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	void setStatus(String key, CacheItem.CacheStatus status) {
		synchronized (this) {
			CacheItem item = itemToChange(key);
			// Setting the same status again returns early, and no callback is made.
			if (item.status == status)
				return;
			item.status = status;
		}
		CacheListener.CacheCallback callback = statusCallback;
		if (callback != null)
			callback.onStatusChanged(key, status);
	}

	synchronized void setProgress(String key, int progress) {
		itemToChange(key).progress = progress;
	}

	synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.downloaded;
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		itemToChange(key).downloaded = downloaded;
	}

	/**
	 * When a downloaded item gets a new file, its old file, if it is still there, is deleted.
	 */
	void setFileName(final String key, String fileName) {
		final String oldPath;
		synchronized (this) {
			CacheItem item = itemToChange(key);
			// getFilePath runs before the name is replaced, so it yields the old path. Example:
			// downloaded as a.mp3 and now b.mp3 means a.mp3 is deleted; the same name, or an item
			// not yet downloaded, gives "".
			oldPath = item.downloaded && !item.fileName.equals(fileName) ? getFilePath(key) : "";
			item.fileName = fileName;
		}
		// Deletion runs through FileDeleter. The listener is read when the deletion completes, not
		// when it starts.
		if (oldPath.length() > 0 && new File(oldPath).exists()) {
			new FileDeleter(successful -> {
				FileDeleteListener listener = deleteListener;
				if (listener != null)
					listener.onFileDeleted(key, oldPath, successful);
			}).execute(oldPath);
		}
	}

	/**
	 * A name for url's file that no file in the directory has yet, with the extension of url's.
	 */
	String generateFileName(String url) {
		String last = Uri.parse(url).getLastPathSegment();
		int dot = last != null ? last.lastIndexOf('.') : -1;
		// dot > 0 means a name such as ".mp3" or "song", or a URL with no last path segment, gets
		// no extension.
		String extension = dot > 0 ? last.substring(dot) : "";
		String base = Integer.toHexString(url.hashCode());
		String name = base + extension;
		// Example: "<hash>.mp3" is taken, then "<hash>-1.mp3", then "<hash>-2.mp3", until a name
		// is free on disk.
		for (int i = 1; new File(directory, name).exists(); i++)
			name = base + "-" + i + extension;
		return name;
	}

	/**
	 * The directory joined with the item's file name; "" when the item has none.
	 */
	synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null && item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
	}

	/**
	 * Adds the items of other that this map lacks.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;
		synchronized (other) {
			// other is copied under its own lock, then this map is changed under its own lock, so
			// the two locks are never held at once. The CacheItem objects themselves are shared
			// between the maps, not copied.
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet())
				if (!items.containsKey(entry.getKey()))
					items.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Writes each item's key, file name and whether it is downloaded.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		// The count comes first, so read knows how many entries follow.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			out.writeUTF(entry.getKey());
			out.writeUTF(entry.getValue().fileName);
			out.writeBoolean(entry.getValue().downloaded);
		}
	}

	/**
	 * Reads what write wrote; each item read is READY.
	 */
	synchronized void read(DataInputStream in) throws IOException {
		// A key already in the map gets its file name and downloaded flag overwritten but keeps
		// its status and progress.
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = itemToChange(in.readUTF());
			item.fileName = in.readUTF();
			item.downloaded = in.readBoolean();
		}
	}
}
