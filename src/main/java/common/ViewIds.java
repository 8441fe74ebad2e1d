/*
 * Gives the ids of the daily-verse screen's views fixed Java names by copying each value from
 * R.id. Most share targets come as an icon id and a label id, two separate views.
 */
package common;

import bible.teenagers.R;

/** The app's R.id ids under the names its code reads. */
public final class ViewIds {
    public static final int adContainer = R.id.adContainer;
    public static final int appNameText = R.id.appNameText;
    public static final int backgroundLayout = R.id.backgroundLayout;
    public static final int bottomBar = R.id.bottomBar;
    /**
     * The citieFlying, nextVerse and share fields come in Icon and Label pairs. A click handler
     * set on only one of the pair reacts only to taps on that view.
     */
    public static final int citieFlyingIcon = R.id.citieFlyingIcon;
    public static final int citieFlyingLabel = R.id.citieFlyingLabel;
    public static final int contentLayout = R.id.contentLayout;
    public static final int nextVerseIcon = R.id.nextVerseIcon;
    public static final int nextVerseLabel = R.id.nextVerseLabel;
    /**
     * progressBar copies R.id.progressBar, the same source as app.res2.ViewIds.progressBar. Both
     * fields are one int.
     */
    public static final int progressBar = R.id.progressBar;
    public static final int referenceText = R.id.referenceText;
    public static final int shareAllIcon = R.id.shareAllIcon;
    public static final int shareAllLabel = R.id.shareAllLabel;
    public static final int shareFacebookIcon = R.id.shareFacebookIcon;
    public static final int shareFacebookLabel = R.id.shareFacebookLabel;
    public static final int shareInstagramIcon = R.id.shareInstagramIcon;
    public static final int shareInstagramLabel = R.id.shareInstagramLabel;
    public static final int shareWhatsappIcon = R.id.shareWhatsappIcon;
    public static final int shareWhatsappLabel = R.id.shareWhatsappLabel;
    public static final int themeBar = R.id.themeBar;
    public static final int verseView = R.id.verseView;
}
