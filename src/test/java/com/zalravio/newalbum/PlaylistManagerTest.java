/*
 * Robolectric tests that drive the playlist manager service through intents and check both the
 * broadcasts it sends and the status it stores. Each test sets or clears the static current
 * playlist, starts the service on an AppHost and runs the host so queued work is handled, then
 * reads the broadcasts collected since setUp. Handled broadcasts pile up in one list, so tests
 * read either the newest one or fixed positions from the start. The cancel test bypasses the host
 * and calls the service's lifecycle methods directly to control their order.
 */
package com.zalravio.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast names are this prefix plus a name such as SAVE or PLAYLIST_LOADED;
	 * extras use their own prefix, which lacks the class segment.
	 */
	private static final String ACTION = "com.zalravio.newalbum.Audio537863.PlaylistManager.action.";
	private static final String BROADCAST = "com.zalravio.newalbum.Audio537863.PlaylistManager.broadcast.";
	private static final String EXTRA = "com.zalravio.newalbum.PlaylistManager.extra.";
	private AppHost host;
	private List<Intent> heard;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		// Registered before any service starts, so every broadcast of the five kinds is kept here
		// in arrival order for the whole test.
		heard = host.listen(BROADCAST + "ERROR", BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED");
	}

	/**
	 * The four arrays are parallel by index (url, title, description, track type), giving two
	 * items whose second is a stream.
	 */
	private static Playlist album() {
		return new Playlist.Expander("album", "Album")
				.expand(new String[] {"http://localhost/a.mp3", "http://localhost/live"}, new String[] {"A", "Live"}, new String[] {"First", "On air"}, new String[] {"file", "stream"})
				.toPlaylist();
	}

	/**
	 * The manager's last broadcast and stored status after it has handled the intent.
	 */
	private Intent handle(Intent intent) {
		// Running the host after starting lets the service handle the intent; if nothing was
		// broadcast, the get below throws because the index would be -1.
		host.app.startService(intent);
		host.run();
		return heard.get(heard.size() - 1);
	}

	private Intent save(String fileName) {
		// A null file name is passed through unchanged, which the service answers with
		// ERROR_SAVING.
		return new Intent(ACTION + "SAVE", null, host.app, Audio537863_PlaylistManager.class).putExtra(EXTRA + "FILENAME", fileName);
	}

	private PlaylistStatus status() {
		return Audio537863_PlaylistManager.readStatus(host.app);
	}

	@Test
	public void savesAndLoadsAPlaylist() {
		Audio537863_PlaylistManager.setCurrentPlaylist(album());
		assertEquals(BROADCAST + "PLAYLIST_SAVED", handle(save("a.playlist")).getAction());
		assertEquals(PlaylistStatus.SAVED, status());

		// Clearing the current playlist ensures everything checked below came from the file.
		Audio537863_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = handle(Audio537863_PlaylistManager.createLoadIntent(host.app, "a.playlist"));
		assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
		assertEquals("album", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		// A freshly loaded playlist is stored as FRESH, replacing the SAVED left by the save.
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist playlist = Audio537863_PlaylistManager.getCurrentPlaylist();
		assertEquals("Album", playlist.title);
		assertEquals(2, playlist.items.size());
		AudioItem live = playlist.items.get(1);
		// Joining four fields into one string checks all of them in a single assertion.
		assertEquals("http://localhost/live Live On air stream", live.url + " " + live.title + " " + live.description + " " + live.trackType);
	}

	@Test
	public void expandsTheCurrentPlaylistAndSavesIt() throws Exception {
		// An empty playlist with id "album"; the resource arrays add three items to it.
		Audio537863_PlaylistManager.setCurrentPlaylist(new Playlist.Expander("album", "Album").toPlaylist());
		// The true flag also saves the result to b.playlist, so two broadcasts follow: expanded
		// first, then saved.
		host.app.startService(Audio537863_PlaylistManager.createExpandIntent(host.app, R.array.album_files, R.array.album_titles, R.array.album_descriptions, R.array.album_track_types, "b.playlist", true));
		host.run();
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", heard.get(0).getAction());
		assertEquals("album", heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(BROADCAST + "PLAYLIST_SAVED", heard.get(1).getAction());
		assertEquals(PlaylistStatus.SAVED, status());
		List<AudioItem> items = Audio537863_PlaylistManager.getCurrentPlaylist().items;
		assertEquals(3, items.size());
		assertEquals("Second Track", items.get(1).title);
		assertTrue(items.get(2).isStream());
		// Reflection reads AudioService's static playlist to confirm the expansion reached it too.
		Field played = AudioService.class.getDeclaredField("playlist");
		played.setAccessible(true);
		assertEquals(3, ((Playlist) played.get(null)).items.size());

		// Reading the file back separately proves the saved copy holds all three items.
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(host.app, "b.playlist");
		assertEquals(Playlist.PlaylistFile.State.DONE, file.state);
		assertEquals(3, new Playlist(file).items.size());
	}

	@Test
	public void reportsWhatCannotBeDone() throws Exception {
		Intent missing = handle(Audio537863_PlaylistManager.createLoadIntent(host.app, "missing.playlist"));
		assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

		Audio537863_PlaylistManager.setCurrentPlaylist(album());
		handle(save("old.playlist"));
		// Sleeping 5 ms makes the file older than the 1 ms maximum age given below, so the load
		// reports STALE.
		Thread.sleep(5);
		Intent stale = handle(Audio537863_PlaylistManager.createLoadIntent(host.app, "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

		// Content that can't be read leaves LOADING stored.
		try (FileOutputStream out = host.app.openFileOutput("broken.playlist", Context.MODE_PRIVATE)) {
			// Three arbitrary bytes are written so the file exists but cannot be read as a
			// playlist.
			out.write(new byte[] {1, 2, 3});
		}
		handle(Audio537863_PlaylistManager.createLoadIntent(host.app, "broken.playlist"));
		assertTrue(Audio537863_PlaylistManager.isLoadingOrExpanding(host.app));
		assertFalse(Audio537863_PlaylistManager.isSavingOrExpanding(host.app));

		assertEquals("ERROR_SAVING", handle(save(null)).getStringExtra(EXTRA + "STATUS"));

		Audio537863_PlaylistManager.setCurrentPlaylist(null);
		// With no current playlist there is nothing to expand, so the service reports
		// ERROR_EXPANDING.
		Intent expand = Audio537863_PlaylistManager.createExpandIntent(host.app, R.array.album_files, R.array.album_titles, R.array.album_descriptions, R.array.album_track_types, "", false);
		assertEquals("ERROR_EXPANDING", handle(expand).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aCancelSentBeforeTheWorkIsHandledCancelsIt() {
		Intent cancel = new Intent(ACTION + "CANCEL", null, host.app, Audio537863_PlaylistManager.class);
		// The host is not run; calling onStartCommand with the cancel and then onHandleIntent
		// directly guarantees the cancel is seen before the load.
		Audio537863_PlaylistManager loader = Robolectric.buildIntentService(Audio537863_PlaylistManager.class).create().get();
		loader.onStartCommand(cancel, 0, 1);
		loader.onHandleIntent(Audio537863_PlaylistManager.createLoadIntent(host.app, "a.playlist"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

		Audio537863_PlaylistManager.setCurrentPlaylist(album());
		// A new instance is built so the cancel recorded by the loader cannot affect this
		// expansion.
		Audio537863_PlaylistManager expander = Robolectric.buildIntentService(Audio537863_PlaylistManager.class).create().get();
		expander.onStartCommand(cancel, 0, 1);
		expander.onHandleIntent(Audio537863_PlaylistManager.createExpandIntent(host.app, R.array.album_files, R.array.album_titles, R.array.album_descriptions, R.array.album_track_types, "", false));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}
}
