/*
 * Runs one HTTP request on its own thread and always answers through a Handler on the main looper,
 * with either a TrackInfo or an error code. run opens the connection and turns away error
 * statuses. It then takes the station from the icy-name header and hands the connection to
 * readStreamTitle, which reads past the first audio block to the metadata block after it. The
 * connection is disconnected on every path, whether the request succeeded or failed.
 */
package com.zalravio.newalbum;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Asks a Shoutcast/Icecast stream, off the main thread, what it says of itself: the station from
 * its icy-name header and, when it sends icy-metaint, the title from the StreamTitle of its first
 * metadata block. The callback hears back on the main thread.
 */
final class TrackInfoRequest extends Thread {
	interface Callback {
		void onResult(TrackInfo trackInfo);

		/**
		 * code: -1 when the connection fails, -2 when the server answers with an error status, -3
		 * when it times out.
		 */
		void onError(String url, int code);
	}

	private static final int TIMEOUT_MILLISECS = 10000;
	private final String url;
	private final Callback callback;
	private final Handler mainThread = new Handler(Looper.getMainLooper());

	TrackInfoRequest(String url, Callback callback) {
		super("TrackInfoRequest");
		this.url = url;
		this.callback = callback;
	}

	@Override
	public void run() {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLISECS);
			connection.setReadTimeout(TIMEOUT_MILLISECS);
			// Without this request header the server sends no icy-metaint and no metadata blocks,
			// so the title would always be null.
			connection.setRequestProperty("Icy-MetaData", "1");
			// Any status of 400 or more counts as an error, so a 404 from the server gives code
			// -2.
			if (connection.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
				fail(-2);
				return;
			}
			final TrackInfo trackInfo = new TrackInfo(readStreamTitle(connection), connection.getHeaderField("icy-name"));
			mainThread.post(() -> callback.onResult(trackInfo));
		}
		catch (SocketTimeoutException e) {
			fail(-3);
		}
		catch (IOException e) {
			// A stream that ends before the metadata block does also lands here, because readFully
			// throws EOFException.
			fail(-1);
		}
		finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private void fail(final int code) {
		mainThread.post(() -> callback.onError(url, code));
	}

	/**
	 * The audio comes in blocks of icy-metaint bytes, each followed by a metadata block: one byte
	 * that gives its length in 16 bytes, then text such as StreamTitle='Artist - Title';
	 */
	private static String readStreamTitle(HttpURLConnection connection) throws IOException {
		// A missing header gives 0, and 0 or less means the stream sends no metadata, so there is
		// no title.
		int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
		if (metaInt <= 0)
			return null;
		DataInputStream in = new DataInputStream(connection.getInputStream());
		// Skips exactly one audio block, so the next byte read is the metadata length.
		in.readFully(new byte[metaInt]);
		// The length byte counts units of 16 bytes: 2 gives a 32-byte block, and 0 gives an empty
		// block and so a null title.
		byte[] metadata = new byte[in.readUnsignedByte() * 16];
		in.readFully(metadata);
		String text = new String(metadata, "UTF-8");
		int start = text.indexOf("StreamTitle='");
		// The search for the closing "';" starts at the opening marker, so an earlier "';" in the
		// text can't end the title.
		int end = start < 0 ? -1 : text.indexOf("';", start);
		return end < 0 ? null : text.substring(start + "StreamTitle='".length(), end);
	}
}
