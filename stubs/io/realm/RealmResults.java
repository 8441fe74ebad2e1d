// Stand-in for Realm Java, written for this app; holds only the members the app calls.
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Read-only result of a query: the matching stored objects, in query order, as they were when the
 * query ran (unlike real Realm it does not update itself later).
 */
public final class RealmResults<E> extends AbstractList<E> {

    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }
}
