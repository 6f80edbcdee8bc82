/*
 * Answers whether a network is connected right now, through the application context stored by
 * init. init must run before isConnected, or the context is null.
 */
package com.zalravio.newalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network now.
 */
final class Connectivity {
	private static Context context;

	private Connectivity() {
	}

	/**
	 * AudioCacheService hands over the application context in onCreate.
	 */
	static void init(Context applicationContext) {
		context = applicationContext;
	}

	static boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager, or no active network, gives false.
		NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}
}
