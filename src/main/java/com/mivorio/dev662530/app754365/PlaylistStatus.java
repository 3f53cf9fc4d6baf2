/*
 * Lists the stages of loading, saving and expanding a playlist file, each with its failure and
 * cancellation outcomes.
 */
package com.mivorio.dev662530.app754365;

/** Where a playlist manager is with a playlist file; sent by name in its broadcasts. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, SAVING, SAVED,
    ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING
}
