/*
 * Click callbacks for one list item, identified by its adapter position.
 */
package com.almelix.freedownload.music.mp3downloader.listener;

public interface VideoListener {
    void onDownloadClick(int position);

    void onPlayClick(int position);
}
