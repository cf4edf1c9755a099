/*
 * Names each stage of loading, expanding and saving a playlist as one flat set, grouped by
 * operation, with UNKNOWN outside all three.
 */
package com.dralerio.djangklungremixfullbass;

/**
 * Progress of a playlist manager's load, expand and save requests. The managers store name() in
 * their preferences and put it in their broadcasts, so renaming a constant breaks stored values.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
