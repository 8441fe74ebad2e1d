// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm;

import java.util.Set;

/** The class (table) names of a Realm's configuration. */
public final class RealmSchema {

    private final Set<String> classNames;

    RealmSchema(Set<String> classNames) {
        this.classNames = classNames;
    }

    /** True if className (the @RealmClass name, else the simple class name) is in the schema. */
    public boolean contains(String className) {
        return classNames.contains(className);
    }
}
