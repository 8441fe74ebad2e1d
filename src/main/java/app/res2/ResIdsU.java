/*
 * Gives the app's color resource ids fixed Java names. Each public static final int takes its
 * value from the field of the generated R.color class that it points at, so code reading a field
 * here gets the same id the resource build assigned. Nothing is computed or cached beyond that
 * copy. Renaming or deleting a color resource needs the matching field changed here, or this class
 * stops compiling.
 */
package app.res2;

import bible.teenagers.R;

/** The app's R.color ids under the names its code reads. */
public final class ResIdsU {
    public static final int b = R.color.b;
    public static final int background = R.color.background;
    public static final int bannerBackground = R.color.bannerBackground;
    public static final int c = R.color.c;
    public static final int colorBackground = R.color.colorBackground;
    public static final int colorFont = R.color.colorFont;
    public static final int colorLoadingBackground = R.color.colorLoadingBackground;
    public static final int colorPrimary = R.color.colorPrimary;
    public static final int colorSecondary = R.color.colorSecondary;
    /**
     * colorFont and color_font are two separate color resources, so they carry different ids even
     * though their names differ only in style.
     */
    public static final int color_font = R.color.color_font;
    public static final int color_font_secondary = R.color.color_font_secondary;
    public static final int d = R.color.d;
    public static final int e = R.color.e;
    public static final int g = R.color.g;
    public static final int highlight_background = R.color.highlight_background;
    public static final int j = R.color.j;
    public static final int l = R.color.l;
    public static final int o = R.color.o;
    public static final int p = R.color.p;
    public static final int r = R.color.r;
    public static final int s = R.color.s;
    public static final int textHighlight = R.color.textHighlight;
    public static final int textPrimary = R.color.textPrimary;
    public static final int u = R.color.u;
}
