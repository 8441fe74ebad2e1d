/*
 * Builds and shows two dialogs from the enum singleton: a rating prompt and a confirmation for
 * opening or downloading an entry. The rating dialog records the user's answer in the preferences
 * from app.ads.AppUtils. When the user agrees, it hands off to launchReview, which tries the
 * in-app review and falls back to the store page. The download dialog describes the entry using a
 * local text file or saved entry fields. On confirmation it starts a local book install, calls
 * RealmManager.applyLanguageChoice, or starts a download, registering receivers on the hosting
 * activity first.
 */
package app.ads2;

import app.ads.Analytics;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bible.teenagers.BibleApplication;
import bible.teenagers.database.RealmManager;

import app.books.BookDownloader;
import app.download.UpdateDownloader;

import callbacks.DownloadHost;

import androidx.core.content.ContextCompat;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.util.Locale;

import com.google.android.play.core.review.ReviewManager;

import app.res2.RArray;
import app.res2.RColor;
import app.res2.RId;
import app.res2.RLayout;
import app.res2.RString;
import app.res2.RStyle;

/** The rating dialog and the download confirmation dialog. */
public enum RateDialog {
  /**
   * Single instance; the state lives in app.ads.AppUtils preferences.
   */
  INSTANCE;

  private final app.ads.AppUtils settings = app.ads.AppUtils.INSTANCE;
  private final Analytics analytics = Analytics.INSTANCE;

  /** Shows a thank-you toast, starts the review and records that the user agreed to rate. */
  private void handleRateChoice(Context context, Activity activity, int flow, SharedPreferences prefs) {
    if (context == null) {
      return;
    }
    settings.showToast(activity, activity.getString(RString.rate_thanks), Toast.LENGTH_LONG, Gravity.CENTER);
    launchReview(context, activity, flow);
    // Stores 2 after the review has started. The No button stores 1, while Later and close store
    // nothing, so the key tells agreed, declined and unanswered apart.
    if (prefs != null) {
      prefs.edit().putInt("minnerProceedNow", 2).apply();
    }
  }

  /**
   * Shows the rating dialog; {@code flow} is passed on to {@link #launchReview} when the user
   * agrees to rate.
   */
  public Dialog showRateDialog(final Context context, final Activity activity, int flow) {
    // Returns null without building anything when context is null. Otherwise the dialog is
    // returned even if it was not shown.
    if (context == null) {
      return null;
    }
    final SharedPreferences prefs = settings.getPreferences(context);
    final Dialog dialog = new Dialog(activity, RStyle.dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Not cancelable, so back presses and outside taps don't close it; only the stars, the buttons
    // and the close icon dismiss it.
    dialog.setCancelable(false);

    LinearLayout linearLayout =
        (LinearLayout) LayoutInflater.from(activity).inflate(RLayout.dialog_rate, null);
    // The theme color is applied only to the message text and the Yes button.
    int mainTextColor = settings.getThemeColor(context, "inbeAupb");

    TextView mainText = linearLayout.findViewById(RId.rate_text);
    ImageView starsIcon = linearLayout.findViewById(RId.rate_stars);

    if (mainText != null) {
      mainText.setTextColor(mainTextColor);
      // Hidden toggle: repeated taps on the text switch the "noBanner" flag on, then off.
      mainText.setOnClickListener(new View.OnClickListener() {
        // Starts at 1 and is incremented before the check, so the 4th tap makes it 5 and sets
        // noBanner, and the 9th tap makes it 10 and clears it. Later taps change nothing, and the
        // count starts over with each new dialog.
        int counter = 1;

        @Override
        public void onClick(View v) {
          counter++;
          if (prefs != null) {
            if (counter == 5) {
              prefs.edit().putBoolean("noBanner", true).apply();
            } else if (counter == 10) {
              prefs.edit().putBoolean("noBanner", false).apply();
            }
          }
        }
      });
    }

    // Tapping the stars counts as agreeing to rate.
    starsIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        analytics.logAction("Rate", "Stars", "Yes");
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
        // Same path as the Yes button: toast, review, then the stored answer.
        handleRateChoice(context, activity, flow, prefs);
      }
    });

    Button noButton = linearLayout.findViewById(RId.button_no);
    noButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        analytics.logAction("Rate", "Button", "No");
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
        // Declining shows a toast and records 1 under the same key used by handleRateChoice.
        settings.showToast(activity, activity.getString(RString.rate_declined), Toast.LENGTH_LONG, Gravity.CENTER);
        if (prefs != null) {
          prefs.edit().putInt("minnerProceedNow", 1).apply();
        }
      }
    });

    Button laterButton = linearLayout.findViewById(RId.button_later);
    laterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only logs and closes, leaving the stored answer unchanged.
        analytics.logAction("Rate", "Button", "Later");
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    });

    Button yesButton = linearLayout.findViewById(RId.button_yes);
    if (yesButton != null) {
      yesButton.setTextColor(mainTextColor);
      yesButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          analytics.logAction("Rate", "Button", "Yes");
          if (dialog.isShowing()) {
            dialog.dismiss();
          }
          handleRateChoice(context, activity, flow, prefs);
        }
      });
    }

    ImageView closeIcon = linearLayout.findViewById(RId.button_close);
    closeIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    });

    // Logged before show is attempted, so the event is recorded even when the activity is
    // finishing.
    analytics.logAction("Rate", "Action", "Showed");
    dialog.setContentView(linearLayout);
    if (dialog.getWindow() != null) {
      // Wrap-content in both directions, so the window is sized to the inflated layout.
      dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT);
    }
    // The show is skipped on a finishing activity, and any exception from show is reported to
    // Crashlytics instead of reaching the caller.
    try {
      if (!activity.isFinishing()) {
        dialog.show();
      }
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
    return dialog;
  }

  /** flow == 1 requests the in-app review; any other value opens the Play Store page. */
  public void launchReview(Context context, Activity activity, int flow) {
    if (context == null) {
      return;
    }
    // Any flow other than 1, including 0, goes straight to the store page.
    if (flow != 1) {
      settings.openPlayStore(context);
      return;
    }
    ReviewManager manager = ReviewManagerFactory.create(context);
    // Both steps are asynchronous: requestReviewFlow yields a ReviewInfo, which launchReviewFlow
    // then needs along with the activity.
    Task request = manager.requestReviewFlow();
    request.addOnCompleteListener(new OnCompleteListener() {
      @Override
      public void onComplete(Task task) {
        if (task.isSuccessful()) {
          ReviewInfo reviewInfo = (ReviewInfo) task.getResult();
          Task reviewFlow = manager.launchReviewFlow(activity, reviewInfo);
          reviewFlow.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
              // Launching the review failed; fall back to the store page.
              FirebaseCrashlytics.getInstance().recordException(e);
              settings.openPlayStore(context);
            }
          }).addOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete(Task flowTask) {
              // Nothing to do once the review flow has finished.
            }
          });
        } else {
          // A request task that finishes unsuccessfully also falls back to the store page.
          settings.openPlayStore(context);
        }
      }
    }).addOnFailureListener(new OnFailureListener() {
      @Override
      public void onFailure(Exception e) {
        // Requesting the review flow failed; fall back to the store page.
        FirebaseCrashlytics.getInstance().recordException(e);
        settings.openPlayStore(context);
      }
    });
  }

  /** Shows the confirmation dialog for an entry of the given type. */
  public void showDownloadDialog(Context context, final String entry, final String type) {
    // The context must be an AppCompatActivity. The download button later also casts it to
    // DownloadHost, so the activity must implement that interface as well.
    if (context == null || !(context instanceof AppCompatActivity)) {
      return;
    }
    final AppCompatActivity activity = (AppCompatActivity) context;
    final SharedPreferences prefs = settings.getPreferences(context);
    final Dialog dialog = new Dialog(context, RStyle.dialog);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Cancelable, unlike the rating dialog.
    dialog.setCancelable(true);

    LinearLayout linearLayout =
        (LinearLayout) LayoutInflater.from(context).inflate(RLayout.dialog_download, null);
    Button downloadButton = linearLayout.findViewById(RId.button_download);
    Button cancelButton = linearLayout.findViewById(RId.button_cancel);
    Button settingsButton = linearLayout.findViewById(RId.button_settings);
    ImageView closeIcon = linearLayout.findViewById(RId.button_close);
    TextView titleText = linearLayout.findViewById(RId.text_title);
    TextView summaryText = linearLayout.findViewById(RId.text_summary);
    TextView languageText = linearLayout.findViewById(RId.text_language);
    ProgressBar progressBar = linearLayout.findViewById(RId.progress_bar);

    // Each dialog starts with the download button enabled and with the settings button and
    // progress bar hidden.
    downloadButton.setEnabled(true);
    downloadButton.setTextColor(ContextCompat.getColor(context, RColor.button_enabled));
    settingsButton.setVisibility(View.GONE);
    progressBar.setVisibility(View.GONE);
    String sizeSuffix = "";
    // type is compared with two resource strings. Any other value leaves the title as laid out and
    // adds no size.
    if (type.equals(context.getString(RString.type_local))) {
      titleText.setText(context.getString(RString.title_local));
    } else if (type.equals(context.getString(RString.type_download))) {
      // Saved field 4 is shown as the size: a value of 12 gives the suffix " - (12 MB)" followed
      // by a down triangle.
      sizeSuffix = " - (" + settings.getSavedEntryField(context, entry, 4) + " MB) \u25bc";
      titleText.setText(context.getString(RString.title_download));
    }

    // Only the language of the user's locale is kept, so country variants of the same language
    // name languages the same way.
    Locale userLocale = new Locale(context.getResources().getConfiguration().locale.getLanguage());
    String filesDir = BibleApplication.getFilesPath();
    Locale entryLocale = null;
    if (settings.fileExists(filesDir, context.getPackageName() + "." + entry, "txt")) {
      // The text file holds "title|language".
      File dataFile = new File(filesDir + context.getPackageName() + "." + entry + ".txt");
      String data = settings.readFileText(dataFile);
      // An empty text file ends the method here, before the dialog is shown.
      if (data.isEmpty()) {
        return;
      }
      String[] split = data.split("\\|");
      // With no separator the language stays unknown and the default label is used. For "Psalms |
      // DE " the locale becomes de and the summary reads entry + " - Psalms".
      if (split.length > 1) {
        entryLocale = new Locale(split[1].trim().toLowerCase());
      }
      summaryText.setText(entry + " - " + split[0].trim());
    } else {
      summaryText.setText(entry + " - " + settings.getSavedEntryField(context, entry, 1));
      // Without the text file, saved field 1 supplies the title and field 2 the language code.
      entryLocale = new Locale(settings.getSavedEntryField(context, entry, 2));
    }
    // Default label used when no language is known: the first entry of the language_names array.
    String parentText = context.getResources().getStringArray(RArray.language_names)[0];
    if (entryLocale != null) {
      // The language is named in the user's own language, with the first letter uppercased. With a
      // French user locale, de gives "allemand", shown as "Allemand".
      String languageText2 = entryLocale.getDisplayLanguage(userLocale);
      String first = languageText2.substring(0, 1).toUpperCase();
      languageText2 = first + languageText2.substring(1);
      parentText = languageText2;
    }
    // The size suffix is appended in both cases and is empty for local entries.
    parentText = parentText + sizeSuffix;
    languageText.setText(parentText);

    dialog.setContentView(linearLayout);
    try {
      if (!activity.isFinishing()) {
        dialog.show();
      }
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }

    downloadButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        DownloadHost downloading = (DownloadHost) activity;
        // A local entry has three outcomes. A zip starts BookDownloader and closes the dialog. A
        // realm file together with a text file applies the language choice and leaves the dialog
        // open. Otherwise a toast reports the missing files.
        if (type.equals(context.getString(RString.type_local))) {
          String filesDir = BibleApplication.getFilesPath();
          String realmBook = context.getPackageName() + "." + entry;
          if (settings.fileExists(filesDir, realmBook, "zip")) {
            // The service receiver is registered before BookDownloader starts.
            downloading.registerServiceReceiver();
            BookDownloader.INSTANCE.start(activity, entry);
            if (dialog.isShowing()) {
              dialog.dismiss();
            }
            dialog.cancel();
          } else if (settings.fileExists(filesDir, realmBook, "realm")
              && settings.fileExists(filesDir, realmBook, "txt")) {
            RealmManager.INSTANCE.applyLanguageChoice(context, entry);
          } else {
            settings.showToast(context, context.getString(RString.local_files_missing), Toast.LENGTH_LONG, Gravity.CENTER);
          }
        } else if (type.equals(context.getString(RString.type_download))) {
          settings.showToast(context, context.getString(RString.download_started), Toast.LENGTH_SHORT, Gravity.CENTER);
          // Both receivers are registered on the host before saveAndExtract is called.
          downloading.registerStatusReceiver();
          downloading.registerBackupReceiver();
          UpdateDownloader.INSTANCE.saveAndExtract(context, prefs, entry);
          if (dialog.isShowing()) {
            dialog.dismiss();
          }
          dialog.cancel();
        }
      }
    });
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
        // Cancel also shows a toast, whereas the close icon below only closes the dialog.
        settings.showToast(context, context.getString(RString.download_cancelled), Toast.LENGTH_LONG, Gravity.CENTER);
      }
    });
    closeIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    });
  }
}
