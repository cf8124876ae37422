/*
 * Picks which user and status a search for surrounding tweets should centre on, then runs a
 * background search task and reacts when it finishes. searchAroundTweets sorts the status into a
 * plain tweet, a quoting tweet, a retweet or a retweet of a quote. It then either starts the task
 * at once or builds parallel user and status arrays for _selectSearchAroundTweetsUser, which asks
 * the user to choose only when more than one distinct user id remains. startSearchAroundTweetsTask
 * and startPager both register their task as the fragment's current task. When the task finishes,
 * the first opens a new screen and the second reloads the list from the database.
 */
package com.fennoria.usecase;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRia;
import com.fennoria.ui.UserSelectDialog;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.SearchAroundTweetsPagerListData;
import com.fennoria.ui.fragments.task.DBLoadTask;
import com.fennoria.ui.fragments.task.SearchAroundTweetsTask;
import com.fennoria.util.OAuthUtil;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.User;

public class SearchAroundTweetsUseCase {
    /**
     * Supplies the activity, pane info, list state and current-task tracking that every method
     * here reads or changes.
     */
    private final TimelineFragment fragment;

    public SearchAroundTweetsUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Expects users[i] and statuses[i] to describe the same candidate, which is why differing
     * lengths are rejected; callers pass two or three entries.
     */
    private void _selectSearchAroundTweetsUser(final User[] users, final Status[] statuses) {
        if (users.length != statuses.length) {
            throw new IllegalArgumentException("users.length!=statuses.length(" + users.length + "," + statuses.length + ")");
        }

        // 同一IDは省く
        ArrayList<User> userList = new ArrayList<>();
        // Removes duplicate user ids with a nested scan and keeps first-seen order, so ids [5, 5,
        // 9] become a list of [5, 9].
        for (User user : users) {
            boolean sameIdFound = false;
            for (User t : userList) {
                if (user.getId() == t.getId()) {
                    sameIdFound = true;
                    break;
                }
            }
            if (!sameIdFound) {
                userList.add(user);
            }
        }

        // 2つ以上の場合は選択する(1つだけの場合はそれで周辺ツイート検索)
        if (userList.size() == 1) {
            // With one distinct id, every entry shares it, so users[0] and statuses[0] are used
            // and no dialog appears; for example, ids [5, 5] collapse to the first pair.
            startSearchAroundTweetsTask(users[0], statuses[0]);
        } else {
            // The dialog shows only the deduplicated users, and the picked user is mapped back to
            // a status by id below.
            UserSelectDialog.show(fragment.getActivity(), userList, new UserSelectDialog.OnSelectListener() {
                @Override
                public void onSelected(User user) {
                    // どのユーザーを選択したか
                    for (int i = 0; i < users.length; i++) {
                        // The first index with a matching id wins, so for a duplicated id the
                        // earliest status in the arrays is searched.
                        if (user.getId() == users[i].getId()) {
                            startSearchAroundTweetsTask(users[i], statuses[i]);
                            break;
                        }
                    }
                }
            });
        }
    }

    // 周辺ツイート検索
    public void searchAroundTweets(User target, Status status, User retweetedBy) {
        // Only target is checked for null; status must be non-null, and the retweet branches also
        // read retweetedBy.
        if (target == null) {
            DebugLog.errorWithCaller("user is null");
            return;
        }

        FragmentActivity activity = fragment.getActivity();

        // ConsumerKeyのバリエーションチェック
        if (!OAuthUtil.isValidConsumerKey(activity)) {
            // Checks run in order: consumer key, then a running job, then the network inside
            // startSearchAroundTweetsTask, and each failure returns without starting anything.
            DebugLog.infoWithCaller("ConsumerKeyが不正なので続行不可");
            return;
        }

        // 実行中タスクがあり、前回タスクが終了していない場合は通知して終了
        if (fragment.isCurrentJobRunning()) {
            // Allows only one task per fragment at a time, so a second request only shows a toast.
            Toast.makeText(activity, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // 検索対象IDの判定
        if (status.isRetweet()) {
            // 1. ユーザー画面など自分以外のRTステータスだった場合
            // 2. TLなどでRT＋引用の場合 → RT か 引用ツイートの選択

            Status retweet = status.getRetweetedStatus();
            // The quote is read from the embedded retweeted status, not from the outer wrapper
            // status.
            Status quotedTweet = retweet.getQuotedStatus();
            if (quotedTweet == null) {

                DebugLog.traceWithCaller("ツイート分類: リツイート");
                DebugLog.traceWithCaller("[@" + target.getScreenName() + "] or [@" + retweetedBy.getScreenName() + "]");

                // ---------------------------------------
                // 引用ツイートなし
                // ---------------------------------------

                if (fragment.mPaneInfo.type == PaneInfo.PaneType.MYTWEET &&
                        target.getScreenName().equals(fragment.mPaneInfo.getParam("SCREEN_NAME"))) {
                    // 自分がRTしたリツイート、本文のユーザーは他人
                    DebugLog.traceWithCaller("RTしたユーザーのタイムラインなので選択不要。");
                    // In an own-tweets pane whose SCREEN_NAME matches target's screen name, the
                    // search goes straight to retweetedBy with the retweeted status, skipping the
                    // dialog.
                    startSearchAroundTweetsTask(retweetedBy, retweet);
                } else {
                    // ユーザー画面、TLなど
                    // → RTしたユーザーを選択
                    DebugLog.traceWithCaller("ユーザー選択");
                    // Index 0 pairs retweetedBy with the retweeted status, and index 1 pairs
                    // target with the outer status.
                    User[] users = new User[2];
                    Status[] statuses = new Status[2];
                    users[0] = retweetedBy;
                    statuses[0] = retweet;
                    users[1] = target;
                    statuses[1] = status;

                    _selectSearchAroundTweetsUser(users, statuses);
                }
            } else {
                DebugLog.traceWithCaller("ツイート分類: 引用ツイートのリツイート");

                // ---------------------------------------
                // リツイート＋引用ツイート
                // 対象
                //  1.RT本文
                //  2.引用ツイート本文
                //  3.リツイート自体
                // ---------------------------------------

                // ユーザー選択してツイートIDを取得する
                User quotedBy = quotedTweet.getUser();

                DebugLog.traceWithCaller("[@" + target.getScreenName() + "] or [@" + retweetedBy.getScreenName()
                        + "] or [" + quotedBy.getScreenName() + "]");

                // Three candidates: retweetedBy with the retweeted status, the quoted author with
                // the quoted status, and target with the outer status.
                User[] users = new User[3];
                Status[] statuses = new Status[3];
                users[0] = retweetedBy;
                statuses[0] = retweet;
                users[1] = quotedBy;
                statuses[1] = quotedTweet;
                users[2] = target;
                statuses[2] = status;

                _selectSearchAroundTweetsUser(users, statuses);
            }
        } else {
            Status quotedTweet = status.getQuotedStatus();
            if (quotedTweet == null) {
                // ---------------------------------------
                // 単独ツイート
                // ---------------------------------------
                DebugLog.traceWithCaller("ツイート分類: 単独ツイート");
                // A plain tweet has only one candidate, so it needs no selection.
                startSearchAroundTweetsTask(target, status);
            } else {
                DebugLog.traceWithCaller("ツイート分類: ツイート、引用ツイート");

                // ---------------------------------------
                // 引用ツイート付きツイート
                // ---------------------------------------
                User quotedBy = quotedTweet.getUser();

                DebugLog.traceWithCaller("[@" + target.getScreenName() + "] or [@" + quotedBy.getScreenName() + "]");

                // Index 0 pairs the tweet's user with the tweet, and index 1 pairs the quoted
                // author with the quoted status.
                User[] users = new User[2];
                Status[] statuses = new Status[2];
                users[0] = target;
                statuses[0] = status;
                users[1] = quotedBy;
                statuses[1] = quotedTweet;

                _selectSearchAroundTweetsUser(users, statuses);
            }
        }
    }

    // 周辺ツイート取得 - ページャ
    public void startPager(SearchAroundTweetsPagerListData pagerListData, int adapterPosition) {
        // Continues a search around an earlier tweet from a pager row, taking user id, screen
        // name, target id and created-at from pagerListData; adapterPosition is the row to redraw.
        // Unlike searchAroundTweets, it does not check the consumer key.
        DebugLog.traceWithCaller(" [" + fragment.getPaneTitle() + "]");

        final Context context = fragment.getActivity();

        // 実行中タスクがあり、前回タスクが終了していない場合は通知して終了
        if (fragment.isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // ネットワーク接続状態の確認
        if (! TPUtil.isNetworkAvailable(context)) {
            DebugLog.warnWithCaller("network unavailable");
            return;
        }

        //
        // タスクスタート
        //

        Runnable onSubTaskFinished = new Runnable() {
            // On finish, the status list and the loaded-id set are emptied before DBLoadTask runs,
            // so the list is rebuilt from the database instead of merged with old rows.
            @Override
            public void run() {
                // 一旦クリアする
                fragment.mStatusList.clear();

                // 読み込み済みIDリストをクリアする
                fragment.mLoadedIdSet.clear();

                // The refresh indicator is stopped and the adapter is notified of the cleared list
                // before the database load starts.
                fragment.setSwipeRefreshLayoutRefreshing(false);

                if (fragment.mAdapter != null) {
                    // list updated
                    fragment.mAdapter.notifyDataSetChanged();
                }

                // DB読み込み
                new DBLoadTask(fragment, context, fragment.getPaneInfo()).parallelExecute();
            }
        };

        SearchAroundTweetsTask task = new SearchAroundTweetsTask(fragment, pagerListData.userId, pagerListData.screenName,
                pagerListData.targetStatusId,
                pagerListData.targetStatusCreatedAt,
                onSubTaskFinished);
        task.parallelExecute();
        // The task is registered after it starts; isCurrentJobRunning checks against it to block
        // overlapping requests.
        fragment.setCurrentTask(task);

        // 表示更新
        pagerListData.pagerLoading = true;

        // The pager row is flagged as loading and then redrawn so it can show progress.
        fragment.notifyAdapterItemChanged(adapterPosition);
    }

    // 周辺ツイート取得 - 新規タスクスタート
    public void startSearchAroundTweetsTask(final User user, final Status searchTargetStatus) {
        // Checks only the network; the consumer key and running-job checks are done by
        // searchAroundTweets before it calls here.
        if (! TPUtil.isNetworkAvailable(fragment.getActivity())) {
            DebugLog.warnWithCaller("network unavailable");
            return;
        }

        //
        // タスクスタート
        //

        final long userId = user.getId();
        final String screenName = user.getScreenName();

        // Captures user and searchTargetStatus so that, when the task finishes, the new screen is
        // opened on that status; its result returns to the fragment with request code 102.
        Runnable onSubTaskFinished = new Runnable() {
            @Override
            public void run() {
                // start SearchAround activity
                Intent intent = FennoRia.createIntent(fragment.getActivity(), 1, fragment.mPaneInfo.getAccountId());
                intent.putExtra("TARGET_DATA", user.getScreenName());
                intent.putExtra("SHOW_PROFILE", false);
                intent.putExtra("SEARCH_TARGET_STATUS_ID", searchTargetStatus.getId());
                fragment.startActivityForResult(intent, 102);
            }
        };

        // The task gets the target's id and created-at, and the fragment records it as its current
        // task.
        SearchAroundTweetsTask task = new SearchAroundTweetsTask(fragment, userId, screenName, searchTargetStatus.getId(),
                searchTargetStatus.getCreatedAt(), onSubTaskFinished);
        task.parallelExecute();
        fragment.setCurrentTask(task);
    }
}
