/*
 * A preference that lets the user pick a theme color from a grid dialog and shows the chosen color
 * as a round swatch in its widget. The palette is built from the theme_colors array and kept in
 * BibleApplication.themeColors, which all instances share. A click before the palette exists
 * starts building it on a new thread and asks the user to wait; a later click opens the grid.
 * Choosing a color saves it and six brightness variants under fixed preference keys, clears the
 * AppUtils int cache, persists the color and refreshes the swatch.
 */
package bible.teenagers.doctorsenda;

import app.ads.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import bible.teenagers.BibleApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapter.ColorGridAdapter;
import core.ArrayIds;
import core.ColorIds;
import core.LayoutIds;
import core.StringIds;
import core.StyleIds;
import core.ViewIds;

public class FaithBlessed extends Preference {
    private View previewView;
    private final Context context;
    private final AppUtils utils = AppUtils.INSTANCE;
    private int selectedColor;
    private AlertDialog dialog;
    /**
     * Volatile so the UI thread sees a build started on the worker thread; while it is set, clicks
     * show "please wait" instead of the grid.
     */
    private volatile boolean loadingColors = false;

    public FaithBlessed(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setWidgetLayoutResource(LayoutIds.color_preference_widget);
    }

    // Collects opaque, darker colors, drops near-duplicates and sorts them by hue
    private void buildColorList(Context context) {
        // Returns at once while a build is running or when a non-empty palette already exists.
        if (loadingColors || (BibleApplication.themeColors != null && BibleApplication.themeColors.length > 0))
            return;
        // An empty array is stored, so later checks still see no palette and try again.
        if (context == null) {
            BibleApplication.themeColors = new int[0];
            return;
        }
        loadingColors = true;

        List<Integer> buckets = new ArrayList<>();
        List<int[]> colorsWithHsl = new ArrayList<>();
        TypedArray typedArray = context.getResources().obtainTypedArray(ArrayIds.theme_colors);
        try {
            for (int i = 0; i < typedArray.length(); i++) {
                try {
                    int color = typedArray.getColor(i, 0);
                    int alpha = Color.alpha(color);
                    double luminance = ColorUtils.calculateLuminance(color);
                    // Only fully opaque colors with relative luminance below 0.6 are kept. White
                    // (luminance 1.0) is dropped; pure red (about 0.21) is kept.
                    if (alpha == 255 && luminance < 0.6) {
                        int score = (int) (luminance * 1000);
                        colorsWithHsl.add(new int[]{color, score});
                    }
                } catch (Exception ignored) {
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if reading throws.
            typedArray.recycle();
        }

        // Colors are kept in array order and each is compared with every color already kept, using
        // a threshold of 19.0. The first of a similar pair is the one that stays.
        for (int[] item : colorsWithHsl) {
            int color = item[0];
            boolean isSimilarToExisting = false;
            for (int existingColor : buckets) {
                if (utils != null && utils.isColorSimilar(color, existingColor, 19.0)) {
                    isSimilarToExisting = true;
                    break;
                }
            }
            if (!isSimilarToExisting) {
                buckets.add(color);
            }
        }

        // Colors whose LAB chroma (distance in the a/b plane) is at least 15 come before grays.
        // Grays are ordered from light to dark by L. Colored entries are grouped by hue angle into
        // eight 45° sectors, ordered by sector and then from light to dark. A hue of 100° falls in
        // sector 2, since 100 / 45 is about 2.2.
        Collections.sort(buckets, (first, second) -> {
            double[] lab1 = new double[3];
            double[] lab2 = new double[3];
            ColorUtils.colorToLAB(first, lab1);
            ColorUtils.colorToLAB(second, lab2);
            double chroma1 = Math.sqrt(lab1[1] * lab1[1] + lab1[2] * lab1[2]);
            double chroma2 = Math.sqrt(lab2[1] * lab2[1] + lab2[2] * lab2[2]);
            boolean isGray1 = chroma1 < 15;
            boolean isGray2 = chroma2 < 15;
            if (isGray1 && !isGray2)
                return 1;
            if (!isGray1 && isGray2)
                return -1;
            if (isGray1) {
                return Double.compare(lab2[0], lab1[0]);
            }
            double hue1 = Math.atan2(lab1[2], lab1[1]);
            double hue2 = Math.atan2(lab2[2], lab2[1]);
            // atan2 returns -π..π; shifting negative angles by 2π gives 0..2π, so sectors run from
            // 0 to 7.
            if (hue1 < 0)
                hue1 += 2 * Math.PI;
            if (hue2 < 0)
                hue2 += 2 * Math.PI;
            int bucket1 = (int) (hue1 / (Math.PI / 4));
            int bucket2 = (int) (hue2 / (Math.PI / 4));
            if (bucket1 != bucket2) {
                return Integer.compare(bucket1, bucket2);
            }
            return Double.compare(lab2[0], lab1[0]);
        });

        int[] sortedColors = new int[buckets.size()];
        for (int i = 0; i < buckets.size(); i++) {
            sortedColors[i] = (int) buckets.get(i);
        }
        // The field is assigned only once the array is complete, so other readers never see a
        // partly filled palette.
        BibleApplication.themeColors = sortedColors;

        loadingColors = false;
    }


    private void buildColorListAsync() {
        buildColorList(context);
    }

    /**
     * position is checked against the shared palette as it is now. A change the listener rejects
     * closes the dialog without saving anything.
     */
    private void onColorSelected(AlertDialog dialog, AdapterView<?> parent, View view, int position, long id) {
        int[] colors = BibleApplication.themeColors;
        if (colors == null || position < 0 || position >= colors.length) {
            return;
        }
        if (!callChangeListener(colors[position])) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            return;
        }
        selectedColor = colors[position];

        int primaryColor = selectedColor;
        // Brightness offsets from -200 to +170 derive six variants. They are stored beside the
        // primary color, which RewardPosse reads back under "inbeAupb" to color category titles.
        int darkerColor = AppUtils.adjustColorBrightness(selectedColor, -150);
        int lighterColor = AppUtils.adjustColorBrightness(selectedColor, 70);
        int lightestColor = AppUtils.adjustColorBrightness(selectedColor, 170);
        int darkestColor = AppUtils.adjustColorBrightness(selectedColor, -200);
        int slightlyDarkerColor = AppUtils.adjustColorBrightness(selectedColor, -50);
        int muchDarkerColor = AppUtils.adjustColorBrightness(selectedColor, -170);

        SharedPreferences prefs = utils.getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("inbeAupb", primaryColor);
            editor.putInt("janticProvoki", darkerColor);
            editor.putInt("mwheelsWant", lighterColor);
            editor.putInt("jaehjuWidvn", lightestColor);
            editor.putInt("yrigorDagge", darkestColor);
            editor.putInt("znazareWall", slightlyDarkerColor);
            editor.putInt("wrtbgzTjx", muchDarkerColor);
            editor.apply();
            // Called after the new values are saved, so cached int values are dropped in favor of
            // them.
            utils.clearIntCache();
        }

        // Stored under this preference's own key, which onBindViewHolder reads back.
        persistInt(selectedColor);
        updatePreviewColor();

        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showColorGrid() {
        if (context == null) {
            return;
        }
        if (loadingColors) {
            if (utils != null) {
                utils.showToast(context, context.getString(StringIds.please_wait), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            return;
        }
        if (BibleApplication.themeColors == null || BibleApplication.themeColors.length == 0) {
            // This click does not open the dialog; the user has to click again once the background
            // build has finished.
            new Thread(() -> buildColorListAsync()).start();

            if (utils != null) {
                utils.showToast(context, context.getString(StringIds.please_wait), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
            return;
        }
        GridView grid = new GridView(context);
        // 56 dp columns and 8 dp padding are converted to pixels. At density 2.0 that is 112 px
        // and 16 px.
        int optimalColumnWidth = (int) (56 * context.getResources().getDisplayMetrics().density);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        grid.setColumnWidth(optimalColumnWidth);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_SPACING);
        grid.setPadding(padding, padding, padding, padding);
        grid.setHorizontalSpacing(padding);
        grid.setVerticalSpacing(padding);
        ColorGridAdapter adapter = new ColorGridAdapter(context, BibleApplication.themeColors, selectedColor);
        grid.setAdapter(adapter);

        FrameLayout container = new FrameLayout(context);
        int horizontalMargin = (int) (15 * context.getResources().getDisplayMetrics().density);
        // The vertical margin is half the horizontal one, and the bottom margin is half of that.
        // At density 2.0 this gives 30, 15 and 7 px, because of integer division.
        int verticalMargin = horizontalMargin / 2;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        int leftMargin = horizontalMargin;
        int topMargin = verticalMargin;
        int rightMargin = horizontalMargin;
        int bottomMargin = verticalMargin / 2;
        params.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
        container.addView(grid, params);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertDialog colorDialog = new AlertDialog.Builder(context, StyleIds.dialog_theme)
                .setTitle(getTitle())
                .setView(container)
                .setNegativeButton(StringIds.cancel, null)
                .setCancelable(true)
                .create();

        // The listener captures colorDialog, so a selection dismisses this dialog even if the
        // field is later replaced.
        grid.setOnItemClickListener((parent, view, position, id) -> onColorSelected(colorDialog, parent, view, position, id));
        // Kept so that a later click or onDetached can dismiss it.
        dialog = colorDialog;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        colorDialog.show();
        utils.tintDialogButton(context, colorDialog);
    }

    private void updatePreviewColor() {
        if (previewView != null) {
            // A new oval drawable filled with selectedColor is set on each refresh.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(selectedColor);
            previewView.setBackground(drawable);
        }
    }

    /**
     * Builds the palette on the calling thread, and only when none exists yet.
     */
    public void loadColors(Context context) {
        if (BibleApplication.themeColors == null || BibleApplication.themeColors.length == 0) {
            buildColorList(context);
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Looked up again on every bind, because a recycled holder may supply a different view.
        previewView = holder.findViewById(ViewIds.color_preview);
        if (context == null) {
            return;
        }
        int defaultColor = ContextCompat.getColor(context, ColorIds.default_theme_color);
        selectedColor = getPersistedInt(defaultColor);
        updatePreviewColor();
    }

    @Override
    protected void onClick() {
        showColorGrid();
    }


    @Override
    public void onDetached() {
        super.onDetached();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }


}
