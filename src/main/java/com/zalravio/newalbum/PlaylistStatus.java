/*
 * Names each step a playlist goes through while it is loaded, expanded and saved, together with
 * each step's outcomes.
 */
package com.zalravio.newalbum;

/**
 * The states that Audio537863_PlaylistManager stores for readStatus and sends with its broadcasts.
 */
enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
