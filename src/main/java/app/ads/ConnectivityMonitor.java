/*
 * Tracks whether the device has a validated network and publishes changes to shared
 * BibleApplication flags. register installs a ConnectivityManager callback and seeds the state
 * from the active network. Every callback funnels into applyConnectionState, which under a lock
 * updates the flags and resets the network check in app.ads2.AppUtils. On a switch to connected,
 * it also runs the change callback on the main thread after a delay; unregister removes the
 * callback.
 */
package app.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import bible.teenagers.BibleApplication;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;


public final class ConnectivityMonitor {

    private final Runnable onChange;
    /**
     * The lock is reentrant because register holds it while calling applyConnectionState, which
     * locks again. It also serialises updates on the callback thread with register and unregister.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final ConnectivityManager connectivityManager;
    private final ConnectivityManager.NetworkCallback networkCallback;

    // Guarded by `lock`
    private volatile boolean connected = false;
    private boolean registered = false;

    public ConnectivityMonitor(Context context, Runnable changeCallback) {
        this.onChange = changeCallback;
        connectivityManager = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                // Capabilities are null when the network is already gone, which counts as not
                // validated.
                boolean valid = (caps != null) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                applyConnectionState(valid, "available");
            }

            @Override
            public void onUnavailable() {
                applyConnectionState(false, "unavailable");
            }

            @Override
            public void onLost(Network network) {
                applyConnectionState(false, "lost");
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // Validation can be gained or lost without onAvailable or onLost, so this keeps
                // the state current.
                boolean valid = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                applyConnectionState(valid, "capabilities");
            }
        };
    }

    /**
     * voiceEnabled is set on every signal, even a repeated one; the rest runs only on a real
     * change. Example: from false, a validated onAvailable sets hasUser true and schedules
     * onChange 1500 ms later. A following validated capabilities signal is ignored, and onLost
     * then sets hasUser false without a callback.
     */
    private void applyConnectionState(boolean newState, String signal) {
        lock.lock();
        try {
            BibleApplication.voiceEnabled = true;
            if (connected == newState)
                return;
            connected = newState;
            BibleApplication.hasUser = newState;
            app.ads2.AppUtils.INSTANCE.resetNetworkCheck();
            if (newState && onChange != null) {
                new Handler(Looper.getMainLooper()).postDelayed(this::runCallback, 1500);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Exceptions from the callback are swallowed so they cannot escape on the main thread.
     */
    private void runCallback() {
        try {
            onChange.run();
        } catch (Exception ignored) {}
    }

    public void register() {
        lock.lock();
        try {
            if (registered)
                return;
            // Below API 24 a request for internet and validated capabilities is watched; from API
            // 24 the system default network is followed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                NetworkRequest.Builder builder = new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
            } else {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            }
            Network active = connectivityManager.getActiveNetwork();
            NetworkCapabilities caps = (active != null) ? connectivityManager.getNetworkCapabilities(active) : null;
            applyConnectionState((caps != null) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED), "yxfdsjTurn");
            // This is set only after registration and seeding succeed, so a throwing registration
            // leaves the monitor unregistered and able to retry.
            registered = true;
        } finally {
            lock.unlock();
        }
    }

    public void unregister() {
        try {
            // Waits at most 500 ms for the lock. On timeout or interrupt it returns with the
            // callback still registered.
            if (!lock.tryLock(500, TimeUnit.MILLISECONDS))
                return;
        } catch (InterruptedException ignored) {
            return;
        }
        try {
            if (registered) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
                registered = false;
            }
        } finally {
            lock.unlock();
        }
    }

}
