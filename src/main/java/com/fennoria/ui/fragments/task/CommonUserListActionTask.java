/*
 * Adds one user to, or removes one user from, one Twitter list on a background thread, then
 * updates the fragment on the UI thread. onPreExecute opens a progress dialog.
 * doInBackgroundWithInstanceFragment makes a single Twitter4J call chosen by mAction and records
 * the request timing. onPostExecuteWithContextFragment closes the dialog, shows a toast and
 * patches the fragment's cached data. On success the list id is appended to or removed from the
 * user's cached membership ids, and matching entries in the fragment's last loaded lists are
 * replaced by the returned UserList; a null result is treated as failure.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.widget.Toast;

import java.util.Arrays;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * Twitter通信スレッド(ユーザーリスト設定)
 */
public class CommonUserListActionTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, UserList, MyFragment> {

    /**
     * Together with mTargetUserId and mAction this is fixed at construction, so each task instance
     * performs one membership change for one list and one user.
     */
    private final long mTargetListId;
    private final long mTargetUserId;
    /**
     * Only AddToList and DestroyFromList trigger a request; any other action leaves the background
     * result null, which the post step reports with the generic error toast.
     */
    private final MenuAction mAction;

    public CommonUserListActionTask(MyFragment fragment, long targetListId, long targetUserId, MenuAction action) {
        super(fragment);
        this.mTargetListId = targetListId;
        this.mTargetUserId = targetUserId;
        this.mAction = action;
    }

    /**
     * 対象ユーザーのメンバーシップ一覧に対象リストを追加
     */
    private void addLastLoadedMembershipsOf(MyFragment fragment) {
        // Cached ids of the lists the target user belongs to; null means nothing is cached, so
        // there is nothing to keep in step and the method returns without change.
        long[] lastLoadedMembershipsOf = fragment.getLastLoadedMembershipsOf(mTargetUserId);
        if (lastLoadedMembershipsOf == null) {
            return;
        }

        // The array has one extra slot at the end for the new id, e.g. cached [10, 20] with list
        // 30 becomes [10, 20, 30].
        long[] newList = new long[lastLoadedMembershipsOf.length + 1];
        for (int i = 0; i < lastLoadedMembershipsOf.length; ++i) {
            // If the id is already cached, the partly filled copy is dropped and the cache is left
            // unchanged, so an id is never stored twice.
            if (lastLoadedMembershipsOf[i] == mTargetListId) {
                DebugLog.logWarn("already added");
                return;
            }
            newList[i] = lastLoadedMembershipsOf[i];
        }
        newList[newList.length - 1] = mTargetListId;
        fragment.setLastLoadedMembershipsOf(mTargetUserId, newList);
    }

    /**
     * 対象ユーザーのメンバーシップ一覧から対象リストを削除
     */
    private void removeLastLoadedMembershipsOf(MyFragment fragment) {
        long[] lastLoadedMembershipsOf = fragment.getLastLoadedMembershipsOf(mTargetUserId);
        if (lastLoadedMembershipsOf == null) {
            return;
        }

        // Every entry equal to the target list id is left out of the result. Example: [10, 20, 30]
        // minus list 20 gives [10, 30].
        long[] newList = new long[lastLoadedMembershipsOf.length];
        int index = 0;
        for (long id : lastLoadedMembershipsOf) {
            if (id == mTargetListId) {
                // 追加済みなのでスキップ
                DebugLog.traceWithCaller("already added, skip to remove");
                continue;
            }
            newList[index++] = id;
        }
        // Arrays.copyOf trims the unused tail to the index kept ids; if the list id was absent the
        // result has the same contents as before.
        fragment.setLastLoadedMembershipsOf(mTargetUserId, Arrays.copyOf(newList, index));
    }

    @Override
    protected UserList doInBackgroundWithInstanceFragment(Twitter twitter, MyFragment fragment, String... params) throws TwitterException {
        // This stays null for any action other than the two handled cases.
        UserList userList = null;

        // Taken before the switch, so the profile saved by setLastTwitterRequestProfile spans the
        // analytics event, the log line and the API request.
        long startTime = System.currentTimeMillis();
        switch (mAction) {
            case AddToList:
                fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/CreateUserListMember");

                DebugLog.logDebug("CommonUserListActionTask, AddMember: listId[" + this.mTargetListId + "], userId[" + this.mTargetUserId + "]");
                // A TwitterException from this call is not caught here and propagates out of the
                // method, as its throws clause allows.
                userList = twitter.createUserListMember(mTargetListId, mTargetUserId);

                fragment.setLastTwitterRequestProfile("createUserListMember", startTime);
                break;

            case DestroyFromList:
                fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/DestroyUserListMember");

                DebugLog.logDebug("CommonUserListActionTask, DestroyMember: listId[" + this.mTargetListId + "], userId[" + this.mTargetUserId + "]");
                userList = twitter.destroyUserListMember(mTargetListId, mTargetUserId);

                fragment.setLastTwitterRequestProfile("destroyUserListMember", startTime);
                break;

            default:
                // なにもしない
                break;
        }
        return userList;
    }

    @Override
    protected void onPostExecuteWithContextFragment(final UserList userList, Context context, MyFragment fragment) {
        DebugLog.logDebug("CommonUserListActionTask.onPostExecute: [" + mAction + "][" + (userList == null ? null : userList.getMemberCount()) + "]");

        // The dialog is closed before the current-task check, so it is dismissed even when the
        // fragment no longer tracks this task.
        this.myCloseProgressDialog();

        // When unsetCurrentTask returns false the method stops here, so no toast, no cache change
        // and no onFennoRiaPageLoaded call happen.
        if (!fragment.unsetCurrentTask(this)) return;

        if (userList == null) {
            //失敗
            showCommonTwitterErrorMessageToast();
        } else {
            //成功

            switch (mAction) {
                case AddToList:
                    Toast.makeText(context, R.string.list_member_added, Toast.LENGTH_SHORT).show();
                    addLastLoadedMembershipsOf(fragment);
                    break;
                case DestroyFromList:
                    Toast.makeText(context, R.string.list_member_destroyed, Toast.LENGTH_SHORT).show();

                    // The target user id is also passed to the fragment's status-list deletion
                    // before the membership cache is updated.
                    fragment.deleteFromStatusList(this.mTargetUserId);
                    removeLastLoadedMembershipsOf(fragment);
                    break;
            }

            // 最終ロードリストを更新しておく
            if (fragment.mLastLoadedList != null) {
                // Every entry whose id equals the returned list's id is replaced, not only the
                // first, so cached list data such as the member count reflect the change.
                for (int i = 0; i < fragment.mLastLoadedList.size(); ++i) {
                    if (fragment.mLastLoadedList.get(i).getId() == userList.getId()) {
                        fragment.mLastLoadedList.set(i, userList);
                    }
                }
            }
        }

        //プログレス解除
        FennoRiaBase aa = fragment.getFennoRiaActivity();
        // The activity can be null, and the page-loaded notification is skipped in that case.
        if (aa != null) {
            aa.onFennoRiaPageLoaded();
        }
    }

    @Override
    protected void onPreExecute() {
        this.myShowProgressDialog(mContextRef.get(), "Loading...");

        super.onPreExecute();
    }
}
