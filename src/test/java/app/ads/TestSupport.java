package app.ads;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import listener.ProgressListener;

/** Runs the app's main looper and background work until a condition holds. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 300 && !met; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            met = condition.getAsBoolean();
        }
        assertTrue("timed out", met);
    }

    /** Installs the databases from the assets, as the first-run screen does. */
    public static void installDatabase() throws InterruptedException {
        boolean[] done = new boolean[1];
        BibleRepository.INSTANCE.startUpgrade(new ProgressListener() {
            @Override
            public void onProgress(int percent, String status) {
            }

            @Override
            public void onComplete() {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    public static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Looper.getMainLooper();
    }
}
