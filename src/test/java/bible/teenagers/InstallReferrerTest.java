/*
 * Fakes the Play Store's referrer service in Robolectric's package manager and binds it to a stub,
 * then starts the app. It waits for the referrer to appear in preferences. The stub echoes the
 * requesting package name, so the stored value shows both that the install-referrer client reached
 * the service and that the app saved the answer unchanged.
 */
package bible.teenagers;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.AppUtils;
import app.ads.TestSupport;

/**
 * With the Play Store's referrer service on the device, the start reads the install referrer
 * through the Play library and keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    @Test
    public void theStartKeepsTheInstallReferrer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // The store package must be installed before its service is added, so that the service has
        // a package to belong to.
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ServiceInfo info = new ServiceInfo();
        info.packageName = service.getPackageName();
        info.name = service.getClassName();
        info.applicationInfo = store.applicationInfo;
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        // The filter lets a bind intent with this action resolve to the fake service's component.
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // setComponentNameAndServiceForBindService makes a bind to this component connect with the
        // stub as its binder.
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=" + request.getString("package_name"));
                return details;
            }
        });
        TestSupport.online();

        CitieFlying home = AppStart.launch(AppStart.launcherIntent(), CitieFlying.class);
        // The referrer is saved some time after launch returns, so the test waits for
        // "installReferer" before comparing.
        TestSupport.waitFor(() -> AppUtils.INSTANCE.getPreferences(home).getString("installReferer", null) != null);
        assertEquals("utm_source=bible.teenagers",
                AppUtils.INSTANCE.getPreferences(home).getString("installReferer", null));
    }
}
