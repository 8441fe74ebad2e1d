// Stand-in for Fetch2 (com.tonyodev.fetch2core), which isn't served here; holds only the members the app calls.
package com.tonyodev.fetch2core;

/** A callback that receives one result. */
public interface Func<T> {
    void call(T result);
}
