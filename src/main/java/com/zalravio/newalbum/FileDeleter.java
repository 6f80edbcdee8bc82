/*
 * Deletes one file on a background thread and reports the outcome on the main thread, so callers
 * can update their state there.
 */
package com.zalravio.newalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether it did.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleted(boolean successful);
	}

	private final DeleteCallback callback;

	FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used. File.delete returns false for a file that is already gone.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// Runs on the main thread once the background deletion is done.
		callback.onDeleted(deleted);
	}
}
