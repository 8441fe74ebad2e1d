// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a class whose instances are passed to RealmConfiguration.Builder.modules. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmModule {

    /** The model classes this module puts in the schema. */
    Class<?>[] classes();
}
