/*
 * Keeps the latest playlist handed to it, whether loaded or expanded, in a volatile field, so any
 * thread reads the newest one.
 */
package com.zalravio.newalbum;

/**
 * Stand-in for the app's playback service, which is not part of this code. It only keeps the
 * playlist that the playlist manager hands it as the one to play.
 */
final class AudioService {
	private static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
