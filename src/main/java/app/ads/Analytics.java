/*
 * Sends app events to Firebase Analytics through one shared enum instance. init must run first,
 * because until it sets firebaseAnalytics every logging method returns without logging. logEvent
 * and logAction clean up the event name and cap action and label at 100 characters. trackScreen
 * moves to the UI thread to log a screen_view, and logAdEvent builds its own parameters and an
 * event name taken from the ad id.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public enum Analytics {
	INSTANCE;

	private FirebaseAnalytics firebaseAnalytics;

	private String truncate(String value, int length) {
		if (value == null) return "";
		return value.length() > length ? value.substring(0, length) : value;
	}

	/**
	 * Reduces a name to lowercase letters, digits and single underscores. Example: "My Event!!"
	 * becomes "my event!!", then "my_event__", then "my_event_", then "my_event". "2nd try" gets
	 * the prefix and becomes "event_2nd_try", while "!!!" shrinks to nothing and yields
	 * "custom_event".
	 */
	private String sanitizeEventName(String eventName) {
		if (eventName == null) {
			return "unnamed_event";
		}

		eventName = eventName.toLowerCase();
		String sanitized = eventName.replaceAll("[^a-z0-9_]", "_");
		sanitized = sanitized.replaceAll("_{2,}", "_");
		sanitized = sanitized.replaceAll("^_|_$", "");

		if (sanitized.matches("^[0-9].*")) {
			sanitized = "event_" + sanitized;
		}

		if (sanitized.length() > 40) {
			sanitized = sanitized.substring(0, 40);
		}

		if (sanitized.isEmpty()) {
			return "custom_event";
		}

		return sanitized;
	}

	private void logScreenView(Activity activity, String screenName) {
		// Checked again because this runs later on the UI thread, and the activity may have begun
		// finishing since trackScreen checked it.
		if (!activity.isFinishing()) {
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
			params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getSimpleName());
			firebaseAnalytics.logEvent("screen_view", params);
		}
	}

	public void logEvent(String eventName, String action, String label) {
		if (firebaseAnalytics == null) return;
		String sanitizedEventName = sanitizeEventName(eventName);
		Bundle params = new Bundle();
		if (action != null && !action.isEmpty()) {
			params.putString("action", truncate(action, 100));
		}
		if (label != null && !label.isEmpty()) {
			params.putString("label", truncate(label, 100));
		}
		firebaseAnalytics.logEvent(sanitizedEventName, params);
	}

	public void trackScreen(Activity activity, String screenName) {
		if (firebaseAnalytics == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
			return;
		}

		activity.runOnUiThread(() -> {
			logScreenView(activity, screenName);
		});
	}

	public void logAction(String eventName, String action, String label) {
		if (firebaseAnalytics == null) return;

		logEvent(eventName, action, label);
	}

	public void logAdEvent(String adType, String adId, String adPlatform, int errorCode, String errorMsg, Bundle extras) {
		if (firebaseAnalytics == null) return;

		Bundle params = new Bundle();

		params.putString("ad_format", adType);
		params.putString("ad_platform", adPlatform);

		if (errorCode != 0) {
			params.putInt("error_code", errorCode);
		}

		if (errorMsg != null && !errorMsg.isEmpty()) {
			params.putString("error_message", truncate(errorMsg, 100));
		}

		params.putString("action", adId);

		// Extras are added last, so any key they share with the values set above, such as action,
		// replaces them.
		if (extras != null) {
			params.putAll(extras);
		}

		// This name is built from adId alone and does not pass through sanitizeEventName, so an id
		// of "Loaded" logs "ad_loaded".
		String eventName = "ad_" + (adId != null ? adId.toLowerCase() : "unknown");

		firebaseAnalytics.logEvent(eventName, params);
	}

	public void init(Context context) {
		firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		firebaseAnalytics.setAnalyticsCollectionEnabled(true);
	}
}
