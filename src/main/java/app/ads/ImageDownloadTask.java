/*
 * Downloads new images announced by the server and saves them in the app's private files
 * directory. On the worker thread, fetchImageList posts a request carrying the key and package
 * name. The response is handled on a new thread, where findNewImages keeps names with no matching
 * drawable or file and enqueueImageRequests queues up to maxImages downloads. saveBitmapFile
 * writes each downloaded bitmap on yet another thread. onFinished cancels the executor as soon as
 * the list request is queued, while Volley's threads and the spawned threads carry on.
 */
package app.ads;

import android.content.Context;
import android.graphics.Bitmap;

import bible.teenagers.BibleApplication;
import bible.teenagers.database.RealmManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.ads2.ImageUtils;
import app.ads2.AppUtils;
import app.res2.AppStrings;

public class ImageDownloadTask extends BackgroundTask {

    private static RequestQueue requestQueue;

    /**
     * Upper bound on image downloads per run: 1 for a single-image task, else 2.
     */
    private final int maxImages;
    private final Context context;
    private final app.ads.AppUtils appHelper = app.ads.AppUtils.INSTANCE;
    private final Analytics errorReporter = Analytics.INSTANCE;
    private final app.ads2.AppUtils storage = app.ads2.AppUtils.INSTANCE;

    public ImageDownloadTask(Context context, boolean singleImage) {
        this.context = context;
        this.maxImages = singleImage ? 1 : 2;
    }

    private void fetchImageList(final Context context) {
        if (context == null || !storage.isNetworkAvailable(context))
            return;
        String serverUrl = context.getResources().getString(AppStrings.serverUrl) + "push/img/";
        Request<String> request = new StringRequest(Request.Method.POST, serverUrl, new Response.Listener<String>() {

            private void processResponse(Context context, String responseData) {
                try {
                    // Treats each character of the response as one ISO-8859-1 byte and decodes
                    // those bytes as UTF-8, so multi-byte text read as Latin-1 comes out
                    // correctly.
                    String content = URLDecoder.decode(URLEncoder.encode(responseData, "iso8859-1"), "UTF-8");
                    ArrayList<String> imageNames = findNewImages(context, content);
                    enqueueImageRequests(context, imageNames);
                } catch (UnsupportedEncodingException e) {
                    errorReporter.logAction("Save img", "Find img", "Error: " + e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onResponse(final String response) {
                // Volley delivers responses on the main thread, so parsing and the file checks
                // move to a separate thread.
                new Thread(() -> processResponse(context, response)).start();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                FirebaseCrashlytics.getInstance().recordException(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                RealmManager fileHelper = RealmManager.INSTANCE;
                String key = fileHelper.getEncryptionKey();
                params.put("request", key);
                String pkName = context.getPackageName();
                params.put("from", pkName);
                return params;
            }
        };
        // Sets a 20 s timeout and two retries, with a backoff multiplier of 1 so the timeout does
        // not grow between attempts.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 2, 1.0f));
        request.setTag(ImageDownloadTask.class);
        request.setShouldCache(false);
        RequestQueue queue = BibleApplication.getRequestQueue();
        requestQueue = queue;
        // With no queue, the request is dropped without any report.
        if (queue != null) queue.add(request);
    }

    private ImageRequest createImageRequest(final Context context, final String url) {
        if (context == null)
            return null;
        final ImageDownloadTask self = this;
        // Images are decoded to at most 540 px per side in child mode, else 1080 px, in RGB_565,
        // which uses two bytes per pixel and has no alpha.
        int mSize = BibleApplication.childMode ? 540 : 1080;
        return new ImageRequest(url, new Response.Listener<Bitmap>() {

            private void saveBitmap(Context context, Bitmap bitmap, String imgName) {
                self.saveBitmapFile(context, bitmap, imgName);
            }

            @Override
            public void onResponse(final Bitmap response) {
                // Uses the last path segment as the file name, so ".../push/img/img_7.jpg" gives
                // "img_7.jpg".
                String imgName = url.substring(url.lastIndexOf('/') + 1);
                new Thread(() -> saveBitmap(context, response, imgName)).start();
            }

        }, mSize, mSize, null, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                FirebaseCrashlytics.getInstance().recordException(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                RealmManager fileHelper = RealmManager.INSTANCE;
                String key = fileHelper.getEncryptionKey();
                params.put("request", key);
                String pkName = context.getPackageName();
                params.put("from", pkName);
                return params;
            }

        };
    }

    private void enqueueImageRequests(Context context, ArrayList<String> imageNames) {
        if (context == null || !storage.isNetworkAvailable(context))
            return;
        requestQueue = BibleApplication.getRequestQueue();
        int order = 1;
        for (String eachName : imageNames) {
            // order counts only non-empty names. With maxImages 2 and names img_1, "", img_2,
            // img_3, the first and third are queued and the rest skipped.
            if (eachName != null && !eachName.isEmpty() && order <= maxImages) {
                String serverUrl = context.getResources().getString(AppStrings.serverUrl) + "push/img/" + eachName + ".jpg";
                Request<Bitmap> request = createImageRequest(context, serverUrl);
                if (request != null) {
                    request.setTag(ImageDownloadTask.class);
                    if (requestQueue != null) requestQueue.add(request);
                }
                order++;
            }
        }
    }

    private void saveBitmapFile(Context context, Bitmap bitmap, String imgName) {
        if (context == null)
            return;
        // An empty name becomes "img_N.nomedia", with N from randomBetween(1000, 5000).
        if (imgName.isEmpty())
            imgName = "img_" + appHelper.randomBetween(1000, 5000) + ".nomedia";
        // Every "jpg" in the name becomes "nomedia" and a fixed prefix is added, so "img_7.jpg"
        // becomes the prefix plus "img_7.nomedia".
        imgName = imgName.replace("jpg", "nomedia");
        imgName = "bible_teenagers_" + imgName;
        // Skips the write when a drawable or a stored file already exists under this name.
        if (appHelper.hasDrawableResource(context, imgName) || storage.hasFile(context, imgName + ".jpg") || storage.hasFile(context, imgName + ".nomedia"))
            return;
        OutputStream output;
        try {
            output = context.openFileOutput(imgName, Context.MODE_PRIVATE);
            if (output != null) {
                // Stored as JPEG at quality 85 with MODE_PRIVATE, which replaces any file of the
                // same name. The ImageUtils cache is cleared after each write.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
                output.close();
                ImageUtils.INSTANCE.clearCache();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            errorReporter.logAction("Save img", "Save img", "Error: " + e);
        }
    }

    @Override
    protected Object doInBackground(final Object param) {
        return fetchImages((Void) param);
    }

    @Override
    protected void onPostExecute(final Object result) {
        onFinished((Void) result);
    }

    protected Void fetchImages(Void unused) {
        fetchImageList(context);
        return null;
    }

    /**
     * Returns the names to download, each "img_" plus one entry of the comma-separated "img"
     * value. An entry f is new only when there is no drawable named after the package (dots as
     * underscores) plus "_img_" + f, and no file of that name with .jpg or .nomedia. For package
     * a.b and entry 7, it checks a_b_img_7 and returns img_7. Unparsable or empty JSON yields an
     * empty list.
     */
    public ArrayList<String> findNewImages(final Context context, final String dataContent) {
        final ArrayList<String> images = new ArrayList<>();
        final String filesDir[] = context.getFilesDir().list();
        Set<String> setFiles = new HashSet<>();
        if (filesDir != null)
            Collections.addAll(setFiles, filesDir);
        String imgs = null;
        try {
            JSONObject json = new JSONObject(dataContent);
            if (json.length() != 0) {
                try {
                    imgs = String.valueOf(json.get("img"));
                } catch (JSONException e) {
                    errorReporter.logAction("Save img", "Parse json img", "Error: " + e);
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (JSONException e) {
            errorReporter.logAction("Save img", "Parse json img", "Error: " + e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        if (imgs != null && !imgs.isEmpty()) {
            String array[] = imgs.split(",");
            String pathToImg = context.getPackageName().replace(".", "_") + "_img_";
            String assetImg;
            for (String file : array) {
                assetImg = pathToImg + file;
                String newAssetImg = "img_" + file;
                if (!appHelper.hasDrawableResource(context, assetImg)
                        && !setFiles.contains(assetImg + ".jpg") && !setFiles.contains(assetImg + ".nomedia")) {
                    images.add(newAssetImg);
                }
            }
        }
        return images;
    }

    protected void onFinished(Void result) {
        cancel();
    }

}
