/*
 * Holds, unchanged once built, the two values a stream gave about itself; either may be null.
 */
package com.zalravio.newalbum;

/**
 * What a stream said of itself.
 */
final class TrackInfo {
	/**
	 * The title playing now; null when the stream sent none.
	 */
	final String title;
	/**
	 * The station's name; null when the stream sent none.
	 */
	final String shoutcast;

	TrackInfo(String title, String shoutcast) {
		this.title = title;
		this.shoutcast = shoutcast;
	}
}
