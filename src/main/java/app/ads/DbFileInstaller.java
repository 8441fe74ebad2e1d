/*
 * Copies the app's ZIP assets into a temp folder under the files path, checks one archive's MD5
 * when a checksum resource is set, then extracts the password-protected entries into the files
 * path while reporting percentages to a ProgressListener. countEntries runs before extraction so
 * progress has a denominator, and it uses the same name filter as the extraction loop.
 * copyAssetToFile and deleteDirectory log their failures to Crashlytics instead of throwing. A
 * version code is written to preferences only when no archive failed. The temp folder is removed
 * on a background executor ten seconds after prepareDatabase leaves its try block.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import bible.teenagers.BibleApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.res2.ResIdsC;

import app.ads2.AppUtils;

import net.lingala.zip4j.model.FileHeader;

import net.lingala.zip4j.ZipFile;

import listener.ProgressListener;

public enum DbFileInstaller {
    INSTANCE;

    /**
     * These are two different AppUtils singletons: this one from app.ads supplies the asset list,
     * the key, preferences and the Realm cache reset, while the app.ads2 one below does the MD5
     * check and the version code.
     */
    private final app.ads.AppUtils settings = app.ads.AppUtils.INSTANCE;
    private final AppUtils dataHelper = AppUtils.INSTANCE;

    // Geçici dizini sil ve executor'ı kapat
    private void deleteTempAndShutdown(File tempDir, ScheduledExecutorService executor) {
        deleteDirectory(tempDir);
        // This runs inside the scheduled task itself, and no other work is queued on the executor,
        // so shutdown lets its single worker thread end once this task returns.
        executor.shutdown();
    }

    // Dizindeki dosyaları ve dizinin kendisini sil
    private void deleteDirectory(File dir) {
        try {
            if (dir != null && dir.exists()) {
                // listFiles can return null, so an empty array stands in. Only direct children are
                // deleted; a non-empty subfolder fails to delete, that failure is logged, and the
                // parent delete then fails too.
                for (File f : dir.listFiles() != null ? dir.listFiles() : new File[0]) {
                    if (!f.delete()) {
                        FirebaseCrashlytics.getInstance().log("Can't delete temp file: " + f.getAbsolutePath());
                    }
                }
                if (!dir.delete()) {
                    FirebaseCrashlytics.getInstance().log("Can't delete temp dir: " + dir.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Asset dosyasını hedef dosyaya kopyala
    private void copyAssetToFile(Context ctx, String assetName, File destFile) {
        // With no context nothing is written, so the later checksum test or archive validity test
        // is what notices the missing file.
        if (ctx == null)
            return;
        // 64 KB tampon
        byte[] buf = new byte[64 * 1024];
        // On API 26 and later the NIO stream is used, otherwise a FileOutputStream; both create or
        // overwrite destFile.
        try (InputStream in = ctx.getAssets().open(assetName);
                OutputStream out = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Files.newOutputStream(destFile.toPath())
                        : new FileOutputStream(destFile)) {
            int len;
            // read returns -1 at end of stream, and the last chunk may be shorter than the buffer,
            // so only len bytes are written each time.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        } catch (IOException e) {
            // The failure is not passed to the caller; prepareDatabase carries on with whatever
            // file exists.
            Analytics.INSTANCE.logAction("DB Helper", "Copy db file", "Error: " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Çıkarılacak dosya sayısını say; hata olursa veya hiç yoksa 1
    private int countEntries(File tempDir, List<String> zipAssets) {
        // total is assigned only after every archive has been read, so one bad archive discards
        // all counts. For example, archives with 30 and 10 qualifying entries give 40, but a
        // missing second archive gives 0, which becomes 1.
        int total = 0;
        try {
            int count = 0;
            for (String asset : zipAssets) {
                File zipFile = new File(tempDir, asset);
                // No password is passed here, because only the entry headers are read.
                try (ZipFile zipArchive = new ZipFile(zipFile)) {
                    List<FileHeader> headers = zipArchive.getFileHeaders();
                    for (FileHeader h : headers) {
                        if (h.isDirectory())
                            continue;
                        String name = h.getFileName();
                        if (!name.contains("user") && !name.contains("zip")) {
                            count++;
                        }
                    }
                }
            }
            total = count;
        } catch (Exception ignored) {
        }
        // The minimum of 1 keeps the percentage divisions in prepareDatabase from dividing by
        // zero.
        return Math.max(total, 1);
    }

    // ZIP asset'lerini kopyala, doğrula ve çıkar
    public void prepareDatabase(ProgressListener progress) {
        // This returns before the try block, so no temp folder is made and no deletion is
        // scheduled.
        if (BibleApplication.darkTheme) {
            if (progress != null)
                progress.onSkipped();
            return;
        }
        Context ctx = BibleApplication.getAppContext();
        String rootPath = BibleApplication.getFilesPath();
        // A trailing slash is added so that "temp" and the extracted entry paths join under the
        // files folder.
        if (!rootPath.endsWith("/"))
            rootPath += "/";
        File tempDir = new File(rootPath + "temp");

        try {
            if (!tempDir.exists()) {
                // The return here is inside the try block, so the finally block still schedules
                // cleanup.
                if (!tempDir.mkdirs()) {
                    String msg = "Can't create temp directory: " + tempDir.getAbsolutePath();
                    if (progress != null)
                        progress.onError(msg);
                    FirebaseCrashlytics.getInstance().log(msg);
                    return;
                }
            }

            // ZIP asset'lerini geçici dizine kopyala
            List<String> zipAssets = settings.listZipAssets(ctx);
            for (String z : zipAssets) {
                copyAssetToFile(ctx, z, new File(tempDir, z));
            }

            // Beklenen ZIP checksum'u
            String expected = ctx.getString(ResIdsC.zipChecksum);
            // Checksum boşsa doğrulama atlanır
            if (!expected.isEmpty()) {
                // Only the archive named after the package plus ".zip" is checksummed; any other
                // listed archive is extracted unchecked.
                String zipName = ctx.getPackageName() + ".zip";
                File zipFile = new File(tempDir, zipName);
                if (!zipFile.exists()) {
                    String msg = "Zip file not found: " + zipName;
                    if (progress != null)
                        progress.onError(msg);
                    FirebaseCrashlytics.getInstance().log(msg);
                    return;
                }
                // On a mismatch the archive is deleted and extraction never starts.
                if (!dataHelper.verifyMd5Checksum(zipFile, expected)) {
                    String msg = "ZIP checksum mismatch: " + zipName;
                    FirebaseCrashlytics.getInstance().log(msg);
                    zipFile.delete();
                    if (progress != null)
                        progress.onError("Checksum verification failed");
                    return;
                }
            }
            int totalEntries = countEntries(tempDir, zipAssets);
            int processedEntries = 0;
            boolean extractFailed = false;

            // ZIP şifresi
            char[] fPass = settings.decodeToUtf8(settings.buildDecryptionKey()).toCharArray();

            for (String asset : zipAssets) {
                if (progress != null) {
                    // This is the progress before each archive. With 40 entries in total, the
                    // second archive starts at 30*100/40 = 75.
                    int percent = (processedEntries * 100) / totalEntries;
                    progress.onProgress(percent, ctx.getString(ResIdsC.msgPreparing));
                }

                File zipFile = new File(tempDir, asset);
                // isValidZipFile guards against a truncated or failed copy, and it throws into the
                // per-archive catch below.
                try (ZipFile zipArchive = new ZipFile(zipFile, fPass)) {
                    if (!zipArchive.isValidZipFile())
                        throw new IOException("Corrupted file: " + asset);
                    List<FileHeader> headers = zipArchive.getFileHeaders();
                    for (FileHeader h : headers) {
                        String name = h.getFileName();
                        if (h.isDirectory())
                            continue;
                        if (!name.contains("user") && !name.contains("zip")) {
                            // Each entry keeps its path inside the archive, relative to rootPath.
                            zipArchive.extractFile(h, rootPath);
                            processedEntries++;
                            if (progress != null) {
                                int percent = (processedEntries * 100) / totalEntries;
                                progress.onProgress(percent, ctx.getString(ResIdsC.msgExtracting));
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (progress != null)
                        progress.onError(e.getMessage());
                    extractFailed = true;
                    continue;
                }
            }

            // Reached even after per-asset failures; the version code is stored only when every archive extracted.
            SharedPreferences prefs = settings.getPreferences(ctx);
            // The Realm cache is cleared below even after a failed archive; only the stored
            // version code depends on extractFailed.
            if (prefs != null && !extractFailed)
                prefs.edit().putInt("ithoseProfane", dataHelper.getAppVersionCode(ctx)).apply();
            settings.clearRealmCache();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (progress != null)
                progress.onError(e.getMessage());
        } finally {
            try {
                // A new single-thread executor is made on each call, and the task it runs shuts
                // that executor down after deleting the folder.
                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(() -> deleteTempAndShutdown(tempDir, executor), 10, TimeUnit.SECONDS); // 10 sn gecikme
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }
}
