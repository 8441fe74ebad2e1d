/*
 * A background task that asks the server for the bibles list and stores it. runInBackground calls
 * fetchBibles with the application context. fetchBibles POSTs to the server URL plus
 * "F/bibles.json" with a Basic Authorization header and a "from" form field, and Volley calls the
 * listener later. A good response saves the "bibles" value under a preference key, moves
 * BibleApplication.lastPackageEventMillis 12 hours ahead and asks an existing SettingsFragment to
 * reload. Failures are reported and change nothing.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;

import bible.teenagers.BibleApplication;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.module.SettingsFragment;
import app.res2.ResIdsC;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BiblesDownloader extends BackgroundTask {
	private SharedPreferences prefs;
	private final AppUtils resources = AppUtils.INSTANCE;
	private final Analytics analytics = Analytics.INSTANCE;
	private final app.ads2.AppUtils sslAnalytics = app.ads2.AppUtils.INSTANCE;

	private void fetchBibles(Context context){
		if (context == null) return;
		// Kept in the field so the response listener, which runs later, can write to it.
		prefs = AppUtils.INSTANCE.getPreferences(context);
		String authString = resources.buildEncodedPayload();
		// Without a network the task ends here and nothing is queued.
		if(!sslAnalytics.isNetworkAvailable(context)) return;
		String url = context.getResources().getString(ResIdsC.server_url) + "F/bibles.json";
		Request<String> stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				handleResponse(response);
			}

			public void handleResponse(String response) {
				String bibles = extractBibles(response);
				// A failed parse gives null, which leaves the saved key and the schedule untouched.
				if (bibles == null) return;
				// 12 * 60 * 60 * 1000 is 43,200,000 ms, so the stored time is now plus 12 hours.
				BibleApplication.lastPackageEventMillis = new Date().getTime() + (12 * 60 * 60 * 1000);
				if(prefs != null) prefs.edit().putString("pfdjsBcami", bibles).apply();
				SettingsFragment settings = SettingsFragment.getInstance();
				if (settings != null) settings.loadBibles(context);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				FirebaseCrashlytics.getInstance().recordException(error);
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// The package name is hashed with HashUtil.md5, and that hex text is encoded by
				// PayloadEncoder. If the hash is null or the encoding throws, the field is left
				// out.
				String packageName = HashUtil.md5(context.getPackageName());
				Map<String, String> params = new HashMap<>();
				if(packageName != null){
					try {
						params.put("from", PayloadEncoder.encode(packageName.getBytes(StandardCharsets.UTF_8)));
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().recordException(e);
					}
				}
				return params;
			}

			@Override
			public Map<String, String> getHeaders() {
				Map<String, String> params = new HashMap<>();
				params.put("Authorization", "Basic " + authString);
				return params;
			}
		};

		// Starts with a 20-second timeout and allows two retries, so there are up to three
		// attempts.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 2, 1f));
		// The tag lets every pending request from this class be cancelled through the queue.
		stringRequest.setTag(BiblesDownloader.class);
		stringRequest.setShouldCache(false);
		RequestQueue rQueue = BibleApplication.getRequestQueue();
		// If no queue exists, the request is dropped without any error.
		if(rQueue != null){
			rQueue.add(stringRequest);
		}
	}

	private String extractBibles(String response){
		String biblie  = null;
		JSONObject j;
		try {
			j = new JSONObject(response);

			// A parse error, an empty object or a missing "bibles" key all give null.
			// String.valueOf turns a nested object or array into its JSON text.
			if (j.length() != 0) {
				JSONObject jCustomer;
				try {
					jCustomer =  j;
					biblie = String.valueOf(jCustomer.get("bibles"));
				} catch (JSONException e) {
					analytics.logAction("Save biblie", "Parse json biblie", "Error: " + e);
					FirebaseCrashlytics.getInstance().recordException(e);
				}
			}
		} catch (JSONException e) {
			analytics.logAction("Save bibles", "Parse json bibles", "Error: " + e);
			FirebaseCrashlytics.getInstance().recordException(e);
		}
		return biblie;
	}

	@Override
	protected Object doInBackground(Object o) {
		return runInBackground((Void) o);
	}

	@Override
	protected void onPostExecute(Object o) {
		onFinished((Void) o);
	}

	protected Void runInBackground(Void args) {
		fetchBibles(BibleApplication.getAppContext());
		return null;
	}

	protected void onFinished(Void result) {
		cancel();
	}
}
