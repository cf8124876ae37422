// Stand-in for io.realm.internal.RealmObjectProxy (Realm Java), the interface of the proxy subclasses
// Realm generates. This stand-in makes no proxies: its rows are plain instances.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
