package app.ads;

import bible.teenagers.BibleApplication;

/**
 * The app's connection probe asks outside servers (google.com, cloudflare), which can't be had
 * here and whose addresses the code does not read from a setting; tests set the state it sets.
 */
public final class SpeedProbe {
    private SpeedProbe() {
    }

    /** Lets the app's own probe end, then reports a good connection as the probe would. */
    public static void reportGoodConnection() throws InterruptedException {
        TestSupport.waitFor(() -> BibleApplication.networkAvailable);
        for (int i = 0; i < 100 && NetworkSpeedChecker.getMeasuring().get(); i++) {
            Thread.sleep(50);
        }
        NetworkSpeedChecker.connectionGood = true;
        BibleApplication.serviceRunning = true;
    }
}
