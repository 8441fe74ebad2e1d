// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm.exceptions;

/** A realm file can't be read, parsed or written. */
public class RealmFileException extends RuntimeException {

    public RealmFileException(String message) {
        super(message);
    }

    public RealmFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
