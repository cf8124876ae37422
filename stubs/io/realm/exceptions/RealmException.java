// Stand-in for io.realm.exceptions.RealmException (Realm Java): a recoverable Realm failure.
package io.realm.exceptions;

public class RealmException extends RuntimeException {
    public RealmException(String detailMessage, Throwable exception) {
        super(detailMessage, exception);
    }
}
