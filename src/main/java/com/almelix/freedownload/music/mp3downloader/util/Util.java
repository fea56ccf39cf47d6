/*
 * Shared constants plus two static helpers: one opens this app's store listing, the other makes
 * sure a download folder exists.
 */
package com.almelix.freedownload.music.mp3downloader.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class Util {

    public static final String STARTED_FROM  = "started_from";
    public static final long UNKNOWN_DOWNLOADED_BYTES_PER_SECOND = 0;
    public static final long UNKNOWN_REMAINING_TIME = -1;
    public static final String FETCH_NAMESPACE = "MainActivity";

    public static String mApiUrl = "https://ytmp3.cc/en13/";

    public static final String INTERSTITIAL_AD_ID = "ca-app-pub-0000000000000000/0000000000";

    public static final String NATIVE_AD_ID = "ca-app-pub-0000000000000000/1111111111";

    public static String DOWNLOAD_LOCATION = "";


    public static final String VIDEO_URL = "https://www.youtube.com/watch?v=";


    /**
     * Tries the market: scheme first, and if no activity handles it, falls back to the web store
     * page for the same package name.
     */
    public static void openApp(Context context) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + context.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }


    /**
     * The folder string is appended directly to the storage root path, so it should start with a
     * separator; for example, "/Music" gives "<root>/Music". mkdir creates only the last level and
     * its result is ignored, and the absolute path is returned either way.
     */
    public static String createDownloadFolder(String folder) {
        File file = Environment.getExternalStorageState() == null ?
                new File(Environment.getDataDirectory() + folder) : new File(Environment.getExternalStorageDirectory() + folder);

        if (!file.exists()) file.mkdir();

        return file.getAbsolutePath();
    }
}
