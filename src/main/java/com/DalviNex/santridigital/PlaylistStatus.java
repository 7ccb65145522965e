/*
 * Status values grouped by phase: loading, then expanding, then saving, each running value
 * followed by its outcomes.
 */
package com.DalviNex.santridigital;

/**
The load/expand/save status of the playlist manager.
*/
enum PlaylistStatus {
  UNKNOWN,
  LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
  SAVING, SAVED, ERROR_SAVING
} // PlaylistStatus enum
