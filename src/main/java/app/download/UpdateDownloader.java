/*
 * Downloads a zip package for a given code, reports its progress, and checks the finished file
 * before keeping it. begin resets progress, shows a progress notification and calls startDownload.
 * startDownload closes any earlier Fetch, enqueues one request and attaches a listener whose
 * callbacks share the progress, fetcher and listener fields. Every state change is sent through
 * broadcastState and showNotification. Completion compares the file with a saved MD5 and writes a
 * companion .txt. Every failure, cancel or delete path removes the zip. cancel nulls fetcher and
 * listener at once, but the old instance is only closed once its cancelAll callback fires.
 */
package app.download;

import app.ads.Analytics;
import app.ads.AppUtils;
import app.ads.HashUtil;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import appres.Drawables;
import appres.Strings;

import bible.teenagers.BibleApplication;
import bible.teenagers.temptinivok.PrincesTempted;

import app.books.Navigator;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.HttpUrlConnectionDownloader;
import com.tonyodev.fetch2.NetworkType;
import com.tonyodev.fetch2.Priority;
import com.tonyodev.fetch2.Request;
import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.util.List;
import java.util.Locale;

import app.module.SettingsFragment;

import com.permissionx.guolindev.PermissionX;

/**
 * A single shared instance, so the three mutable fields below describe only the most recently
 * started download.
 */
public enum UpdateDownloader {
  INSTANCE;

  /**
   * The percent sent in every broadcast and in progress notifications. begin sets it to 0, the
   * enqueue-success and onStarted callbacks set it to 1, and onProgress overwrites it with nonzero
   * values.
   */
  private int progress;

  /**
   * Replaced on each startDownload and set to null by cancel. onCompleted treats null as a sign
   * that the download was cancelled.
   */
  private Fetch fetcher;

  /**
   * Attached to fetcher only after the request is enqueued. It is removed when a new download
   * replaces it, when the file is checked, or when a cancel releases it.
   */
  private FetchListener listener;

  private final AppUtils storage = AppUtils.INSTANCE;

  private final Analytics logger = Analytics.INSTANCE;

  private void startDownload(String code, Context context) {
    if(context != null) {
      try {
        // Retries when the network comes back, up to 99 automatic attempts, using a parallel HTTP
        // downloader.
        FetchConfiguration fetch2Configuration = new FetchConfiguration.Builder(context.getApplicationContext())
            .enableRetryOnNetworkGain(true)
            .setHttpDownloader(new HttpUrlConnectionDownloader(Downloader.FileDownloaderType.PARALLEL))
            .setAutoRetryMaxAttempts(99)
            .build();
        // Detaches and closes the previous instance first, so its callbacks stop firing with an
        // older code and context.
        if(fetcher != null) {
          if(listener != null) {
            fetcher.removeListener(listener);
          }

          fetcher.close();
        }

        fetcher = Fetch.Impl.getInstance(fetch2Configuration);
        // For code "ABC", this is the configured base URL followed by "F/ABC.zip".
        String downloadUrl = context.getResources().getString(Strings.downloadBaseUrl) + "F/" + code + ".zip";
        String downloadFilePath = BibleApplication.getFilesPath();
        String packageName = context.getPackageName();
        // For package "pkg" and code "ABC", the target is the files path plus "pkg.ABC.zip". The
        // delete calls below pass this path without ".zip" and give "zip" as a separate argument.
        Request request = new Request( downloadUrl, downloadFilePath + packageName + "." + code + ".zip");
        request.setPriority(Priority.HIGH);
        request.setNetworkType(NetworkType.ALL);
        request.addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,/;q=0.8,application/signed-exchange;v=b3;q=0.9");
        // The default locale with underscores turned into hyphens, so "en_US" is sent as "en-US".
        request.addHeader("Accept-Language", Locale.getDefault().toString().replaceAll("_", "-"));
        request.addHeader("Upgrade-Insecure-Requests", "1");
        // The Authorization value is "Basic " followed by whatever storage.buildEncodedPayload
        // returns.
        request.addHeader("Authorization", "Basic " + storage.buildEncodedPayload());

        // The first callback runs when the request is accepted into the queue. The second runs
        // when enqueueing fails, and then deletes the partial file, broadcasts finished and clears
        // offline mode.
        fetcher.enqueue(request,
            new Func<Request>() {
              @Override
              public void call(Request result) {
                progress = 1;
                broadcastState(true, false, context);

                showNotification(context.getResources().getString(Strings.downloading),
                    context.getResources().getString(Strings.downloadingMessage),
                    1,
                    context,
                    1);
              }
            },
            new Func<Error>() {
              @Override
              public void call(Error error) {
                showNotification(context.getResources().getString(Strings.downloadErrorTitle),
                    context.getResources().getString(Strings.downloadFailed),
                    2,
                    context,
                    0);
                storage.deleteFile(downloadFilePath + packageName + "." + code, "zip");
                broadcastState(false, true, context);

                // Undoes the true set by saveAndExtract, so a failed download leaves offline mode
                // off.
                BibleApplication.offlineMode = false;
                logger.logAction("Download", "Error enqueue", error.toString());
              }
            });

        // Built after enqueue and attached at the end of the method. Callbacks with empty bodies
        // leave state and notifications unchanged.
        listener = new FetchListener() {
          @Override
          public void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks) {

          }

          @Override
          public void onProgress(Download  download, long bytesRead, long totalBytes) {

            // Ignores events for other requests on the same Fetch, and skips zero-percent updates
            // so the 1 set at start is not replaced by 0.
            if (request.getId() == download.getId() && download.getProgress() != 0) {
              progress = download.getProgress();
              broadcastState(true, false, context);

              showNotification(context.getResources().getString(Strings.downloading),
                  context.getResources().getString(Strings.downloadingMessage),
                  1,
                  context,
                  progress);
            }
          }

          @Override
          public void onStarted(Download download, List downloadBlocks, int code) {
            progress = 1;
            broadcastState(true, false, context);
          }

          @Override
          public void onError(Download download, Error error, Throwable throwable) {
            // Same cleanup as an enqueue failure, but it logs the error recorded on the download
            // itself.
            showNotification(context.getResources().getString(Strings.downloadErrorTitle),
                context.getResources().getString(Strings.downloadFailed),
                2,
                context,
                0);
            storage.deleteFile(downloadFilePath + packageName + "." + code, "zip");
            broadcastState(false, true, context);

            BibleApplication.offlineMode = false;
            logger.logAction("Fetch", "Error", download.getError().toString());
          }

          @Override
          public void onAdded(Download download) {

          }

          @Override
          public void onWaitingNetwork(Download download) {

          }

          @Override
          public void onCancelled(Download download) {
            // An empty message with status 0 gives a finished notification with no tap action,
            // because the content intent is only added for non-empty messages.
            showNotification(context.getResources().getString(Strings.downloadStopped),
                "",
                0,
                context,
                0);
            storage.deleteFile(downloadFilePath + packageName + "." + code, "zip");
            broadcastState(false, true, context);
          }

          @Override
          public void onDeleted(Download download) {
            // Removes the zip. onRemoved below only broadcasts and leaves the file where it is.
            storage.deleteFile(downloadFilePath + packageName + "." + code, "zip");
            broadcastState(false, true, context);
          }

          @Override
          public void onRemoved(Download download) {
            broadcastState(false, true, context);
          }

          @Override
          public void onPaused(Download download) {

          }

          @Override
          public void onCompleted(Download download) {
            // A download that ends as it is cancelled is left to the cancel, which has let go of
            // the fetcher.
            if (fetcher == null) return;
            BibleApplication.offlineMode = false;
            // Checks the finished file against the saved hash
            processFile(download, code);
          }

          // Field 3 of the saved entry holds the expected MD5. A missing or empty value counts as
          // a mismatch and takes the failure branch.
          private void processFile(Download download, String code) {
            // Detached first, so later events from this Fetch cannot run the check a second time.
            fetcher.removeListener(listener);

            String md5HashServer = storage.getSavedEntryField(context, code, 3);
            File downloadedFile = new File(downloadFilePath + context.getPackageName() + "." + code + ".zip");
            if (md5HashServer != null && !md5HashServer.isEmpty() && HashUtil.checkMd5(md5HashServer, downloadedFile)) {
              showNotification(context.getResources().getString(Strings.downloadComplete),
                  context.getResources().getString(Strings.downloadCompleteMessage),
                  0,
                  context,
                  0);
              // The .txt next to the zip holds entry fields 1 and 2 joined by "|". For example,
              // "x" and "y" give "x|y".
              storage.writeTextFile(downloadFilePath + context.getPackageName() + "." + code + ".txt",
                  storage.getSavedEntryField(context, code, 1)
                      + "|"
                      + storage.getSavedEntryField(context, code, 2));

              // Success is the only path that broadcasts finished as false. Every error, cancel,
              // delete or remove path sends true.
              broadcastState(false, false, context);

              storage.showToast(context, context.getString(Strings.downloadComplete), Toast.LENGTH_LONG, Gravity.CENTER);
            } else {
              storage.deleteFile(downloadFilePath + packageName + "." + code, "zip");
              showNotification(context.getResources().getString(Strings.downloadErrorTitle),
                  context.getResources().getString(Strings.downloadFailed),
                  2,
                  context,
                  0);
              broadcastState(false, true, context);
              storage.showToast(context, context.getString(Strings.downloadFailed), Toast.LENGTH_LONG, Gravity.CENTER);
            }
          }

          @Override
          public void onQueued(Download download, boolean downloadBlocksChanged) {

          }
        };
      } catch (Resources.NotFoundException e) {
        // The getString calls above throw this if a resource id is missing. It is only recorded,
        // so the download may be left half set up.
        FirebaseCrashlytics.getInstance().recordException(e);
      }

      // Runs after the try block, so the listener is attached whenever both fields are set.
      if(fetcher != null && listener != null) {
        fetcher.addListener(listener);
      }
    }
  }

  /**
   * Sends the running flag, the current progress and the finished flag as one broadcast.
   */
  private void broadcastState(boolean run, boolean finished, Context context) {
    Intent i = new Intent();

    // Falls back to the application context. If neither context exists, nothing is sent.
    context = context != null? context : BibleApplication.getAppContext();
    if(context == null) {
      return;
    }

    // Limits delivery to receivers in this app's own package.
    i.setPackage(context.getPackageName());
    i.setAction("gmarryinWondro");

    i.putExtra("udrankKnive", run); // Running
    i.putExtra("qzfwxuOverl", progress); // Progress 0-100
    i.putExtra("wcleannYgnpv", finished); // Finished

    context.sendBroadcast(i);
  }

  /**
   * If storage permission is needed, it asks SettingsFragment to request it and returns without
   * changing state. Otherwise it turns on offline mode, stores the code and opens the entry
   * through Navigator.
   */
  public void saveAndExtract(Context context, SharedPreferences prefs, String Code) {
    if(context != null) {
      // Checked only on API level 28 and below.
      if(!PermissionX.isGranted(context, "android.permission.WRITE_EXTERNAL_STORAGE") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        SettingsFragment instance = SettingsFragment.getInstance();
        if(instance != null) {
          instance.requestStoragePermission(Code);
        }

        return;
      }
      BibleApplication.offlineMode = true;
      // Saves the code under a fixed preference key. apply writes it asynchronously.
      prefs.edit().putString("jjaifuPtbqs", Code).apply();

      try {
        Navigator.INSTANCE.openEntry(Code);
      } catch (Exception e) {
        // A failure to open the entry turns offline mode back off so it does not stay set.
        BibleApplication.offlineMode = false;
        Analytics.INSTANCE.logAction("Utils", "Download", "Error: " + e);
      }
    }
  }

  /**
   * Begins the download for a certain url and starts periodic notifications
   * and a check for completion
   **/

  public void begin(Context context, String code) {
    try {
      // Without a context or network, it returns before any broadcast or notification is sent.
      if(context == null || !app.ads2.AppUtils.INSTANCE.isNetworkAvailable(context)) {
        return;
      }

      // Resets progress and announces a running state before the request exists, so receivers see
      // 0 first.
      progress = 0;
      broadcastState(true, false, context);

      showNotification(context.getResources().getString(Strings.downloading),
        context.getResources().getString(Strings.downloadingMessage),
          1,
          context.getApplicationContext(),
          0);

      storage.installProviderAsync(context);

      // A null or empty code skips startDownload, so no request is made.
      if(code != null && !code.isEmpty()) {
        // Start the download
        startDownload(code, context);
      }
    } catch (Exception e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }

  /**
   * Show progress and act on notifications.
   * @param status :
   * 0 - Show finished notification
   * 1 - Show progress with a cancel action
   * 2 - Show error
   * **/

  public void showNotification( String title, String message, int status, Context context, int progress) {

    // The resource string is cut to its first four characters when it has at least four. For
    // example, "abcdef" becomes "abcd", while "abc" is kept as is.
    String channelID = context.getResources().getString(Strings.channelId);; // The id of the channel.

    if(channelID.length() >= 4) {
      channelID = channelID.substring(0, 4);
    }

    NotificationManager notificationManager = (NotificationManager)
          context.getSystemService(Context.NOTIFICATION_SERVICE);

    Intent intent = new Intent().setClass(context, PrincesTempted.class);
    intent.putExtra("Action", "Config");
    // Casting the current time to int gives a changing request code, so each call builds a
    // separate one-shot PendingIntent.
    PendingIntent pendingIntent = android.app.PendingIntent.getActivity(context,
        (int) System.currentTimeMillis(),
        intent,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

    Uri soundUri =  RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
        Drawables.largeIcon);

    // The message is parsed as HTML, so markup in the string resources is rendered in the
    // notification.
    Spanned content = Html.fromHtml(message);

    NotificationCompat.Builder notBuilder;

    // Status 2 is a maximum-priority error, status 1 a low-priority progress bar with a cancel
    // button, and any other value a finished notice.
    switch (status) {
      case 2:  // Error
        notBuilder =  new NotificationCompat.Builder(context, channelID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(Drawables.smallIcon)
            .setLargeIcon(icon)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(content));

        break;
      case 1: // Progress
        // A package-limited broadcast for the cancel button. With request code 0 and no update
        // flag, the same PendingIntent is matched on every progress call.
        Intent cancelIntent = new Intent();
        cancelIntent.setPackage(context.getPackageName());
        cancelIntent.setAction("sgrxseBegoa");
        PendingIntent cancelDwnl = PendingIntent.getBroadcast(context,
            0, cancelIntent, PendingIntent.FLAG_IMMUTABLE);

        // setOnlyAlertOnce stops each progress update from sounding again while the notification
        // is still showing.
        notBuilder = new NotificationCompat.Builder(context, channelID)
            .setContentTitle(title)
            .setContentText(content)
            .setProgress(100, progress, false)
            .setSmallIcon((Drawables.smallIcon))
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setLargeIcon(icon)
            .setAutoCancel(true)
            .setSound(soundUri)
            .addAction(0, context.getString(Strings.cancelAction), cancelDwnl)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(content));

        break;
      default: // Finished
        notBuilder =  new NotificationCompat.Builder(context, channelID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(Drawables.smallIcon)
            .setLargeIcon(icon)
            .setAutoCancel(true)
            .setSound(soundUri)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(content));

        // A tap action that opens PrincesTempted is attached only when there is a message to show.
        if(!message.isEmpty()) {
          notBuilder.setContentIntent(pendingIntent);
        }
      break;
    }

    // The channel is created on every call from API 26 on, using the truncated id and low
    // importance.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (notificationManager != null) {
        NotificationChannel notChannel = new NotificationChannel(channelID, context.getResources().getString(Strings.channelName), NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(notChannel);
      }

      notBuilder.setChannelId(channelID);
    }

    if (notificationManager != null) {
      try {
        // Every status uses notification id 0, so each call replaces the one notification already
        // shown.
        notificationManager.notify(0, notBuilder.build());
      }
      catch (Exception e) {FirebaseCrashlytics.getInstance().recordException(e);}
    }
  }

  /**
   * Does nothing without a context. Otherwise it clears offline mode, cancels all downloads and
   * broadcasts a finished state.
   */
  public void cancel(Context context) {
    if(context == null) {
      return;
    }

    BibleApplication.offlineMode = false;

    if(fetcher != null) {
      // Kept in locals because the fields are nulled below, before cancelAll's callbacks run.
      final Fetch cancelled = fetcher;
      final FetchListener cancelledListener = listener;
      fetcher.cancelAll(new Func<List<Download>>() {
        @Override
        public void call(List<Download> result) {
          release(cancelled, cancelledListener);
        }
      }, new Func<Error>() {
        @Override
        public void call(Error error) {
          release(cancelled, cancelledListener);
        }
      });
      // Clearing the field makes a late onCompleted return early instead of checking the file.
      fetcher = null;
      listener = null;
    }

    broadcastState(false, true, context);
  }

  /**
   * Detaches the listener, if there is one, and closes the given Fetch. Both callbacks of cancel
   * call it, so the instance is closed whether cancelAll succeeds or fails.
   */
  private void release(Fetch cancelled, FetchListener cancelledListener) {
    if(cancelledListener != null) {
      cancelled.removeListener(cancelledListener);
    }

    cancelled.close();
  }
}
