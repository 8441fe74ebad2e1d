/*
 * Prepares the app once with installed(); each test then builds the home screen as the splash
 * would after a given run count.
 */
package app.ads2;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.ads.TestSupport;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;

/** The installed app, and its home screen as the splash opens it after a number of counted runs. */
final class RateRuns {
    private RateRuns() {
    }

    static void installed() throws Exception {
        TestSupport.quietFirebaseSessions();
        TestSupport.online();
        AppStart.createProviders();
        TestSupport.installDatabase();
    }

    static CitieFlying homeAfterRuns(int runs) {
        // numRun is written before the activity is built, and apply() updates the in-memory
        // preferences at once, so setup() sees the new count.
        app.ads.AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("numRun", runs).apply();
        Intent fromSplash = new Intent(RuntimeEnvironment.getApplication(), CitieFlying.class)
                .putExtra("eprogeniUzhq", "rsneezeThrice");
        return Robolectric.buildActivity(CitieFlying.class, fromSplash).setup().get();
    }
}
