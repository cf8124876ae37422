// Stand-in for io.realm.RealmResults (Realm Java): the rows a query found, as they were when it ran.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public boolean deleteAllFromRealm() {
        for (E row : rows) {
            realm.delete(row);
        }
        final boolean deleted = !rows.isEmpty();
        rows.clear();
        return deleted;
    }
}
