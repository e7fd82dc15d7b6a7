package com.privinor.ostpes2013;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class deals with the loading, expanding and saving of playlists in the background.
 */
public class Audio227077_PlaylistManager extends IntentService
{
	/**
	 * Also used as the name of the SharedPreferences file that holds the status.
	 */
	private static final String										AUTHORITY									= "com.privinor.ostpes2013.Audio227077.PlaylistManager";

	// Actions that can be sent to this service:
	public static final String										ACTION_LOAD									= "com.privinor.ostpes2013.Audio227077.PlaylistManager.action.LOAD";
	public static final String										ACTION_EXPAND								= "com.privinor.ostpes2013.Audio227077.PlaylistManager.action.EXPAND";
	public static final String										ACTION_SAVE									= "com.privinor.ostpes2013.Audio227077.PlaylistManager.action.SAVE";
	public static final String										ACTION_CANCEL								= "com.privinor.ostpes2013.Audio227077.PlaylistManager.action.CANCEL";

	// Broadcasts that can be received:
	public static final String										BROADCAST_PLAYLIST_LOADED					= "com.privinor.ostpes2013.Audio227077.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String										BROADCAST_PLAYLIST_NOT_LOADED				= "com.privinor.ostpes2013.Audio227077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String										BROADCAST_PLAYLIST_EXPANDED					= "com.privinor.ostpes2013.Audio227077.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String										BROADCAST_PLAYLIST_SAVED					= "com.privinor.ostpes2013.Audio227077.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String										BROADCAST_ERROR								= "com.privinor.ostpes2013.Audio227077.PlaylistManager.broadcast.ERROR";

	// Extras exchanged between an activity or activities and this service:
	public static final String										EXTRA_FILENAME								= "com.privinor.ostpes2013.PlaylistManager.extra.FILENAME";							// String
	public static final String										EXTRA_MAX_AGE_MILLISECS						= "com.privinor.ostpes2013.PlaylistManager.extra.MAX_AGE_MILLISECS";					// long
	public static final String														EXTRA_PLAYLIST_ID							= "com.privinor.ostpes2013.PlaylistManager.extra.PLAYLIST_ID";						// String
	public static final String														EXTRA_FILES_RES_ID							= "com.privinor.ostpes2013.PlaylistManager.extra.FILES_RES_ID";						// int
	public static final String														EXTRA_TITLES_RES_ID							= "com.privinor.ostpes2013.PlaylistManager.extra.TITLES_RES_ID";						// int
	public static final String														EXTRA_DESCRIPTIONS_RES_ID					= "com.privinor.ostpes2013.PlaylistManager.extra.DESCRIPTIONS_RES_ID";				// int
	public static final String														EXTRA_TRACK_TYPES_RES_ID					= "com.privinor.ostpes2013.PlaylistManager.extra.TRACK_TYPES_RES_ID";				// int
	public static final String														EXTRA_SAVE_AFTER_EXPANDING					= "com.privinor.ostpes2013.PlaylistManager.extra.SAVE_AFTER_EXPANDING";				// boolean
	public static final String										EXTRA_STATUS								= "com.privinor.ostpes2013.PlaylistManager.extra.STATUS";							// String/PlaylistStatus

	/** Max age a saved playlist can have before it is considered stale. (Default 24 hours) */
	private static final long										DEFAULT_FILE_EXPIRY_MILLISECS				= 86400000L;

	// SharedPreferences KEYS, used to store values while the service is not up and running:
	private static final String										SHARED_PREF_STATUS							= "STATUS";

	// Information available to everyone from this class:
	private static Playlist										currentPlaylist								= null;

	// Information available to this class:
	private volatile PlaylistStatus									status										= PlaylistStatus.UNKNOWN;
	/**
	 * These fields are written by the main thread (cancel and onDestroy) and read by the worker
	 * thread, so they are volatile.
	 */
	private volatile Playlist.PlaylistFile							playlistFile								= null;
	private volatile Playlist.Builder								playlistBuilder								= null;
	private volatile boolean										cancelled									= false;

	public Audio227077_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio227077_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = contextWrapper.getSharedPreferences(AUTHORITY, Context.MODE_PRIVATE);

		if (sp != null && sp.contains(SHARED_PREF_STATUS))
			status = PlaylistStatus.valueOf(sp.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading because it builds the in-memory playlist, and as saving because
	 * it may end in a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStoredStatus(contextWrapper);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStoredStatus(contextWrapper);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Called when this service is no longer needed, cleans up by cancelling any unfinished file I/O or expansion.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is never cancelled here, so a half-written file is not left behind
		// when the service stops.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.state == Playlist.PlaylistFile.State.READING || playlistFile.state == Playlist.PlaylistFile.State.WRITING))
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

		if (playlistBuilder != null &&
				(playlistBuilder.state == Playlist.Builder.State.PENDING || playlistBuilder.state == Playlist.Builder.State.RUNNING))
			playlistBuilder.cancel();

		super.onDestroy();
	}

	/**
	 * Called to load a saved playlist with a specified filename, expand the in-memory playlist, or save it.
	 * 
	 * For expanding the currently loaded playlist with full track information
	 * 
	 * @param intent
	 *            containing an action in the form of a String "action" which specifies what to do with a needed playlist filename in the form of a String "filename" extra
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Handle request to load playlist into memory:
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String fn = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_FILE_EXPIRY_MILLISECS);

				if (fn == null || "".equals(fn))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fn, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fn, maxAge);

					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(fn, null);
					}
					else
					{
						if (playlist != null)
						{
							// Inform service and any listeners that the playlist was loaded:
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist; // Set before broadcasting in case receivers try to use it
							// immediately
							broadcast.putExtra(EXTRA_FILENAME, fn);
							sendBroadcast(broadcast);
						}
						else
						{
							// Inform service and any listeners that the playlist was not loaded:
							Intent notBroadcast = new Intent();
							notBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							notBroadcast.putExtra(EXTRA_STATUS, status.name());
							notBroadcast.putExtra(EXTRA_FILENAME, fn);
							sendBroadcast(notBroadcast);
						}
					}
				}
			}

			// Handle a request to expand a playlist that has already been loaded, this involves reading track data
			// using the res file IDs specified with EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID:
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlistBeingExpanded = currentPlaylist;
				Playlist playlistExpanded = null;

				// res file IDs:
				int tracksResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;

				boolean saveAfterExpanding = false;
				String fn = null;

				if (playlistBeingExpanded != null)
				{
					final String id = playlistBeingExpanded.id;

					// Each of the four IDs must name a string array; a missing extra leaves 0, for
					// which getStringArray throws Resources.NotFoundException.
					tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fn = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still enables it, but
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					saveAfterExpanding = !"".equals(fn) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Before building, only the service-wide cancel flag is checked; the builder's
					// own cancel is checked after build returns.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						playlistExpanded = null;
						broadcastError(null, playlistBeingExpanded.id);
					}
					else
					{
						final Resources res = getResources();

						if (res == null)
							playlistExpanded = null;
						else
						{
							playlistBuilder = new Playlist.Builder(playlistBeingExpanded.id, playlistBeingExpanded.name);

							if (playlistBuilder != null)
							{
								String[] tracks = res.getStringArray(tracksResId);

								// Read the track data and copy the playlist's details into the builder:
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] tracktypes = res.getStringArray(trackTypesResId);
								// The builder is only given the id and name, so the remaining
								// details are copied over or the expanded playlist would lose
								// them.
								playlistBuilder.author = playlistBeingExpanded.author;
								playlistBuilder.description = playlistBeingExpanded.description;
								playlistBuilder.category = playlistBeingExpanded.category;
								playlistBuilder.artwork = playlistBeingExpanded.artwork;
								playlistExpanded = playlistBuilder.addTracks(tracks, titles, descriptions, tracktypes).build(); // Expands playlist in-memory
							}
						}
					}

					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						// The builder may have been cancelled by a cancel intent or onDestroy
						// while build ran; the result is then discarded even if it is not null.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, id);
					}
					else if (playlistExpanded != null) // Inform any listeners that the playlist was fully expanded
					{
						setStatus(PlaylistStatus.EXPANDED);

						Intent expandedBroadcast = new Intent();
						expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlistExpanded; // Set before broadcasting in case receivers try to use it immediately
						expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
						sendBroadcast(expandedBroadcast);

						// Save the expanded playlist:
						if (saveAfterExpanding)
							savePlaylist(playlistExpanded, fn);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}

			// Handle a request to save a playlist in memory that has already been expanded, which results in a file being written to app-private storage:
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String fn = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, fn);
			}

			// Handle a request to cancel the current task:
			else if (ACTION_CANCEL.equals(action))
			{
				// No need to set cancelled to true here, as onStartCommand does that before onHandleIntent is even called 
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

				if (playlistBuilder != null)
					playlistBuilder.cancel();
				
				// The intent is still passed to super below, so the cancel intent is queued and
				// later reaches onHandleIntent, which ignores it.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String filename, String playlistID)
	{
		// Inform service and any listeners that an error occurred:
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status most recently set, so callers set the error status before calling this.
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());

		// Only non-null values are added, so receivers must allow for either extra to be missing.
		if (filename != null)
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistID != null)
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		sendBroadcast(errorBroadcast);
	}

	private Playlist loadPlaylist(String fn, long maxAge)
	{
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null)
		{
			try
			{
				// Time before loading, used to check the file's freshness:
				final long fileDateMillis = System.currentTimeMillis();

				// Invoke core work function:
				playlistFile.load(this, fn);

				if (!playlistFile.isCancelled() &&
						!(playlistFile.state == Playlist.PlaylistFile.State.FAILED))
				{
					final long age = fileDateMillis - playlistFile.timestamp;

					// Check the file's age; if the data is not stale, build the playlist from it:
					if (maxAge <= 0L || (age >= 0L && age <= maxAge))
					{
						playlist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (!playlistFile.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fn)
	{
		// Check that there is a playlist and a filename to save it to:
		if (playlist != null && fn != null && !"".equals(fn))
		{
			setStatus(PlaylistStatus.SAVING);

			// Save the expanded playlist:
			playlistFile = new Playlist.PlaylistFile(playlist);

			try
			{
				if (playlistFile != null)
				{
					// Set before opening the file so that a cancel or onDestroy during the write
					// sees WRITING.
					playlistFile.state = Playlist.PlaylistFile.State.WRITING;

					// Save the playlist to disk:
					DataOutputStream out = null;
					try
					{
						// MODE_PRIVATE writes into app-private storage and replaces any existing
						// file with this name.
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fn, Context.MODE_PRIVATE)));
						playlistFile.write(out);
						playlistFile.state = Playlist.PlaylistFile.State.DONE;
					}
					catch (IOException e)
					{
						playlistFile.state = Playlist.PlaylistFile.State.FAILED;
						// Rethrown so the outer catch skips the SAVED broadcast and the code falls
						// through to ERROR_SAVING.
						throw e;
					}
					finally
					{
						if (out != null)
						{
							// A failed flush or close also ends in ERROR_SAVING, even when the
							// write itself had already set the state to DONE.
							try
							{
								out.flush();
							}
							finally
							{
								out.close();
							}
						}
					}

					setStatus(PlaylistStatus.SAVED);

					// Inform service and any listeners that the playlist was saved:
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, fn);
					sendBroadcast(broadcast);
				}

				// This return is the only path that avoids the error broadcast below. Bad input or
				// an IOException falls through to it.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(fn, null);
	}

	/**
	 * Records the status that a task has reached, so that the main activity or another service can check
	 * if work has been done up to this point if it is not running.
	 * 
	 * @param status
	 *            the new status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Kept in the field for broadcasts and persisted with a synchronous commit, so a receiver
		// calling getStoredStatus after the next broadcast already sees this value.
		this.status = status;

		final SharedPreferences sp = getSharedPreferences(AUTHORITY, Context.MODE_PRIVATE);

		if (sp != null)
		{
			final SharedPreferences.Editor editor = sp.edit();

			if (editor != null)
			{
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
}
