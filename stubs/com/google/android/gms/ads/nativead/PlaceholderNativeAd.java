// Stand-in for Google Mobile Ads (play-services-ads), written for this app: the native ad the
// stand-in loads. Not part of the real SDK.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.MediaContent;

import java.util.Collections;
import java.util.List;

/** Placeholder assets: headline "Ad", a solid-coloured icon, and media that shows the placeholder view. */
public final class PlaceholderNativeAd extends NativeAd {
    private final Runnable onImpression;
    private final Runnable onClick;
    private boolean impressionRecorded;
    private boolean destroyed;

    public PlaceholderNativeAd(Runnable onImpression, Runnable onClick) {
        this.onImpression = onImpression;
        this.onClick = onClick;
    }

    @Override
    public String getHeadline() {
        // The headline is fixed here, where a served native ad supplies the advertiser's own text.
        return "Ad";
    }

    @Override
    public String getBody() {
        return "Ad";
    }

    @Override
    public String getAdvertiser() {
        return null;
    }

    @Override
    public String getCallToAction() {
        return "Open";
    }

    @Override
    public Image getIcon() {
        return new Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(Color.rgb(0x3F, 0x51, 0xB5));
            }

            @Override
            public Uri getUri() {
                return null;
            }

            @Override
            public double getScale() {
                return 1.0;
            }
        };
    }

    @Override
    public List<Image> getImages() {
        return Collections.emptyList();
    }

    @Override
    public MediaContent getMediaContent() {
        return new MediaContent() {
            @Override
            public float getAspectRatio() {
                return 16f / 9f;
            }

            @Override
            public boolean hasVideoContent() {
                return false;
            }
        };
    }

    @Override
    public void destroy() {
        // Only sets a flag that stops later impression and click reports; nothing else is
        // released, unlike the real ad's destroy.
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    void recordImpression() {
        if (impressionRecorded || destroyed) return;
        impressionRecorded = true;
        onImpression.run();
    }

    void recordClick() {
        if (!destroyed) onClick.run();
    }
}
