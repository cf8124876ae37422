/*
 * Summary row for one conversation partner, giving its newest did and a fixed row type of 1.
 */
package com.fennoria.db;

public class MessageThreadItem extends TabRecordBase {

    public long did = -1L;
    public long dmUserId = -1L;
    public int count = 0;

    @Override
    public long getDid() {
        return did;
    }

    @Override
    public int getRowType() {
        return 1;
    }
}
