/*
 * Builds, styles and shows a Material Snackbar, optionally with an action button that opens
 * another screen. duration picks the length, and the text and action views are restyled from app
 * resources and a theme colour. A window-insets listener keeps the snackbar above the system bars,
 * and type chooses which action, if any, is attached.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import bible.teenagers.temptinivok.PlantiCloth;
import bible.teenagers.temptinivok.FolloweHorseme;
import bible.teenagers.doctorsenda.PerfeApiju;
import bible.teenagers.temptinivok.SettingsActivity;

import com.google.android.material.snackbar.Snackbar;

import app.res2.AppColors;
import app.res2.AppDrawables;
import app.res2.AppStrings;

public enum SnackbarHelper {

    INSTANCE;

    public void showSnackbar(Context context, View rootView, String message, String duration, int type) {
        if (context == null)
            return;
        Snackbar snackbar = null;
        // Only "SHORT" and "LONG" are accepted; any other value shows nothing, and a null duration
        // throws from the String switch.
        switch (duration) {
            case "SHORT":
                snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT);
                break;
            case "LONG":
                snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
                break;
        }
        if (snackbar == null)
            return;
        View snackView = snackbar.getView();
        // These lookups rely on Material's snackbar_text and snackbar_action ids inside the
        // snackbar's own layout.
        TextView textView = snackView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(context, AppColors.snackbarText));
        // Text size is in sp. The elevation, and the action's padding and end margin below, are
        // raw pixels.
        textView.setTextSize(15);
        textView.setMaxLines(3);
        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        snackView.setElevation(1);
        snackView.setBackground(ContextCompat.getDrawable(context, AppDrawables.snackbarBackground));
        TextView actionTextView = snackView.findViewById(com.google.android.material.R.id.snackbar_action);
        // The action background is a theme colour that AppUtils looks up under this key.
        int snackbarActionBackgroundColor = AppUtils.INSTANCE.getThemeColor(context, "inbeAupb");
        actionTextView.setBackgroundColor(snackbarActionBackgroundColor);
        actionTextView.setTextColor(ContextCompat.getColor(context, AppColors.snackbarAction));
        actionTextView.setPadding(30, 0, 30, 0);
        ViewGroup.LayoutParams actionLayoutParams = actionTextView.getLayoutParams();
        if (actionLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) actionLayoutParams;
            marginLayoutParams.setMarginEnd(30);
            actionTextView.setLayoutParams(marginLayoutParams);
        }
        // Lift the snackbar above the bottom window insets
        final int baseBottomMargin = snackView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
                ? ((ViewGroup.MarginLayoutParams) snackView.getLayoutParams()).bottomMargin : 0;
        // The bottom margin is read once, before the listener, so each inset pass sets base plus
        // bar height instead of adding to the last result. With base 0 and a 48 px navigation bar,
        // it stays 48 on every pass. This listener replaces any earlier one on rootView, and
        // returning the insets unconsumed leaves them for child views.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (anyView, insets) -> {
            Insets barsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.LayoutParams layoutParams = snackView.getLayoutParams();
            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                marginParams.setMargins(
                        marginParams.leftMargin,
                        marginParams.topMargin,
                        marginParams.rightMargin,
                        baseBottomMargin + barsInsets.bottom
                );
                snackView.setLayoutParams(marginParams);
            }
            return insets;
        });
        SharedPreferences sharedPref = AppUtils.INSTANCE.getPreferences(context);
        int modType = sharedPref != null ? sharedPref.getInt("modType", 1) : 1;
        // With modType 2, the alternate colour overrides the action text colour set above; missing
        // preferences count as modType 1.
        if (modType == 2)
            actionTextView.setTextColor(ContextCompat.getColor(context, AppColors.snackbarActionAlt));
        // Types 1 to 5 attach an action; any other type shows the snackbar with no button.
        switch (type) {
            case 1:
                String developerActionText = context.getString(AppStrings.developerAction);
                snackbar.setAction(developerActionText, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent devIntent = new Intent(context, PlantiCloth.class);
                        // REORDER_TO_FRONT brings an existing instance of the activity forward
                        // instead of starting another.
                        devIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(devIntent);
                    }
                });
                break;
            case 2:
                String settingsActionText = context.getString(AppStrings.settingsAction);
                snackbar.setAction(settingsActionText, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent prefsIntent = new Intent(context, SettingsActivity.class);
                        prefsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(prefsIntent);
                    }
                });
                break;
            case 3:
                String donateActionText = context.getString(AppStrings.donateAction);
                snackbar.setAction(donateActionText, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent donateIntent = new Intent(context, FolloweHorseme.class);
                        donateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(donateIntent);
                    }
                });
                break;
            case 4:
                // Uses the platform OK label and opens the system sound settings.
                String settingsVPN = context.getString(android.R.string.ok);
                snackbar.setAction(settingsVPN, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Intent settingsIntent = new Intent(Settings.ACTION_SOUND_SETTINGS);
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        context.startActivity(settingsIntent);
                    }
                });
                break;
            case 5:
                String settingsNotifications = context.getString(AppStrings.notificationSettings);
                snackbar.setAction(settingsNotifications, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Unlike the other actions, this intent has no REORDER_TO_FRONT flag.
                        Intent settingsIntent = new Intent(context, PerfeApiju.class);
                        context.startActivity(settingsIntent);
                    }
                });
                break;
        }
        snackbar.show();
    }

}
