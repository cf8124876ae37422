// Stand-in for io.realm.log.RealmLog (Realm Java): Realm's log, written to logcat.
package io.realm.log;

import android.util.Log;

import java.util.Locale;

public final class RealmLog {
    public static void warn(String message, Object... args) {
        Log.w("REALM_JAVA", args.length > 0 ? String.format(Locale.US, message, args) : message);
    }
}
