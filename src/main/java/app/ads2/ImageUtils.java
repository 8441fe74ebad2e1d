package app.ads2;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import bible.teenagers.BibleApplication;

/**
 * Background images of the verse screens and notifications, each known by its number n: the
 * drawables "<package>_img_<n>" and the images downloaded into the files dir as
 * "<package>_img_<n>.nomedia". Also captures a view and saves it as a JPEG to share.
 */
public enum ImageUtils {
    INSTANCE;

    private static final int MAX_DRAWABLES = 100;
    private static final String FILE_SUFFIX = ".nomedia";
    private static final int PLACEHOLDER_COLOR = 0xFF37474F;
    private static final String RESOURCE_PREFIX = ContentResolver.SCHEME_ANDROID_RESOURCE + "://";

    private volatile List<Integer> imageIds;
    private final Random random = new Random();

    /** Forgets the list of images, so a newly downloaded one is found. */
    public void clearCache() {
        imageIds = null;
    }

    /** The number of a random background image, or 0 when there is none. */
    public int randomBackgroundId(Context context) {
        List<Integer> ids = getImageIds(context);
        if (ids.isEmpty()) return 0;
        return ids.get(random.nextInt(ids.size()));
    }

    /** The image as a drawable, or a plain placeholder when there is none. */
    public Drawable getBackground(Context context, int id) {
        Bitmap bitmap = loadBitmap(getBackgroundPath(context, id));
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : new ColorDrawable(PLACEHOLDER_COLOR);
    }

    /** An android.resource URI for a drawable, the file's path for a download, else null. */
    public String getBackgroundPath(Context context, int id) {
        if (context == null) return null;
        int resId = getDrawableId(context, id);
        if (resId != 0) return RESOURCE_PREFIX + context.getPackageName() + "/" + resId;
        File file = new File(context.getFilesDir(), getPrefix(context) + id + FILE_SUFFIX);
        return file.isFile() ? file.getAbsolutePath() : null;
    }

    public Bitmap loadBitmap(String path) {
        if (path == null) return null;
        try {
            if (path.startsWith(RESOURCE_PREFIX)) {
                Context context = BibleApplication.getAppContext();
                if (context == null) return null;
                int resId = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                return BitmapFactory.decodeResource(context.getResources(), resId);
            }
            return BitmapFactory.decodeFile(path);
        } catch (Exception | OutOfMemoryError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /** The view as drawn on screen, or null before it is laid out. */
    public Bitmap captureView(View view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Saves the bitmap as "<fileName>.jpg" and returns its FileProvider URI. With publicCopy it goes
     * to the Pictures folder (on API 28 and below the shared one, which needs the storage
     * permission), in the sub-folder folder if given; otherwise, or when that fails, to the cache.
     */
    public Uri saveShareImage(Context context, Bitmap bitmap, boolean publicCopy, String title, String description, String fileName, String folder) {
        if (context == null || bitmap == null) return null;
        String name = (fileName == null || fileName.isEmpty() ? "share" : fileName) + ".jpg";
        File file = null;
        if (publicCopy) {
            File pictures = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                    ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    : context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (pictures != null) file = writeJpeg(bitmap, new File(folder == null || folder.isEmpty() ? pictures : new File(pictures, folder), name));
        }
        if (file == null) file = writeJpeg(bitmap, new File(new File(context.getCacheDir(), "images"), name));
        if (file == null) return null;
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    private File writeJpeg(Bitmap bitmap, File file) {
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) return null;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? file : null;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    private List<Integer> getImageIds(Context context) {
        List<Integer> ids = imageIds;
        if (ids != null) return ids;
        if (context == null) context = BibleApplication.getAppContext();
        if (context == null) return new ArrayList<>();
        ids = new ArrayList<>();
        for (int n = 1; n <= MAX_DRAWABLES; n++) {
            if (getDrawableId(context, n) != 0) ids.add(n);
        }
        String prefix = getPrefix(context);
        String[] files = context.getFilesDir().list();
        if (files != null) {
            for (String file : files) {
                if (!file.startsWith(prefix) || !file.endsWith(FILE_SUFFIX)) continue;
                try {
                    int n = Integer.parseInt(file.substring(prefix.length(), file.length() - FILE_SUFFIX.length()));
                    if (n > 0 && !ids.contains(n)) ids.add(n);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        imageIds = ids;
        return ids;
    }

    private int getDrawableId(Context context, int id) {
        return context.getResources().getIdentifier(getPrefix(context) + id, "drawable", context.getPackageName());
    }

    private String getPrefix(Context context) {
        return context.getPackageName().replace(".", "_") + "_img_";
    }
}
