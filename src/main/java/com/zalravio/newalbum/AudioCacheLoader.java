/*
 * Loads one cache index file in a worker and answers by reply. The map reaches
 * AudioCacheService.putCache only when the read completed and the worker was not cancelled, so a
 * cancelled load registers nothing.
 */
package com.zalravio.newalbum;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a cache map and registers it with
 * AudioCacheService.putCache. It answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each with
 * FILENAME and the MERGE_AND_DELETE flag of its request.
 */
public class AudioCacheLoader extends Worker {
	private static final String EXTRA_FILENAME = "com.zalravio.newalbum.extra.FILENAME";

	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map;
		try {
			map = load(this, fileName);
		}
		catch (FileNotFoundException e) {
			send(reply("FILE_NOT_FOUND", intent));
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
			send(reply("ERROR", intent));
			return;
		}
		// Cancellation is checked only after the whole file has been read.
		if (cancelled) {
			send(reply("CANCELLED", intent));
			return;
		}
		AudioCacheService.putCache(fileName, map);
		send(reply("LOADED", intent));
	}

	/**
	 * Also used directly by AudioCacheUpdater. The new map has no delete listener.
	 */
	static AudioCacheMap load(Context context, String fileName) throws IOException {
		// try-with-resources closes the stream even when read throws.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
			AudioCacheMap map = new AudioCacheMap(null);
			map.read(in);
			return map;
		}
	}
}
