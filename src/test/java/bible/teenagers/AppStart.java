package bible.teenagers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.ads.TestSupport;
import bible.teenagers.temptinivok.PrincesTempted;
import bible.teenagers.temptinivok.UpgradeProgressActivity;

/**
 * Starts the app as Android does: the launcher activity first, then each screen it starts, until
 * one of the given class is shown.
 */
public final class AppStart {
    private AppStart() {
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), PrincesTempted.class.getName());
    }

    /** The next screen the app started from this activity or its context, waiting while the app works. */
    public static Intent nextStarted(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent launch, Class<T> target) throws Exception {
        appserver.AppServer.start();
        TestSupport.waitFor(() -> BibleApplication.getRequestQueue() != null);
        ActivityController<PrincesTempted> splash = Robolectric.buildActivity(PrincesTempted.class, launch).setup();
        while (true) {
            Intent next = nextStarted(splash.get());
            String name = next.getComponent().getClassName();
            if (name.equals(UpgradeProgressActivity.class.getName())) {
                splash.pause().stop();
                ActivityController<UpgradeProgressActivity> install =
                        Robolectric.buildActivity(UpgradeProgressActivity.class, next).setup();
                TestSupport.waitFor(() -> install.get().isFinishing());
                install.pause().stop().destroy();
                splash.restart().start().resume();
            } else if (name.equals(target.getName())) {
                splash.pause().stop();
                return Robolectric.buildActivity((Class<T>) Class.forName(name), next).setup().get();
            }
        }
    }
}
