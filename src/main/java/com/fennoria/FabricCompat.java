/*
 * Two static methods with empty bodies, so calling them does nothing.
 */
package com.fennoria;

import android.content.Context;

/**
 * Fabric(Crashlytics)互換クラス
 */
public class FabricCompat {
    public static void setupFabric(Context context) {
    }

    public static void logToCrashlytics(String message) {
    }
}
