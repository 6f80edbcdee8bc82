package com.zalravio.newalbum;

final class Audio537863$18 implements Runnable {
	final Audio537863 activity;
	final AudioItem val$item;

	Audio537863$18(Audio537863 activity_, AudioItem audioItem) {
		activity = activity_;val$item = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopProgressTimer();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = val$item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
