// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Optional on a model class: name is its table name in the schema and the file. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {

    /** The table name; empty means the class's simple name. */
    String name() default "";
}
