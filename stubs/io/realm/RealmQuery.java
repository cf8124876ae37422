// Stand-in for io.realm.RealmQuery (Realm Java): conditions on numeric fields, joined by AND unless
// or() stands between them (AND binds first), in groups; evaluated over the rows when the query runs.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    // open groups, innermost first; a group is a list of OR-ed terms, a term a list of AND-ed conditions
    private final Deque<List<List<Predicate<E>>>> groups = new ArrayDeque<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        beginGroup();
    }

    public RealmQuery<E> beginGroup() {
        final List<List<Predicate<E>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        return add(matcher(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return compare(fieldName, value, 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return compare(fieldName, value, 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return compare(fieldName, value, -1);
    }

    public RealmResults<E> findAll() {
        final Predicate<E> matcher = matcher(groups.getLast());
        final List<E> rows = new ArrayList<>();
        for (E row : realm.rows(clazz)) {
            if (matcher.test(row)) {
                rows.add(row);
            }
        }
        return new RealmResults<>(realm, rows);
    }

    public E findFirst() {
        final RealmResults<E> rows = findAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return findAll().size();
    }

    /** A condition that holds when Long.compare(field, value) has the sign given. */
    private RealmQuery<E> compare(String fieldName, long value, int sign) {
        final Field field = Realm.field(clazz, fieldName);
        return add(row -> Integer.signum(Long.compare(((Number) Realm.get(field, row)).longValue(), value)) == sign);
    }

    private RealmQuery<E> add(Predicate<E> condition) {
        final List<List<Predicate<E>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private Predicate<E> matcher(List<List<Predicate<E>>> group) {
        return row -> group.stream().anyMatch(term -> term.stream().allMatch(condition -> condition.test(row)));
    }
}
