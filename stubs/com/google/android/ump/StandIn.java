// Stand-in for Google's User Messaging Platform consent SDK (com.google.android.ump), written for
// this app: the shared parts of the stand-in. Not part of the real SDK.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * The consent information update succeeds and reports that consent is not required, unless a test
 * sets {@link #consentStatus} or {@link #failUpdate}. A required form counts as answered with
 * consent given, unless a test sets {@link #refuseForm}. Results are posted to the main looper.
 */
public final class StandIn {
    /** Set only by a test: the status the next update reports (a ConsentInformation.ConsentStatus value). */
    public static volatile int consentStatus = ConsentInformation.ConsentStatus.NOT_REQUIRED;
    /** Set only by a test: the next updates fail. */
    public static volatile boolean failUpdate;
    /** Set only by a test: the user refuses consent on the form. */
    public static volatile boolean refuseForm;

    static final Information INFORMATION = new Information();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandIn() {
    }

    static void post(Runnable task) {
        MAIN.post(task);
    }

    static final class Information implements ConsentInformation {
        private volatile int status = ConsentStatus.UNKNOWN;

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean canRequestAds() {
            return status == ConsentStatus.NOT_REQUIRED || status == ConsentStatus.OBTAINED;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            boolean fail = failUpdate;
            int next = consentStatus;
            post(() -> {
                if (fail) {
                    onFailure.onConsentInfoUpdateFailure(new FormError(FormError.ErrorCode.INTERNET_ERROR, "Consent info update failed."));
                } else {
                    status = next;
                    onSuccess.onConsentInfoUpdateSuccess();
                }
            });
        }

        void answerForm() {
            if (status == ConsentStatus.REQUIRED && !refuseForm) {
                status = ConsentStatus.OBTAINED;
            }
        }
    }
}
