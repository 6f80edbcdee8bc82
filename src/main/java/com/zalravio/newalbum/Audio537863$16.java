package com.zalravio.newalbum;

/**
 * Hands the outcome of a track-info request back to the activity, for the item captured when this
 * callback was created.
 */
final class Audio537863$16 implements TrackInfoRequest.Callback {
	final Audio537863 activity;
	final AudioItem val$item;

	Audio537863$16(Audio537863 activity_, AudioItem audioItem) {
		activity = activity_;val$item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		activity.showTrackInfo(val$item, trackInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// only error codes -1 and -3 remember the URL
		if (code != -3 && code != -1)
			return;
		activity.lastFailedUrl = url;
	}
}
