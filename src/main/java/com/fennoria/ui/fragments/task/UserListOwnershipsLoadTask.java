/*
 * Collects the ids of the lists that the target user is a member of, then caches them on the
 * fragment and opens the menu for adding the user to a list. A progress dialog is shown from
 * onPreExecute until onPostExecute closes it.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;

import jp.quasatro.util.DebugLog;

import twitter4j.PagableResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;
import twitter4j.UserList;

public class UserListOwnershipsLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, long[], MyFragment> {
    private final User mTargetUser;

    public UserListOwnershipsLoadTask(MyFragment fragment, User targetUser) {
        super(fragment);
        this.mTargetUser = targetUser;
    }

    @Override
    protected long[] doInBackgroundWithInstanceFragment(Twitter twitter, MyFragment fragment, String... params) throws TwitterException {
        long startTime = System.currentTimeMillis();

        // カーソルを辿って全リストを取得する
        ArrayList<Long> listIdArray = new ArrayList<>();
        // The value -1 requests the first page; the loop continues while the next cursor is
        // positive and has no page limit.
        long cursor = -1L;
        do {
            DebugLog.infoWithCaller("getUserListMemberships[" + mTargetUser.getScreenName() + "] cursor[" + cursor + "]");

            // The third argument, true, is twitter4j's filterToOwnedLists flag, which limits
            // results to lists owned by the authenticated user.
            PagableResponseList<UserList> twitterResponse = twitter.getUserListMemberships(mTargetUser.getId(), cursor, true);

            for (UserList twitterList : twitterResponse) {
                listIdArray.add(twitterList.getId());
            }

            cursor = twitterResponse.getNextCursor();
            DebugLog.infoWithCaller(" getUserListMemberships, updated cursor[" + cursor + "]");

        } while (cursor > 0);

        // One profile entry covers all pages, timed from before the first request.
        fragment.setLastTwitterRequestProfile("getUserListMemberships", startTime, false);

        // The boxed ids are copied into a primitive array for setLastLoadedMembershipsOf.
        long[] listIdList = new long[listIdArray.size()];
        for (int i = 0; i < listIdArray.size(); ++i) {
            listIdList[i] = listIdArray.get(i);
        }
        return listIdList;
    }

    @Override
    protected void onPostExecuteWithContextFragment(long[] listIdList, Context context, MyFragment fragment) {
        myCloseProgressDialog();

        // A null list shows the error toast, and neither the cache nor the menu is touched.
        if (listIdList == null) {
            showCommonTwitterErrorMessageToast();
        } else {
            // リストメンバーのキャッシュ更新
            fragment.setLastLoadedMembershipsOf(mTargetUser.getId(), listIdList);

            // ユーザリスト選択メニューを表示する
            ListUseCase useCase = new ListUseCase(fragment);
            useCase.showListSelectAndAddUserMenu(mTargetUser);
        }
    }

    @Override
    protected void onPreExecute() {
        myShowProgressDialog(this.mContextRef.get(), "Loading ownerships...");

        super.onPreExecute();
    }
}
