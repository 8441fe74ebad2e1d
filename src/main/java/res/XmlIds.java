package res;

import bible.teenagers.R;

/** The app's R.xml ids under the names its code reads. */
public final class XmlIds {
    public static final int preferences = R.xml.preferences;
}
