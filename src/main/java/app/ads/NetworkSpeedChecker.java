package app.ads;

import android.os.SystemClock;

import bible.teenagers.BibleApplication;

import cg.b0_2;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Only one measurement runs at a time. A published result holds for 30 s.
 */
public abstract class NetworkSpeedChecker {

    public static volatile long lastRtt = 0;
    public static volatile long lastBandwidth = 0;
    public static volatile boolean connectionGood = false;

    private static final b0_2 client = new b0_2.a_2()
            .R(false)
            .f(2000, TimeUnit.MILLISECONDS)
            .Q(10000, TimeUnit.MILLISECONDS)
            .e(12000, TimeUnit.MILLISECONDS)
            .c();

    private static final AtomicBoolean measuring = new AtomicBoolean(false);
    private static volatile long nextCheckTime = 0L;

    static b0_2 getClient() {
        return client;
    }

    static AtomicBoolean getMeasuring() {
        return measuring;
    }

    static void setNextCheckTime(long val) {
        nextCheckTime = val;
    }

    public static void measure() {
        if (BibleApplication.voiceEnabled && !BibleApplication.hasUser) return;

        // The measuring flag is cleared only by RttCallback.publishResult.
        if (SystemClock.elapsedRealtime() < nextCheckTime || !measuring.compareAndSet(false, true)) {
            return;
        }

        final long start = SystemClock.elapsedRealtime();
        // The rnd value and the no-cache headers make each probe a distinct, uncached request.
        final String url = "https://www.google.com/generate_204?rnd=" + SystemClock.elapsedRealtime();

        cg.d0_2 req = new cg.d0_2.a_2()
                .r(url)
                .l("Cache-Control", "no-store")
                .l("Pragma", "no-cache")
                .b();

        // One-element array so the callback can record that its single retry was used.
        final boolean[] retried = new boolean[1];

        client.a(req).V(new RttCallback(retried, start));
    }

    /**
     * When a check is due, this starts one and answers hasUser instead of waiting. Otherwise it
     * returns the last published result.
     */
    public static boolean isFastConnection() {
        if (SystemClock.elapsedRealtime() >= nextCheckTime) {
            measure();
            return BibleApplication.hasUser;
        }
        if (nextCheckTime == 0L) {
            return BibleApplication.hasUser;
        }
        return connectionGood;
    }
}
