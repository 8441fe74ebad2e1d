// Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump), written for
// this app; holds only the members the app calls.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return StandIn.INFORMATION;
    }

    /** A required form counts as shown and answered with consent given; otherwise nothing is shown. */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        StandIn.post(() -> {
            StandIn.INFORMATION.answerForm();
            listener.onConsentFormDismissed(null);
        });
    }
}
