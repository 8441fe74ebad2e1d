/*
 * Shows a font-size picker dialog on the activity behind the given context and saves the chosen
 * level. A seek bar from 0 to 10 drives a live preview and a level label, and each move records a
 * pending "fontTempLevel" edit. All the click handlers share one SharedPreferences.Editor, so the
 * pending edits are written only when OK, cancel or close calls apply. OK writes the level and,
 * when the caller is "DecreeBroke", relaunches that activity with its reading position so the new
 * size takes effect. Reset moves the seek bar to a level chosen from the screen size.
 */
package app.books;

import app.ads.AppUtils;
import app.ads.FontSizeHelper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bible.teenagers.BibleApplication;

import androidx.core.app.ActivityOptionsCompat;

import app.res2.Anims;
import app.res2.Layouts;
import app.res2.Strings;
import app.res2.Styles;
import app.res2.ViewIds;

public enum FontSizeDialog {
    INSTANCE;
    public void showFontSizeDialog(
            Context context, int verseNumber, int bookNumber, int chapterNumber, int chapterCount, String bookName, final int daily, final String classIntended) {
        AppUtils appUtils = AppUtils.INSTANCE;
        Context baseContext = context;
        // Walks down the wrapper chain until it reaches an AppCompatActivity. An Activity is
        // itself a ContextWrapper, so the loop stops there rather than unwrapping past it.
        while (baseContext instanceof android.content.ContextWrapper
                && !(baseContext instanceof AppCompatActivity)) {
            baseContext = ((android.content.ContextWrapper) baseContext).getBaseContext();
        }
        // When no activity is found, it returns without any message and no dialog is shown.
        if (!(baseContext instanceof AppCompatActivity)) return;
        AppCompatActivity activity = (AppCompatActivity) baseContext;

        SharedPreferences preferences = appUtils.getPreferences(context);
        if (preferences == null) {
            // Without preferences the level cannot be read or saved, so a toast is shown and the
            // dialog is never built.
            appUtils.showToast(context, context.getString(Strings.errorMessage), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }
        final SharedPreferences.Editor editor = preferences.edit();

        int colorEvidence = appUtils.getThemeColor(context, "inbeAupb");
        Dialog dialog = new Dialog(context, Styles.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LayoutInflater inflater = LayoutInflater.from(context);
        final FrameLayout popupView = (FrameLayout) inflater.inflate(Layouts.fontSizeDialog, null);
        // Sets a 400dp minimum height in pixels. For example, a density of 2.0 gives 800 px.
        popupView.setMinimumHeight((int)(400f * context.getResources().getDisplayMetrics().density));

        final SeekBar b1SbSmall = popupView.findViewById(ViewIds.fontSeekBar);
        TextView btOk = popupView.findViewById(ViewIds.okButton);
        TextView btHuy = popupView.findViewById(ViewIds.cancelButton);
        ImageView ivCloseDialog = popupView.findViewById(ViewIds.closeButton);

        TextView mDialogTittle = popupView.findViewById(ViewIds.dialogTitle);
        if (mDialogTittle != null) mDialogTittle.setTextColor(colorEvidence);
        // This level seeds the preview, the label and the seek bar, so all three agree when the
        // dialog opens.
        int savedLevel = preferences.getInt("fontLevel", appUtils.getDefaultFontLevel());

        TextView previewTv = popupView.findViewById(ViewIds.previewText);
        if (previewTv != null) {
            previewTv.setMovementMethod(new ScrollingMovementMethod());
            FontSizeHelper.setFontSize(previewTv, context, savedLevel);
        }
        TextView tvLevel = popupView.findViewById(ViewIds.fontLevel);
        if (tvLevel != null) {
            tvLevel.setText(FontSizeHelper.levelLabel(context, savedLevel));
            tvLevel.setTextColor(colorEvidence);
        }
        SharedPreferences.Editor finalEditor = editor;
        if (b1SbSmall != null) {
            b1SbSmall.setMax(10); // 0–10
            // SeekBar clamps this to 0..max, so a stored level above 10 shows as 10.
            b1SbSmall.setProgress(savedLevel);
            b1SbSmall.setProgressTintList(ColorStateList.valueOf(colorEvidence));
            b1SbSmall.setThumbTintList(ColorStateList.valueOf(colorEvidence));
            b1SbSmall.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (previewTv != null) {
                        FontSizeHelper.setFontSize(previewTv, context, progress);
                    }

                    if (tvLevel != null) {
                        tvLevel.setText(FontSizeHelper.levelLabel(context, progress));
                    }
                    // The edit is only staged here. If the dialog is closed with back or an
                    // outside touch, no apply runs and this call never writes it.
                    finalEditor.putInt("fontTempLevel", progress);
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }

        if (btOk != null) {
            btOk.setTextColor(colorEvidence);
            btOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Falls back to level 0 when the layout has no seek bar.
                    int finalLevel = b1SbSmall != null ? b1SbSmall.getProgress() : 0;
                    FontSizeHelper.saveFontLevel(finalEditor, finalLevel);
                    finalEditor.putInt("fontSize", finalLevel);
                    // The level, "fontSize" and any staged "fontTempLevel" are written in one
                    // asynchronous batch.
                    finalEditor.apply();
                    // classIntended must not be null, because equals is called on it. Only this
                    // value triggers a relaunch; any other caller just sees the dialog close.
                    if (classIntended.equals("DecreeBroke")) {
                        // Targets the caller's own class, and CLEAR_TOP brings that activity back
                        // on top so it redraws with the saved size.
                        Intent intent = new Intent(context, context.getClass());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // When daily is 7, the relaunch carries no position extras and the
                        // interstitial flag is left alone.
                        if (daily != 7) {
                            intent.putExtra("Ver", verseNumber);
                            intent.putExtra("Book", bookNumber);
                            intent.putExtra("Chap", chapterNumber);
                            intent.putExtra("ChapQuant", chapterCount);
                            intent.putExtra("BookName", bookName);
                            intent.putExtra("Daily", daily);
                            BibleApplication.interstitialReady = true;
                        }
                        // The 100 ms delay means the dismiss below runs first, so the dialog is
                        // gone before the activity restarts.
                        Handler handler0 = new Handler(Looper.getMainLooper());
                        handler0.postDelayed(() -> {
                            // Child mode starts the activity without the custom enter and exit
                            // animation.
                            if (!BibleApplication.childMode) {
                                Bundle options = ActivityOptionsCompat.makeCustomAnimation(activity,
                                    Anims.enter,
                                    Anims.exit
                                ).toBundle();
                                context.startActivity(intent, options);
                            } else {
                                context.startActivity(intent);
                            }
                        }, 100);
                    }
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
        if (btHuy != null) {
            btHuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Drops the staged preview level. Because the editor is shared, apply also
                    // writes whatever else was staged on it.
                    finalEditor.remove("fontTempLevel");
                    finalEditor.apply();
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            });
        }
        ivCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Behaves like cancel: the staged level is removed and nothing is saved as the
                // font level.
                finalEditor.remove("fontTempLevel");
                finalEditor.apply();
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        TextView btFontReset = popupView.findViewById(ViewIds.resetButton);
        if (btFontReset != null) {
            btFontReset.setTextColor(colorEvidence);
            btFontReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // SeekBar fires onProgressChanged when the value changes, so the preview,
                    // label and staged level all update. Nothing is saved until OK.
                    int autoLevel = FontSizeHelper.screenSizeTier(context);
                    if (b1SbSmall != null) {
                        b1SbSmall.setProgress(autoLevel);
                    }
                }
            });
        }
        dialog.setContentView(popupView);
        // activity is never null at this point. The only check that matters is isFinishing, which
        // avoids showing a window on a closing activity.
        if (activity != null && !activity.isFinishing()) {
             dialog.show();
        }
    }
}
