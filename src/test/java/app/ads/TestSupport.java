package app.ads;

import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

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
        for (int i = 0; i < 1000 && !met; i++) {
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

    /** Android's connectivity as on a phone with a working connection. */
    public static void online() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * The alarm armed for a broadcast with this action through this context's AlarmManager (the
     * test host keeps one list per context), or null.
     */
    public static ShadowAlarmManager.ScheduledAlarm alarm(Context context, String action) {
        for (ShadowAlarmManager.ScheduledAlarm each : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(each.operation).getSavedIntent().getAction())) {
                return each;
            }
        }
        return null;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Looper.getMainLooper();
    }

    /**
     * Firebase Sessions binds to its own service, which the test host starts with no binder, and
     * fails on a background thread; Crashlytics would end the test's process on that failure alone.
     */
    public static void quietFirebaseSessions() {
        Thread.UncaughtExceptionHandler crashlytics = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (!java.util.Arrays.toString(e.getStackTrace()).contains("firebase.sessions.SessionLifecycleClient")
                    && crashlytics != null) {
                crashlytics.uncaughtException(thread, e);
            }
        });
    }
}
