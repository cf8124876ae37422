// Stand-in for the interface Realm's annotation processor generates for com.fennoria.db.realm.RORawData.
package io.realm;

public interface RORawDataRealmProxyInterface {
    long realmGet$createdAt();
    void realmSet$createdAt(long value);
    long realmGet$did();
    void realmSet$did(long value);
    String realmGet$json();
    void realmSet$json(String value);
    long realmGet$pk();
    void realmSet$pk(long value);
    int realmGet$rowType();
    void realmSet$rowType(int value);
    long realmGet$updatedAt();
    void realmSet$updatedAt(long value);
}
