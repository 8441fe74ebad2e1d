package app.res2;

import bible.teenagers.R;

/** The app's R.menu ids under the names its code reads. */
public final class MenuRes {
    public static final int c = R.menu.c;
    public static final int chapters_menu = R.menu.chapters_menu;
    public static final int d = R.menu.d;
    public static final int favoritesOptions = R.menu.favorites_options;
    public static final int main = R.menu.main;
    public static final int search = R.menu.search;
    public static final int verseContext = R.menu.verse_context;
}
