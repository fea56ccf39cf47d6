package com.tonyodev.fetch2;

/**
 * Stand-in for Fetch2's notification data (Fetch2 is not served here): the download a
 * notification shows.
 */
public class DownloadNotification {
    final Download download;

    DownloadNotification(Download download) {
        this.download = download;
    }
}
