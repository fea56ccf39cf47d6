package com.tonyodev.fetch2;

/**
 * Stand-in for Fetch2's error kinds (Fetch2 is not served here): why an enqueue or a download
 * failed.
 */
public enum Error {
    /**
     * Fetch2 defines many more kinds.
     */
    ALREADY_DOWNLOADING, FILE_NOT_CREATED, HTTP_ERROR, CONNECTION_FAILED
}
