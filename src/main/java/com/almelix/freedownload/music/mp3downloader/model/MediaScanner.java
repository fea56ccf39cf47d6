package com.almelix.freedownload.music.mp3downloader.model;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Adds one finished file to the media library: connects on creation, scans the file once
 * connected and disconnects when the scan completes.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection mConnection;
    private final File mFile;

    public MediaScanner(Context context, File file) {
        mFile = file;
        // The connection is made with this client before connect(), so the callbacks below can use
        // mConnection; creating the object is the whole call.
        mConnection = new MediaScannerConnection(context, this);
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null mime type leaves the scanner to work out the type from the file's extension.
        mConnection.scanFile(mFile.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Each instance scans one file, so the first completion ends the connection.
        mConnection.disconnect();
    }
}
