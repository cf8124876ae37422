/*
 * Realm model for one raw JSON row: a primary key, a row type, a record id, the JSON text and two
 * timestamps. The public getters and setters delegate to the realmGet$/realmSet$ accessors. A
 * Realm proxy subclass overrides these accessors so that managed instances read and write the
 * stored row, while unmanaged instances use the plain fields.
 */
package com.fennoria.db.realm;

import io.realm.RORawDataRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

public class RORawData extends RealmObject implements RORawDataRealmProxyInterface {
    /**
     * Field-name strings used in queries; each must match the field it names below, or the query
     * fails at runtime.
     */
    public static final String FIELD_PK = "pk";
    public static final String FIELD_ROW_TYPE = "rowType";
    public static final String FIELD_DID = "did";
    public static final String FIELD_UPDATED_AT = "updatedAt";

    // プライマリキー
    // did*10+save_type
    @PrimaryKey
    private long pk;

    // 列挙型(int)は Realm内部では int になるようなので、こっちでEnumでサンドイッチしたほうがよい
    private int rowType;

    // did
    private long did;

    // json
    private String json;

    // 作成日時
    // Unixタイム
    private long createdAt;

    // 更新日時
    // Unixタイム
    private long updatedAt;

    /**
     * A proxy instance created by Realm attaches its object context here; a plain new RORawData()
     * stays unmanaged until it is copied into a Realm.
     */
    public RORawData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Reads go through realmGet$, so the same getter serves both managed proxies and unmanaged
     * copies.
     */
    public long getCreatedAt() {
        return realmGet$createdAt();
    }

    public long getDid() {
        return realmGet$did();
    }

    public String getJson() {
        return realmGet$json();
    }

    public long getPk() {
        return realmGet$pk();
    }

    public int getRowType() {
        return realmGet$rowType();
    }

    public long getUpdatedAt() {
        return realmGet$updatedAt();
    }

    @Override
    public long realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public long realmGet$did() {
        return did;
    }

    @Override
    public String realmGet$json() {
        return json;
    }

    @Override
    public long realmGet$pk() {
        return pk;
    }

    @Override
    public int realmGet$rowType() {
        return rowType;
    }

    @Override
    public long realmGet$updatedAt() {
        return updatedAt;
    }

    public void realmSet$createdAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void realmSet$did(long did) {
        this.did = did;
    }

    public void realmSet$json(String json) {
        this.json = json;
    }

    public void realmSet$pk(long pk) {
        this.pk = pk;
    }

    public void realmSet$rowType(int rowType) {
        this.rowType = rowType;
    }

    public void realmSet$updatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setCreatedAt(long createdAt) {
        realmSet$createdAt(createdAt);
    }

    public void setDid(long did) {
        realmSet$did(did);
    }

    public void setJson(String json) {
        realmSet$json(json);
    }

    public void setPk(long pk) {
        realmSet$pk(pk);
    }

    public void setRowType(int rowType) {
        realmSet$rowType(rowType);
    }

    public void setUpdatedAt(long updatedAt) {
        realmSet$updatedAt(updatedAt);
    }
}
