/*
 * Holds process-wide counters for open and closed resources: local files, database accesses, realm
 * accesses, network connections and image load tasks. Callers increment the open counters directly
 * when a resource is acquired. The inc* methods raise the matching closed counter under
 * sDebugGraphCountLock. clearClosedCount folds the closed counts back into the open counters.
 * After that, each open counter holds what is still outstanding; for example, 5 database opens and
 * 3 closes leave sDBAccessingCount at 2 and sClosedDBAccessCount at 0.
 */
package com.fennoria.debug;

public class Stats {

    public static final Object sDebugGraphCountLock = new Object();

    public static int sLocalAccessingFiles = 0;
    private static int sClosedLocalAccessingFiles = 0;
    public static int sDBAccessingCount = 0;
    private static int sClosedDBAccessCount = 0;
    public static int sRealmAccessingCount = 0;
    private static int sClosedRealmAccessCount = 0;
    public static int sNetworkConnections = 0;
    private static int sClosedNetworkConnections = 0;
    public static int sImageLoadTaskCount = 0;
    private static int sClosedImageLoadTaskCount = 0;

    public static void clearClosedCount() {
        sLocalAccessingFiles -= sClosedLocalAccessingFiles;
        sClosedLocalAccessingFiles = 0;

        sNetworkConnections -= sClosedNetworkConnections;
        sClosedNetworkConnections = 0;

        sDBAccessingCount -= sClosedDBAccessCount;
        sClosedDBAccessCount = 0;

        sRealmAccessingCount -= sClosedRealmAccessCount;
        sClosedRealmAccessCount = 0;
    }

    /**
     * clearClosedCount never folds the image counters, so the outstanding image task count is
     * worked out here on each read.
     */
    public static int imageLoadTaskCount() {
        return sImageLoadTaskCount - sClosedImageLoadTaskCount;
    }

    public static void incClosedDBAccessCount() {
        synchronized (sDebugGraphCountLock) {
            sClosedDBAccessCount++;
        }
    }

    public static void incClosedImageLoadTaskCount() {
        sClosedImageLoadTaskCount++;
    }

    public static void incClosedLocalAccessingFiles() {
        synchronized (sDebugGraphCountLock) {
            sClosedLocalAccessingFiles++;
        }
    }

    public static void incClosedNetworkConnections() {
        synchronized (sDebugGraphCountLock) {
            sClosedNetworkConnections++;
        }
    }

    /**
     * Raises the closed realm counter, the one clearClosedCount subtracts from
     * sRealmAccessingCount.
     */
    public static void incRealmAccessCount() {
        synchronized (sDebugGraphCountLock) {
            sClosedRealmAccessCount++;
        }
    }
}
