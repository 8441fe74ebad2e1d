package core;

import bible.teenagers.R;

/** The app's R.layout ids under the names its code reads. */
public final class Layouts {
    public static final int activitySearch = R.layout.activity_search;
    public static final int searchFooter = R.layout.search_footer;
}
