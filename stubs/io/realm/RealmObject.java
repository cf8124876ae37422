// Stand-in for io.realm.RealmObject (Realm Java): the base of the classes Realm stores; see Realm.java.
package io.realm;

public abstract class RealmObject {
}
