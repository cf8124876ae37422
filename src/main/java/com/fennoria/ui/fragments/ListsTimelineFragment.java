/*
 * Shows the account's user lists as a scrolling list. On first creation it loads them from a cache
 * file, and on pull-to-refresh it reloads them from the network. Loaded batches enter through
 * reflectNewUserListDataToList, which keeps the scroll position, and then
 * addNewUserListDataToList, which sorts them and adds only list ids not already in mLoadedIdSet to
 * mStatusList. Tapping a list opens an action menu. Delete, subscribe and unsubscribe each go
 * through a confirmation dialog and then a background task registered as the current task. Colour
 * labels for all members go through a colour picker, a confirmation dialog and a task.
 */
package com.fennoria.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.LabelColor;
import com.fennoria.MenuAction;
import com.fennoria.MyToolbarListener;
import com.fennoria.R;
import com.fennoria.ScreenNameUser;
import com.fennoria.TPConfig;
import com.fennoria.FennoRia;
import com.fennoria.presenter.ListItemClickMenuManager;
import com.fennoria.ui.ListEditActivity;
import com.fennoria.ui.RecyclerViewUtil;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.UserlistListData;
import com.fennoria.ui.fragments.task.ListsCacheFileLoadTask;
import com.fennoria.ui.fragments.task.ListsSubscribeUnscribeDeleteTask;
import com.fennoria.ui.fragments.task.SetAllListMemberColorLabelTask;
import com.fennoria.ui.fragments.task.UserListsLoadTask;
import com.fennoria.usecase.AddHomeTabUseCase;
import com.fennoria.usecase.ShowUserTimelineUseCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.IconAlertDialogHelper;

import twitter4j.User;
import twitter4j.UserList;
import twitter4j.ResponseList;

/**
 * The fragment is its own SwipeRefreshLayout listener, so a pull gesture calls onRefresh below.
 */
public class ListsTimelineFragment extends TimelineFragment implements SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    /**
     * Reached only from the tap menu, which is built only when the list has an owner, so
     * list.getUser() is not null here. The intent carries the owner's screen name and the list id
     * for the pane's account.
     */
    private void doShowListSubscribers(final UserList list) {
        Intent intent = FennoRia.createIntent(getActivity(), 19, mPaneInfo.getAccountId());
        intent.putExtra("SCREEN_NAME", list.getUser().getScreenName());
        intent.putExtra("LIST_ID", list.getId());
        startActivityForResult(intent, 108);
    }

    /**
     * Sorts the batch in place, then inserts each list whose id is new at loadMoreFrom and the
     * following positions, so the sorted order survives in mStatusList. Example: with loadMoreFrom
     * 5 and a sorted batch A, B, C where B's id is already loaded, A goes to 5, B is skipped with
     * dupCount 1, and C goes to 6.
     */
    public void addNewUserListDataToList(List<UserList> result, int loadMoreFrom) {
        // The start time feeds the elapsed figure in the closing log line.
        final long startTime = System.currentTimeMillis();

        DebugLog.logInfo("addNewUserListDataToList: result["+result.size()+"]");

        // 重複している UserList は除去する
        int dupCount = 0;
        // An empty batch skips sorting and the spacer calls and only logs.
        if (result.size() > 0) {
            // 自分のスクリーン名を取得する
            final String myScreenName = getTabAccountScreenName();

            // 並び替え：自分のリスト→購読リスト
            // 自分のリスト同士・購読リスト同士は通常通り
            //
            // このとき IllegalArgumentException が飛ぶことがある
            // Comparison method violates its general contract!
            try {
                // The comparator puts the account's own lists first, and within each group it
                // orders by rhs.compareTo(lhs), the reverse of UserList's natural order. A list
                // with no owner, or a null account screen name, counts as not own.
                // Collections.sort is stable, so ties keep their incoming order.
                Collections.sort(result, new Comparator<UserList>() {
                    @Override
                    public int compare(UserList lhs, UserList rhs) {
                        boolean lhsMe = false;
                        User lhsUser = lhs.getUser();
                        if (lhsUser != null && myScreenName != null) {
                            if (myScreenName.equals(lhsUser.getScreenName())) {
                                lhsMe = true;
                            }
                        }
                        boolean rhsMe = false;
                        User rhsUser = rhs.getUser();
                        if (rhsUser != null && myScreenName != null) {
                            if (myScreenName.equals(rhsUser.getScreenName())) {
                                rhsMe = true;
                            }
                        }

                        // Four cases: both own or both not own use the reversed compareTo, own
                        // before other returns -1, and other before own returns 1.
                        if (lhsMe) {
                            if (rhsMe) {
                                // 両方自分のリスト
                                return rhs.compareTo(lhs);
                            } else {
                                // lhs が自分、rhs が購読中
                                return -1;
                            }
                        } else {
                            if (rhsMe) {
                                // lhs が購読中、rhs が自分
                                return 1;
                            } else {
                                // 両方購読中
                                return rhs.compareTo(lhs);
                            }
                        }
                    }
                });
            } catch(IllegalArgumentException e) {
                // Comparison method violates its general contract! (推移律を満たさないような場合)
                DebugLog.logErrorWithCallerMessage(e.getLocalizedMessage(), e);

                // Dumps the account name and each list's owner, id and full name so the failing
                // input can be rebuilt from the log.
                DebugLog.errorWithCaller("myScreenName[" + myScreenName + "]");
                for (int i=0; i<result.size(); i++) {
                    UserList list = result.get(i);
                    DebugLog.errorWithCaller("[" + i + "]:[" + list.getUser() + "][" + list.getId() + "][" + list.getFullName() +"]");
                }
                // Rethrown after logging. The spacer and insertion steps come after the sort, so
                // mStatusList is left untouched.
                throw e;
            }

            // The insertions below run between removeLastDummySpacer and addDummySpacer.
            removeLastDummySpacer();

            for (UserList list : result) {
                // 重複チェック
                DebugLog.logDebug("sorted userlist: [" + list.getId() + "]");
                // Duplicates are checked against every id recorded since the last onRefresh, not
                // only within this batch.
                if (mLoadedIdSet.contains(list.getId())) {
                    // 処理済み
                    DebugLog.logDebug("addNewUserListDataToList 重複:" + list.getName());
                    dupCount++;
                } else {
                    // loadMoreFrom advances only when something is inserted, so skipped duplicates
                    // leave no gap.
                    mStatusList.add(loadMoreFrom, new UserlistListData(list));
                    mLoadedIdSet.add(list.getId());

                    loadMoreFrom++;
                }
            }

            addDummySpacer();
        }

        // The new[] figure is the raw batch size, including the duplicates counted separately.
        DebugLog.logDebugElapsed("addNewUserListDataToList loaded: new[" + result.size() + "] size[" + mStatusList.size() + "][" + dupCount+"] elapsed[{elapsed}ms]", startTime);
    }

    /**
     * The running-task check happens when Yes is pressed rather than when the dialog opens, so a
     * task started while the dialog was up is still caught.
     */
    protected void doDeleteUserList(final UserList list) {
        new AlertDialogWrapper.BuilderWrapper(getActivity())
                .setMessage(R.string.delete_list_confirm_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Allows one registered task at a time. A second request only shows a
                        // toast.
                        if (isCurrentJobRunning()) {
                            Toast.makeText(ListsTimelineFragment.this.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ListsSubscribeUnscribeDeleteTask task = new ListsSubscribeUnscribeDeleteTask(ListsTimelineFragment.this, list, MenuAction.Delete);
                        task.parallelExecute();
                        // Registering the task lets later isCurrentJobRunning checks see it.
                        setCurrentTask(task);
                    }
                })
                .setNegativeButton(R.string.common_no, null)
                .show();
    }

    /**
     * Passes the list id, the list name and the owner's screen name.
     */
    protected void doOpenUserList(UserList list) {
        Intent intent = FennoRia.createIntent(this.getActivity(), 6, mPaneInfo.getAccountId());
        intent.putExtra("LIST_ID", list.getId());
        intent.putExtra("LIST_NAME", list.getName());
        intent.putExtra("TARGET_DATA", list.getUser().getScreenName());
        startActivityForResult(intent, 104);
    }

    /**
     * Same intent shape as doShowListSubscribers, but with a different screen and request code.
     */
    protected void doShowListMembers(UserList list) {
        Intent intent = FennoRia.createIntent(this.getActivity(), 11, mPaneInfo.getAccountId());
        intent.putExtra("SCREEN_NAME", list.getUser().getScreenName());
        intent.putExtra("LIST_ID", list.getId());
        startActivityForResult(intent, 107);
    }

    /**
     * Same confirm-then-task pattern as doDeleteUserList, with MenuAction.Subscribe.
     */
    protected void doSubscribeUserList(final UserList list) {
        new AlertDialogWrapper.BuilderWrapper(getActivity())
                .setMessage(R.string.subscribe_list_confirm_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isCurrentJobRunning()) {
                            Toast.makeText(ListsTimelineFragment.this.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ListsSubscribeUnscribeDeleteTask task = new ListsSubscribeUnscribeDeleteTask(ListsTimelineFragment.this, list, MenuAction.Subscribe);
                        task.parallelExecute();
                        setCurrentTask(task);
                    }
                })
                .setNegativeButton(R.string.common_no, null)
                .show();
    }

    /**
     * Same confirm-then-task pattern as doDeleteUserList, with MenuAction.Unscribe.
     */
    protected void doUnscribeUserList(final UserList list) {
        new AlertDialogWrapper.BuilderWrapper(getActivity())
                .setMessage(R.string.unscribe_list_confirm_message)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isCurrentJobRunning()) {
                            Toast.makeText(ListsTimelineFragment.this.getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        ListsSubscribeUnscribeDeleteTask task = new ListsSubscribeUnscribeDeleteTask(ListsTimelineFragment.this, list, MenuAction.Unscribe);
                        task.parallelExecute();
                        setCurrentTask(task);
                    }
                })
                .setNegativeButton(R.string.common_no, null)
                .show();
    }

    /**
     * Schedules a cache-file load only when pane info exists, a "TwitterToken" is stored and
     * nothing is loaded yet. A missing preferences object counts as no token.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DebugLog.logDebug("ListsTimelineFragment.onActivityCreated [" + mPaneTitle + "], mStatusList[" + this.getStatusListSize() + "]");

        super.onActivityCreated(savedInstanceState);

        if (mPaneInfo != null) {
            SharedPreferences pref = TPConfig.getSharedPreferences(getActivity());
            String token = (pref != null) ? pref.getString("TwitterToken", null) : null;
            // The empty-list check keeps a recreated fragment that still holds data from loading
            // it again.
            if (token != null && mStatusList.size() == 0) {
                // 未読み込みならキャッシュから読み込む
                final long delay = isCurrentFragment() ? 10L : 300L;
                // The visible fragment waits 10 ms and the others wait 300 ms, so the visible pane
                // loads first.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The pane type is read when the runnable fires. Only LISTS and
                        // LISTS_SUBSCRIPTIONS panes load from the cache.
                        switch (mPaneInfo.type) {
                        case LISTS:
                        case LISTS_SUBSCRIPTIONS:
                            new ListsCacheFileLoadTask(ListsTimelineFragment.this, getActivity(), mPaneInfo).parallelExecute();
                            break;
                        default:
                            break;
                        }
                    }
                }, delay);
            }
        }

        // Elapsed time is measured from App.sStartedAt, the app's start, not from this method.
        DebugLog.logInfoElapsed("startupseq[{elapsed}ms] ListsTimelineFragment.onActivityCreated done [" + mPositionInViewPager+"]["+mPaneTitle+"]", App.sStartedAt);
    }

    /**
     * Only LIST rows react. Taps on any other row type are ignored.
     */
    @Override
    protected void onListItemClickLogic(ListData data, final View v, int position) {
        switch (data.type) {
        case LIST:
            final UserList list = ((UserlistListData) data).list;
            onListItemUserListClickLogic(list, v, position);
            break;

        default:
            break;
        }
    }

    /**
     * Builds two parallel lists, menuItems and actions. The entry at each index of one matches the
     * other, so the clicked position selects its action. No menu is shown when the list has no
     * owner.
     */
    protected void onListItemUserListClickLogic(final UserList list, final View v, int position) {
        // ダイアログ
        DebugLog.logDebug("ListsTimelineFragment.onListItemUserListClickLogic["+position+"]");
        final User user = list.getUser();
        if (user != null) {
        // ダイアログ：ユーザ表示
            AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(getActivity());
            builder.setTitle(list.getFullName());

            final ArrayList<IconAlertDialogHelper.IconItem> menuItems = new ArrayList<IconAlertDialogHelper.IconItem>();
            final ArrayList<MenuAction> actions = new ArrayList<MenuAction>();

            final FragmentActivity activity = getActivity();
            menuItems.add(MenuItemFactory.createMenuItem(activity, list.getName(), iconfont.EntypoIcon.NUMBERED_LIST, TPConfig.funcColorView));
            actions.add(MenuAction.OpenList);

            menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_show_list_member, iconfont.EntypoIcon.USERS, TPConfig.funcColorView));
            actions.add(MenuAction.ShowListMembers);

            // The subscribers entry appears only when the list has at least one subscriber.
            if (list.getSubscriberCount() > 0) {
                menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_show_list_subscribers, iconfont.EntypoIcon.USERS, TPConfig.funcColorView));
                actions.add(MenuAction.ShowListSubscribers);
            }

            // 自分のリストなら編集・削除、それ以外は購読状態に応じて購読解除・購読を追加する
            try {
                // If the account screen name is null, equals is false and the subscribe or
                // unsubscribe entry is offered. If anything here throws, the exception is logged
                // and the menu is still shown without edit, delete or subscribe entries.
                final String myScreenName = getTabAccountScreenName();
                if (user.getScreenName().equals(myScreenName)) {
                    menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_list_edit, iconfont.EntypoIcon.PENCIL, TPConfig.funcColorTwitterAction));
                    actions.add(MenuAction.Edit);

                    menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_list_delete, iconfont.EntypoIcon.TRASH, TPConfig.funcColorTwitterActionDelete));
                    actions.add(MenuAction.Delete);
                } else {
                    // isFollowing decides whether the entry unsubscribes or subscribes.
                    if (list.isFollowing()) {
                        menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_list_unscribe, iconfont.EntypoIcon.STAR_EMPTY, TPConfig.funcColorTwitterActionDelete));
                        actions.add(MenuAction.Unscribe);
                    } else {
                        menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_list_subscribe, iconfont.EntypoIcon.STAR, TPConfig.funcColorTwitterAction));
                        actions.add(MenuAction.Subscribe);
                    }
                }
            } catch(Exception e) {
                DebugLog.logErrorWithException(e);
            }

            // ユーザ系メニュー追加
            ListItemClickMenuManager manager = new ListItemClickMenuManager(ListsTimelineFragment.this);
            // Both parallel lists go to the manager, and its user entries are appended after the
            // list actions and before Share.
            manager.addUserMenu(activity, menuItems, actions, user, manager.getUserMenuRightIconClickListener());

            // シェア系メニュー追加
            menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_share_lists, iconfont.EntypoIcon.SHARE, TPConfig.funcColorShare));
            actions.add(MenuAction.Share);

            // ホームに追加
            menuItems.add(MenuItemFactory.createMenuItem(getActivity(), R.string.menu_add_user_list_to_home, iconfont.EntypoIcon.ADD_TO_LIST, TPConfig.funcColorConfig));
            actions.add(MenuAction.AddUserListToHome);

            // リスト全員にカラーラベルを設定する
            menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_set_all_color_label, iconfont.EntypoIcon.LAYOUT, -16737980));
            actions.add(MenuAction.SetColorLabel);

            // Maps the clicked position through actions. Example: for another user's list with no
            // subscribers that is not followed, 0 is OpenList, 1 is ShowListMembers and 2 is
            // Subscribe, then come the manager's entries.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MenuAction action = actions.get(which);
                    switch (action) {
                    case User:
                        // This method never adds MenuAction.User itself, so this case comes from
                        // the entries the manager appended.
                        new ShowUserTimelineUseCase(ListsTimelineFragment.this).showUserTimeline(new ScreenNameUser(user));
                        break;
                    case Edit:
                    {
                        // Opens ListEditActivity directly with the list id, not through
                        // FennoRia.createIntent.
                        Intent intent = new Intent(getActivity(), ListEditActivity.class);
                        intent.putExtra("TARGET_LIST_ID", list.getId());
                        startActivityForResult(intent, 106);
                        break;
                    }
                    case Delete:
                        doDeleteUserList(list);
                        break;
                    case Unscribe:
                        doUnscribeUserList(list);
                        break;
                    case Subscribe:
                        doSubscribeUserList(list);
                        break;
                    case OpenList:
                        doOpenUserList(list);
                        break;
                    case AddUserListToHome:
                        new AddHomeTabUseCase(getFennoRiaActivity()).addUserListToHome(list, -1L);
                        break;
                    case ShowListMembers:
                        doShowListMembers(list);
                        break;
                    case ShowListSubscribers:
                        doShowListSubscribers(list);
                        break;
                    case Share:
                        getFennoRiaActivity().openExternalBrowser("https://twitter.com" + list.getURI().toString());
                        break;
                    case SetColorLabel:
                        showColorLabelSettingForAllListMember(list);
                        break;
                    default:
                        break;
                    }
                    // Closes the menu after any choice, including ones that open a further
                    // confirmation dialog.
                    if (mCurrentDialog != null) {
                        mCurrentDialog.dismiss();
                    }
                }
            };
            // The same listener is given both to the item adapter and to setAdapter.
            builder.setAdapter(IconAlertDialogHelper.createAdapter(getActivity(), menuItems, listener), listener);

            // メニューの表示
            AlertDialogWrapper dialog = builder.create();
            dialog.show();
            // Stored after show so the click listener can dismiss it.
            mCurrentDialog = dialog;
        }
    }

    //------------------------------------------------------------------------------------------
    // プル更新
    //------------------------------------------------------------------------------------------
    @Override
    public void onRefresh() {
        // Returns early when detached. Otherwise it clears the rows and the seen-id set and starts
        // a network load for list panes. Other pane types are left empty.
        DebugLog.logDebug("ListsTimelineFragment.onRefresh [" + mPaneTitle + "]");

        if (getActivity() == null) {
            return;
        }

        // クリアする
        mStatusList.clear();
        // Without clearing the id set, every reloaded list would count as a duplicate and nothing
        // would reappear.
        mLoadedIdSet.clear();
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // リロード
        switch (mPaneInfo.type) {
        case LISTS:
        case LISTS_SUBSCRIPTIONS:
        {
            // Registered as the current task, so the dialogs' running-task check also sees a
            // refresh.
            UserListsLoadTask job = new UserListsLoadTask(this);
            job.parallelExecute();
            setCurrentTask(job);
        }
            break;
        default:
            break;
        }
    }

    /**
     * Synchronized so two batches cannot interleave their inserts. Each batch is appended at the
     * current end, and a null adapter or null result changes nothing.
     */
    public synchronized void reflectNewUserListDataToList(ResponseList<UserList> result) {
        if (mAdapter == null) {
            DebugLog.logWarn("reflectNewUserListDataToList: mAdapter is null");
            return;
        }

        if (result == null) {
            return;
        }

        // The scroll position is captured before the rows change and restored after
        // notifyDataSetChanged, so appending does not move the view.
        final RecyclerViewUtil.ScrollInfo scrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView);

        // ユーザリストデータを追加する
        addNewUserListDataToList(result, mStatusList.size());

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // スクロール位置を復元する
        long startTime = System.currentTimeMillis();
        RecyclerViewUtil.restoreScrollPos(getActivity(), mRecyclerView, scrollInfo);
        DebugLog.logDebugElapsed("reflectNewUserListDataToList, restored scroll pos elapsed[{elapsed}ms]", startTime);
    }

    /**
     * A null colorInfo means removing the labels, and the message then omits a colour name. The
     * member count is passed to the string resource as text. OK starts
     * SetAllListMemberColorLabelTask with the list id.
     */
    protected void showColorLabelConfirmDialog(final UserList list, final LabelColor.ColorInfo colorInfo) {
        final FragmentActivity activity = getActivity();
        SharedPreferences pref = TPConfig.getSharedPreferences(activity);
        String confirmMessage;
        if (colorInfo == null) {
            confirmMessage = getString(R.string.cancel_all_color_labels_in_list, "" + list.getMemberCount());
        } else {
            confirmMessage = getString(R.string.set_all_color_labels_in_list, "" + list.getMemberCount(),
                    colorInfo.getColorName(activity, pref));
        }
        new AlertDialogWrapper.BuilderWrapper(getActivity())
                .setTitle(list.getFullName())
                .setMessage(confirmMessage)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new SetAllListMemberColorLabelTask(ListsTimelineFragment.this, colorInfo, list.getId()).parallelExecute();
                    }
                })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }

    /**
     * Row 0 is the remove-label entry, and each later row is LabelColor.colorInfos in array order.
     */
    protected void showColorLabelSettingForAllListMember(final UserList list) {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(getActivity());
        builder.setTitle(list.getFullName());

        final ArrayList<IconAlertDialogHelper.IconItem> menuItems = new ArrayList<IconAlertDialogHelper.IconItem>();

        final FragmentActivity activity = getActivity();

        menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_cancel_color_label_short, iconfont.IconicIcon.STOP, 0));

        SharedPreferences pref = TPConfig.getSharedPreferences(activity);
        for (int i=0 ; i<LabelColor.colorInfos.length ; i++) {
            LabelColor.ColorInfo cinfo = LabelColor.colorInfos[i];
            menuItems.add(MenuItemFactory.createMenuItem(activity, cinfo.getColorName(activity, pref), iconfont.IconicIcon.STOP, cinfo.getColor()));
        }

        // The icon adapter gets no listener of its own, so clicks arrive here. Example: which 3
        // picks colorInfos[2], and which 0 passes null to request removal.
        builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, menuItems, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // cancel
                    showColorLabelConfirmDialog(list, null);
                } else {
                    showColorLabelConfirmDialog(list, LabelColor.colorInfos[which - 1]);
                }
            }
        });

        // Unlike the tap menu, this dialog is not stored in mCurrentDialog.
        AlertDialogWrapper dialog = builder.create();
        dialog.show();
    }
}
