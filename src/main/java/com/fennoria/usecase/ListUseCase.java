/*
 * Adds a user to, or removes them from, Twitter lists for a MyFragment. It keeps a shared cache in
 * fragment fields: mLastLoadedList holds the lists, mLastLoadedMembershipsOf maps user ids to the
 * ids of lists containing them, and mLastMembershipsLoadedTime stamps that data. addToList either
 * starts ListLoadTaskForAddToList or UserListOwnershipsLoadTask, or shows the selection menu
 * straight from cache. The public showListSelectAndAddUserMenu(User) reopens the menu once the
 * membership cache exists. Picking a list starts an AddToList task, or a removal confirmation when
 * the user is already a member. The create-list button opens ListEditActivity and records the
 * member in mUserIdForAddList.
 */
package com.fennoria.usecase;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.ui.ListEditActivity;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.ui.fragments.task.CommonUserListActionTask;
import com.fennoria.ui.fragments.task.ListLoadTaskForAddToList;
import com.fennoria.ui.fragments.task.UserListOwnershipsLoadTask;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.User;
import twitter4j.UserList;

public class ListUseCase {
    private final MyFragment fragment;

    public ListUseCase(MyFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * This is a linear scan. For example, ids {5, 9} with listId 9 give true; an empty array gives
     * false.
     */
    private boolean isAlreadyOwnedUser(long[] mLastLoadedMembershipsOf, long listId) {
        boolean alreadyOwned = false;
        for (long ownedListId : mLastLoadedMembershipsOf) {
            if (ownedListId == listId) {
                alreadyOwned = true;
                break;
            }
        }
        return alreadyOwned;
    }

    /**
     * On yes, a DestroyFromList task starts for this list and member and is registered as the
     * fragment's current task.
     */
    private void showRemoveFromListConfirmDialog(final UserList targetList, final User member) {
        Activity activity = fragment.getActivity();

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setMessage(fragment.getString(R.string.remove_from_list_confirm, member.getScreenName(), targetList.getName()));
        builder.setPositiveButton(R.string.common_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 実行する
                        CommonUserListActionTask task = new CommonUserListActionTask(fragment, targetList.getId(), member.getId(), MenuAction.DestroyFromList);
                        task.parallelExecute();

                        fragment.setCurrentTask(task);
                    }
                }
        ).setNegativeButton(R.string.common_cancel, null);
        builder.show();
    }

    // 対象ユーザを任意のリストに追加する
    //  キャッシュ (mLastLoadedMembershipsOf) は5分以内に取得したものなら使う
    public void addToList(final User targetMember) {
        DebugLog.traceWithCaller("");

        // A null member is ignored silently.
        if (targetMember == null) {
            return;
        }

        if (fragment.mLastLoadedList != null) {
            // When lists are loaded but the membership cache is null, the method warns and stops
            // without starting any load.
            if (fragment.mLastLoadedMembershipsOf == null) {
                // キャッシュなし→処理しない（ロード失敗を警告）
                DebugLog.warnWithCaller("mLastLoadedMembershipsOf is null");
                return;
            }
            DebugLog.traceWithCaller("time[" + fragment.mLastMembershipsLoadedTime + "], [" + System.currentTimeMillis() + "]");
            // Example: loaded at 1,000,000 ms and checked at 1,300,001 ms is past 300,000 ms, so
            // the cache is cleared. The cleared map makes the lookup below miss and start a
            // reload. Clearing the whole map expires the entries of every user, not just this one.
            if (fragment.mLastMembershipsLoadedTime + 300000L < System.currentTimeMillis()) {
                // キャッシュの有効期限が切れている→クリア
                DebugLog.traceWithCaller(" clear lastLoadedMembershipsOf");
                fragment.mLastLoadedMembershipsOf.clear();
                fragment.mLastMembershipsLoadedTime = -1;
            }
            // Any cached entry, even an empty array, counts as known memberships and skips the
            // network load.
            final long[] ownedListIds = fragment.mLastLoadedMembershipsOf.get(targetMember.getId());
            if (ownedListIds == null) {
                // ターゲットユーザーが含まれているリスト一覧を取得
                DebugLog.traceWithCaller("該当ユーザーが含まれているリスト一覧を取得する");
                UserListOwnershipsLoadTask task = new UserListOwnershipsLoadTask(fragment, targetMember);
                task.parallelExecute();
            } else {
                // リスト一覧およびターゲットユーザーが含まれているリスト一覧がわかっている→リストを選択するだけ追加する
                DebugLog.traceWithCaller("リスト一覧および該当ユーザーが含まれているリスト一覧があるので表示する");
                showListSelectAndAddUserMenu(fragment.mLastLoadedList, targetMember, ownedListIds);
            }
        } else {
            // 初回の処理としてリスト一覧取得
            DebugLog.traceWithCaller("リスト一覧を取得する");
            // The lists themselves have not been loaded yet, so this first load is started with
            // the target member.
            new ListLoadTaskForAddToList(fragment, targetMember).parallelExecute();
        }
    }

    /**
     * Removes the member from the list this pane shows, whose id comes from the pane's LIST_ID
     * parameter.
     */
    public void confirmDestroyFromList(final User targetAddedMember) {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(fragment.getActivity());

        builder.setTitle("@" + targetAddedMember.getScreenName());
        builder.setMessage(R.string.destroy_from_list_confirm_message);
        builder.setPositiveButton(R.string.common_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // While another task is running, a toast is shown and no second task is
                        // started.
                        if (fragment.isCurrentJobRunning()) {
                            Toast.makeText(fragment.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // 実行する
                        final long targetListId = Long.parseLong(fragment.mPaneInfo.getParam("LIST_ID"));
                        CommonUserListActionTask task = new CommonUserListActionTask(fragment, targetListId, targetAddedMember.getId(), MenuAction.DestroyFromList);
                        task.parallelExecute();

                        fragment.setCurrentTask(task);
                    }
                });
        builder.setNegativeButton(R.string.common_cancel, null);
        builder.show();
    }

    // アクセス可能な全リストから対象ユーザのリストを選択してそのまま追加する
    protected void showListSelectAndAddUserMenu(final List<UserList> lists, final User member, final long[] memberOwnershipListIds) {
        final Activity activity = fragment.getActivity();
        // With no activity, as when the fragment is detached, nothing is shown.
        if (activity == null) {
            return;
        }

        DebugLog.traceWithCaller("lists[" + lists.size() + "], user[" + member.getScreenName() + "][" + member.getId() + "], owned ids[" + memberOwnershipListIds.length + "]");

        // create menu adapter
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle("@" + member.getScreenName());

        // Item 0 is a non-selectable heading, so list i appears as menu item i+1. The click
        // handler undoes this offset with which - 1.
        ArrayList menuItems = new ArrayList();
        menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.select_list_to_add_the_member, iconfont.EntypoIcon.INFO));
        for (UserList userList : lists) {
            // リスト名
            int menuItemTitleColor = userList.isPublic() ? -7303024 : -48060;
            iconfont.EntypoIcon menuFawIcon = iconfont.EntypoIcon.NUMBERED_LIST;

            // Lists that already contain the member get a check icon instead of the list icon.
            if (isAlreadyOwnedUser(memberOwnershipListIds, userList.getId())) {
                // 既にリスト追加済み
                menuFawIcon = iconfont.EntypoIcon.CHECK;
            }

            menuItems.add(MenuItemFactory.createMenuItem(
                    activity,
                    userList.getName() + " (" + userList.getMemberCount() + ")",
                    menuFawIcon,
                    menuItemTitleColor));
        }
        builder.setAdapter(IconAlertDialogHelper.createAdapter(fragment.getActivity(), menuItems, null),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // タイトル
                            return;
                        }
                        UserList targetList = lists.get(which - 1);    // 見出しはカウントしない

                        // Tapping a list the member is already in opens a removal confirmation
                        // instead of adding the member a second time.
                        if (isAlreadyOwnedUser(memberOwnershipListIds, targetList.getId())) {
                            // 既にリストに追加済み→削除メニューに切り替え
                            showRemoveFromListConfirmDialog(targetList, member);
                            return;
                        }

                        // add
                        CommonUserListActionTask task = new CommonUserListActionTask(fragment, targetList.getId(), member.getId(), MenuAction.AddToList);
                        task.parallelExecute();

                        fragment.setCurrentTask(task);
                    }
                });
        builder.setPositiveButton(R.string.menu_create_list,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // リスト作成画面を開く
                        Intent intent = new Intent(activity, ListEditActivity.class);
                        // A TARGET_LIST_ID of -1 is passed to ListEditActivity, with request code
                        // 207. The member's id is stored on the fragment after the launch call.
                        intent.putExtra("TARGET_LIST_ID", -1L);
                        intent.putExtra("ACCOUNT_ID", fragment.mPaneInfo.getAccountId());
                        fragment.startActivityForResult(intent, 207);
                        fragment.mUserIdForAddList = member.getId();
                    }
                });
        builder.setNegativeButton(R.string.common_cancel, null);
        AlertDialogWrapper dialog = builder.create();
        dialog.show();
    }

    public void showListSelectAndAddUserMenu(final User targetMember) {
        // This does nothing while the membership cache is null.
        if (fragment.mLastLoadedMembershipsOf != null) {
            showListSelectAndAddUserMenu(fragment.mLastLoadedList, targetMember, fragment.mLastLoadedMembershipsOf.get(targetMember.getId()));
        }
    }

}
