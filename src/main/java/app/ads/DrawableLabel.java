/*
 * An immutable pairing of an icon Drawable with a text label, both set once in the constructor.
 */
package app.ads;

import android.graphics.drawable.Drawable;

public class DrawableLabel {
    private final Drawable icon;
    private final String label;

    public DrawableLabel(Drawable icon, String label) {
        this.icon = icon;
        this.label = label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }
}
