/*
 * Receives the result of the asynchronous security-provider install started from AppUtils: success
 * is ignored, while a failure is recorded to Crashlytics as an exception carrying the error code,
 * and the recovery intent is unused.
 */
package app.ads;

import android.content.Intent;

import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

class ProviderInstallCallback implements ProviderInstaller.ProviderInstallListener {

    @Override
    public void onProviderInstalled() {
        // No action needed
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoverIntent) {
        Exception pe = new Exception("ProviderInstaller error code: " + errorCode);
        FirebaseCrashlytics.getInstance().recordException(pe);
    }
}
