// Stand-in for the Pangle ads SDK (com.pangle.global:pag-sdk), written for this app; holds only the
// members the app calls.
package com.bytedance.sdk.openadsdk.api.nativeAd;

/** The assets of a loaded native ad; the stand-in's are a headline "Ad", no icon, and a media view showing the placeholder. */
public class PAGNativeAdData {
    private final String title;
    private final String description;
    private final PAGImageItem icon;
    private final String buttonText;
    private final PAGMediaView mediaView;

    PAGNativeAdData(String title, String description, PAGImageItem icon, String buttonText, PAGMediaView mediaView) {
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.buttonText = buttonText;
        this.mediaView = mediaView;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public PAGImageItem getIcon() {
        return icon;
    }

    public String getButtonText() {
        return buttonText;
    }

    public PAGMediaView getMediaView() {
        return mediaView;
    }
}
