// Stand-in for Fetch2 (com.tonyodev.fetch2core), which isn't served here; holds only the members the app calls.
package com.tonyodev.fetch2core;

/** The HTTP client a Fetch instance downloads with. */
public interface Downloader {

    /** How a file is fetched; this stand-in fetches every file in one sequential pass. */
    enum FileDownloaderType {
        SEQUENTIAL,
        PARALLEL
    }
}
