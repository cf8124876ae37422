/*
 * Shows a pane that lists Twitter users, such as follows, followers, blocks, list members, list
 * subscribers or colour-label members, and loads them one page at a time with background tasks.
 * onActivityCreated schedules a reload 500 ms later for every pane type except user search.
 * onRefresh starts the first page: a FriendLoadTask from cursor -1, or a ColorLabelMemberLoadTask
 * from index 0. Each finished page comes back through one of the two reflect methods, which append
 * unseen users to mStatusList and add a CursorListData pager row when more pages remain. Tapping
 * that pager row runs firePager, which loads the next page. Long-pressing a user row opens a menu
 * with scroll, mute and block actions.
 */
package com.fennoria.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.MenuAction;
import com.fennoria.MyToolbarListener;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.RecyclerViewUtil;
import com.fennoria.ui.fragments.data.CursorListData;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.RetweetUserListData;
import com.fennoria.ui.fragments.data.UserListData;
import com.fennoria.ui.fragments.task.ColorLabelMemberLoadTask;
import com.fennoria.ui.fragments.task.FriendLoadTask;
import com.fennoria.usecase.MuteUserUseCase;
import com.fennoria.usecase.ShowBlockSpamMenuUseCase;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.PagableResponseList;
import twitter4j.ResponseList;
import twitter4j.User;

public class FriendTimelineFragment extends TimelineFragment
        implements SwipeRefreshLayout.OnRefreshListener
        , MyToolbarListener {

    /**
     * Inserts each user whose id is not yet in mLoadedIdSet at adapterPos, moving the position
     * forward so the page keeps its order. It records each id so later pages skip it. Returns the
     * number of skipped users: a page of 20 with 3 ids already loaded inserts 17 rows and returns
     * 3. Both callers pass mStatusList.size(), so the new rows always go at the end.
     */
    private int _appendToStatusList(ResponseList<User> users, int adapterPos) {
        int existCount = 0;
        if (users.size() > 0) {
            for (User user : users) {
                // A skipped user does not advance adapterPos, so the next new user takes its slot.
                if (mLoadedIdSet.contains(user.getId())) {
                    DebugLog.traceWithCaller("重複:" + user.getName());
                    existCount++;
                    continue;
                }

                mStatusList.add(adapterPos, new UserListData(user));
                // The id is added here, so an id repeated within the same page is also skipped.
                mLoadedIdSet.add(user.getId());
                adapterPos++;
            }
        }
        return existCount;
    }

    /**
     * Builds a list dialog for the long-pressed user. menuItems and menuItemActions are filled in
     * step, so the tapped index maps to the matching MenuAction. Returns true so the long press
     * counts as handled. When selectedUser is null, the dialog has no title, the screen name is
     * empty and the block/other entry is left out.
     */
    private boolean onListItemUserLongClickLogic(final User selectedUser, View v, int position) {
        final String userScreenName = (selectedUser == null) ? "" : selectedUser.getScreenName();

        final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(getActivity());
        if (selectedUser != null) {
            builder.setTitle("@" + userScreenName);
        }

        ArrayList menuItems = new ArrayList();
        ArrayList<MenuAction> menuItemActions = new ArrayList<MenuAction>();

        FragmentActivity activity = getActivity();
        //[MenuAction-1] 最上位へ
        menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_scroll_to_top, iconfont.EntypoIcon.UP, TPConfig.funcColorView));
        menuItemActions.add(MenuAction.MOVE_TO_TOP);
        //[MenuAction-2] 最下位へ
        menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_scroll_to_bottom, iconfont.EntypoIcon.DOWN, TPConfig.funcColorView));
        menuItemActions.add(MenuAction.MOVE_TO_BOTTOM);

        //[MenuAction-3] ユーザーをミュート
        menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_mute, iconfont.EntypoIcon.MUTE, TPConfig.funcColorTwitterActionDelete));
        menuItemActions.add(MenuAction.Mute);

        //[MenuAction-4] ブロック・ミュート等のその他メニュー
        if (selectedUser != null) {
            menuItems.add(MenuItemFactory.createMenuItem(activity, R.string.menu_misc_block_mute, iconfont.EntypoIcon.THREE_DOTS, TPConfig.funcColorTwitterActionDelete));
            menuItemActions.add(MenuAction.OtherMenu);
        }

        if (DebugFlags.debugEnabled) {
            //[MenuAction-□] デバッグ情報
            menuItems.add(MenuItemFactory.createMenuItem(activity, getString(R.string.menu_debug) + ":userId[" + selectedUser.getId() + "]", iconfont.EntypoIcon.INFO, TPConfig.funcColorTwiccaDebug));
            menuItemActions.add(MenuAction.Debug);
        }

        // The final copy lets the anonymous listener below capture the action list.
        final ArrayList<MenuAction> actions = menuItemActions;
        builder.setAdapter(IconAlertDialogHelper.createAdapter(getActivity(), menuItems, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 'which' is the tapped row's index, in the same order the items were added. Debug
                // and any unlisted action fall to default and do nothing.
                MenuAction action = actions.get(which);
                switch (action) {
                    case Mute:
                        // ミュートの確認
                        new MuteUserUseCase(FriendTimelineFragment.this).confirmUserMute(userScreenName);
                        break;
                    case MOVE_TO_TOP:
                        // 最上位へ移動
                        onClickToolbarScrollToTopButton();
                        break;
                    case MOVE_TO_BOTTOM:
                        // 最下位へ移動
                        onClickToolbarScrollToBottomButton();
                        break;
                    case OtherMenu:
                        // その他
                        new ShowBlockSpamMenuUseCase(FriendTimelineFragment.this).showUserBlockSpamMenu(selectedUser);
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialogWrapper alert = builder.create();
        alert.show();
        return true;
    }

    /**
     * Starts the next page for a pager row. While another task is still running it only shows a
     * toast, so page loads never overlap.
     */
    private void startNextCursor(CursorListData cursor, int adapterPos) {
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running,
                    Toast.LENGTH_SHORT).show();
        } else {
            switch (mPaneInfo.type) {
                case COLOR_LABEL_MEMBER:
                    {
                        // カラーラベルのメンバー取得
                        ColorLabelMemberLoadTask task = new ColorLabelMemberLoadTask(FriendTimelineFragment.this, (int) cursor.cursor);
                        task.parallelExecute();
                        setCurrentTask(task);
                        break;
                    }
                default:
                    {
                        // ユーザーリストの取得
                        FriendLoadTask task = new FriendLoadTask(FriendTimelineFragment.this, cursor.cursor);
                        task.parallelExecute();
                        setCurrentTask(task);
                        break;
                    }
            }

            // Marks the pager row as loading and redraws only that row. The flag is cleared by
            // setAllPagerObjectsNotLoading when a load returns a null page.
            cursor.pagerLoading = true;
            notifyAdapterItemChanged(adapterPos);
        }
    }

    @Override
    protected void firePager(ListData listData, int position) {
        // Throws ClassCastException if the row is not a CursorListData.
        CursorListData cursor = (CursorListData) listData;
        startNextCursor(cursor, position);
    }

    // region Fragment's LifeCycle
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DebugLog.logDebug("FriendTimelineFragment.onActivityCreated [" + mPaneTitle + "], mStatusList[" + getStatusListSize() + "]");

        super.onActivityCreated(savedInstanceState);

        // ユーザー一覧の表示切替用Floatingボタンを有効化
        if (PaneInfo.isUserListTypeWithLatestTweet(mPaneInfo.type) && getView() != null) {
            ImageButton floatingCommandButton = (ImageButton) getView().findViewById(R.id.floating_command_button);
            floatingCommandButton.setVisibility(View.VISIBLE);
            floatingCommandButton.setImageDrawable(
                    MenuItemFactory.createIcon(
                            getActivity(),
                            iconfont.EntypoIcon.SWITCH,
                            32,
                            0xFF1AB0D6
                    )
            );
            floatingCommandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips a global setting and saves it. updateAllTabs then redraws every tab,
                    // so all user-list panes change row style together.
                    TPConfig.showProfileOnUserListTimeline = !TPConfig.showProfileOnUserListTimeline;
                    TPConfig.save(getActivity());

                    // 行スタイル変更
                    getFennoRiaActivity().updateAllTabs();
                }
            });
        }

        switch (mPaneInfo.type) {
            case SEARCH_USER:
                break;
            default:
                // The first load runs 500 ms later on mHandler. Search panes skip it and stay
                // empty until something else loads them.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        doReload();
                    }
                }, 500);
                break;
        }

        DebugLog.logInfoElapsed("startupseq[{elapsed}ms] FriendTimelineFragment.onActivityCreated done [" + mPositionInViewPager + "][" + mPaneTitle + "]", App.sStartedAt);
    }

    @Override
    protected boolean onListItemLongClickLogic(ListData listData, View sourceViewOrNull, int position) {
        // Long presses are ignored during a multi-touch zoom. Returning false reports the press as
        // not handled.
        if (mMultiTouchZoomingFlag) {
            return false;
        }

        DebugLog.logDebug("FriendTimelineFragment.onListItemLongClickLogic: ["
                + listData.type + "]["
                + listData.getId() + "]["
                + listData.getRecordId() +
                "]");

        boolean handled;

        // Plain and retweet user rows both open the user menu with their user. Any other row type
        // goes to the parent class.
        switch (listData.type) {
            case USER:
                handled = onListItemUserLongClickLogic(((UserListData) listData).user, sourceViewOrNull, position);
                break;
            case RT_USER:
                handled = onListItemUserLongClickLogic(((RetweetUserListData) listData).user, sourceViewOrNull, position);
                break;
            default:
                // ロングクリックを親クラスへ通知する
                handled = super.onListItemLongClickLogic(listData, sourceViewOrNull, position);
                break;
        }
        return handled;
    }

    // endregion

    // region タブの再読み込み処理

    @Override
    public void onRefresh() {
        DebugLog.logDebug("FriendTimelineFragment.onRefresh [" + mPaneTitle + "]");

        // Nothing starts while the fragment is detached from its activity.
        if (getActivity() != null) {
            switch (mPaneInfo.type) {
                case FOLLOW:
                case FOLLOWER:
                case BLOCKS:
                case LIST_MEMBER:
                case LIST_SUBSCRIBERS:
                    // ユーザーリストの取得
                    FriendLoadTask task = new FriendLoadTask(FriendTimelineFragment.this, -1L);
                    task.parallelExecute();
                    setCurrentTask(task);
                    break;

                case COLOR_LABEL_MEMBER:
                    // カラーラベルのメンバー取得
                    ColorLabelMemberLoadTask task2 = new ColorLabelMemberLoadTask(FriendTimelineFragment.this, 0);
                    task2.parallelExecute();
                    setCurrentTask(task2);
                    break;

                // Other pane types, such as user search, start no load on swipe refresh.
                default:
                    break;
            }
        }
    }

    // 読み込み結果をリストに反映する
    public synchronized void reflectNewUserDataToList(PagableResponseList<User> users, long startTime) {
        // Called when a page has loaded. The method is synchronized so two results cannot edit
        // mStatusList at once. If the adapter is not ready yet, the page is dropped. A null page
        // only clears the loading state of the cursor rows, so they can be tapped again.
        if (mAdapter == null) {
            // 準備ができていない
            DebugLog.logWarn("mAdapter is null");
            return;
        }

        if (users == null) {
            // ページャーの読み込み中状態を解除
            setAllPagerObjectsNotLoading(ListData.Type.CURSOR);

        } else {
            // 前回の位置を記録
            RecyclerViewUtil.ScrollInfo lastScrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView);

            long t0 = System.currentTimeMillis();

            // 最下位CURSORを消す
            removeLastDummySpacerAndPager();
            DebugLog.traceElapsed("remove last pager: elapsed[{elapsed}ms]", t0);

            // 末尾に追加
            // 取得した分をリストに追加
            int existCount = _appendToStatusList(users, mStatusList.size());
            DebugLog.traceElapsed("loaded: new[" + users.size() + "] size[" + mStatusList.size() + "][" + existCount + "] elapsed[{elapsed}ms]", t0);

            // Cursorがある場合は最下位にCursorを追加しておく
            if (users.hasNext()) {
                // 次があり
                mStatusList.add(new CursorListData(users.getNextCursor()));
            }
            DebugLog.traceElapsed("paging updated: elapsed[{elapsed}ms]", t0);

            // The spacer is added last so it stays below the pager row.
            addDummySpacer();

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            RecyclerViewUtil.restoreScrollPos(getActivity(), mRecyclerView, lastScrollInfo);
            DebugLog.traceElapsed("restored scroll pos elapsed[{elapsed}ms]", t0);
        }
    }

    // カラーラベルのメンバー読み込み結果をリストに反映する
    public void reflectNewUserDataToListForColorLabel(ResponseList<User> users, int newStartIndex, int users_size, int requestSize) {
        // Same steps as reflectNewUserDataToList, but the next page is worked out from counts
        // instead of a Twitter cursor. users_size is the total member count, newStartIndex is the
        // index this page began at, and requestSize is the page size.
        if (mAdapter == null) {
            // 準備ができていない
            DebugLog.logWarn("mAdapter is null");
            return;
        }

        if (users == null) {
            // ページャーの読み込み中状態を解除
            setAllPagerObjectsNotLoading(ListData.Type.CURSOR);

        } else {
            // 前回の位置を記録
            RecyclerViewUtil.ScrollInfo lastScrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView);

            long t0 = System.currentTimeMillis();

            // 最下位CURSORを消す
            removeLastDummySpacerAndPager();
            DebugLog.traceElapsed("remove last pager: elapsed[{elapsed}ms]", t0);

            // 末尾に追加
            // 取得した分をリストに追加
            int existCount = _appendToStatusList(users, mStatusList.size());
            DebugLog.traceElapsed("loaded: new[" + users.size() + "] size[" + mStatusList.size() + "][" + existCount + "] elapsed[{elapsed}ms]", t0);

            // 続きがある場合は最下位にCursorを追加しておく
            DebugLog.traceWithCaller("update paging: allUserCount[" + users_size + "] startIndex[" + newStartIndex + "] mRequestSize[" + requestSize + "]");
            // Worked example with users_size 120 and requestSize 50: a page from index 0 adds a
            // pager row at 50, since 120 > 50. A page from index 100 adds none, since 120 is not
            // greater than 150.
            if (users_size > newStartIndex + requestSize) {
                // 次があり
                mStatusList.add(new CursorListData(newStartIndex + requestSize));
            }
            DebugLog.traceElapsed("paging updated: elapsed[{elapsed}ms]", t0);

            // As in the other method, the spacer is re-added after any pager row so it stays at
            // the bottom.
            addDummySpacer();

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            // The saved position is restored after notifyDataSetChanged, so appending a page does
            // not jump the view.
            RecyclerViewUtil.restoreScrollPos(getActivity(), mRecyclerView, lastScrollInfo);
            DebugLog.traceElapsed("restored scroll pos elapsed[{elapsed}ms]", t0);
        }
    }
    // endregion
}
