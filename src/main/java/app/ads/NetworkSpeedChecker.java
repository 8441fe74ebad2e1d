/*
 * Measures the network in two steps: measure sends a request to a 204 endpoint to time the round
 * trip, and RttCallback then starts a download whose speed BandwidthCallback measures. Results
 * land in the public fields through RttCallback.publishResult, which also clears the measuring
 * flag and sets the next check 30 seconds ahead.
 */
package app.ads;

import android.os.SystemClock;

import bible.teenagers.BibleApplication;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NetworkSpeedChecker {

    public static volatile long lastRtt = 0;
    public static volatile long lastBandwidth = 0;
    public static volatile boolean connectionGood = false;

    /**
     * OkHttp does not retry connection failures on its own; the callbacks decide on retries.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .connectTimeout(2000, TimeUnit.MILLISECONDS)
            .readTimeout(10000, TimeUnit.MILLISECONDS)
            .callTimeout(12000, TimeUnit.MILLISECONDS)
            .build();

    private static final AtomicBoolean measuring = new AtomicBoolean(false);
    private static volatile long nextCheckTime = 0L;

    static OkHttpClient getClient() {
        return client;
    }

    static AtomicBoolean getMeasuring() {
        return measuring;
    }

    static void setNextCheckTime(long val) {
        nextCheckTime = val;
    }

    public static void measure() {
        // No probe runs when voiceEnabled is set and there is no user.
        if (BibleApplication.voiceEnabled && !BibleApplication.hasUser) return;

        if (SystemClock.elapsedRealtime() < nextCheckTime || !measuring.compareAndSet(false, true)) {
            return;
        }

        final long start = SystemClock.elapsedRealtime();
        // The changing rnd value and the no-cache headers keep a cached response from distorting
        // the timing.
        final String url = "https://www.google.com/generate_204?rnd=" + SystemClock.elapsedRealtime();

        Request req = new Request.Builder()
                .url(url)
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache")
                .build();

        final boolean[] retried = new boolean[1];

        client.newCall(req).enqueue(new RttCallback(retried, start));
    }

    public static boolean isFastConnection() {
        if (SystemClock.elapsedRealtime() >= nextCheckTime) {
            measure();
            // While a new probe starts, the answer falls back to hasUser instead of waiting for
            // the result.
            return BibleApplication.hasUser;
        }
        if (nextCheckTime == 0L) {
            return BibleApplication.hasUser;
        }
        return connectionGood;
    }
}
