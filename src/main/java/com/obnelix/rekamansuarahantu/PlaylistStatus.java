/*
 * Groups the values by phase (loading, expanding and saving), each with its running state,
 * outcomes, and error or cancel states.
 */
package com.obnelix.rekamansuarahantu;

/**
 * The states the playlist manager writes while it loads, expands and saves a playlist.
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
