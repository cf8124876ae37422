/*
 * Fetches profiles for the members of one color label for the friend timeline fragment, one page
 * of at most 100 users at a time. The background step resolves the label from the pane's COLOR_ID
 * parameter, sorts its user ids in descending order, slices from mStartIndex and calls
 * lookupUsers, recording request timing and rate limit status on the fragment. The post-execute
 * step clears the fragment's current task, stamps the load time on success, and hands the users,
 * start index, label size and mRequestSize to the fragment to merge into its list.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.LabelColor;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.FriendTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;
import com.fennoria.util.TPUtil;

import java.util.Arrays;
import java.util.Comparator;

import jp.quasatro.util.DebugLog;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class ColorLabelMemberLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<User>, FriendTimelineFragment> {

    /**
     * Position in the descending id list where this page starts; mRequestSize is derived from it
     * in the background and read again in onPostExecute.
     */
    final int mStartIndex;
    private int mRequestSize;

    public ColorLabelMemberLoadTask(FriendTimelineFragment f, int startIndex) {
        super(f);
        mStartIndex = startIndex;
    }

    @Override
    protected ResponseList<User> doInBackgroundWithInstanceFragment(Twitter twitter, FriendTimelineFragment f, String... params) throws TwitterException {

        try {
            // firebase
            f.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/" + f.getPaneType());

            long time = System.currentTimeMillis();
            LabelColor.ColorInfo colorInfo = getTargetColorInfo(f.getPaneInfo().getParamAsLong("COLOR_ID", -1));
            if (colorInfo == null) {
                return null;
            }

            // ユーザID一覧を生成
            Long[] idArray = new Long[colorInfo.users.size()];
            int i = 0;
            for (Long userId : colorInfo.users) {
                idArray[i++] = userId;
            }

            // 降順ソート
            Arrays.sort(idArray, new Comparator<Long>() {
                @Override
                public int compare(Long o1, Long o2) {
                    return -o1.compareTo(o2);
                }
            });

            // mStartIndex < colorInfo.users.size() が成り立つ前提
            mRequestSize = colorInfo.users.size() - mStartIndex;
            if (mRequestSize > 100) {
                mRequestSize = 100;
            }
            long[] ids = new long[mRequestSize];
            for (int j = 0; j < mRequestSize; ++j) {
                ids[j] = idArray[mStartIndex + j];
            }

            ResponseList<User> list = twitter.lookupUsers(ids);
            f.setLastTwitterRequestProfile("lookupUsers", time);
            if (list == null) {
                DebugLog.logInfo("result is null");
                return null;
            } else if (!f.isCurrentJobRunning()) {
                DebugLog.logInfo("task canceled");
                return null;
            } else {
                f.setLastRateLimitStatus(list.getRateLimitStatus());
            }
            return list;
        } catch (TwitterException e) {
            // Rate limit data from the failed response is still stored before the exception is
            // passed on to the base task.
            f.setLastRateLimitStatus(e.getRateLimitStatus());
            throw e;
        }
    }

    /**
     * Linear search over the global label table; an unknown id logs an error and returns null,
     * which both callers treat as nothing to load or show.
     */
    private LabelColor.ColorInfo getTargetColorInfo(long colorId) {
        for (LabelColor.ColorInfo colorInfo : LabelColor.colorInfos) {
            if (colorInfo.colorId == colorId) {
                return colorInfo;
            }
        }
        DebugLog.errorWithCaller("color id not found[" + colorId + "]");
        return null;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ResponseList<User> users, Context context, FriendTimelineFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // mCurrentTask更新
        if (!f.unsetCurrentTask(this)) {
            return;
        }

        if (users != null) {
            // ロードに成功したので更新時刻を変更する
            f.mLastLoadedTime = System.currentTimeMillis();
            DebugLog.logDebug(" LastLoadedTime updated[" + f.mLastLoadedTime + "] (ColorLabelMemberLoadTask)");
        }

        FennoRiaBase fennoRiaBase = f.getFennoRiaActivity();
        // The load time was already updated above, so a success counts even when the activity is
        // in the background and the UI is left untouched.
        if (fennoRiaBase == null || (!fennoRiaBase.mIsForeground)) {
            DebugLog.logWarn("バックグラウンドなので終了する");
            return;
        }

        if (users == null) {
            showCommonTwitterErrorMessageToast();
        }

        f.setSwipeRefreshLayoutRefreshing(false);

        // The label is looked up again instead of being kept from the background step; users may
        // still be null here after an error and is passed on as is.
        LabelColor.ColorInfo colorInfo = getTargetColorInfo(f.getPaneInfo().getParamAsLong("COLOR_ID", -1));
        if (colorInfo == null) {
            return;
        }
        f.reflectNewUserDataToListForColorLabel(users, mStartIndex, colorInfo.users.size(), mRequestSize);

        fennoRiaBase.onFennoRiaPageLoaded();
        TPUtil.dispatchGATracker();
    }
}
