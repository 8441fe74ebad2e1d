// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** Where a Realm's file is and which model classes it holds. */
public final class RealmConfiguration {

    private final String path;
    private final byte[] encryptionKey;
    private final Set<Class<?>> classes;

    private RealmConfiguration(String path, byte[] encryptionKey, Set<Class<?>> classes) {
        this.path = path;
        this.encryptionKey = encryptionKey;
        this.classes = classes;
    }

    /** Absolute path of the realm file: the Realm.init context's files dir, "/", the name. */
    public String getPath() {
        return path;
    }

    /** The model classes of the configured modules. */
    Set<Class<?>> getClasses() {
        return classes;
    }

    public static final class Builder {

        private final File directory;
        private String name = "default.realm";
        private byte[] encryptionKey;
        private final Set<Class<?>> classes = new LinkedHashSet<>();

        /** Throws IllegalStateException if Realm.init has not been called. */
        public Builder() {
            directory = Realm.filesDir();
        }

        /** The key must be 64 bytes. It is kept, but this stand-in's files are not encrypted. */
        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64) {
                throw new IllegalArgumentException("The encryption key must be 64 bytes, not "
                        + (key == null ? "null" : key.length + " bytes"));
            }
            encryptionKey = key.clone();
            return this;
        }

        /** The file name inside the files dir; "default.realm" if never set. */
        public Builder name(String name) {
            if (name == null || name.isEmpty()) {
                throw new IllegalArgumentException("A non-empty file name must be provided");
            }
            this.name = name;
            return this;
        }

        /** Accepted for the app's sake; this stand-in has no migrations, so it changes nothing. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        /**
         * Sets the schema to the union of the classes of the given @RealmModule objects, replacing
         * any earlier modules call.
         */
        public Builder modules(Object baseModule, Object... additionalModules) {
            classes.clear();
            addModule(baseModule);
            for (Object module : additionalModules) {
                addModule(module);
            }
            return this;
        }

        private void addModule(Object module) {
            RealmModule annotation = module == null ? null : module.getClass().getAnnotation(RealmModule.class);
            if (annotation == null) {
                throw new IllegalArgumentException(module + " is not annotated with @RealmModule");
            }
            Collections.addAll(classes, annotation.classes());
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory.getAbsolutePath() + "/" + name, encryptionKey,
                    Collections.unmodifiableSet(new LinkedHashSet<>(classes)));
        }
    }
}
