package com.tonyodev.fetch2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.io.File;

/**
 * Stand-in for Fetch2's notification manager (Fetch2 is not served here): posts one notification
 * per download, with its file name and progress, on a channel of its own.
 */
public abstract class DefaultFetchNotificationManager {
    private static final String CHANNEL_ID = "fetch_downloads";

    private final Context context;
    private final NotificationManager notificationManager;

    public DefaultFetchNotificationManager(Context context) {
        this.context = context.getApplicationContext();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public abstract Fetch getFetchInstanceForNamespace(String namespace);

    /**
     * This stub's notification holds only the file name, the status name and the progress;
     * Fetch2's default manager also adds pause, resume and cancel buttons to it.
     */
    public void updateNotification(NotificationCompat.Builder builder, DownloadNotification downloadNotification, Context context) {
        Download download = downloadNotification.download;
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(new File(download.file).getName())
                .setContentText(download.status.name())
                .setProgress(100, Math.max(download.progress, 0), download.progress < 0)
                .setOngoing(download.status == Status.DOWNLOADING);
    }

    void post(Download download) {
        if (download.status == Status.REMOVED) {
            notificationManager.cancel(download.id);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        updateNotification(builder, new DownloadNotification(download), context);
        notificationManager.notify(download.id, builder.build());
    }
}
