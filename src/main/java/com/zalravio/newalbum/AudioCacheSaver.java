/*
 * Saves the map that AudioCacheService holds under the file name; no map registered under that
 * name is an ERROR. The file is written even when cancelled, and cancellation only changes the
 * answer.
 */
package com.zalravio.newalbum;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * answers SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends Worker {
	private static final String EXTRA_FILENAME = "com.zalravio.newalbum.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(fileName);
		if (map == null) {
			send(reply("ERROR", intent));
			return;
		}
		try {
			// Also used directly by AudioCacheUpdater.
			save(this, fileName, map);
		}
		catch (IOException e) {
			e.printStackTrace();
			send(reply("ERROR", intent));
			return;
		}
		send(reply(cancelled ? "CANCELLED" : "SAVED", intent));
	}

	static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces the whole file with what is written.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
			// write holds the map's lock for the whole write, so the service's changes wait until
			// it finishes.
			map.write(out);
		}
	}
}
