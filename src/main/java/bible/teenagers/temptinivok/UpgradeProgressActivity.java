/*
 * Shows the progress of an upgrade run by BibleRepository, which gets this activity as its
 * ProgressListener. onCreate starts the upgrade on a new thread. The status, progress and
 * completion callbacks are each posted to a main-looper handler, and the posted code changes views
 * only while the activity is alive. Completion sets two BibleApplication flags, shows a finished
 * message and closes the screen; onDestroy drops any posts still queued.
 */
package bible.teenagers.temptinivok;

import app.ads.Analytics;
import app.ads.AppUtils;
import app.ads.BibleRepository;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import listener.ProgressListener;

import bible.teenagers.BibleApplication;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import app.res2.BaseActivity;
import base.Ids;
import base.Layouts;
import base.Strings;

public class UpgradeProgressActivity extends
		BaseActivity implements ProgressListener {
	private TextView percentText;

	private TextView statusText;

	private LinearProgressIndicator progressBar;

	/**
	 * Null when Analytics.INSTANCE is not set, which is why onCreate checks it before tracking.
	 */
	public final Analytics tracker = Analytics.INSTANCE;

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Shows the status_prefix string, a space and then the status.
	 */
	private void showStatusMessage(String status) {
		if (!isFinishing() && !isDestroyed()) {
			String message = getResources()
					.getString(Strings.status_prefix) + " " + status;
			statusText.setText(message);
		}
	}

	private void registerDownloadListener() {
		BibleRepository.INSTANCE.startUpgrade(this);
	}

	/**
	 * For example, 42 and "Copying" set the bar to 42, the percent label to "42%" and the status
	 * text to "Copying".
	 */
	private void updateProgress(
			int progress,
			String status
	) {
		if (!isFinishing() && !isDestroyed()) {
			progressBar.setProgress(progress);

			String percent = progress + "%";
			percentText.setText(percent);

			statusText.setText(status);
		}
	}

	/**
	 * The two flags are set even when the activity is already finishing; only the message and
	 * finish are guarded.
	 */
	private void onDownloadComplete() {
		BibleApplication.stopped = false;
		BibleApplication.darkTheme = true;

		if (!isFinishing() && !isDestroyed()) {
			String doneMessage =
					getString(Strings.upgrade_complete) +
							"\n\n" +
							getString(Strings.upgrade_restart_note);
			statusText.setText(doneMessage);

			AppUtils.INSTANCE.finishSafely(this);
		}
	}

	/**
	 * Callbacks may come from the worker thread that started the upgrade, so each one is posted to
	 * the main looper before any view is touched.
	 */
	@Override
	public void onStatus(String message) {
		handler.post(() ->
				showStatusMessage(message));
	}

	@Override
	public void onProgress(
			int percent,
			String status
	) {
		handler.post(() ->
				updateProgress(percent, status));
	}

	@Override
	public void onComplete() {
		handler.post(this::onDownloadComplete);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(Layouts.activity_upgrade_progress);

		progressBar = findViewById(Ids.progress_indicator);

		statusText = findViewById(Ids.status_text);

		percentText = findViewById(Ids.percent_text);

		if (tracker != null) {
			tracker.trackScreen(this, "UpgradeProgress");
		}

		// startUpgrade is called off the main thread.
		new Thread(this::registerDownloadListener)
				.start();
	}

	@Override
	protected void onDestroy() {
		// Clears queued status, progress and completion posts so none of them runs after the
		// activity is destroyed.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}
}
