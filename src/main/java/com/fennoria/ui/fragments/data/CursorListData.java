/*
 * A list row that holds only a cursor value and has no id.
 */
package com.fennoria.ui.fragments.data;

public class CursorListData extends ListData {
    public final long cursor;

    public CursorListData(long cursor) {
        super(Type.CURSOR, -1);
        this.cursor = cursor;
    }
}
