/*
 * Holds one download's id, source address, local file path, progress, status, thumbnail and title.
 * Only progress and status have setters, so a stored entry can be updated in place as its download
 * advances while the other fields stay as constructed.
 */
package com.almelix.freedownload.music.mp3downloader.model;

/**
 * One download entry as ConfigData stores it and FileAdapter shows it; status is Fetch's Status
 * value.
 */
public class MyDownload {
    private int id;
    private String url;
    private String file;
    /**
     * Percentage done. A download of 1000 bytes that is stalled after 500 reads 50 here.
     */
    private int progress;
    /**
     * Fetch's Status as its int value. Callers compare it with Status.X.getValue(), for example
     * COMPLETED.
     */
    private int status;
    private String thumbnail;
    private String title;

    public MyDownload(int id, String url, String file, int progress, int status, String thumbnail, String title) {
        this.id = id;
        this.url = url;
        this.file = file;
        this.progress = progress;
        this.status = status;
        this.thumbnail = thumbnail;
        this.title = title;
    }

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

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }
}
