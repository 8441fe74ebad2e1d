// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm.exceptions;

/** Unrecoverable Realm failure. This stand-in never throws it; the app only catches it. */
public class RealmError extends Error {

    public RealmError(String message) {
        super(message);
    }
}
