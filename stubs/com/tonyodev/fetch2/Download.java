// Stand-in for Fetch2 (com.tonyodev.fetch2), which isn't served here; holds only the members the app calls.
package com.tonyodev.fetch2;

/** The state of one enqueued request. */
public interface Download {

    /** The id of the request this download belongs to. */
    int getId();

    /** Percent done, 0 to 100, or -1 while the size is unknown. */
    int getProgress();

    Error getError();
}
