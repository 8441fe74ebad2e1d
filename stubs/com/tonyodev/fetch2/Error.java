// Stand-in for Fetch2 (com.tonyodev.fetch2), which isn't served here; holds only the members the app calls.
package com.tonyodev.fetch2;

/** Why a download failed. */
public enum Error {
    NONE,
    UNKNOWN,
    REQUEST_NOT_SUCCESSFUL,
    CONNECTION_TIMED_OUT,
    WRITE_PERMISSION_DENIED,
    REQUEST_ALREADY_EXIST
}
