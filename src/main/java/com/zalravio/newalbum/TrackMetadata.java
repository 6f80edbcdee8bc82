/*
 * Reads a file's ID3v1 tag on a background thread and posts the result, or null, to a listener on
 * the main thread. read checks for the tag in the last 128 bytes and cuts the artist, album and
 * year fields out of it with text. The title field is skipped.
 */
package com.zalravio.newalbum;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Artist, album and year from the ID3v1 tag at the end of an audio file.
 */
final class TrackMetadata {
	final String artist;
	final String album;
	final String year;

	private TrackMetadata(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tag of the file at path off the main thread and hands it to the listener on the
	 * main thread.
	 */
	static void load(final String path, final TrackMetadataListener listener) {
		// The Handler is bound to the main looper, so the listener runs there whichever thread
		// called load.
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			final TrackMetadata metadata = read(path);
			mainThread.post(() -> listener.onMetadataLoaded(metadata));
		}, "TrackMetadata").start();
	}

	/**
	 * The tag is the file's last 128 bytes: "TAG", then title, artist and album of 30 bytes each
	 * and a year of 4. Null when the file has none or can't be read.
	 */
	private static TrackMetadata read(String path) {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			// A file shorter than the tag can't hold one, so the seek below would go before the
			// start of the file.
			if (file.length() < 128)
				return null;
			byte[] tag = new byte[128];
			file.seek(file.length() - 128);
			file.readFully(tag);
			// Without the three marker bytes the last 128 bytes are plain audio, and the file
			// counts as untagged.
			if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
				return null;
			// Bytes 3 to 32 hold the title, which is passed over; the artist starts at 33, the
			// album at 63 and the year at 93.
			return new TrackMetadata(text(tag, 33, 30), text(tag, 63, 30), text(tag, 93, 4));
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * A field of the tag: Latin-1, padded with zeros or spaces.
	 */
	private static String text(byte[] tag, int offset, int length) throws IOException {
		int end = offset;
		// Stops at the first zero byte or at the field's end, so "Demo" in a 30-byte zero-padded
		// field gives end - offset = 4, and trim removes space padding.
		while (end < offset + length && tag[end] != 0)
			end++;
		return new String(tag, offset, end - offset, "ISO-8859-1").trim();
	}
}
