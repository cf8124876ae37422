/*
 * Finds replies posted after a given tweet and puts them at the top of a conversation timeline. In
 * the background it reads the original tweet from App.sStatusCache. It then runs a
 * "to:screen_name" search and fetches the author's own tweets newer than the original, and indexes
 * both sets by the id they reply to. Walking that index from the original tweet gives the reply
 * tree. On the main thread the progress bar shown in onPreExecute is hidden. If this task is still
 * the fragment's mFutureReplySearchTask, statuses not yet in mLoadedIdSet are inserted into
 * mStatusList with the scroll position kept, and the number added is shown in a toast.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.RecyclerViewUtil;
import com.fennoria.ui.fragments.ConversationTimelineFragment;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;
import java.util.HashMap;

import jp.quasatro.util.DebugLog;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * 元ツイートに対する未来の返信を検索するタスク
 */
public class FutureReplySearchTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ArrayList<Status>, ConversationTimelineFragment> {

    /**
     * Id of the original tweet. It is the key into App.sStatusCache, the since id of the timeline
     * fetch, and the root of the reply-tree walk.
     */
    private final long mStatusId;

    public FutureReplySearchTask(ConversationTimelineFragment f, long statusId) {
        super(f);

        mStatusId = statusId;
    }

    /**
     * Depth-first walk that prepends replies to result, so each reply lands above the one inserted
     * before it, and its own replies land above it. Example: R has replies [A, B], and A has reply
     * C. At i=1, B gives [B]. At i=0, A gives [A, B], and the recursion on A gives [C, A, B].
     * depth is used only in the log line.
     */
    private void addTweetsRecursive(ArrayList<twitter4j.Status> result, HashMap<Long, ArrayList<twitter4j.Status>> tweetMentionMap, long statusId, int depth) {
        DebugLog.logDebug("FutureReplySearchTask.addTweetsRecursive[" + depth + "] [" + statusId + "]");

        // Null when none of the fetched tweets replies to statusId, which ends this branch of the
        // walk.
        ArrayList<twitter4j.Status> replyList = tweetMentionMap.get(statusId);
        if (replyList == null) {
            return;
        }

        // このTLに追加
        for (int i = replyList.size() - 1; i >= 0; i--) {
            twitter4j.Status status = replyList.get(i);
            result.add(0, status);

            // 再帰的に追加
            if (tweetMentionMap.containsKey(status.getId())) {
                addTweetsRecursive(result, tweetMentionMap, status.getId(), depth + 1);
            }
        }
    }

    /**
     * Prepends result to f.mStatusList in the same order and adds each inserted id to
     * f.mLoadedIdSet. The caller counts additions from how much that set grows. Scroll info is
     * captured before the list changes so that restoreScrollPos can put the view back after
     * notifyDataSetChanged.
     */
    private void reflectNewDataToListTop(ConversationTimelineFragment f, ArrayList<twitter4j.Status> result) {
        if (f.mAdapter == null) {
            DebugLog.logWarn("reflectNewDataToListTop: mAdapter is null");
            return;
        } else if (result == null) {
            DebugLog.logWarn("reflectNewDataToListTop: result is null");
            return;
        }


        // スクロール位置を退避
        RecyclerViewUtil.ScrollInfo scrollInfo = RecyclerViewUtil.getScrollInfo(f.mRecyclerView);

        // ダミースペーサーを削除
        f.removeLastDummySpacer();

        // Start time that the logDebugElapsed calls below measure from.
        long elapsed = System.currentTimeMillis();
        DebugLog.logDebugElapsed("reflectNewDataToListTop[{elapsed}ms]: insert pos[0]", elapsed);
        int skipCount = 0;
        if (result.size() > 0) {
            // offset advances only for inserted statuses, so new items keep their relative order
            // at the top. Example: for [C, A, B] with A already loaded, the list starts C, B and
            // then the old items. If the same tweet appears twice in result, the second copy is
            // skipped because the first copy already added its id to the set.
            int offset = 0;
            for (twitter4j.Status status : result) {
                if (f.mLoadedIdSet.contains(status.getId())) {
                    // 重複データは読み込まない
                    DebugLog.logDebug("reflectNewDataToListTop: 重複["
                            + status.getText() + "][" + status.getId() + "]");
                    skipCount++;
                    continue;
                }

                // 新規追加
                f.mStatusList.add(offset++, new StatusListData(status.getId(), status));
                f.mLoadedIdSet.add(status.getId());
            }
        }
        DebugLog.logDebugElapsed("reflectNewDataToListTop[{elapsed}ms]: loaded, new[" + result.size() + "] size[" + f.mStatusList.size() + "] skipped[" + skipCount + "]", elapsed);

        // ダミースペーサーを追加しておく
        f.addDummySpacer();

        if (f.mAdapter != null) {
            f.mAdapter.notifyDataSetChanged();
        }

        RecyclerViewUtil.restoreScrollPos(f.getActivity(), f.mRecyclerView, scrollInfo);
        DebugLog.logDebugElapsed("reflectNewDataToListTop[{elapsed}ms]: restored scroll pos", elapsed);
    }

    @Override
    protected ArrayList<twitter4j.Status> doInBackgroundWithInstanceFragment(Twitter twitter, ConversationTimelineFragment f, String... params) throws TwitterException {
        // Stays null when the original tweet is not cached or has no user. onPostExecute then
        // clears the current task but shows nothing and skips onFennoRiaPageLoaded.
        ArrayList<twitter4j.Status> result = null;

        twitter4j.Status originalStatus = App.sStatusCache.get(mStatusId);
        if (originalStatus == null) {
            DebugLog.logWarn("FutureReplySearchTask: cannot get original status[" + mStatusId + "]");
        } else {
            // 元ツイートのユーザーが取得できたらそいつの未来レスを検索してみる

            try {
                User user = originalStatus.getUser();
                if (user == null) {
                    DebugLog.logWarn("FutureReplySearchTask: user 取得失敗[" + mStatusId + "]");
                } else {
                    // ユーザーを宛先とした検索クエリの作成
                    // to:screen_name

                    String searchQuery = "to:" + user.getScreenName();

                    Query query = new Query(searchQuery);
                    // At most 50 tweets addressed to the original author.
                    query.setCount(50);

                    // 1. ユーザー宛ツイート検索
                    {
                        // 通信
                        long startTime = System.currentTimeMillis();
                        QueryResult queryResult = twitter.search(query);
                        f.setLastTwitterRequestProfile("search", startTime);

                        // 2. ユーザー自身のツイートから該当するものを検索
                        // 元ツイート以降の最新ツイートを30件取得
                        Paging paging = new Paging(1, 30);
                        // Only tweets newer than the original can come back from the author's
                        // timeline.
                        paging.setSinceId(mStatusId);

                        // 通信
                        startTime = System.currentTimeMillis();
                        ResponseList<twitter4j.Status> userTimeline = twitter.getUserTimeline(user.getId(), paging);
                        f.setLastTwitterRequestProfile("getUserTimeline", startTime);

                        DebugLog.logDebug("FutureReplySearchTask: 検索結果[" + queryResult.getCount() + "], ユーザーTL[" + userTimeline.size() + "]");

                        startTime = System.currentTimeMillis();

                        // これらのツイートの InReplyToStatusId => Status リストを作成
                        HashMap<Long, ArrayList<twitter4j.Status>> tweetMentionMap = new HashMap<>();
                        for (twitter4j.Status status : queryResult.getTweets()) {
                            long inReplyToStatusId = status.getInReplyToStatusId();
                            if (inReplyToStatusId > 0) {
                                ArrayList<twitter4j.Status> statusList = tweetMentionMap.get(inReplyToStatusId);
                                if (statusList == null) {
                                    statusList = new ArrayList<>();
                                    tweetMentionMap.put(inReplyToStatusId, statusList);
                                }

                                statusList.add(status);
                            }
                        }
                        for (twitter4j.Status status : userTimeline) {
                            long inReplyToStatusId = status.getInReplyToStatusId();
                            if (inReplyToStatusId > 0) {
                                ArrayList<twitter4j.Status> statusList = tweetMentionMap.get(inReplyToStatusId);
                                if (statusList == null) {
                                    statusList = new ArrayList<>();
                                    tweetMentionMap.put(inReplyToStatusId, statusList);
                                }

                                statusList.add(status);
                            }
                        }
                        DebugLog.logDebugElapsed("FutureReplySearchTask: inReplyToStatusId map[" + tweetMentionMap.size() + "] elapsed[{elapsed}ms]", startTime);

                        // リプライツリーを検索
                        //  * mStatusId に対する未来リプライを取得する
                        //  * そのリプライに対する未来リプライを再帰的に
                        result = new ArrayList<>();
                        // The walk starts at the original tweet, so replies that do not chain back
                        // to mStatusId are never added.
                        addTweetsRecursive(result, tweetMentionMap, mStatusId, 0);
                        DebugLog.logDebugElapsed("FutureReplySearchTask: 未来返信の探索結果[" + result.size() + "] elapsed[{elapsed}ms]", startTime);

                        // Rate-limit info is taken from the search response only, not from the
                        // timeline call.
                        f.setLastRateLimitStatus(queryResult.getRateLimitStatus());
                    }
                }
            } catch (TwitterException e) {
                // The rate-limit info is recorded even on failure, then the exception is rethrown
                // for the base class to handle.
                f.setLastRateLimitStatus(e.getRateLimitStatus());
                throw e;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ArrayList<twitter4j.Status> result, Context context, ConversationTimelineFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        FennoRiaBase tpa = f.getFennoRiaActivity();
        if (tpa != null) {
            tpa.setMyProgressBarVisibility(false);
        }

        // 自分自身が現在のタスクの場合のみ反映する
        if (f.mFutureReplySearchTask == this) {
            f.mFutureReplySearchTask = null;

            if (result != null) {
                if (result.size() > 0) {
                    DebugLog.logDebug("FutureReplySearchTask.onPostExecute: リスト反映");

                    // The count of additions leaves out duplicates. Example: 5 replies found and 2
                    // already shown gives mLoadedIdSet growth of 3, so the toast says 3.
                    int loadedCountBefore = f.mLoadedIdSet.size();
                    reflectNewDataToListTop(f, result);
                    int addedCount = f.mLoadedIdSet.size() - loadedCountBefore;

                    if (addedCount > 0) {
                        Toast.makeText(f.getActivity(), f.getString(R.string.found_new_reply_tweets, "" + addedCount), Toast.LENGTH_SHORT).show();
                    }
                }

                // Runs for any non-null result, including an empty one.
                if (tpa != null) {
                    tpa.onFennoRiaPageLoaded();
                }
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (mFragmentRef.get() != null) {
            mFragmentRef.get().getFennoRiaActivity().setMyProgressBarVisibility(true);
        }
    }
}
