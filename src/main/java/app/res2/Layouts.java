/*
 * Holds nine ad_ layout ids and two dialog layout ids, each copied from the R.layout field of the
 * same resource.
 */
package app.res2;

import bible.teenagers.R;

/** The app's R.layout ids under the names its code reads. */
public final class Layouts {
    public static final int ad_above_650 = R.layout.ad_above_650;
    public static final int ad_citie_flying = R.layout.ad_citie_flying;
    public static final int ad_decree_broke = R.layout.ad_decree_broke;
    public static final int ad_up_to_160 = R.layout.ad_up_to_160;
    public static final int ad_up_to_210 = R.layout.ad_up_to_210;
    public static final int ad_up_to_250 = R.layout.ad_up_to_250;
    public static final int ad_up_to_320 = R.layout.ad_up_to_320;
    public static final int ad_up_to_450 = R.layout.ad_up_to_450;
    public static final int ad_up_to_650 = R.layout.ad_up_to_650;
    /**
     * The two dialog ids use camel-case names, while their resources use underscores.
     */
    public static final int fontSizeDialog = R.layout.font_size_dialog;
    public static final int verseMenuDialog = R.layout.verse_menu_dialog;
}
