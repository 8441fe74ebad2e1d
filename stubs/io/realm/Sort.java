// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm;

/** Order for RealmQuery.sort. */
public enum Sort {
    ASCENDING,
    DESCENDING
}
