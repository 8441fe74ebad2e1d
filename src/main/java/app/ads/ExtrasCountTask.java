/*
 * Counts the ExtraTextEntity rows in each extras Realm file on a worker thread and stores a
 * summary in shared preferences. The Realm key is derived once from RealmManager's key and a key
 * built by AppUtils. Each name from listExtrasRealmNames is then opened as "<name>.extras" and
 * counted. The task cancels its executor when done, so an instance runs once.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import bible.teenagers.BibleApplication;
import bible.teenagers.database.RealmManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

import model.ExtraTextEntity;

public class ExtrasCountTask extends BackgroundTask {

    private void saveExtrasCount() {
        AppUtils appHelper = AppUtils.INSTANCE;
        RealmManager fileHelper = RealmManager.INSTANCE;
        final Context context = BibleApplication.getAppContext();
        final SharedPreferences sharedPref = appHelper.getPreferences(context);
        StringBuilder extrasCountInfo = new StringBuilder();
        List<String> realmNames = appHelper.listExtrasRealmNames();
        String fileFuncKey = fileHelper.getEncryptionKey();
        String key = appHelper.buildDecryptionKey();
        String encryptedKey = appHelper.decodeToUtf8(key);
        String realmKey = appHelper.decryptRc4(fileFuncKey, encryptedKey);
        if (!realmNames.isEmpty()) {
            for (String eachName : realmNames) {
                // openRealm sits outside the try, so an exception here ends the whole loop and is
                // recorded by BackgroundTask.
                RealmConfiguration realmConfig = fileHelper.openRealm(realmKey, context, eachName + ".extras");
                Realm realm = null;
                try {
                    realm = Realm.getInstance(realmConfig);
                    try {
                        // A failed count skips this name, but the realm is still closed in
                        // finally.
                        long extraTextCount = realm.where(ExtraTextEntity.class).count();
                        extrasCountInfo.append(eachName);
                        extrasCountInfo.append(";");
                        extrasCountInfo.append(extraTextCount);
                        extrasCountInfo.append("|");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } finally {
                    if (realm != null && !realm.isClosed()) {
                        realm.close();
                    }
                }
            }
            // Drops the trailing "|" and appends the total number of names, counted or not.
            // Example: names a and b with 3 and 0 rows give "a;3|b;0@2"; if b fails to open, the
            // result is "a;3@2". If none could be counted, nothing is stored.
            int length = extrasCountInfo.length();
            if (length > 0) {
                extrasCountInfo.deleteCharAt(length - 1);
                extrasCountInfo.append("@").append(realmNames.size());
                if (sharedPref != null)
                    sharedPref.edit().putString("dableNqkfd", extrasCountInfo.toString()).apply();
            }
        }
    }

    @Override
    protected Object doInBackground(final Object param) {
        return runInBackground((Void) param);
    }

    @Override
    protected void onPostExecute(final Object result) {
        onFinished((Void) result);
    }

    protected Void runInBackground(Void param) {
        saveExtrasCount();
        return null;
    }

    protected void onFinished(Void result) {
        cancel();
    }

}
