/*
 * Holds an immutable playlist and the two ways one is made. PlaylistFile reads and writes the
 * stored form: a timestamp, six nullable strings and a count of four-string tracks, with each
 * string prefixed by a presence flag. Its load stops early once another thread sets the state to
 * CANCELLED. Builder zips four parallel arrays into tracks, and its synchronized moveTo lets a
 * cancel from another thread win over the RUNNING, FAILED and DONE steps. Both keep their progress
 * in a volatile State that callers poll.
 */
package com.privinor.ostpes2013;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist: its details and its tracks, each track being { file, title, description, track type }.
 */
public class Playlist
{
	final String		id;
	final String		name;
	final String		author;
	final String		description;
	final String		category;
	final String		artwork;
	/**
	 * The constructors store the array as given, so it is shared with the PlaylistFile or Builder
	 * that produced it.
	 */
	final String[][]	tracks;

	private Playlist(String id, String name, String author, String description, String category, String artwork, String[][] tracks)
	{
		this.id = id;
		this.name = name;
		this.author = author;
		this.description = description;
		this.category = category;
		this.artwork = artwork;
		this.tracks = tracks;
	}

	/**
	 * Makes the playlist from a file that has been loaded.
	 */
	Playlist(PlaylistFile file, Context context)
	{
		// Call this only after load reached DONE. A cancelled or failed load can leave tracks
		// null.
		this(file.id, file.name, file.author, file.description, file.category, file.artwork, file.tracks);
	}

	/**
	 * A playlist as it is stored in app-private storage: the time it was written, its details and its tracks.
	 */
	static class PlaylistFile
	{
		enum State
		{
			READING, WRITING, CANCELLED, FAILED, DONE
		}

		/** Set by another thread to CANCELLED to stop a read. */
		volatile State	state;
		/** When the file was written, in milliseconds. */
		long			timestamp;
		String			id, name, author, description, category, artwork;
		String[][]		tracks;

		/** For loading: READING from the start, so that a cancel before load() begins is kept. */
		PlaylistFile()
		{
			state = State.READING;
		}

		/** For saving. */
		PlaylistFile(Playlist playlist)
		{
			// The save time, which write() stores first.
			timestamp = System.currentTimeMillis();
			id = playlist.id;
			name = playlist.name;
			author = playlist.author;
			description = playlist.description;
			category = playlist.category;
			artwork = playlist.artwork;
			// write() writes every value of each track and load reads back four per track, so each
			// inner array must hold exactly four strings.
			tracks = playlist.tracks;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Reads the app-private file fn, in the format that write() gives.
		 * 
		 * @throws java.io.FileNotFoundException
		 *             when there is no such file
		 * @throws IOException
		 *             when it can't be read
		 */
		void load(Context context, String fn) throws IOException
		{
			// openFileInput looks only in the app's private files directory, so fn must be a plain
			// name without separators.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fn))))
			{
				timestamp = in.readLong();
				id = readString(in);
				name = readString(in);
				author = readString(in);
				description = readString(in);
				category = readString(in);
				artwork = readString(in);

				// The loop does not run for a count of zero or less, which gives an empty track
				// list.
				final int count = in.readInt();
				final ArrayList<String[]> read = new ArrayList<String[]>();

				for (int i = 0; i < count; i++)
				{
					// Checked before each track. On a cancel it returns with tracks unset and the
					// state left at CANCELLED.
					if (isCancelled())
						return;

					read.add(new String[] { readString(in), readString(in), readString(in), readString(in) });
				}

				// tracks is set only once every track has been read, so a cancelled load never
				// leaves a partial list.
				tracks = read.toArray(new String[read.size()][]);
			}
			catch (IOException e)
			{
				// This overwrites CANCELLED too, so a read that fails after a cancel reports
				// FAILED.
				state = State.FAILED;

				throw e;
			}

			// A cancel that arrives after the last track still keeps CANCELLED instead of DONE.
			if (!isCancelled())
				state = State.DONE;
		}

		void write(DataOutputStream out) throws IOException
		{
			out.writeLong(timestamp);
			writeString(out, id);
			writeString(out, name);
			writeString(out, author);
			writeString(out, description);
			writeString(out, category);
			writeString(out, artwork);
			// tracks must be set here, because its length is written as the count.
			out.writeInt(tracks.length);

			for (String[] track : tracks)
				for (String value : track)
					writeString(out, value);
		}

		// A leading flag keeps null apart from "".
		private static String readString(DataInputStream in) throws IOException
		{
			// For example, false reads as null, while true followed by an empty UTF string reads
			// as "".
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String value) throws IOException
		{
			out.writeBoolean(value != null);

			if (value != null)
				out.writeUTF(value);
		}
	}

	/**
	 * Builds a playlist with the given tracks, in the background; it can be cancelled from another thread.
	 */
	static class Builder
	{
		enum State
		{
			PENDING, RUNNING, CANCELLED, FAILED, DONE
		}

		/**
		 * PENDING until build starts. Only moveTo and cancel change it afterwards.
		 */
		volatile State			state	= State.PENDING;
		String					author, description, category, artwork;
		private final String	id, name;
		private String[]		files, titles, descriptions, trackTypes;

		Builder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		/**
		 * The arrays are kept as given. build reads them later, so all four must be set and left
		 * unchanged while it runs.
		 */
		Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;

			return this;
		}

		/**
		 * @return the playlist, or null when it was cancelled or the four arrays differ in length
		 */
		Playlist build()
		{
			// A cancel that came before build started makes it return null at once.
			if (!moveTo(State.RUNNING))
				return null;

			// For example, 3 files with 2 titles ends in FAILED and returns null.
			if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length)
			{
				moveTo(State.FAILED);

				return null;
			}

			final String[][] tracks = new String[files.length][];

			for (int i = 0; i < files.length; i++)
			{
				// Polled for every track. A cancel here leaves the state at CANCELLED and drops
				// the partial tracks.
				if (isCancelled())
					return null;

				tracks[i] = new String[] { files[i], titles[i], descriptions[i], trackTypes[i] };
			}

			// A cancel that lands after the loop still wins, because moveTo checks it under the
			// lock.
			return moveTo(State.DONE) ? new Playlist(id, name, author, description, category, artwork, tracks) : null;
		}

		/**
		 * Shares the lock with moveTo, so a cancel comes either before a step, which then fails,
		 * or after it, which overwrites the step's state.
		 */
		synchronized void cancel()
		{
			state = State.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Moves to the next state unless another thread has cancelled the build.
		 * 
		 * @return false when it was cancelled
		 */
		private synchronized boolean moveTo(State next)
		{
			if (isCancelled())
				return false;

			state = next;

			return true;
		}
	}
}
