/*
 * Gives its subclasses a cancel flag, optional foreground status and reply broadcasts.
 * onStartCommand first makes the service a foreground service when asked, then queues the intent
 * for the worker thread. onDestroy raises cancelled, which subclasses can check during long work.
 * reply builds the answer intent and send delivers it in-process.
 */
package com.zalravio.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The IntentService that FileDownloader and the audio cache's workers share. Each answers with
 * local broadcasts named after it that carry the request's extras, and one that is stopped before
 * its work is done answers CANCELLED.
 */
abstract class Worker extends IntentService {
	/**
	 * Volatile because onDestroy sets it on the main thread while the worker thread works.
	 */
	volatile boolean cancelled;
	private final String name;
	private final boolean foreground;

	/**
	 * foreground: the worker is started with startForegroundService, so it shows the audio cache's
	 * notification while it runs.
	 */
	Worker(String name, boolean foreground) {
		super(name);
		this.name = name;
		this.foreground = foreground;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before super.onStartCommand queues the intent, so the notification is up
		// before any work starts.
		if (foreground) {
			startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.status_saving_cache))
					.setSmallIcon(android.R.drawable.stat_notify_sync)
					.build());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The flag is raised before the superclass tears down, so a worker thread still busy can
		// see it.
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * The answer com.zalravio.newalbum.NAME.broadcast.ACTION to request, with its extras.
	 */
	final Intent reply(String action, Intent request) {
		// For example, name FileDownloader and action PROGRESS give
		// com.zalravio.newalbum.FileDownloader.broadcast.PROGRESS.
		Intent reply = new Intent("com.zalravio.newalbum." + name + ".broadcast." + action);
		// Only receivers whose filter lists the default category match, as AppHost.listen's
		// filters do.
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// The copied extras let a receiver tell which request this answer belongs to.
		reply.putExtras(request);
		return reply;
	}

	final void send(Intent reply) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
