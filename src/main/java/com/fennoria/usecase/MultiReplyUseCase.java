/*
 * Starts one reply addressed to the authors of several selected tweets. The selected ids are
 * matched against the fragment's timeline list. For each match, the author (the original author
 * for a retweet) is collected once in list order, and the status is put into the shared status
 * cache. The compose screen then opens with the ids and a prefilled body, and the fragment's task
 * is cancelled.
 */
package com.fennoria.usecase;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.fennoria.App;
import com.fennoria.ui.compose.TweetComposeActivity;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;

import java.util.ArrayList;
import java.util.HashSet;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.User;

public class MultiReplyUseCase {
    private final TimelineFragment fragment;

    public MultiReplyUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * 選択されたツイートへの一括リプライ
     */
    public void doMultiReply(long[] inReplyToStatusIdList) {
        // A set gives constant-time lookups in the loop below; ids with no matching timeline entry
        // are skipped here, yet every id is still passed to the compose screen.
        HashSet<Long> selectedStatusIdSet = new HashSet<Long>();
        for (long id : inReplyToStatusIdList) {
            selectedStatusIdSet.add(id);
        }

        FragmentActivity context = fragment.getActivity();
        ArrayList<String> screenNameList = new ArrayList<String>();
        for (ListData e : fragment.mStatusList) {
            if (selectedStatusIdSet.contains(e.getId()) &&
                    e.type == ListData.Type.STATUS) {
                Status status = e.as(StatusListData.class).getStatus(context);
                if (status != null) {
                    Status userStatus = status;
                    if (status.isRetweet()) {
                        userStatus = status.getRetweetedStatus();
                    }

                    User user = userStatus.getUser();
                    if (user != null) {
                        String screenName = user.getScreenName();
                        // Authors are deduplicated by exact screen name, keeping the order in
                        // which they first appear in the timeline list.
                        if (!screenNameList.contains(screenName)) {
                            screenNameList.add(screenName);
                        }
                    }

                    // キャッシュに登録しておく
                    App.sStatusCache.put(status.getId(), status);
                }
            }
        }

        String initialBody = "";
        // Example: authors a and b give the body ".@a @b ", a single author gives "@a ", and no
        // matches give an empty body.
        if (screenNameList.size() >= 2) {
            // 2人以上なら先頭に . を付ける
            initialBody = ".";
        }
        for (String screenName : screenNameList) {
            DebugLog.logDebug(" selected screenName[@" + screenName + "]");
            initialBody += "@"+screenName+" ";
        }

        Intent intent = TweetComposeActivity.createIntent(
                context,
                fragment.mPaneInfo.getAccountId());

        intent.putExtra("IN_REPLY_TO_STATUS_ID_LIST", inReplyToStatusIdList);
        intent.putExtra("BODY", initialBody);
        // Request code 101 identifies this compose result when it returns to the fragment's
        // onActivityResult.
        fragment.startActivityForResult(intent, 101);

        fragment.doCancelTask();
    }
}
