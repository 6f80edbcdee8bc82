/*
 * Drives the Audio537863 activity against real services and a loopback HTTP server through
 * AppHost. Each test saves or loads the album, starts the screen and acts through the list, the
 * long-press menu and the track-info dialog. It then waits with runUntil for the screen or the
 * files on disk to change.
 */
package com.zalravio.newalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio537863Test {
	/**
	 * The dialog's lines in display order; trackInfo joins the visible ones with a bar after each.
	 */
	private static final int[] TRACK_INFO_VIEWS = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description};
	private AppHost host;
	private Audio537863 screen;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.close();
	}

	/**
	 * A new activity each time, but services and files persist within one test, so a second start
	 * sees the first one's state.
	 */
	private Audio537863 start() {
		Audio537863 activity = Robolectric.buildActivity(Audio537863.class).setup().get();
		host.run();
		return activity;
	}

	/**
	 * Two tracks of one type, saved where the screen loads its album from.
	 */
	private void savePlaylist(String first, String second, String trackType) throws IOException {
		// Builds the album from the two URLs and writes it to album.playlist, where the screen
		// reads it at start.
		Playlist playlist = new Playlist.Expander("test", "Test").expand(new String[] {first, second}, new String[] {"One", "Two"}, new String[] {"The first", "The second"}, new String[] {trackType, trackType}).toPlaylist();
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("album.playlist", Context.MODE_PRIVATE))) {
			new Playlist.PlaylistFile(playlist).write(out);
		}
	}

	private String row(int position) {
		// A null convertView makes the adapter build a fresh row, so the text reflects the current
		// state even for rows not on screen.
		View row = screen.getListAdapter().getView(position, null, screen.getListView());
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	/**
	 * A long press on the track, then the menu's item.
	 */
	private void choose(int position, int menuItem) {
		// getChildAt needs the row to be laid out, so position must be on screen.
		assertTrue(screen.getListView().getChildAt(position).performLongClick());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The track-info item is at index 0 and every other item at index 1.
		assertEquals(screen.getString(menuItem), menu.getListView().getAdapter().getItem(menuItem == R.string.track_info ? 0 : 1).toString());
		shadowOf(menu).clickOnItem(menuItem == R.string.track_info ? 0 : 1);
	}

	/**
	 * The lines that the track-info dialog shows, once it is shown.
	 */
	private String trackInfo() {
		assertTrue(host.runUntil(() -> screen.showingTrackInfo, 5000));
		// The track-info dialog is the activity's dialog 2.
		Dialog dialog = shadowOf(screen).getDialogById(2);
		assertTrue(dialog.isShowing());
		StringBuilder lines = new StringBuilder();
		for (int id : TRACK_INFO_VIEWS) {
			TextView line = dialog.findViewById(id);
			// Hidden lines are left out, so a track with no tag gives only its title and
			// description.
			if (line.getVisibility() == View.VISIBLE)
				lines.append(line.getText()).append('|');
		}
		dialog.dismiss();
		// Idling lets the dismissal reach the screen before showingTrackInfo is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.showingTrackInfo);
		return lines.toString();
	}

	@Test
	public void startsAndListsTheAlbum() {
		screen = start();
		// The first start has no saved album and ends having saved one. The second start finds
		// that file, so it reports FRESH and lists the same three rows.
		assertEquals(PlaylistStatus.SAVED, Audio537863_PlaylistManager.readStatus(host.app));
		assertEquals("First Track | Not in cache", row(0));
		assertEquals("Second Track | Not in cache", row(1));
		assertEquals("Live | Live stream", row(2));

		screen = start();
		assertEquals(PlaylistStatus.FRESH, Audio537863_PlaylistManager.readStatus(host.app));
		assertEquals(3, screen.getListAdapter().getCount());
	}

	@Test
	public void aTapDownloadsATrackAndTheMenuDeletesIt() throws Exception {
		String one = host.serve("/one.mp3", "audio/mpeg", new byte[3000]);
		// Only the first URL is served, so the second track can never be cached.
		savePlaylist(one, one.replace("one", "two"), "file");
		screen = start();
		shadowOf(screen.getListView()).performItemClick(0);
		assertTrue(host.runUntil(() -> row(0).equals("One | In cache"), 5000));
		File cached = new File(host.service(AudioCacheService.class).getFilePath(one));
		assertTrue(cached.exists());

		choose(0, R.string.delete_from_cache);
		assertTrue(host.runUntil(() -> row(0).equals("One | Not in cache"), 5000));
		assertFalse(cached.exists());
	}

	@Test
	public void showsTrackInfoOfFiles() throws Exception {
		byte[] tagged = new byte[1000];
		byte[] tag = "TAG".getBytes("ISO-8859-1");
		// 872 is 1000 minus 128, which puts the tag in the file's last 128 bytes.
		System.arraycopy(tag, 0, tagged, 872, 3);
		// The fields go in at the artist, album and year offsets that TrackMetadata reads.
		System.arraycopy("Tester".getBytes("ISO-8859-1"), 0, tagged, 872 + 33, 6);
		System.arraycopy("Demo".getBytes("ISO-8859-1"), 0, tagged, 872 + 63, 4);
		System.arraycopy("2026".getBytes("ISO-8859-1"), 0, tagged, 872 + 93, 4);
		String one = host.serve("/one.mp3", "audio/mpeg", tagged);
		savePlaylist(one, one.replace("one", "two"), "file");
		screen = start();
		// Caches only the first track; the second stays uncached and so shows no tag lines.
		host.service(AudioCacheService.class).downloadNoAutoplay(one);
		host.run();

		choose(0, R.string.track_info);
		assertEquals("One|Artist: Tester|Album: Demo|Year: 2026|The first|", trackInfo());
		choose(1, R.string.track_info);
		assertEquals("Two|The second|", trackInfo());
	}

	@Test
	public void showsTrackInfoOfStreams() throws Exception {
		// 16 bytes of audio, 1 length byte, 32 bytes of metadata, then 100 bytes more.
		byte[] stream = new byte[16 + 1 + 32 + 100];
		byte[] metadata = "StreamTitle='Live Now';".getBytes("UTF-8");
		// The length byte 2 means 2 × 16 = 32 bytes, enough for the 23-byte StreamTitle text
		// followed by zero padding.
		stream[16] = 2;
		System.arraycopy(metadata, 0, stream, 17, metadata.length);
		// icy-metaint 16 matches the 16 audio bytes before the length byte.
		String live = host.serve("/live", "audio/mpeg", stream, "icy-name", "Test FM", "icy-metaint", "16");
		String silent;
		// The port is bound and then closed again, so nothing listens on it and the request to it
		// fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			silent = "http://localhost:" + closed.getLocalPort() + "/live";
		}
		savePlaylist(live, silent, "stream");
		screen = start();

		choose(0, R.string.track_info);
		assertEquals("Live Now|Station: Test FM|The first|", trackInfo());

		choose(1, R.string.track_info);
		assertTrue(host.runUntil(() -> silent.equals(screen.lastFailedUrl), 5000));
		// No toast yet, right after the failure.
		assertNull(ShadowToast.getLatestToast());
		// Advancing the main looper 20 seconds runs its delayed work. After that the dialog is
		// gone, dialog 3 was never created, and the toast reports the failure.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertFalse(screen.showingTrackInfo);
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
