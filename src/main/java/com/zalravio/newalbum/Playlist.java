/*
 * Holds one playlist's details and tracks, along with two helpers that produce one. PlaylistFile
 * writes and reads it as a private binary file, in one fixed field order. Expander builds its
 * tracks from four parallel string arrays. Both helpers keep a volatile state that a cancel may
 * set from another thread: loops check it between tracks, a cancel is never overwritten by
 * RUNNING, DONE or FAILED, and only a run that was not cancelled ends in DONE.
 */
package com.zalravio.newalbum;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * An album or a station list: its details and its tracks.
 */
final class Playlist {
	final String id;
	final String title;
	final String description;
	final String imageUrl;
	final String author;
	final String copyright;
	final List<AudioItem> items;

	private Playlist(String id, String title, String description, String imageUrl, String author, String copyright, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.imageUrl = imageUrl;
		this.author = author;
		this.copyright = copyright;
		this.items = items;
	}

	/**
	 * The playlist that file has loaded.
	 */
	Playlist(PlaylistFile file) {
		// Only for a file whose load ended DONE or that was built from a playlist; otherwise
		// file.playlist is null.
		this(file.playlist.id, file.playlist.title, file.playlist.description, file.playlist.imageUrl, file.playlist.author, file.playlist.copyright, file.playlist.items);
	}

	/**
	 * A playlist as a private file: the time it was written, its details, then its tracks.
	 */
	static final class PlaylistFile {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile because a cancel sets it on the main thread while the worker thread reads or
		 * writes.
		 */
		volatile State state = State.PENDING;
		/**
		 * When the playlist was written, in milliseconds since the epoch; set by load.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void write(DataOutputStream out) throws IOException {
			// The time stamped is the moment of writing, not the timestamp field.
			out.writeLong(System.currentTimeMillis());
			writeString(out, playlist.id);
			writeString(out, playlist.title);
			writeString(out, playlist.description);
			writeString(out, playlist.imageUrl);
			writeString(out, playlist.author);
			writeString(out, playlist.copyright);
			// The count comes before the tracks, so load knows how many to read.
			out.writeInt(playlist.items.size());
			for (AudioItem item : playlist.items) {
				writeString(out, item.url);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.trackType);
			}
		}

		/**
		 * Reads back what write wrote to the app's private file fileName. A missing file throws
		 * FileNotFoundException; content that can't be read sets FAILED.
		 */
		void load(Context context, String fileName) throws IOException {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
				// A cancel made before the file opened stays CANCELLED instead of turning into
				// RUNNING.
				if (!isCancelled())
					state = State.RUNNING;
				long written = in.readLong();
				String id = in.readUTF(), title = in.readUTF(), description = in.readUTF(), imageUrl = in.readUTF(), author = in.readUTF(), copyright = in.readUTF();
				List<AudioItem> items = new ArrayList<>();
				// A cancel stops the read between two tracks, and the rest of the file stays
				// unread.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--)
					items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				// A cancelled load leaves timestamp and playlist as they were.
				if (isCancelled())
					return;
				timestamp = written;
				playlist = new Playlist(id, title, description, imageUrl, author, copyright, items);
				state = State.DONE;
			}
			catch (EOFException | UTFDataFormatException e) {
				if (!isCancelled())
					state = State.FAILED;
			}
		}

		private static void writeString(DataOutputStream out, String value) throws IOException {
			// null is written as "", so such fields read back as empty strings.
			out.writeUTF(value != null ? value : "");
		}
	}

	/**
	 * Makes a playlist's tracks from arrays of their details.
	 */
	static final class Expander {
		enum State { PENDING, RUNNING, DONE, CANCELLED }

		/**
		 * Volatile because a cancel sets it on the main thread while the worker thread expands.
		 */
		volatile State state = State.PENDING;
		final String id;
		final String title;
		String description;
		String imageUrl;
		String author;
		String copyright;
		/**
		 * Tracks build up across calls to expand; toPlaylist copies them.
		 */
		private final List<AudioItem> items = new ArrayList<>();

		Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		void cancel() {
			state = State.CANCELLED;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Makes one track per index of the four arrays. A cancel stops it between two tracks.
		 */
		Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (!isCancelled())
				state = State.RUNNING;
			// The loop runs for files.length, so the other three arrays must be at least that
			// long. Example: three files make tracks 0, 1 and 2 from index 0, 1 and 2 of each
			// array.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			if (!isCancelled())
				state = State.DONE;
			// Returns itself so that toPlaylist can be chained.
			return this;
		}

		Playlist toPlaylist() {
			// The copy keeps later expand calls from changing a playlist already handed out.
			return new Playlist(id, title, description, imageUrl, author, copyright, new ArrayList<>(items));
		}
	}
}
