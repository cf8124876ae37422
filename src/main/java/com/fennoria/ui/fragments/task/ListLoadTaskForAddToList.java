/*
 * Loads the signed-in account's user lists as the first step of adding mTargetUser to a list. The
 * background call fetches lists by the account's own screen name. On completion the progress
 * dialog opened in onPreExecute is closed. Lists whose owner differs from the tab account are
 * dropped, the rest are sorted in descending order and copied into f.mLastLoadedList, and
 * UserListOwnershipsLoadTask is started for the target user.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.quasatro.util.DebugLog;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.UserList;

/**
 * リストへの追加時の自分のリスト一覧を取得するタスク
 */
public class ListLoadTaskForAddToList extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<UserList>, MyFragment> {

    /**
     * Not used here. It is handed on to UserListOwnershipsLoadTask.
     */
    private final User mTargetUser;

    public ListLoadTaskForAddToList(MyFragment f, User targetUser) {
        super(f);
        mTargetUser = targetUser;
    }

    @Override
    protected ResponseList<UserList> doInBackgroundWithInstanceFragment(Twitter twitter, MyFragment f, String... params) throws TwitterException {

        // 通信
        final long startTime = System.currentTimeMillis();
        ResponseList<UserList> result = twitter.getUserLists(twitter.getScreenName());
        f.setLastTwitterRequestProfile("getUserLists", startTime, false);

        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(ResponseList<UserList> result, Context context, MyFragment f) {

        myCloseProgressDialog();

        // 読み込み完了後処理
        if (result == null) {
            // On failure only the error toast is shown, and the follow-up task is not started.
            showCommonTwitterErrorMessageToast();
            return;
        }


        // 他のユーザーのリストがまぎれこまないようにフィルタリングしておく

        String desiredAccount = f.getTabAccountScreenName();
        // The index advances only when a list is kept, because remove shifts later items down.
        // Example: for [mine, other, mine], i=0 keeps, i=1 removes, and i stays 1 for the second
        // mine. Lists with no owner user are kept, and no filtering happens when the tab account
        // name is null.
        if (desiredAccount != null) {
            for (int i = 0; i < result.size(); ) {
                final UserList list = result.get(i);
                final User user = list.getUser();
                if (user != null) {
                    if (!desiredAccount.equals(user.getScreenName())) {
                        result.remove(i);
                    } else {
                        i++;
                    }
                } else {
                    i++;
                }
            }
        }


        // 降順にソート
        Collections.sort(result, new Comparator<UserList>() {
            @Override
            public int compare(UserList lhs, UserList rhs) {
                // Swapping the arguments reverses UserList's natural ordering, so the sort is
                // descending.
                return rhs.compareTo(lhs);
            }
        });

        // backup
        f.mLastLoadedList = new ArrayList<>(result.size());
        // mLastLoadedList is a separate ArrayList holding the filtered, sorted lists.
        f.mLastLoadedList.addAll(result);

        // 自分のリスト一覧取得後に対象ユーザーの所属リスト一覧を取得する
        DebugLog.traceWithCaller("該当ユーザーが含まれているリスト一覧を取得する");
        // This second load runs only after the account's own lists have loaded successfully.
        new UserListOwnershipsLoadTask(f, mTargetUser).parallelExecute();
    }

    @Override
    protected void onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading lists...");
        super.onPreExecute();
    }

}
