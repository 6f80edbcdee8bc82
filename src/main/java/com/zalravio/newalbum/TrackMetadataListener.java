/*
 * Receives on the main thread what TrackMetadata.load read from a file.
 */
package com.zalravio.newalbum;

interface TrackMetadataListener {
	/**
	 * metadata: null when the file has no tag.
	 */
	void onMetadataLoaded(TrackMetadata metadata);
}
