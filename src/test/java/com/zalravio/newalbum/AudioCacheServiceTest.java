/*
 * Exercises AudioCacheService through AppHost against a loopback HTTP server that serves 50000
 * bytes of 7s as track.mp3. setUp makes test.cache the current index and clears the broadcasts it
 * caused. The tests then download, refuse, delete, save, reload and merge entries. They check the
 * AudioCache broadcasts, the files on disk and the saved index.
 */
package com.zalravio.newalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of the cache's broadcast actions; heard(null) strips it, so the tests compare bare
	 * names such as DOWNLOADED.
	 */
	private static final String BROADCAST = "com.zalravio.newalbum.AudioCache.broadcast.";
	/**
	 * Prefix of the extra names the broadcasts carry, such as STATUS, FILE and ERROR_MESSAGE.
	 */
	private static final String EXTRA = "com.zalravio.newalbum.extra.";
	private final byte[] audio = new byte[50000];
	private AppHost host;
	private AudioCacheService cache;
	private List<Intent> heard;
	private String track;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		Arrays.fill(audio, (byte) 7);
		track = host.serve("/track.mp3", "audio/mpeg", audio);
		heard = host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED");
		cache = host.service(AudioCacheService.class);
		cache.setCurrentFile("test.cache", false);
		// Running and then clearing means each test hears only the broadcasts it caused itself.
		host.run();
		heard.clear();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * With null this gives each broadcast's bare action; otherwise it gives the named string
	 * extra, or null for broadcasts without it.
	 */
	private List<String> heard(String extra) {
		List<String> values = new ArrayList<>();
		for (Intent intent : heard)
			values.add(extra == null ? intent.getAction().replace(BROADCAST, "") : intent.getStringExtra(EXTRA + extra));
		return values;
	}

	private Intent cacheIntent(String action) {
		// An explicit intent to the service that also carries an action, so AppHost hands it to
		// the same AudioCacheService instance.
		return new Intent("com.zalravio.newalbum.AudioCache.action." + action, null, host.app, AudioCacheService.class);
	}

	@Test
	public void downloadsATrack() throws Exception {
		final NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<Notification> progress = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.zalravio.newalbum.FileDownloader.broadcast.PROGRESS");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Takes a snapshot of the download notification at each progress broadcast, so its
				// progress maximum can be checked afterwards.
				progress.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		}, filter);
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

		assertTrue(cache.download(track, false, true, autoplay));
		host.run();
		// Only the first three STATUS values are pinned, because later broadcasts, such as the
		// save, may follow.
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard("STATUS").subList(0, 3));
		assertArrayEquals(audio, Files.readAllBytes(new File(cache.getFilePath(track)).toPath()));
		assertTrue(heard(null).contains("DOWNLOADED"));
		// The maximum equals the served length, 50000, which the server sends as Content-Length.
		assertEquals(audio.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// The autoplay PendingIntent was sent once the download finished.
		assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(heard(null).contains("SAVED"));
		assertTrue(AudioCacheLoader.load(host.app, "test.cache").isDownloaded(track));

		heard.clear();
		assertTrue(cache.downloadNoAutoplay(track));
		host.run();
		assertTrue(heard(null).contains("ALREADY_IN_CACHE"));
		// A track already in the cache is answered without going into the foreground.
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void refusesWhatIsNotAudioAndNeedsANetwork() throws Exception {
		String page = host.serve("/page.html", "text/html", "<html></html>".getBytes());
		// No context matches this path, so the server answers it with 404.
		String missing = page.replace("page.html", "missing.mp3");
		cache.downloadNoAutoplay(page);
		cache.downloadNoAutoplay(missing);
		host.run();
		for (String url : new String[] {page, missing}) {
			assertEquals(CacheItem.CacheStatus.ERROR, cache.getItem(url).status);
			assertFalse(new File(cache.getFilePath(url)).exists());
		}
		// The first ERROR heard is the page's, and its message names the rejected content type.
		Intent error = heard.get(heard(null).indexOf("ERROR"));
		assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));

		// With no active network the download is refused at once, and the service never goes into
		// the foreground.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.downloadNoAutoplay(track));
		assertNull(shadowOf(cache).getLastForegroundNotification());
	}

	@Test
	public void deletesACachedTrack() {
		cache.downloadNoAutoplay(track);
		host.run();
		String path = cache.getFilePath(track);
		assertTrue(new File(path).exists());

		assertTrue(cache.deleteCachedFile(track));
		assertTrue(host.runUntil(() -> heard(null).contains("DELETED"), 5000));
		assertFalse(new File(path).exists());
		assertFalse(cache.isDownloaded(track));
	}

	@Test
	public void savesTheIndexAndLoadsItInANewService() {
		cache.downloadNoAutoplay(track);
		host.run();
		heard.clear();
		// The index was already saved after the download, so a save asked only if changed
		// broadcasts nothing.
		host.app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.run();
		assertFalse(heard(null).contains("SAVED"));
		host.app.startService(cacheIntent("SAVE_CACHE"));
		host.run();
		assertTrue(heard(null).contains("SAVED"));

		// Destroying the service and dropping the static cache for test.cache force the new
		// instance to load it from the file.
		host.destroy(AudioCacheService.class.getName());
		AudioCacheService.putCache("test.cache", null);
		AudioCacheService restarted = host.service(AudioCacheService.class);
		restarted.setCurrentFile("test.cache", false);
		host.run();
		assertTrue(heard(null).contains("LOADED"));
		assertTrue(restarted.isDownloaded(track));
		assertTrue(new File(restarted.getFilePath(track)).exists());

		heard.clear();
		// Loading a file that doesn't exist gives exactly one broadcast, ERROR.
		host.app.startService(cacheIntent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
		host.run();
		assertEquals(Arrays.asList("ERROR"), heard(null));
	}

	@Test
	public void recordsADownloadInTheCacheFileItWasStartedFor() throws Exception {
		cache.downloadNoAutoplay(track);
		// The current file changes before the download has run, yet the finished download is
		// recorded in test.cache, where it started.
		cache.setCurrentFile("other.cache", false);
		host.run();
		assertTrue(heard(null).contains("DOWNLOADED"));
		assertTrue(AudioCacheLoader.load(host.app, "test.cache").isDownloaded(track));
	}

	@Test
	public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
		AudioCacheMap old = new AudioCacheMap(null);
		old.setFileName(track, "old.mp3");
		old.setDownloaded(track, true);
		AudioCacheSaver.save(host.app, "old.cache", old);

		// Starts the loader directly with MERGE_AND_DELETE, so it merges old.cache into the
		// current cache and then deletes the file.
		host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		assertTrue(host.runUntil(() -> !host.app.getFileStreamPath("old.cache").exists(), 5000));
		assertTrue(heard(null).contains("LOADED"));
		assertTrue(cache.isDownloaded(track));
		// Once deleted, the old file is reported as not found.
		assertTrue(AudioCacheService.wasNotFound(host.app, "old.cache"));
	}
}
