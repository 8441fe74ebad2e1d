package app.ads;

import android.app.Activity;
import android.content.SharedPreferences;

import o9.f_2;

public class ConsentManager {
    private o9.c_2 consentForm;
    public interface ConsentCallback {
        void onSuccess();
        void onError(String message);
    }
    /**
     * The instance is created on the first getInstance call. JVM class initialization makes this
     * thread-safe.
     */
    private abstract static class InstanceHolder {
        private static final ConsentManager instance = new ConsentManager();
        static ConsentManager get() { return instance; }
    }
    public static ConsentManager getInstance() {
        return InstanceHolder.get();
    }private ConsentManager() { }
    public void requestConsent(Activity activity, ConsentCallback callback) {
        // Returns without calling the callback when activity is null.
        if (activity == null) return;
        {
            o9.d_2 gppParams = new o9.d_2.a_2().a();
            // Replaced on every request. getConsentStatus and canRequestAds read the latest form.
            consentForm = f_2.a(activity);
            consentForm.b(activity, gppParams, new o9.c_2.b_2() {
                        @Override
                        public void a() {
                            // This second step runs only after the first request succeeds.
                            f_2.b(activity,
                                    new o9.b_2.a_2() {
                                        @Override
                                        public void a(o9.e_2 loadAndShowError) {
                                            // A non-null error goes to onError with its message.
                                            // The status is stored only when there is no error.
                                            if (loadAndShowError != null) {
                                                callback.onError(loadAndShowError.a());
                                            } else {
                                                // If the preferences or editor are null, nothing is
                                                // stored, but onSuccess is still called.
                                                SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(activity.getApplicationContext());
                                                if (prefs != null) {
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    if (editor != null) {
                                                        editor.putInt("consentStatus", consentForm.a());
                                                        editor.apply();
                                                    }
                                                }
                                                callback.onSuccess();
                                            }
                                        }
                                });
                        }
                    },
                    new o9.c_2.a_2() {
                        @Override
                        public void a(o9.e_2 requestConsentError) {
                            callback.onError(requestConsentError.a());
                        }
                    });
        }
    }
    public int getConsentStatus() {
        // Returns 0 until requestConsent has created a form.
        return consentForm != null ? consentForm.a() : 0;
    }
    public boolean canRequestAds() {
        // Returns false until requestConsent has created a form.
        return consentForm != null && consentForm.c();
    }
}
