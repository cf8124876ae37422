/*
 * Performs one status action (retweet, undo retweet, favorite or unfavorite) through the Twitter
 * API for a timeline fragment, optionally under another account, and mirrors the outcome into the
 * timeline list. The background step calls the matching endpoint and saves the returned status
 * through the fragment. On a not-found error for an undo action it saves the original status
 * instead, because the target is already gone. The post-execute step shows a toast, treats that
 * not-found case as success, and calls reflectToTimeline only when the acting account matches the
 * tab's account.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.TPAccount;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class CommonActionTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Status, TimelineFragment> {

    private final twitter4j.Status mStatus;
    private final MenuAction mAction;
    /**
     * Null means the pane's own account is used; it is null-checked again when deciding whether to
     * reflect the result into this tab.
     */
    private final TPAccount mAccount;

    public CommonActionTask(TimelineFragment f, twitter4j.Status status, MenuAction action, TPAccount account) {
        // The task runs under the given account's user id when one is passed, otherwise under the
        // pane's account.
        super(f, account != null ? account.userId : f.getPaneAccountId());
        mStatus = status;
        mAction = action;
        mAccount = account;
    }

    /**
     * Static, so callers outside this task can apply a status to the fragment's list in place; the
     * adapter is always notified, even for a retweet, which leaves the list unchanged.
     */
    static public void reflectToTimeline(TimelineFragment f, twitter4j.Status status, MenuAction action)
    {
        // The do-while(false) lets break skip the list update while still reaching the adapter
        // notification below.
        do {
            if (action == MenuAction.Retweet) {
                DebugLog.logDebug("reflectToTimeline: RT完了");
                break;
            }

            // retweeted_by_me / favorited を更新したいので要素を置き換える
            for (int i = 0, length = f.mStatusList.size(); i < length; ++i) {
                ListData data = f.mStatusList.get(i);
                if (data.type == ListData.Type.STATUS) {
                    if (data.getId() == status.getId()) {
                        switch (action) {
                            case RemoveRetweet:
                            case Delete:
                                // RTを取り消し、ステータスを削除したので、タイムラインから削除
                                f.mStatusList.remove(i);
                                // The id is also taken out of mLoadedIdSet so the set stays
                                // consistent with the list.
                                f.mLoadedIdSet.remove(status.getId());
                                break;
                            case AddFavorite:
                            case RemoveFavorite:
                            default:
                                // リスト更新
                                f.mStatusList.set(i, new StatusListData(status.getId(), status));
                                break;
                        }
                        break;
                    }
                }
            }

            // お気に入り解除したときはお気に入りタブから削除する
            if (action == MenuAction.RemoveFavorite) {
                FennoRiaBase fennoRiaBase = f.getFennoRiaActivity();
                fennoRiaBase.removeFavoriteDataFromFavoriteTab(status.getId());
            }
        } while (false);

        if (f.mAdapter != null) {
            f.mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected twitter4j.Status doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment f, String... params) throws TwitterException {
        twitter4j.Status result = null;

        // A null status ends the task with a null result, which onPostExecute reports as an error.
        if (mStatus == null) {
            DebugLog.logError("CommonActionTask: status is null");
            return result;
        }

        try {
            // firebase
            f.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + mAction);

            long time = System.currentTimeMillis();
            switch (mAction) {
                case Retweet:
                    result = twitter.retweetStatus(mStatus.getId());
                    f.setLastTwitterRequestProfile("retweetStatus", time);
                    break;

                case RemoveRetweet:
                    // current_user_retweet のIDがあればそちらを削除する
                    if (mStatus.getCurrentUserRetweetId() != -1L) {
                        DebugLog.traceWithCaller("destroyStatus, current_user_retweet.id[" + mStatus.getCurrentUserRetweetId() + "]");
                        result = twitter.destroyStatus(mStatus.getCurrentUserRetweetId());
                    } else {
                        DebugLog.traceWithCaller("destroyStatus, status.id[" + mStatus.getId() + "]");
                        result = twitter.destroyStatus(mStatus.getId());
                    }
                    f.setLastTwitterRequestProfile("destroyStatus", time);
                    break;

                case AddFavorite:
                    result = twitter.createFavorite(mStatus.getId());
                    f.setLastTwitterRequestProfile("createFavorite", time);
                    break;

                case RemoveFavorite:
                    result = twitter.destroyFavorite(mStatus.getId());
                    f.setLastTwitterRequestProfile("destroyFavorite", time);
                    break;

                default:
                    // Any other action returns null without saving anything.
                    return result;
            }
            // Saving runs only after a successful call, and it uses the returned status rather
            // than the one passed in.
            f.saveToDatabaseForCommonAction(f.getActivity(), result, mAction);
        } catch (TwitterException e) {
            switch (mAction) {
                case Retweet:
                    break;

                case RemoveRetweet:
                case RemoveFavorite:
                    // A 404 on an undo means the goal is already met, so the local database is
                    // updated with the original status; the exception is still rethrown
                    // afterwards.
                    if (e.resourceNotFound()) {
                        // すでに削除済み
                        f.saveToDatabaseForCommonAction(f.getActivity(), mStatus, mAction);
                    }
                    break;

                case AddFavorite:
                default:
                    break;
            }

            // Rethrowing leaves the result null, so onPostExecute sees a null status and checks
            // mTwitterException.
            throw e;
        }

        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(twitter4j.Status status, Context context, TimelineFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // mCurrentTask更新
        if (!f.unsetCurrentTask(this)) {
            return;
        }

        // 404エラーを無視して処理を続ける
        boolean ignore404Error = false;
        switch (mAction) {
            case RemoveRetweet:
            case RemoveFavorite:
                if (mTwitterException != null && mTwitterException.resourceNotFound()) {
                    // すでに削除済みなので無視して Timeline に反映する
                    ignore404Error = true;
                }
                break;
        }

        if (status == null && !ignore404Error) {
            // A 403 reported as a duplicate retweet or favorite gets its own message; any other
            // failure falls back to the common error toast.
            if (!super.showDuplicateRetweetFavoriteErrorMessageIf403(mAction, true)) {
                showCommonTwitterErrorMessageToast();
            }
        } else {
            if (context != null) {
                switch (mAction) {
                    case Retweet:
                        Toast.makeText(context, R.string.retweeted_message, Toast.LENGTH_SHORT).show();
                        break;
                    case RemoveRetweet:
                        // Example: undoing a retweet that was already removed gives a null status
                        // with ignore404Error true, so this branch shows the already-deleted text.
                        Toast.makeText(context, ignore404Error ? R.string.already_deleted_message : R.string.remove_retweeted_message, Toast.LENGTH_SHORT).show();
                        break;
                    case AddFavorite:
                        //noinspection ResourceType
                        Toast.makeText(context, TPConfig.favOrLike(R.string.created_favorite_message_favorite), Toast.LENGTH_SHORT).show();
                        break;
                    case RemoveFavorite:
                        //noinspection ResourceType
                        Toast.makeText(context, TPConfig.favOrLike(R.string.destroyed_favorite_message_favorite), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
            long fragmentAccountId = f.mTabAccountId;
            if ((mAccount == null) || (mAccount.userId == fragmentAccountId)) {
                // ユーザアカウントが同じ場合のみ反映する
                if (ignore404Error) {
                    reflectToTimeline(f, mStatus, mAction);
                } else {
                    reflectToTimeline(f, status, mAction);
                }
            }
        }

        // Runs on both the success and failure paths, unlike the early returns above.
        FennoRiaBase fennoRiaBase = f.getFennoRiaActivity();
        if (fennoRiaBase != null) {
            fennoRiaBase.onFennoRiaPageLoaded();
        }
    }
}
