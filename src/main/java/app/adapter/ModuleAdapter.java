/*
 * Lists selectable text modules, each item a "key | description" string, and lets the user switch
 * to or download one. The constructor marks which keys have a local .txt file and reads that
 * file's '|'-separated fields as language info. getView shows those rows with a check mark and a
 * clickable icon, and other rows with a down arrow, a language name and a size. Tapping a row
 * either reports that the module is already selected or asks SettingsFragment to download it, then
 * closes the dialog held in BibleApplication.dialogRef. Tapping a downloaded row's icon opens that
 * module through Navigator, and the saved "lbabesReaping" preference decides which row is checked.
 */
package app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.AppUtils;
import app.books.Navigator;
import app.module.SettingsFragment;
import app.res2.ResIdsC;
import app.res2.ResIdsT;
import app.res2.ResIdsX;
import app.res2.ResIdsY;

import bible.teenagers.BibleApplication;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ModuleAdapter extends ArrayAdapter {
    private final AppUtils utils = AppUtils.INSTANCE;
    /**
     * Guards the three static fields below so they are read from resources once per process;
     * resetCache clears it so the next adapter constructed reads them again.
     */
    private static boolean initialized = false;
    /**
     * Keys whose .txt file exists, filled only in the constructor; getView uses membership to
     * choose the downloaded or not-downloaded row layout.
     */
    private final Set downloaded = new HashSet();
    /**
     * Maps a key to the fields of its .txt file split on '|'; getView reads index 1 as a language
     * code.
     */
    private final Map languageInfo = new HashMap();
    private SharedPreferences prefs;
    private static String defaultName;
    private static Locale displayLocale;
    private static int tintColor;

    public ModuleAdapter(Context context, int layout, CharSequence[] items) {
        super(context, layout, items);
        this.prefs = utils.getPreferences(context);
        if (!initialized) {
            // Fallback language label shown when no language can be resolved: the first entry of
            // the languageNames array.
            ModuleAdapter.defaultName = context.getResources().getStringArray(ResIdsT.languageNames)[0];
            // Only the language part of the device locale is kept, so language names are displayed
            // in that language whatever the country.
            ModuleAdapter.displayLocale = new Locale(context.getResources().getConfiguration().locale.getLanguage());
            ModuleAdapter.tintColor = utils.getThemeColor(context, "inbeAupb");
            initialized = true;
        }
        String filesPath = BibleApplication.getFilesPath();
        String pkgName = context.getPackageName();
        for (CharSequence title : items) {
            if (title != null) {
                // The key is the text before the first '|', trimmed, so "KJV | King James" gives
                // "KJV"; an item without '|' uses the whole trimmed title.
                String key = title.toString().split("\\|")[0].trim();
                // The file checked and read is named package name + "." + key + ".txt" under
                // filesPath; only keys with that file get language info.
                if (utils.fileExists(filesPath, pkgName + "." + key, "txt")) {
                    this.downloaded.add(key);
                    this.languageInfo.put(key, utils.readFileText(new File(filesPath + pkgName + "." + key + ".txt")).split("\\|"));
                }
            }
        }
    }

    public static void resetCache() {
        initialized = false;
    }

    /**
     * Attached to a downloaded row's icon, whose tag is the module key string set in getView.
     */
    private final View.OnClickListener downloadClick = v -> onItemClicked(v);
    /**
     * Attached to the whole row, whose tag is its ModuleHolder; getView sets holder.code before
     * attaching it.
     */
    private final View.OnClickListener selectClick = v -> onDownloadClicked(v);

    private void onItemClicked(View v) {
        String dlCode = (String) v.getTag();
        Context ctx = v.getContext();
        String notAvailable = ctx.getResources().getString(ResIdsC.defaultModule);
        // The current module comes from the "lbabesReaping" preference, defaulting to the
        // defaultModule string when prefs is null or the key is unset.
        String curTr = this.prefs != null ? this.prefs.getString("lbabesReaping", notAvailable) : notAvailable;
        // The defaultModule key only shows a notice and returns; this test comes before the
        // current-module test, so it wins even when that key is also the saved choice.
        if (dlCode.equals(notAvailable)) {
            utils.showToast(ctx, ctx.getResources().getString(ResIdsC.defaultModuleNotice), Toast.LENGTH_LONG, Gravity.CENTER);
            return;
        }
        if (dlCode.equals(curTr)) {
            utils.showToast(ctx, ctx.getResources().getString(ResIdsC.currentModuleNotice), Toast.LENGTH_LONG, Gravity.CENTER);
        } else {
            // Any other downloaded key is opened through Navigator with the "FortietReigned"
            // argument; the row's context is cast to AppCompatActivity, so it must be one.
            Navigator.INSTANCE.open(ctx, (AppCompatActivity) ctx, "FortietReigned", dlCode);
        }
    }

    private void onDownloadClicked(View v) {
        String code = ((ModuleHolder) v.getTag()).code;
        Context ctx = v.getContext();
        // Same preference lookup as onItemClicked; a null prefs skips the notice and goes on to
        // the download branch.
        if (this.prefs != null && code.equals(this.prefs.getString("lbabesReaping", ctx.getString(ResIdsC.defaultModule)))) {
            utils.showToast(ctx, ctx.getString(ResIdsC.alreadySelectedNotice), Toast.LENGTH_LONG, Gravity.CENTER);
        } else if (!code.equals(ctx.getResources().getStringArray(ResIdsT.placeholderModules)[0])) {
            SettingsFragment sf = SettingsFragment.getInstance();
            if (sf != null) sf.downloadBible(ctx, code);
        }
        // The dialog is dismissed whichever branch ran, including after the already-selected
        // notice.
        if (BibleApplication.dialogRef != null && BibleApplication.dialogRef.get() != null) {
            ((AlertDialog) BibleApplication.dialogRef.get()).dismiss();

        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = getContext();
        // Prefs may have been null at construction, so each bind tries again.
        if (this.prefs == null) this.prefs = utils.getPreferences(context);
        ModuleHolder holder;
        // The holder is created once per inflated row and kept as the view's tag, which
        // onDownloadClicked also reads back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResIdsY.moduleItem, parent, false);
            holder = new ModuleHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ModuleHolder) convertView.getTag();
        }
        String value = (String) getItem(position);
        String[] split = new String[0];
        if (value != null) split = value.split("\\|");
        // A null item leaves the row as it was.
        if (split.length == 0) return convertView;
        String currentKey = split[0].trim();
        // Items with only a key skip the text views, so a recycled row keeps its previous
        // description and language.
        if (split.length > 1) {
            holder.descView.setText(split[1].trim());
            String langName = defaultName;
            String sizePart = "";
            Locale locale = null;
            // Not downloaded: the language code and size come from saved entry fields 2 and 4, so
            // a size of 3 shows " - (3 MB)"; the icon's listener is removed so a recycled row
            // can't open an old key.
            if (!this.downloaded.contains(currentKey)) {
                holder.nameView.setText(currentKey + " \u25bc");
                holder.downloadIcon.setVisibility(View.INVISIBLE);
                holder.downloadIcon.setOnClickListener(null);
                locale = new Locale(utils.getSavedEntryField(context, currentKey, 2));
                sizePart = " - (" + utils.getSavedEntryField(context, currentKey, 4) + " MB)";
            } else {
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.nameView.setText(currentKey + " \u2713");
                // Downloaded: field 1 of the key's file, trimmed and lowercased, is the language
                // code; with fewer than two fields the default name stays.
                String[] langs = (String[]) this.languageInfo.get(currentKey);
                if (langs != null && langs.length > 1) {
                    locale = new Locale(langs[1].trim().toLowerCase());
                }
                holder.downloadIcon.setTag(currentKey);
                holder.downloadIcon.setOnClickListener(downloadClick);
            }
            if (locale != null) {
                // The language is named in the device language and its first letter upper-cased,
                // so "français" becomes "Français"; an empty result keeps the default name.
                String langDisplay = locale.getDisplayLanguage(displayLocale);
                if (!langDisplay.isEmpty()) {
                    langName = langDisplay.substring(0, 1).toUpperCase() + langDisplay.substring(1);
                }
            }
            holder.langView.setText(TextUtils.concat(langName, sizePart));
        }
        // Clearing first removes any check left by a recycled row before the active state is
        // applied.
        holder.radioGroup.clearCheck();
        boolean isActive = false;
        if (this.prefs != null) {
            // A row whose key equals the saved module is checked and gets the themed tint; every
            // other row resets to the default tint.
            isActive = currentKey.equals(this.prefs.getString("lbabesReaping", context.getString(ResIdsC.defaultModule)));
            holder.radio.setChecked(isActive);
        }
        holder.code = currentKey;
        convertView.setOnClickListener(selectClick);
        if (isActive) {
            holder.radio.setButtonTintList(ColorStateList.valueOf(tintColor));
        } else {
            holder.radio.setButtonTintList(null);
        }
        return convertView;
    }

    /**
     * Caches a row's views and the key bound to it; that key is what onDownloadClicked acts on.
     */
    public static class ModuleHolder {
        public String code;
        public TextView nameView, descView, langView;
        public RadioButton radio;
        public RadioGroup radioGroup;
        public ImageView downloadIcon;

        public ModuleHolder(View v) {
            nameView = v.findViewById(ResIdsX.moduleName);
            descView = v.findViewById(ResIdsX.moduleDescription);
            langView = v.findViewById(ResIdsX.moduleLanguage);
            radio = v.findViewById(ResIdsX.moduleRadio);
            radioGroup = v.findViewById(ResIdsX.moduleRadioGroup);
            downloadIcon = v.findViewById(ResIdsX.moduleIcon);
        }
    }
}
