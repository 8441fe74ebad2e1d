package res;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class StringIds {
    public static final int adUnitId = R.string.adUnitId;
    public static final int alternateRealmName = R.string.alternateRealmName;
    public static final int bannerAdUnitId = R.string.bannerAdUnitId;
}
