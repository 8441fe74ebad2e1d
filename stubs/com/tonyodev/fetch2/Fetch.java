// Stand-in for Fetch2 (com.tonyodev.fetch2), which isn't served here; holds only the members the app calls.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Func;

import java.util.List;

/** A download queue: requests run one at a time on a background thread. */
public interface Fetch {

    /** Queues the request; func gets it once queued, func2 the error when it can't be queued. */
    Fetch enqueue(Request request, Func<Request> func, Func<Error> func2);

    Fetch addListener(FetchListener listener);

    Fetch removeListener(FetchListener listener);

    /** Stops every queued and running download; each reports onCancelled, then func gets them. */
    Fetch cancelAll(Func<List<Download>> func, Func<Error> func2);

    /** Stops the queue for good; running downloads stop without reporting. */
    void close();

    final class Impl {
        private Impl() {
        }

        public static Fetch getInstance(FetchConfiguration configuration) {
            return new FetchImpl(configuration);
        }
    }
}
