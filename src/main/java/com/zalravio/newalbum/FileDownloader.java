/*
 * Fetches one URL into one file. The connection uses 15-second timeouts and an optional Accept
 * header, and a non-200 answer or an unwanted content type is rejected before the target file is
 * opened. The body is then copied in 8 KB chunks, with PROGRESS replies sent at most every 500 ms.
 * The cancelled flag is checked before each read, so a stop takes effect after the current read.
 * Every failure goes through fail, which adds a localized message naming the URL and the reason.
 */
package com.zalravio.newalbum;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. It answers DOWNLOADING, PROGRESS, then DOWNLOADED, or
 * ERROR with ERROR_MESSAGE, or CANCELLED when it is stopped mid-download, each with the request's
 * extras; a download that does not end in DOWNLOADED leaves no file behind.
 */
public class FileDownloader extends Worker {
	private static final String EXTRA_FROM_URI = "com.zalravio.newalbum.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.zalravio.newalbum.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.zalravio.newalbum.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zalravio.newalbum.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_ERROR_MESSAGE = "com.zalravio.newalbum.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "com.zalravio.newalbum.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.zalravio.newalbum.extra.TOTAL_BYTES";
	private static final int TIMEOUT_MILLISECS = 15000;
	/**
	 * The least time between two PROGRESS answers.
	 */
	private static final long PROGRESS_INTERVAL_MILLISECS = 500;

	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		File toFile = new File(intent.getStringExtra(EXTRA_TO_PATH));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Example reason: "404 Not Found". No file has been opened yet, so there is
				// nothing to delete.
				fail(intent, code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			List<String> unacceptableTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// Parameters and case are stripped before the check. Example: "Text/HTML;
			// charset=UTF-8" becomes "text/html", so list entries must be lowercase to match.
			if (contentType != null && unacceptableTypes != null && unacceptableTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
				fail(intent, contentType);
				return;
			}
			// Sent only after the status and type checks pass, so those rejections never follow a
			// DOWNLOADING answer.
			send(reply("DOWNLOADING", intent));
			// getContentLength is -1 when the server gives no length, so TOTAL_BYTES can be -1.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS reply.
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				for (int count; !cancelled && (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
						lastProgress = now;
						// Example: chunks at 0, 200 and 600 ms after a reply send a reply only at
						// 600. No final PROGRESS is sent; DOWNLOADED follows instead.
						send(reply("PROGRESS", intent).putExtra(EXTRA_PROGRESS_BYTES, progressBytes).putExtra(EXTRA_TOTAL_BYTES, totalBytes));
					}
				}
			}
			if (cancelled) {
				// The partial file is removed before CANCELLED is sent.
				toFile.delete();
				send(reply("CANCELLED", intent));
				return;
			}
			send(reply("DOWNLOADED", intent));
		}
		catch (IOException e) {
			// MalformedURLException is an IOException too, so a bad URL also ends here. The delete
			// tolerates a file that was never created.
			toFile.delete();
			fail(intent, e.toString());
		}
		finally {
			// Runs on every path, including the early returns.
			if (connection != null)
				connection.disconnect();
		}
	}

	private void fail(Intent request, String reason) {
		send(reply("ERROR", request).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download, request.getStringExtra(EXTRA_FROM_URI), reason)));
	}
}
