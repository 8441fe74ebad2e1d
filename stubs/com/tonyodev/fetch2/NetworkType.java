// Stand-in for Fetch2 (com.tonyodev.fetch2), which isn't served here; holds only the members the app calls.
package com.tonyodev.fetch2;

/** Networks a request may use; this stand-in uses whatever network is there. */
public enum NetworkType {
    ALL,
    WIFI_ONLY
}
