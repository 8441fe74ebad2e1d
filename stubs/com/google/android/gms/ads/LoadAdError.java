// Stand-in for Google Mobile Ads (play-services-ads), written for this app; holds only the members
// the app calls.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
