package common;

import bible.teenagers.R;

/** The app's R.anim ids under the names its code reads. */
public final class AnimIds {
    public static final int fadeIn = R.anim.fade_in;
}
