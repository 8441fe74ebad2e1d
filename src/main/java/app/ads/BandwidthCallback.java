/*
 * Runs the download leg of the network speed check. It reads up to 64 KiB of the response body,
 * turns the byte count and elapsed time into kbps and reports through publishResult of the
 * RttCallback that started it. A SocketException while the retried flag is false sets the flag and
 * asks that RttCallback for a fresh download after 3 seconds, carrying the same RTT.
 */
package app.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

class BandwidthCallback implements Callback {

    final RttCallback rttCallback;
    final boolean[] retried;
    final long rtt;

    BandwidthCallback(RttCallback rttCallback, boolean[] retried, long rtt) {
        this.rttCallback = rttCallback;
        this.retried = retried;
        this.rtt = rtt;
    }

    private void retryBandwidth(long rtt) {
        rttCallback.measureBandwidth(rtt);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        if (!retried[0] && e instanceof SocketException) {
            retried[0] = true;
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> retryBandwidth(rtt), 3000L);
            return;
        }
        rttCallback.publishResult(false, rtt, 0, "BW fail:" + e.getClass().getSimpleName() + " " + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {

        // Timing starts once the response headers have arrived, so only the body read is measured.
        long bwStart = SystemClock.elapsedRealtime();

        if (call.isCanceled()) {
            response.close();
            rttCallback.publishResult(false, rtt, 0, "BW canceled");
            return;
        }

        ResponseBody b = null;
        InputStream in = null;

        try {
            b = response.body();
            in = b.byteStream();

            byte[] buf = new byte[4096];
            long read = 0;

            // Reads at most 64 KiB of the response
            while (read < 65536 && !call.isCanceled()) {

                int r = in.read(buf);
                if (r == -1) break;
                read += r;
            }

            // A cancel that ends the loop early is reported without a speed figure.
            if (call.isCanceled()) {
                rttCallback.publishResult(false, rtt, 0, "BW canceled during read");
                return;
            }

            // Elapsed time is in milliseconds, so bits per millisecond equals kilobits per second;
            // 65536 bytes in 500 ms gives 524288 / 500 = 1048 kbps. The floor of 1 ms prevents a
            // division by zero.
            long seconds = Math.max(1, SystemClock.elapsedRealtime() - bwStart);
            long bits = (read * 8L);
            long kbps = bits / seconds;

            // A good result needs status 200 or 206 and at least 300 kbps.
            boolean good = (response.code() == 200 || response.code() == 206) && kbps >= 300;

            rttCallback.publishResult(good, rtt, kbps, "RTT " + rtt + "ms BW " + kbps + "kbps");

        } catch (IOException ex) {
            rttCallback.publishResult(false, rtt, 0, "BW ex:" + ex.getClass().getSimpleName() + " " + ex.getMessage());
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignore) {}
            try { if (b != null) b.close(); } catch (Exception ignore) {}
        }
    }
}
