// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm;

/** Whether string conditions of a RealmQuery compare case-sensitively. */
public enum Case {
    SENSITIVE,
    INSENSITIVE
}
