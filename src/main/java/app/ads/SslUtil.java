/*
 * Creates the Volley request queue. It uses the application context when none is given and returns
 * null if neither exists. From API 25 the default queue is used. Older versions get a queue whose
 * HTTPS connections check servers against two certificates read from raw resources. Any failure
 * while building that queue is reported to Crashlytics, and the default queue is returned instead.
 */
package app.ads;

import android.content.Context;
import android.os.Build;

import bible.teenagers.BibleApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.res2.ResIdsB;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public abstract class SslUtil {
    public static RequestQueue createStack(Context context){
        if(context == null) context = BibleApplication.getAppContext();
        if(context == null) return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return Volley.newRequestQueue(context);
        } else {
            // Older devices lack the bundled root certificates, so trust them explicitly
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null sets up an empty store, which has to happen before any
                // certificate entry can be added.
                keyStore.load(null, null);

                // try-with-resources closes each resource stream, even when parsing fails.
                try (InputStream caIsrg = context.getResources().openRawResource(ResIdsB.isrg)) {
                    Certificate ca = cf.generateCertificate(caIsrg);
                    keyStore.setCertificateEntry("isrg", ca);
                }
                try (InputStream caRoot = context.getResources().openRawResource(ResIdsB.r3)) {
                    Certificate ca3 = cf.generateCertificate(caRoot);
                    keyStore.setCertificateEntry("r3", ca3);
                }

                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);

                trustManagerFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // Trust managers built from this store accept only certificate chains that end in
                // the two certificates added above.
                trustManagerFactory.init(keyStore);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);

                // The null argument means HurlStack rewrites no URLs, so only the socket factory
                // changes.
                return Volley.newRequestQueue(context, new HurlStack(
                         null,
                        sslContext.getSocketFactory()
                ));
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return Volley.newRequestQueue(context);
            }
        }
    }
}
