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
        TestSupport.waitFor(() -> closeSplashAd() || (next[0] = shadowOf(from).getNextStartedActivity()) != null
                || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Like nextStarted, passing over Android's permission prompts (the home screen asks for notifications). */
    public static Intent nextStartedPastPrompts(Activity from) throws InterruptedException {
        Intent next = nextStarted(from);
        while ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
            next = nextStarted(from);
        }
        return next;
    }

    /** Closes an ad shown over the splash, as the user does, so that the start goes on. */
    private static boolean closeSplashAd() {
        for (android.app.Dialog ad : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            android.content.Context over = ad.getContext();
            while (over instanceof android.content.ContextWrapper && !(over instanceof Activity)) {
                over = ((android.content.ContextWrapper) over).getBaseContext();
            }
            if (ad.isShowing() && over instanceof PrincesTempted) {
                ad.dismiss();
            }
        }
        return false;
    }

    /** Creates the app's content providers, as Android does when the process starts (Robolectric: on first use). */
    public static void createProviders() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.content.pm.ProviderInfo[] providers = app.getPackageManager().getPackageInfo(app.getPackageName(),
                android.content.pm.PackageManager.GET_PROVIDERS).providers;
        for (android.content.pm.ProviderInfo provider : providers == null ? new android.content.pm.ProviderInfo[0] : providers) {
            android.content.ContentProviderClient client = app.getContentResolver()
                    .acquireContentProviderClient(provider.authority.split(";")[0]);
            if (client != null) {
                client.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent launch, Class<T> target) throws Exception {
        TestSupport.quietFirebaseSessions();
        createProviders();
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
