/*
 * Builds a JSON registration record for a push token and posts it with Volley to a server URL
 * taken from a string resource. register starts a RegisterTask whose constructor launches a thread
 * for sendRegistration. That method reads purchase, ad and referrer values from private
 * preferences and gathers device and app details from app.ads2.AppUtils. It then queues the
 * request built by createRequest. Every request is tagged with PushRegistrar.class, and the queue
 * is kept in a static field, so cancelPending can cancel them all. The ResultCallback hears the
 * outcome: onSuccess with the response text, or onFailure with the error text.
 */
package bible.teenagers.gedalsofte;

import app.ads.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;

import messaging.ResultCallback;

import bible.teenagers.BibleApplication;
import bible.teenagers.R;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;


import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the push token together with app and device details to the push server.
 */
public enum PushRegistrar {
    INSTANCE;

    /**
     * Reassigned from BibleApplication on each registration, so cancelPending acts on the most
     * recently used queue. It stays null until the first registration runs.
     */
    private static RequestQueue queue;

    static RequestQueue getQueue() {
        return queue;
    }

    static void setQueue(RequestQueue value) {
        queue = value;
    }

    /**
     * Cancels by tag, which reaches every request this class has added to the queue, including
     * ones still retrying.
     */
    public void cancelPending() {
        if (queue != null) {
            queue.cancelAll(PushRegistrar.class);
        }
    }

    /**
     * Returns at once: the work runs on the thread started by the RegisterTask constructor, and
     * the result comes back only through the listener.
     */
    void register(String token, ResultCallback listener) {
        new RegisterTask(token, listener);
    }

    private static class RegisterTask {
        /**
         * Set from the HTTP status of each parsed response.
         */
        int responseCode;

        RegisterTask(final String token, final ResultCallback listener) {
            new Thread(() -> sendRegistration(token, listener)).start();
        }

        private JsonObjectRequest createRequest(
                final ResultCallback l,
                final String getUrl, JSONObject postParams) {

            // The endpoint is the server resource plus "push/" plus "api-user/". A resource value
            // S gives S + "push/api-user/".
            String REGISTRATION_URL = getUrl + "api-user/";

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                    REGISTRATION_URL,
                    postParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (null != response) {
                                // With the empty-body handling below, a 2xx response without a
                                // body arrives here as an empty object, so onSuccess receives
                                // "{}".
                                l.onSuccess(response.toString());
                            } else {
                                l.onSuccess("Volley Ok");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            l.onFailure(error.toString());
                            FirebaseCrashlytics.getInstance().recordException(error);
                        }
                    }) {
                @Override
                protected Response<JSONObject> parseNetworkResponse(
                        NetworkResponse response) {
                    // Volley calls this for successful HTTP responses before onResponse. An error
                    // status goes to the error listener instead.
                    responseCode = response.statusCode;
                    // An empty body is treated as an empty JSON object
                    if (null == response.data || response.data.length == 0) {
                        JSONObject vjson = new JSONObject();
                        return Response.success(vjson, HttpHeaderParser.parseCacheHeaders(response));
                    } else {
                        // A non-empty body is parsed as JSON. A body that is not valid JSON
                        // becomes a parse error and reaches onErrorResponse.
                        return super.parseNetworkResponse(response);
                    }
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<>();
                    // Sets the same content type as getBodyContentType, this time as an explicit
                    // request header.
                    params.put("Content-Type", "application/json; charset=utf-8");
                    return params;
                }
            };

            // Uses a 20 s initial timeout with up to two retries. Volley's default policy adds
            // timeout times multiplier on each retry, so with a multiplier of 1 the attempts wait
            // 20, 40 and 80 seconds.
            request.setRetryPolicy(new DefaultRetryPolicy(20000,
                    2,
                    1f));

            request.setTag(PushRegistrar.class);
            // Caching is off, so each registration reaches the server.
            request.setShouldCache(false);

            return request;
        }

        /**
         * Runs on the task's worker thread. If no application context exists, it returns without
         * calling the listener.
         */
        private void sendRegistration(final String token, final ResultCallback l) {
            app.ads2.AppUtils deviceInfo = app.ads2.AppUtils.INSTANCE;
            Context context = BibleApplication.getAppContext();
            if (context == null) {
                return;
            }
            AppUtils.INSTANCE.installProviderAsync(context);

            SharedPreferences preferences = context.getSharedPreferences("rdeclariPnhoq", Context.MODE_PRIVATE);
            String purchaseInfo = "";
            int doNotShowAds = 0;
            // These defaults are sent when no preferences are available or a key has never been
            // written: an empty purchase string, 0 for the ad flag and "*" for the referrer.
            String installReferrer = "*";

            if (null != preferences) {
                purchaseInfo = preferences.getString("purchaseInfo", "");
                doNotShowAds = preferences.getInt("removeAds", 0);
                installReferrer = preferences.getString("installReferer", "*");
            }

            String getUrl = "";
            getUrl = context.getResources().getString(R.string.ru_server_push) + "push/";

            JSONObject postParams = new JSONObject();
            try {
                postParams.put("gcm_regid", token);
                postParams.put("name", deviceInfo.getDeviceName());
                postParams.put("package", context.getPackageName());
                postParams.put("version", deviceInfo.getAndroidVersion());
                postParams.put("language", Locale.getDefault().toString());
                postParams.put("country", deviceInfo.getCountryCode(context));
                postParams.put("ver_code", deviceInfo.getAppVersionSetting(context));
                postParams.put("ver_name", deviceInfo.getVersionName(context));
                postParams.put("source", deviceInfo.getInstallerPackage(context));
                postParams.put("billing", purchaseInfo);
                // The numbers 1 to 5 passed to getShareTargetFlag are sent under the keys fb, tw,
                // ig, wa and ch in that order.
                postParams.put("fb", deviceInfo.getShareTargetFlag(1, context));
                postParams.put("tw", deviceInfo.getShareTargetFlag(2, context));
                postParams.put("ig", deviceInfo.getShareTargetFlag(3, context));
                postParams.put("wa", deviceInfo.getShareTargetFlag(4, context));
                postParams.put("ch", deviceInfo.getShareTargetFlag(5, context));
                postParams.put("ads", doNotShowAds);
                postParams.put("uid", deviceInfo.getOrCreateUserId(context));
                postParams.put("ref", installReferrer);
                // Booleans are sent as 1 or 0.
                postParams.put("debug", deviceInfo.isDebuggable(context) ? 1 : 0);
                postParams.put("emulator", deviceInfo.isEmulator(context) ? 1 : 0);

                JsonObjectRequest request = createRequest(l, getUrl, postParams);
                setQueue(BibleApplication.getRequestQueue());
                // With no queue, the request is not sent and the listener is not called.
                if (null != getQueue()) {
                    getQueue().add(request);
                }
            } catch (Exception e) {
                l.onFailure(e.toString());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
