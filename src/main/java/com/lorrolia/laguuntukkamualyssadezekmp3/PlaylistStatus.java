package com.lorrolia.laguuntukkamualyssadezekmp3;

/**
 * What the playlist manager last did with the shared playlist.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, CANCELLED_LOADING, ERROR_LOADING, STALE, FRESH, NOT_FOUND,
    EXPANDING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED, SAVING, SAVED, ERROR_SAVING
}
