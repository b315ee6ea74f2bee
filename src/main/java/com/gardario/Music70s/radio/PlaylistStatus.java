package com.gardario.Music70s.radio;

/**
 * The status of a playlist manager. Names are stored with {@code name()} in
 * the manager's preferences, sent as the STATUS extra and read back with
 * {@code valueOf}.
 */
public enum PlaylistStatus {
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
