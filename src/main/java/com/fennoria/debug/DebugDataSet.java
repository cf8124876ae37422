/*
 * Keeps an ordered series of snapshots of four activity counters: local files, network
 * connections, database access and realm access. addValue appends a new snapshot at the tail, and
 * removeFirst drops the oldest one from the head. Each DebugData computes its total once, when it
 * is constructed.
 */
package com.fennoria.debug;

import java.util.LinkedList;

public final class DebugDataSet {
    /**
     * Appended at the tail and removed from the head, so the list runs from the oldest snapshot to
     * the newest.
     */
    private final LinkedList<DebugData> list = new LinkedList<>();

    public final void addValue(int localAccessingFiles, int networkConnections, int dbAccessingCount, int realmAccessingCount) {
        this.list.add(new DebugData(localAccessingFiles, networkConnections, dbAccessingCount, realmAccessingCount));
    }

    public final DebugData get(int i) {
        return this.list.get(i);
    }

    /**
     * Returns the backing list itself, so any change a caller makes through it changes this set.
     */
    public final LinkedList<DebugData> getList() {
        return this.list;
    }

    public final void removeFirst() {
        this.list.removeFirst();
    }

    public final int size() {
        return this.list.size();
    }

    /**
     * Immutable snapshot. For example, files 2, networks 1, dbcount 3 and realm 0 give a sum of 6.
     */
    public static final class DebugData {
        private final int dbcount;
        private final int files;
        private final int networks;
        private final int realm;
        private final int sum;

        public DebugData(int files, int networks, int dbcount, int realm) {
            this.files = files;
            this.networks = networks;
            this.dbcount = dbcount;
            this.realm = realm;
            this.sum = this.files + this.networks + this.dbcount + this.realm;
        }

        public final int getDbcount() {
            return this.dbcount;
        }

        public final int getFiles() {
            return this.files;
        }

        public final int getNetworks() {
            return this.networks;
        }

        public final int getRealm() {
            return this.realm;
        }

        public final int getSum() {
            return this.sum;
        }
    }
}
