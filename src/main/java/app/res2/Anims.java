package app.res2;

import bible.teenagers.R;

/** The app's R.anim ids under the names its code reads. */
public final class Anims {
    public static final int enter = R.anim.enter;
    public static final int exit = R.anim.exit;
}
