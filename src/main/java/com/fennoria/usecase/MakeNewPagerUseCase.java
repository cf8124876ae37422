/*
 * Builds the twitter4j Paging used to fetch tweets newer than those a pane already lists. The
 * count comes from settings and is capped for some pane types. The sinceId is taken from a status
 * near the head of mStatusList, and the types of the first entries (STATUS or PAGER) decide which
 * entry supplies it. Favourite-style panes return early with no sinceId, and thread-list panes
 * make the method throw.
 */
package com.fennoria.usecase;

import android.content.Context;

import com.fennoria.PaneInfo;
import com.fennoria.TPConfig;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.util.TPUtil;

import java.util.LinkedList;

import jp.quasatro.util.DebugLog;

import twitter4j.Paging;
import twitter4j.Status;

public class MakeNewPagerUseCase {

    public Paging makeNewPager(Context context, PaneInfo paneInfo, LinkedList<ListData> mStatusList, long currentUserId) {
        int count = TPConfig.getTweetGetCount(context);
        // Page is always 1; only sinceId and count are adjusted below.
        Paging pager = new Paging(1, count);   // 新着取得は、指定数のツイートを返す

        switch (paneInfo.type) {
            case FAVORITE:
            case QUOTED_TWEETS:
                if (count > 50) {
                    // ふぁぼ系は最大50件
                    pager.setCount(50);
                }
                // ふぁぼ系は sinceId を指定しない
                return pager;

            case DM:
            case SENT_DM:
                // DM panes are capped at 30 but, unlike favourites, fall through to get a sinceId:
                // a setting of 100 becomes 30, then 31 if element 1 is a status.
                if (count > 30) {
                    pager.setCount(30);
                }
                break;

            case DM_THREAD_LIST:
                // Reaching this case throws, so callers must not pass a thread-list pane.
                throw new IllegalAccessError("cannot use this method for thread list");
        }

        // 新着取得のため、先頭付近の要素のstatusをsinceIdにする
        int stSize = mStatusList.size();
        // With two or more entries, element 1 rather than element 0 normally supplies sinceId, so
        // the head tweet is fetched again with the newer ones. For example, with a setting of 200
        // and element 1 a status, sinceId is that status's id and count is 201.
        if (stSize >= 2) {
            ListData e0 = mStatusList.get(0);
            // The own-retweet path needs at least three entries and a status at the head; any
            // other case uses element 1 in the else branch.
            if (stSize >= 3 && e0.type == ListData.Type.STATUS && TPUtil.isRetweetedByMe(e0.as(StatusListData.class).getStatus(context), currentUserId)) {
                // 先頭がRT済の場合は3番目の要素のstatusのsinceIdにする
                DebugLog.logDebug("makeNewPager: 先頭が自分のRTなので3番目の要素をsinceとする");
                ListData e = mStatusList.get(2);
                switch (e.type) {
                    case STATUS: {
                        Status status = e.as(StatusListData.class).getStatus(context);
                        if (status != null) {
                            pager.setSinceId(status.getId());
                            // sinceIdの要素の分＋1ツイート
                            pager.setCount(count + 1);
                        }
                        break;
                    }
                    // e0 is known to be a status here because the condition above checked its
                    // type; count is left unchanged.
                    case PAGER:
                        // ページャの場合は先頭の要素をsinceとする
                        Status status = e0.as(StatusListData.class).getStatus(context);
                        if (status != null) {
                            pager.setSinceId(status.getId());
                        }
                        break;
                }
            } else {
                ListData e1 = mStatusList.get(1);
                switch (e1.type) {
                    case STATUS: {
                        Status status = e1.as(StatusListData.class).getStatus(context);
                        if (status != null) {
                            pager.setSinceId(status.getId());
                            // sinceIdの要素の分＋1ツイート
                            pager.setCount(count + 1);
                        }
                        break;
                    }
                    // When element 1 is a pager gap, the head status supplies sinceId and count is
                    // not raised, since only tweets newer than the head are requested.
                    case PAGER:
                        // ページャの場合は先頭の要素をsinceとする
                        if (e0.type == ListData.Type.STATUS) {
                            Status status = e0.as(StatusListData.class).getStatus(context);
                            if (status != null) {
                                pager.setSinceId(status.getId());
                            }
                        }
                        break;
                }
            }
        } else if (stSize > 0) {
            ListData e0 = mStatusList.get(0);
            if (e0.type == ListData.Type.STATUS) {
                Status status = e0.as(StatusListData.class).getStatus(context);
                if (status != null) {
                    pager.setSinceId(status.getId());
                }
            }
        }

        DebugLog.logDebug("makeNewPager: 新規取得用ページャ sinceId[" + pager.getSinceId() + "] count[" + pager.getCount() + "]");
        return pager;
    }
}
