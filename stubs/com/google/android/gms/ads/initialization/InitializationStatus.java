// Stand-in for Google Mobile Ads (play-services-ads), written for this app; holds only the members
// the app calls.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    /** Adapter name to status; the stand-in has no mediation adapters. */
    Map<String, Object> getAdapterStatusMap();
}
