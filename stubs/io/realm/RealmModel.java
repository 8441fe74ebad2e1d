// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm;

/** Marker for classes whose objects are stored in a Realm. */
public interface RealmModel {
}
