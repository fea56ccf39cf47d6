package com.tonyodev.fetch2;

/**
 * Stand-in for Fetch2's download status (Fetch2 is not served here); getValue() is what callers
 * store, and COMPLETED is 4.
 */
public enum Status {
    NONE, QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED, REMOVED, DELETED, ADDED;

    public int getValue() {
        return ordinal();
    }

    public static Status valueOf(int value) {
        // Unknown values throw here; Fetch2 gives NONE.
        return values()[value];
    }
}
