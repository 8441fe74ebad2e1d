package tools;

import android.content.Context;

import app.ads.AppUtils;
import app.download.UpdateDownloader;
import bible.teenagers.BibleApplication;

/** Resumes a module download that waited for the storage permission. */
public enum Exporter {
    INSTANCE;

    /** code is the module whose download asked for the permission. */
    public void export(String code) {
        Context context = BibleApplication.getAppContext();
        if (context == null || code == null || code.isEmpty()) {
            return;
        }
        UpdateDownloader.INSTANCE.saveAndExtract(context, AppUtils.INSTANCE.getPreferences(context), code);
    }
}
