package com.almelix.freedownload.music.mp3downloader.model;

/**
 * One search result: the video id (what follows Util.VIDEO_URL), its title and thumbnail address.
 */
public class Video {
    /**
     * The id is appended to Util.VIDEO_URL both to open the video and to ask the API to convert
     * it.
     */
    private final String id;
    private final String title;
    private final String thumbnail;

    public Video(String id, String title, String thumbnail) {
        this.id = id;
        this.title = title;
        this.thumbnail = thumbnail;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
