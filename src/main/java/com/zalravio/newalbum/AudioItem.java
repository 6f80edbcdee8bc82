/*
 * Holds the four fixed details of one track. Only trackType decides whether it is treated as a
 * stream or as a file that can be cached.
 */
package com.zalravio.newalbum;

/**
 * One track of a playlist.
 */
final class AudioItem {
	final String url;
	final String title;
	final String description;
	/**
	 * "file" for an audio file that can be cached, "stream" for a Shoutcast/Icecast stream.
	 */
	final String trackType;

	AudioItem(String url, String title, String description, String trackType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	boolean isStream() {
		// A null type, or anything other than exactly "stream", counts as a file.
		return "stream".equals(trackType);
	}
}
