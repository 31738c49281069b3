package com.mivorio.dev540217.app696646;

/**
 * Stage a playlist manager has reached. Stored by name() in shared preferences and sent as the
 * STATUS extra, so the names must stay as they are.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
