/*
 * Callback contract for actions on one download entry; every method takes the download's integer
 * id except completion, which receives the whole MyDownload.
 */
package com.almelix.freedownload.music.mp3downloader.listener;

import com.almelix.freedownload.music.mp3downloader.model.MyDownload;

public interface ActionListener {
    void onRetryDownload(int downloadId);

    void onPauseDownload(int downloadId);

    void onResumeDownload(int downloadId);

    void onCompleteDownload(MyDownload download);

    void onPlayDownload(int downloadId);

    void onDeleteDownload(int downloadId);

    void onRemoveDownload(int downloadId);
}
