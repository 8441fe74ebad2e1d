// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.File;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * One open realm file. Every Realm open on the same path shares one in-memory store, and queries
 * return the stored objects themselves, so a setter called inside a write transaction changes the
 * stored row; commitTransaction writes the file. Write transactions on one path are serialized:
 * beginTransaction waits while a Realm on another thread is in one.
 */
public final class Realm implements Closeable {

    private static volatile Context context;

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private volatile boolean closed;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    /** Remembers the context whose getFilesDir() holds the realm files. */
    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Realm.context = context;
    }

    static File filesDir() {
        Context current = context;
        if (current == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return current.getFilesDir();
    }

    /**
     * Opens the configuration's file, creating it with empty tables for the module classes if it
     * is absent. Throws RealmFileException if an existing file can't be parsed.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return new Realm(configuration, RealmStore.open(configuration));
    }

    /**
     * Reads and rewrites the file. Returns false if there is no file; throws RealmFileException if
     * it can't be parsed.
     */
    public static boolean compactRealm(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        return RealmStore.compact(configuration.getPath());
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        table(clazz);
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        store.begin(this);
    }

    /** Writes the file and ends the transaction. */
    public void commitTransaction() {
        checkOpen();
        store.commit(this);
    }

    /** Restores the tables and the stored objects' fields to their state at beginTransaction. */
    public void cancelTransaction() {
        checkOpen();
        store.cancel(this);
    }

    /** True if this instance is in a write transaction; false once closed. */
    public boolean isInTransaction() {
        return !closed && store.isWriter(this);
    }

    /** Runs the transaction inside begin/commit; on an exception it cancels and rethrows. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (isInTransaction()) {
                cancelTransaction();
            }
            throw e;
        }
    }

    /**
     * Runs the transaction at once on the calling thread, like executeTransaction but catching
     * what it throws. Then onSuccess() or onError(error) is posted to the calling thread's Looper,
     * or called directly if the thread has no Looper. A null callback is skipped.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        checkOpen();
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        Throwable failure = null;
        try {
            executeTransaction(transaction);
        } catch (Throwable e) {
            failure = e;
        }
        Throwable error = failure;
        Runnable report = () -> {
            if (error == null) {
                if (onSuccess != null) {
                    onSuccess.onSuccess();
                }
            } else if (onError != null) {
                onError.onError(error);
            }
        };
        Looper looper = Looper.myLooper();
        if (looper != null) {
            new Handler(looper).post(report);
        } else {
            report.run();
        }
    }

    /** Adds the object itself to its table; only inside a write transaction of this instance. */
    public void insert(RealmModel object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be inserted into Realm.");
        }
        store.insert(this, table(object.getClass()), object);
    }

    /** The table names of the configuration's module classes. */
    public RealmSchema getSchema() {
        checkOpen();
        Set<String> names = new LinkedHashSet<>();
        for (Class<?> type : configuration.getClasses()) {
            names.add(RealmStore.tableName(type));
        }
        return new RealmSchema(names);
    }

    /** Cancels an open write transaction of this instance; closing twice does nothing. */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        if (isInTransaction()) {
            store.cancel(this);
        }
        closed = true;
        store.release();
    }

    public boolean isClosed() {
        return closed;
    }

    /** Matching rows of the class's table, in table order. */
    <E> List<E> find(Class<E> type, Predicate<Object> matcher) {
        return store.find(table(type), matcher);
    }

    private String table(Class<?> type) {
        checkOpen();
        if (!configuration.getClasses().contains(type)) {
            throw new IllegalArgumentException(type.getSimpleName() + " is not part of the schema for this Realm");
        }
        return RealmStore.tableName(type);
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    public interface Transaction {

        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
