/*
 * A direct-message list row that keeps only an id and puts the message itself into the shared
 * App.sDMCache. getDM looks the message up there by id. On a miss it rebuilds the message from the
 * raw JSON stored for that id and puts it back into the cache. Missing JSON or a parse failure is
 * logged and yields null.
 */
package com.fennoria.ui.fragments.data;

import android.content.Context;
import android.support.annotation.Nullable;

import com.fennoria.App;
import com.fennoria.db.RawDataUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.DirectMessage;
import twitter4j.TwitterObjectFactory;

public class DMListData extends ListData {

    /**
     * A null dm registers nothing, so a later getDM must fall back to the stored JSON.
     */
    public DMListData(long uniqueId, @Nullable DirectMessage dm) {
        super(Type.DM, uniqueId);

        // DMキャッシュに登録
        if (dm != null) {
            App.sDMCache.put(id, dm);
        }
    }

    public DMListData(DirectMessage dm) {
        super(Type.DM, dm.getId());

        // DMキャッシュに登録
        App.sDMCache.put(id, dm);
    }

    public static DirectMessage getDM(Context context, long shadowId) {
        DirectMessage dm = App.sDMCache.get(shadowId);
        if (dm == null) {
            // キャッシュから取れなかったので raw json から復元
            String json = RawDataUtil.loadRawJson(context, 1, shadowId);
            if (json != null) {
                try {
                    dm = TwitterObjectFactory.createDirectMessage(json);
                    DebugLog.logDebug("DMListData.getDM: from db[" + shadowId + "]");
                    App.sDMCache.put(shadowId, dm); // キャッシュも更新
                    return dm;
                } catch (Exception e) {
                    DebugLog.logErrorWithException(e);
                }
            }

            // 本当に取れなかった！
            DebugLog.logWarn("dm not found...[" + shadowId + "]");
            dm = null;
        }
        return dm;
    }

    @Nullable
    public DirectMessage getDM(Context context) {
        return getDM(context, id);
    }
}
