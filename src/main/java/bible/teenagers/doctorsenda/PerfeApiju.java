/*
 * The stored night mode ("modType", default 1) is applied before forwarding, so the settings
 * screen opens in that mode.
 */
package bible.teenagers.doctorsenda;

import app.ads.Analytics;
import app.res2.BaseActivity;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;

import bible.teenagers.temptinivok.SettingsActivity;

/**
 * Opened from a notification: logs the visit, forwards to SettingsActivity and closes itself.
 */
public class PerfeApiju extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(prefs.getInt("modType", 1));
        Analytics.INSTANCE.logAction(
                "Settings",
                "Open",
                "From notification"
        );
        Intent intent = new Intent(this, SettingsActivity.class);
        // With FLAG_ACTIVITY_NO_HISTORY, SettingsActivity leaves the back stack once the user
        // moves away from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
        finish();
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }
}
