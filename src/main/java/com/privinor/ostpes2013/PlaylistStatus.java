/*
 * Lists the stages of a playlist task, namely loading, expanding and saving, each with its own
 * error and cancel endings. Renaming a constant makes valueOf fail on names that were stored
 * before.
 */
package com.privinor.ostpes2013;

/**
 * The stages a playlist task of Audio227077_PlaylistManager goes through. Stored by name() in
 * SharedPreferences and read back with valueOf().
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
