package com.zalravio.newalbum;

import android.widget.Toast;

final class Audio537863$19 implements Runnable {
	final Audio537863 activity;

	Audio537863$19(Audio537863 activity_) {
		activity = activity_;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
