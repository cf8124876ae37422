/*
 * Holds one tab_record row as read by getTabRecordList or built by addTabRecord; did stays -1
 * until set.
 */
package com.fennoria.db;

/**
 * tab_recordを格納するリスト要素
 */
public class TabRecord extends TabRecordBase {
    public long rid = 0;
    public int rowType = 0;
    public long did = -1;
    public String data = null;
    public long updatedAt = 0;

    @Override
    public long getDid() {
        return did;
    }

    @Override
    public int getRowType() {
        return rowType;
    }
}
