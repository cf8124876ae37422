/*
 * A status row that keeps only an id and puts the Status itself into the shared App.sStatusCache.
 * getStatus reads the cache first and, on a miss, falls back to the raw JSON stored for that id.
 */
package com.fennoria.ui.fragments.data;

import android.content.Context;
import android.support.annotation.Nullable;

import com.fennoria.App;
import com.fennoria.util.TPUtil;

import twitter4j.Status;

public class StatusListData extends ListData {

    /**
     * A null status registers nothing, so later reads depend on the stored JSON.
     */
    public StatusListData(long uniqueId, @Nullable Status status) {
        super(Type.STATUS, uniqueId);

        // ステータスキャッシュに登録
        if (status != null) {
            App.sStatusCache.put(id, status);
        }
    }

    public StatusListData(Status status) {
        super(Type.STATUS, status.getId());

        // ステータスキャッシュに登録
        App.sStatusCache.put(id, status);
    }

    public Status getStatus(Context context) {
        Status status = App.sStatusCache.get(id);
        if (status == null) {
            // raw json から復元
            status = TPUtil.loadRawJson(context, id);
        }
        return status;
    }
}
