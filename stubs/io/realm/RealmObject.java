// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm;

/**
 * Base class of the app's model classes. Their declared non-static, non-transient fields (int,
 * long, boolean, String, double, float and the boxed types) are the stored columns; a public or
 * private no-argument constructor is needed.
 */
public abstract class RealmObject implements RealmModel {
}
