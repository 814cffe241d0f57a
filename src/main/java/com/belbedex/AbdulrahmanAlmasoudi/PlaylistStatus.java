package com.belbedex.AbdulrahmanAlmasoudi;

/**
 * Status of a playlist manager, stored by name in its preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Constants are stored by name, so renaming one loses a status that is already saved.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
