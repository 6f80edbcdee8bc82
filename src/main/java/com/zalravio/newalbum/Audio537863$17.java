package com.zalravio.newalbum;

final class Audio537863$17 implements TrackMetadataListener {
	final Audio537863 activity;
	final AudioItem val$item;

	Audio537863$17(Audio537863 activity_, AudioItem audioItem) {
		activity = activity_;val$item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.stopProgressTimer();
		activity.trackInfoTitle = val$item.title;
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Fields are filled and the views updated before the dialog is prepared and shown, so it
		// shows this item's data.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = val$item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
