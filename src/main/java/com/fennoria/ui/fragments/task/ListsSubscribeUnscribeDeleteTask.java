/*
 * Deletes, unsubscribes from, or subscribes to one user list, as chosen by a MenuAction, and then
 * updates the lists timeline. In the background it logs an analytics event, calls the matching API
 * and records the request timing. On completion it first checks that the fragment is alive and
 * calls unsetCurrentTask. It then shows a toast for the action, and for delete or unsubscribe it
 * removes the row whose list id matches the returned list.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.ListsTimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.UserlistListData;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

public class ListsSubscribeUnscribeDeleteTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, UserList, ListsTimelineFragment> {

    private final UserList mList;
    private final MenuAction mAction;

    public ListsSubscribeUnscribeDeleteTask(ListsTimelineFragment f, UserList list, MenuAction action) {
        super(f);
        mList = list;
        mAction = action;
    }

    @Override
    protected UserList doInBackgroundWithInstanceFragment(Twitter twitter, ListsTimelineFragment f, String... params) throws TwitterException {
        long startTime = System.currentTimeMillis();
        UserList result = null;
        // Any other MenuAction leaves the result null, which shows the common error toast.
        switch (mAction) {
            case Delete:
                f.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/DestroyUserList");
                result = twitter.destroyUserList(mList.getId());
                f.setLastTwitterRequestProfile("destroyUserList", startTime);
                break;

            case Unscribe:
                f.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/UnscribeUserList");
                result = twitter.destroyUserListSubscription(mList.getId());
                f.setLastTwitterRequestProfile("destroyUserListSubscription", startTime);
                break;

            case Subscribe:
                f.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/SubscribeUserList");
                result = twitter.createUserListSubscription(mList.getId());
                f.setLastTwitterRequestProfile("createUserListSubscription", startTime);
                break;
        }
        return result;
    }

    @Override
    protected void onPostExecuteWithContextFragment(UserList result, Context activity, ListsTimelineFragment f) {
        if (f.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }

        // 処理完了後の後始末
        if (!f.unsetCurrentTask(this)) {
            // When unsetCurrentTask returns false, nothing is shown and onFennoRiaPageLoaded is
            // not called.
            return;
        }

        if (result == null) {
            showCommonTwitterErrorMessageToast();
        } else {
            switch (mAction) {
                case Delete:
                    Toast.makeText(f.getActivity(), R.string.deleted_list, Toast.LENGTH_SHORT).show();
                    break;
                case Unscribe:
                    Toast.makeText(f.getActivity(), R.string.unscribed_list, Toast.LENGTH_SHORT).show();
                    break;
                case Subscribe:
                    Toast.makeText(f.getActivity(), R.string.subscribed_list, Toast.LENGTH_SHORT).show();
                    break;
            }

            // フォロー時以外はリスト上のリストを削除して反映
            if (mAction != MenuAction.Subscribe) {
                int size = f.mStatusList.size();
                // Using size taken before the loop holds because the loop breaks right after the
                // single remove. At most one row is removed, and rows that are not of type LIST
                // are passed over.
                for (int i = 0; i < size; i++) {
                    final ListData listData = f.mStatusList.get(i);
                    if (listData.type == ListData.Type.LIST) {
                        UserList userList = ((UserlistListData) listData).list;
                        // Matches on the id of the list returned by the API, not on mList.
                        if (userList.getId() == result.getId()) {
                            // リスト内から削除
                            f.mStatusList.remove(i);
                            break;
                        }
                    }
                }
                if (f.mAdapter != null) {
                    f.mAdapter.notifyDataSetChanged();
                }
            }
        }

        // ステータス戻す
        FennoRiaBase tpa = f.getFennoRiaActivity();
        if (tpa != null) {
            tpa.onFennoRiaPageLoaded();
        }
    }
}
