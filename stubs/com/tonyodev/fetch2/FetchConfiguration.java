// Stand-in for Fetch2 (com.tonyodev.fetch2), which isn't served here; holds only the members the app calls.
package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2core.Downloader;

/** Settings of a Fetch instance. */
public class FetchConfiguration {
    final Context appContext;
    final HttpUrlConnectionDownloader httpDownloader;
    final boolean retryOnNetworkGain;
    final int autoRetryMaxAttempts;

    private FetchConfiguration(Builder builder) {
        appContext = builder.context;
        httpDownloader = builder.httpDownloader;
        retryOnNetworkGain = builder.retryOnNetworkGain;
        autoRetryMaxAttempts = builder.autoRetryMaxAttempts;
    }

    public static class Builder {
        private final Context context;
        private HttpUrlConnectionDownloader httpDownloader = new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.SEQUENTIAL);
        private boolean retryOnNetworkGain;
        private int autoRetryMaxAttempts;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /** Retries, once a network is back, a download that failed while there was none. */
        public Builder enableRetryOnNetworkGain(boolean enabled) {
            retryOnNetworkGain = enabled;
            return this;
        }

        public Builder setHttpDownloader(HttpUrlConnectionDownloader downloader) {
            httpDownloader = downloader;
            return this;
        }

        /** How many times a download that failed for lack of a connection is tried again. */
        public Builder setAutoRetryMaxAttempts(int attempts) {
            autoRetryMaxAttempts = attempts;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
