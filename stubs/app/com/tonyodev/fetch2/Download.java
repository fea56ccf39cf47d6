package com.tonyodev.fetch2;

/**
 * Stand-in for Fetch2's download record (Fetch2 is not served here). Listeners get a copy taken
 * when the event happened.
 */
public class Download {
    final int id;
    final String url;
    final String file;
    volatile int progress;
    volatile Status status = Status.ADDED;
    /** Counts the starts, so that a worker left from before a pause stops touching the file. */
    transient volatile int attempt;

    Download(int id, String url, String file) {
        this.id = id;
        this.url = url;
        this.file = file;
    }

    Download copy() {
        Download copy = new Download(id, url, file);
        copy.progress = progress;
        copy.status = status;
        return copy;
    }

    /**
     * In Fetch2, Download is an interface with more getters.
     */
    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public int getProgress() {
        return progress;
    }

    public Status getStatus() {
        return status;
    }
}
