/*
 * Holds one mutable global boolean flag, true by default.
 */
package com.fennoria.db;

public class DBConfig {
    public static boolean useRawDataStoreRealm = true;
}
