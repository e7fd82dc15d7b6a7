/*
 * Drives Audio227077_PlaylistManager through Robolectric by starting it with save, load, expand
 * and cancel intents, then waits on the broadcasts it sends and checks their status extras, the
 * current playlist and the status kept in shared preferences. The current playlist is static state
 * shared by the service and the tests, so setUp resets it before each test. A save must finish,
 * shown by its broadcast, before a load of the same file is started.
 */
package com.privinor.ostpes2013;

import static com.privinor.ostpes2013.Audio227077_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private Application			app;
	private BroadcastRecorder	broadcasts;
	private Playlist			playlist;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Registered before any service start, so no result broadcast is missed.
		broadcasts = new BroadcastRecorder(app, BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
				BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

		Playlist.Builder builder = new Playlist.Builder("id-1", "Morning");
		builder.author = "Ann";
		builder.description = "Tunes";
		builder.category = "Music";
		builder.artwork = null;
		// The four arrays hold file, title, description and type for each track; the second
		// track's description is empty.
		playlist = builder.addTracks(new String[] { "a.mp3", "b.mp3" }, new String[] { "A", "B" }, new String[] { "first", "" },
				new String[] { "song", "talk" }).build();
		// Static, so it replaces whatever an earlier test left as current.
		setCurrentPlaylist(playlist);
	}

	private static ServiceController<Audio227077_PlaylistManager> start(Intent intent)
	{
		// Each call builds a new service instance and delivers the intent once, with start id 1.
		return Robolectric.buildService(Audio227077_PlaylistManager.class, intent).create().startCommand(0, 1);
	}

	private static Intent intent(String action, String fn)
	{
		return new Intent(action).putExtra(EXTRA_FILENAME, fn);
	}

	private String awaitStatus(String broadcast) throws InterruptedException
	{
		return broadcasts.await(broadcast).getStringExtra(EXTRA_STATUS);
	}

	private static void assertSamePlaylist(Playlist expected, Playlist actual)
	{
		assertEquals(expected.id, actual.id);
		assertEquals(expected.name, actual.name);
		assertEquals(expected.author, actual.author);
		assertEquals(expected.description, actual.description);
		assertEquals(expected.category, actual.category);
		assertEquals(expected.artwork, actual.artwork);
		// The tracks are nested arrays, which assertArrayEquals compares element by element.
		assertArrayEquals(expected.tracks, actual.tracks);
	}

	@Test
	public void savedPlaylistLoadsFresh() throws Exception
	{
		start(intent(ACTION_SAVE, "list.dat"));
		assertEquals("list.dat", broadcasts.await(BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
		// After a save the service keeps SAVED, and after a load FRESH, as its stored status.
		assertEquals(PlaylistStatus.SAVED, getStoredStatus(app));

		// Clearing the playlist makes the assertion below prove it came back from the file.
		setCurrentPlaylist(null);
		start(intent(ACTION_LOAD, "list.dat"));
		broadcasts.await(BROADCAST_PLAYLIST_LOADED);
		assertEquals(PlaylistStatus.FRESH, getStoredStatus(app));
		assertSamePlaylist(playlist, getCurrentPlaylist());
	}

	@Test
	public void loadReportsStaleMissingUnreadableAndEmptyName() throws Exception
	{
		start(intent(ACTION_SAVE, "list.dat"));
		broadcasts.await(BROADCAST_PLAYLIST_SAVED);
		// Waiting 20 ms makes the file older than the 10 ms maximum age given next, so the load
		// reports STALE.
		Thread.sleep(20);
		start(intent(ACTION_LOAD, "list.dat").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
		assertEquals("STALE", awaitStatus(BROADCAST_PLAYLIST_NOT_LOADED));
		// No maximum age: never stale.
		start(intent(ACTION_LOAD, "list.dat").putExtra(EXTRA_MAX_AGE_MILLISECS, 0L));
		broadcasts.await(BROADCAST_PLAYLIST_LOADED);

		start(intent(ACTION_LOAD, "none.dat"));
		assertEquals("NOT_FOUND", awaitStatus(BROADCAST_PLAYLIST_NOT_LOADED));

		// Three bytes that cannot be read as a saved playlist, so the load fails with
		// ERROR_LOADING and not NOT_FOUND.
		try (FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE))
		{
			out.write(new byte[] { 1, 2, 3 });
		}
		start(intent(ACTION_LOAD, "bad.dat"));
		assertEquals("ERROR_LOADING", awaitStatus(BROADCAST_PLAYLIST_NOT_LOADED));

		// An empty file name is reported on BROADCAST_ERROR, not on BROADCAST_PLAYLIST_NOT_LOADED.
		start(intent(ACTION_LOAD, ""));
		assertEquals("ERROR_LOADING", awaitStatus(BROADCAST_ERROR));
	}

	@Test
	public void expandKeepsDetailsAndSaves() throws Exception
	{
		// All four fields come from the same resource array, so their lengths match and track i
		// gets types[i] for every field.
		start(intent(ACTION_EXPAND, "expanded.dat").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
				.putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes).putExtra(EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.emailAddressTypes));
		assertEquals("id-1", broadcasts.await(BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
		broadcasts.await(BROADCAST_PLAYLIST_SAVED);

		final Playlist expanded = getCurrentPlaylist();
		final String[] types = app.getResources().getStringArray(android.R.array.emailAddressTypes);
		assertEquals(types.length, expanded.tracks.length);
		// Trace: track 1 is built from entry 1 of each of the four arrays, so all four of its
		// values equal types[1].
		assertArrayEquals(new String[] { types[1], types[1], types[1], types[1] }, expanded.tracks[1]);
		assertEquals("Ann", expanded.author);
		assertEquals("Music", expanded.category);

		start(intent(ACTION_LOAD, "expanded.dat"));
		broadcasts.await(BROADCAST_PLAYLIST_LOADED);
		assertSamePlaylist(expanded, getCurrentPlaylist());
	}

	@Test
	public void expandFailsWithoutPlaylistOrWithUnevenArrays() throws Exception
	{
		// The titles come from a different resource array than the other three fields, and the
		// service is expected to reject that.
		final Intent uneven = new Intent(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(EXTRA_TITLES_RES_ID, android.R.array.phoneTypes).putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.emailAddressTypes);
		start(uneven);
		assertEquals("ERROR_EXPANDING", awaitStatus(BROADCAST_ERROR));
		// A failed expand leaves the current playlist as the very same object.
		assertSame(playlist, getCurrentPlaylist());

		setCurrentPlaylist(null);
		start(uneven);
		assertEquals("ERROR_EXPANDING", awaitStatus(BROADCAST_ERROR));
	}

	@Test
	public void saveFailsWithoutNameOrPlaylist() throws Exception
	{
		start(intent(ACTION_SAVE, ""));
		assertEquals("ERROR_SAVING", awaitStatus(BROADCAST_ERROR));

		setCurrentPlaylist(null);
		start(intent(ACTION_SAVE, "list.dat"));
		assertEquals("ERROR_SAVING", awaitStatus(BROADCAST_ERROR));
		// With no playlist to save, no file may be created.
		assertFalse(app.getFileStreamPath("list.dat").exists());
	}

	@Test
	public void cancelEndsLoadAndExpand() throws Exception
	{
		start(intent(ACTION_SAVE, "list.dat"));
		broadcasts.await(BROADCAST_PLAYLIST_SAVED);

		// The cancel is delivered first, and the load then goes to the same service instance with
		// start id 2, so the earlier cancel ends it.
		ServiceController<Audio227077_PlaylistManager> controller = start(new Intent(ACTION_CANCEL));
		controller.withIntent(intent(ACTION_LOAD, "list.dat")).startCommand(0, 2);
		assertEquals("CANCELLED_LOADING", awaitStatus(BROADCAST_ERROR));

		controller = start(new Intent(ACTION_CANCEL));
		controller.withIntent(new Intent(ACTION_EXPAND)).startCommand(0, 2);
		assertEquals("CANCELLED_EXPANDING", awaitStatus(BROADCAST_ERROR));
	}

	@Test
	public void storedStatusTellsLoadingAndSaving()
	{
		// Nothing has been stored yet in a fresh application, so the status is UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, getStoredStatus(app));

		// Each row holds a stored status name, then the expected isLoading and isSaving results;
		// EXPANDING counts as both loading and saving.
		final String[][] cases = { { "EXPANDING", "true", "true" }, { "LOADING", "true", "false" }, { "SAVING", "false", "true" },
				{ "SAVED", "false", "false" } };
		for (String[] c : cases)
		{
			// Writes the status straight into the preferences that getStoredStatus reads, skipping
			// the service, and commit makes it visible before the checks.
			app.getSharedPreferences("com.privinor.ostpes2013.Audio227077.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", c[0])
					.commit();
			assertEquals(c[0], getStoredStatus(app).name());
			assertEquals(c[0], Boolean.parseBoolean(c[1]), isLoading(app));
			assertEquals(c[0], Boolean.parseBoolean(c[2]), isSaving(app));
			assertEquals(c[0], "EXPANDING".equals(c[0]), isExpanding(app));
		}
	}
}
