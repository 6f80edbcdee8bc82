/*
 * Marks one key as downloaded in the cache map for another file name and writes that file back.
 * The map used is the registered one in memory, else the one on disk, else a new one. Only the
 * file's last name part is kept, because the map stores names relative to its directory: for
 * example, ".../audio/abc.mp3" becomes "abc.mp3".
 */
package com.zalravio.newalbum;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * is not the current one, and saves that file. It answers SAVED with its request's extras, or
 * ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends Worker {
	private static final String ACTION_SET_DOWNLOADED = "com.zalravio.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.zalravio.newalbum.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.zalravio.newalbum.extra.KEY";
	private static final String EXTRA_PATH = "com.zalravio.newalbum.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, and no answer is sent.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;
		String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		try {
			// The map in memory, else the one in the file, else a new one.
			AudioCacheMap map = AudioCacheService.getCache(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, fileName);
				}
				catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
			// This comes after setFileName, so that call sees the previous downloaded flag and
			// deletes an earlier file only if one was downloaded.
			map.setDownloaded(key, true);
			// The file is written even when the map is the registered one in memory.
			AudioCacheSaver.save(this, fileName, map);
		}
		catch (IOException e) {
			e.printStackTrace();
			send(reply("ERROR", intent));
			return;
		}
		send(reply(cancelled ? "CANCELLED" : "SAVED", intent));
	}
}
