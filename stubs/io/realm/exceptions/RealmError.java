// Stand-in for io.realm.exceptions.RealmError (Realm Java): an unrecoverable Realm failure.
package io.realm.exceptions;

public class RealmError extends Error {
    public RealmError(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
