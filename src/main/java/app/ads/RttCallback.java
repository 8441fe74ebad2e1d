/*
 * Handles the round-trip leg of the speed check started by NetworkSpeedChecker.measure. A 200 or
 * 204 reply within 5 seconds starts the bandwidth download with the measured RTT; any other
 * outcome is published as a failure. publishResult is where both legs end: it stores the figures,
 * schedules the next check 30 seconds ahead, clears the measuring flag and sets
 * BibleApplication.serviceRunning, which InterstitialAds.load requires.
 */
package app.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import bible.teenagers.BibleApplication;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.SocketException;

class RttCallback implements Callback {

    final boolean[] retried;
    final long start;

    RttCallback(boolean[] retried, long start) {
        this.retried = retried;
        this.start = start;
    }

    void measureBandwidth(long rtt) {
        // Asks for 131072 bytes, twice the 64 KiB that BandwidthCallback reads.
        String bwUrl = "https://speed.cloudflare.com/__down?bytes=131072&rnd=" + SystemClock.elapsedRealtime();
        Request bwReq = new Request.Builder()
                .url(bwUrl)
                .header("Cache-Control", "no-store")
                .header("Pragma", "no-cache")
                .build();

        // Each download gets its own retry flag, separate from the one used for the RTT call.
        final boolean[] bwRetried = new boolean[1];

        NetworkSpeedChecker.getClient().newCall(bwReq).enqueue(new BandwidthCallback(this, bwRetried, rtt));
    }

    void publishResult(boolean good, long rtt, long bitsPerSec, String log) {
        NetworkSpeedChecker.connectionGood = good;
        NetworkSpeedChecker.lastRtt = rtt;
        NetworkSpeedChecker.lastBandwidth = bitsPerSec;
        NetworkSpeedChecker.setNextCheckTime(SystemClock.elapsedRealtime() + 30_000L);
        NetworkSpeedChecker.getMeasuring().set(false);
        BibleApplication.serviceRunning = good;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Only the first SocketException leads to one delayed retry of the probe, which keeps the
        // measuring flag. Every other error is published as a failure.
        if (!retried[0] && e instanceof SocketException) {
            retried[0] = true;
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> NetworkSpeedChecker.getClient().newCall(call.request())
                            .enqueue(new RttCallback(retried, SystemClock.elapsedRealtime())), 2000L);
            return;
        }

        long rtt = SystemClock.elapsedRealtime() - start;
        publishResult(false, rtt, 0, "RTT fail:" + e.getClass().getSimpleName() + " " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {

        if (call.isCanceled()) {
            response.close();
            publishResult(false, 0, 0, "RTT canceled");
            return;
        }

        try {
            long rtt = SystemClock.elapsedRealtime() - start;

            // A 204 after 120 ms goes on to the download; the same reply after 5001 ms is
            // published as a failure with that RTT.
            if ((response.code() == 204 || response.code() == 200) && rtt <= 5000) {
                measureBandwidth(rtt);
                return;
            }

            publishResult(false, rtt, 0, "RTT code=" + response.code() + " rtt=" + rtt + "ms");
        } finally {
            try {
                response.close();
            } catch (Exception ignore) {
            }
        }
    }
}
