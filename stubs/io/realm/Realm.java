// Stand-in for io.realm.Realm (Realm Java, whose native engine does not load here). Objects are kept in
// memory by primary key while an instance is open; each commit appends the changed rows to the file the
// RealmConfiguration names, and the first instance opened on that file reads it back. Long, int and
// String fields only.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Unlike Realm, this stub makes no thread check, so an instance works from any thread, and it
 * hands out the stored rows themselves rather than managed proxies.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    static volatile Context applicationContext;

    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    /** The rows of one file, shared by the instances open on it. */
    private static final class Store {
        final Map<Class<?>, LinkedHashMap<Object, RealmObject>> tables = new HashMap<>();
        final ReentrantLock writeLock = new ReentrantLock();
        int openCount;

        LinkedHashMap<Object, RealmObject> table(Class<?> clazz) {
            return tables.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
        }
    }

    private final String path;
    private final Store store;
    private boolean inTransaction;
    private boolean closed;
    private final List<RealmObject> created = new ArrayList<>();
    // {class, primary key, row before the change or null}, in the order of the changes
    private final List<Object[]> journal = new ArrayList<>();

    private Realm(String path, Store store) {
        this.path = path;
        this.store = store;
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        final String path = configuration.getPath();
        synchronized (STORES) {
            Store store = STORES.get(path);
            if (store == null) {
                store = load(path);
                STORES.put(path, store);
            }
            store.openCount++;
            return new Realm(path, store);
        }
    }

    /** Rewrites the file with only the live rows. False while an instance is open on it. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        final String path = configuration.getPath();
        synchronized (STORES) {
            if (STORES.containsKey(path)) {
                return false;
            }
            final File tmp = new File(path + ".compact");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmObject>> table : load(path).tables.entrySet()) {
                    for (Map.Entry<Object, RealmObject> row : table.getValue().entrySet()) {
                        write(out, table.getKey(), row.getKey(), row.getValue());
                    }
                }
            } catch (IOException e) {
                throw new RealmError("Could not compact " + path, e);
            }
            return tmp.renameTo(new File(path));
        }
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        final File file = new File(configuration.getPath());
        synchronized (STORES) {
            if (STORES.containsKey(configuration.getPath())) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm: " + file);
            }
            return !file.exists() || file.delete();
        }
    }

    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        synchronized (STORES) {
            if (--store.openCount == 0) {
                STORES.remove(path);
            }
        }
    }

    public void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + path);
        }
        store.writeLock.lock();
        inTransaction = true;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void commitTransaction() {
        checkInTransaction();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path, true)))) {
            synchronized (store) {
                flushCreated();
                final Set<List<Object>> changed = new LinkedHashSet<>();
                for (Object[] change : journal) {
                    changed.add(Arrays.asList(change[0], change[1]));
                }
                for (List<Object> key : changed) {
                    write(out, (Class<?>) key.get(0), key.get(1), store.table((Class<?>) key.get(0)).get(key.get(1)));
                }
            }
        } catch (IOException e) {
            cancelTransaction();
            throw new RealmError("Could not write " + path, e);
        }
        endTransaction();
    }

    /** Puts back every row the transaction changed. */
    public void cancelTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Can't cancel a non-existing write transaction");
        }
        synchronized (store) {
            for (int i = journal.size() - 1; i >= 0; i--) {
                final Object[] change = journal.get(i);
                if (change[2] == null) {
                    store.table((Class<?>) change[0]).remove(change[1]);
                } else {
                    store.table((Class<?>) change[0]).put(change[1], (RealmObject) change[2]);
                }
            }
        }
        created.clear();
        endTransaction();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** The new object joins the Realm under the primary key it holds when it is next queried or committed. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        final E row = newInstance(clazz);
        created.add(row);
        return row;
    }

    /** Copies the fields into the row with the same primary key, adding the row if there is none. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        final Object pk = primaryKey(object);
        synchronized (store) {
            RealmObject row = store.table(object.getClass()).get(pk);
            if (row == null) {
                row = newInstance(object.getClass());
            }
            put(pk, row);
            // The stored row itself is returned, so setting its fields later changes the store
            // with no transaction or journal entry; Realm's managed objects refuse changes outside
            // a write transaction.
            return (E) copy(object, row);
        }
    }

    <E extends RealmObject> List<E> rows(Class<E> clazz) {
        synchronized (store) {
            flushCreated();
            final List<E> rows = new ArrayList<>();
            for (RealmObject row : store.table(clazz).values()) {
                rows.add(clazz.cast(row));
            }
            return rows;
        }
    }

    void delete(RealmObject row) {
        checkInTransaction();
        final Object pk = primaryKey(row);
        synchronized (store) {
            final RealmObject old = store.table(row.getClass()).remove(pk);
            if (old != null) {
                journal.add(new Object[]{row.getClass(), pk, old});
            }
        }
    }

    static Field field(Class<?> clazz, String name) {
        for (Field f : fields(clazz)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName());
    }

    static Object get(Field field, Object row) {
        try {
            return field.get(row);
        } catch (IllegalAccessException e) {
            throw new RealmException(e.toString(), e);
        }
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private void endTransaction() {
        journal.clear();
        inTransaction = false;
        store.writeLock.unlock();
    }

    private void flushCreated() {
        for (RealmObject row : created) {
            put(primaryKey(row), row);
        }
        created.clear();
    }

    /** Stores row under pk, noting in the journal what stood there before. */
    private void put(Object pk, RealmObject row) {
        final RealmObject old = store.table(row.getClass()).put(pk, row);
        journal.add(new Object[]{row.getClass(), pk, old == null ? null : copy(old, newInstance(old.getClass()))});
    }

    private static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, c -> {
            final List<Field> fields = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            return fields;
        });
    }

    private static Field primaryKeyField(Class<?> clazz) {
        for (Field f : fields(clazz)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
    }

    private static Object primaryKey(RealmObject row) {
        return get(primaryKeyField(row.getClass()), row);
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create " + clazz, e);
        }
    }

    private static RealmObject copy(RealmObject from, RealmObject to) {
        try {
            for (Field f : fields(from.getClass())) {
                f.set(to, f.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new RealmException(e.toString(), e);
        }
        return to;
    }

    // A record: 1 and the fields of a row (count, then name and value each), or 0 and the primary key
    // of a deleted row, after the class name.
    private static void write(DataOutputStream out, Class<?> clazz, Object pk, RealmObject row) throws IOException {
        out.writeByte(row == null ? 0 : 1);
        out.writeUTF(clazz.getName());
        if (row == null) {
            writeValue(out, pk);
            return;
        }
        out.writeShort(fields(clazz).size());
        for (Field f : fields(clazz)) {
            out.writeUTF(f.getName());
            writeValue(out, get(f, row));
        }
    }

    private static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte('N');
        } else if (value instanceof String) {
            final byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeByte('S');
            out.writeInt(bytes.length);
            out.write(bytes);
        } else {
            // Every other value is cast to Number and written as a long, so a boolean or Date
            // field fails here and a double loses its fraction; Realm stores such fields as they
            // are.
            out.writeByte('J');
            out.writeLong(((Number) value).longValue());
        }
    }

    private static Object readValue(DataInputStream in, Class<?> type) throws IOException {
        switch (in.readByte()) {
            case 'N':
                return null;
            case 'S':
                final byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new String(bytes, StandardCharsets.UTF_8);
            default:
                final long value = in.readLong();
                return type == int.class || type == Integer.class ? (Object) (int) value : (Object) value;
        }
    }

    private static Store load(String path) {
        final Store store = new Store();
        final File file = new File(path);
        if (!file.exists()) {
            return store;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int op; (op = in.read()) >= 0; ) {
                final Class<?> clazz = Class.forName(in.readUTF());
                if (op == 0) {
                    store.table(clazz).remove(readValue(in, primaryKeyField(clazz).getType()));
                    continue;
                }
                final RealmObject row = (RealmObject) newInstance(clazz);
                for (int n = in.readShort(); n > 0; n--) {
                    final Field f = field(clazz, in.readUTF());
                    f.set(row, readValue(in, f.getType()));
                }
                store.table(clazz).put(primaryKey(row), row);
            }
        } catch (EOFException e) {
            // a record cut short while it was written is left out
        } catch (IOException | ReflectiveOperationException e) {
            throw new RealmError("Could not read " + path, e);
        }
        return store;
    }
}
