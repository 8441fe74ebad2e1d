// Stand-in for Fetch2 (com.tonyodev.fetch2core), which isn't served here; holds only the members the app calls.
package com.tonyodev.fetch2core;

/** One part of a download; this stand-in downloads each file as a single part. */
public interface DownloadBlock {
}
