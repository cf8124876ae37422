/*
 * The base class of the list rows, holding a fixed Type and an id, along with mutable selection,
 * read and pager-loading flags and a record id.
 */
package com.fennoria.ui.fragments.data;

public abstract class ListData {

    protected long id = -1;

    public boolean pagerLoading = false;
    public ReadStatus readStatus = ReadStatus.Unread;

    public enum ReadStatus {
        Unread,
        Read
    }

    public enum Type {
        STATUS,
        DM,
        DM_THREAD_LIST,
        DM_THREAD_DATA,
        PAGER,
        SEARCH_NEXT_QUERY,
        ONE_STATUS_LOADER,
        CURSOR,
        USER,
        RT_USER,
        LIST,
        PAGE,
        DUMMY_SPACER,
        TREND,
        SEARCH_AROUND_TWEETS_PAGER,
    }
    public final Type type;

    public boolean selected = false;

    protected ListData(Type type, long id) {
        this.type = type;
        this.id = id;
    }

    /**
     * A checked downcast: a mismatch throws an IllegalStateException that names the row's type,
     * instead of a ClassCastException.
     */
    public <T> T as(Class<T> cls) {
        if (cls.isInstance(this)) {
            return cls.cast(this);
        } else {
            throw new IllegalStateException(type.toString());
        }
    }

    public long getId() {
        // Any negative id, not only -1, is reported as -1.
        return id >= 0 ? id : -1;
    }

    /**
     * Stays -1 until setRecordId is called, as PagingListData.loadRecordData does.
     */
    private long recordId = -1;

    public long getRecordId() {
        return recordId;
    }

    public void setRecordId(long recordId) {
        this.recordId = recordId;
    }
}
