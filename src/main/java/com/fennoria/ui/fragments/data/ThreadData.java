/*
 * A DM-thread entry that caches its message in App.sDMCache under its id and reads it back through
 * DMListData.getDM, which uses the same raw JSON fallback.
 */
package com.fennoria.ui.fragments.data;

import android.content.Context;
import android.support.annotation.Nullable;

import com.fennoria.App;

import twitter4j.DirectMessage;

public class ThreadData extends ListData {

    public ThreadData(long uniqueId, DirectMessage dm) {
        super(Type.DM_THREAD_DATA, uniqueId);
        if (dm != null) {
            App.sDMCache.put(id, dm);
        }
    }

    @Nullable
    public DirectMessage getDM(Context context) {
        return DMListData.getDM(context, id);
    }
}
