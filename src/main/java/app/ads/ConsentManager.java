/*
 * Drives the UMP consent flow. requestConsent refreshes consent information and lets the SDK show
 * the consent form if required. Once the form is dismissed without error, it stores the consent
 * status under "consentStatus" in preferences and then calls onConsentResult. A failure in either
 * the refresh or the form goes to onConsentError instead. The ConsentInformation obtained by the
 * latest requestConsent is kept in a field that getConsentStatus and canRequestAds read.
 */
package app.ads;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class ConsentManager {
    /**
     * Null until requestConsent runs; getConsentStatus and canRequestAds turn that into 0 and
     * false.
     */
    private ConsentInformation consentForm;
    public interface ConsentCallback {
        void onConsentResult();
        void onConsentError(String message);
    }
    /**
     * The nested holder creates the single instance when getInstance first touches it, and the JVM
     * runs that class initialization only once even across threads.
     */
    private abstract static class InstanceHolder {
        private static final ConsentManager instance = new ConsentManager();
        static ConsentManager get() { return instance; }
    }
    public static ConsentManager getInstance() {
        return InstanceHolder.get();
    }private ConsentManager() { }
    public void requestConsent(Activity activity, ConsentCallback callback) {
        // With a null activity neither callback is ever called.
        if (activity == null) return;
        {
            // Parameters are built with no options set.
            ConsentRequestParameters gppParams = new ConsentRequestParameters.Builder().build();
            consentForm = UserMessagingPlatform.getConsentInformation(activity);
            consentForm.requestConsentInfoUpdate(activity, gppParams, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                        @Override
                        public void onConsentInfoUpdateSuccess() {
                            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError loadAndShowError) {
                                            // A non-null error goes to onConsentError with its message.
                                            // The status is stored only when there is no error.
                                            if (loadAndShowError != null) {
                                                callback.onConsentError(loadAndShowError.getMessage());
                                            } else {
                                                // If the preferences or editor are null, nothing is
                                                // stored, but onConsentResult is still called.
                                                SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(activity.getApplicationContext());
                                                if (prefs != null) {
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    if (editor != null) {
                                                        // Read after the form has closed, so the stored
                                                        // value reflects any choice the user just made.
                                                        editor.putInt("consentStatus", consentForm.getConsentStatus());
                                                        editor.apply();
                                                    }
                                                }
                                                callback.onConsentResult();
                                            }
                                        }
                                });
                        }
                    },
                    new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                        @Override
                        public void onConsentInfoUpdateFailure(FormError requestConsentError) {
                            // This path stores no status; only the message of the FormError
                            // reaches the caller.
                            callback.onConsentError(requestConsentError.getMessage());
                        }
                    });
        }
    }
    public int getConsentStatus() {
        return consentForm != null ? consentForm.getConsentStatus() : 0;
    }
    public boolean canRequestAds() {
        return consentForm != null && consentForm.canRequestAds();
    }
}
