/*
 * A DM thread summary row holding a user id and a count. Like ThreadData, it caches an optional
 * message under its id and resolves it through DMListData.getDM, which may return null.
 */
package com.fennoria.ui.fragments.data;

import android.content.Context;

import com.fennoria.App;

import twitter4j.DirectMessage;

public class ThreadListData extends ListData {
    public final long userId;
    public final int count;

    public ThreadListData(long uniqueId, long userId, int count, DirectMessage dm) {
        super(Type.DM_THREAD_LIST, uniqueId);
        this.userId = userId;
        this.count = count;
        if (dm != null) {
            App.sDMCache.put(id, dm);
        }
    }

    public DirectMessage getDM(Context context) {
        return DMListData.getDM(context, id);
    }
}
