// Stand-in for Fetch2 (com.tonyodev.fetch2), which isn't served here; holds only the members the app calls.
package com.tonyodev.fetch2;

/** Queue priority of a request; this stand-in runs requests in the order they are enqueued. */
public enum Priority {
    LOW,
    NORMAL,
    HIGH
}
