package com.tonyodev.fetch2;

import android.content.Context;

/**
 * Stand-in for Fetch2's configuration (Fetch2 is not served here): how many downloads run at once,
 * the namespace its records are kept under, and the notification manager.
 */
public class FetchConfiguration {
    Context context;
    int concurrentLimit = 1;
    String namespace = "fetch";
    DefaultFetchNotificationManager notificationManager;

    public static class Builder {
        private final FetchConfiguration configuration = new FetchConfiguration();

        public Builder(Context context) {
            configuration.context = context.getApplicationContext();
        }

        public Builder setDownloadConcurrentLimit(int limit) {
            configuration.concurrentLimit = limit;
            return this;
        }

        public Builder setNamespace(String namespace) {
            configuration.namespace = namespace;
            return this;
        }

        public Builder setNotificationManager(DefaultFetchNotificationManager notificationManager) {
            configuration.notificationManager = notificationManager;
            return this;
        }

        /**
         * Later setters still change this object; Fetch2 builds a fresh one.
         */
        public FetchConfiguration build() {
            return configuration;
        }
    }
}
