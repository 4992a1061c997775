/*
 * Lists the states a playlist request can end in, each of loading, expanding and saving having
 * in-progress, success, failure and, for the first two, cancelled values.
 */
package com.lannerel.trippiered;

/**
 * Outcome of the last request a playlist manager handled. The managers persist it by name in
 * SharedPreferences and send the name as EXTRA_STATUS, so the constant names are stored data.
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
