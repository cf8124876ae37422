/*
 * Shows direct-message conversations as a list with one row per thread, and lets the user open a
 * thread, page back through older ones and act on a thread from a long-press menu. Loads start
 * from onRefresh or from a pager row, both through doStartThreadLoad. The load task reports back
 * in onPostExecuteThreadLoadTask, which rebuilds the whole list in reflectNewDataToList and
 * appends a fresh pager through resetLastPager. A pager's Paging carries MAX_ID_FOR_GET_OLD_RECORD
 * as a marker, so one load path can tell older-page requests from new ones. Opening a thread sets
 * a flag, and the next resume turns that flag into a database reload.
 */
package com.fennoria.ui.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Toast;

import iconfont.EntypoIcon;
import iconfont.FontAwesomeIcon;
import com.fennoria.MenuAction;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRia;
import com.fennoria.FennoRiaBase;
import com.fennoria.db.MessageThreadItem;
import com.fennoria.presenter.ListItemClickMenuManager;
import com.fennoria.ui.RecyclerViewUtil;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.PagingListData;
import com.fennoria.ui.fragments.data.ThreadListData;
import com.fennoria.ui.fragments.task.DBLoadTaskForMessageThreadList;
import com.fennoria.ui.fragments.task.ForceReloadTaskForMessageThreadList;
import com.fennoria.ui.fragments.task.MessageThreadLoadTask;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.usecase.ReplyMessageUseCase;
import com.fennoria.usecase.SelectCopyContentUseCase;
import com.fennoria.usecase.ShareMessageUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;
import com.fennoria.util.TPUtil;
import com.fennoria.util.Twitter4JUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.DirectMessage;
import twitter4j.Paging;
import twitter4j.User;

/**
 * DM スレッドリスト
 */
public class MessageThreadListFragment extends MessageFragmentBase {
    /**
     * Marker max id that resetLastPager puts on an older-page Paging; doStartThreadLoad compares
     * against it to pick GetOldData, so it is a flag and not a real message id.
     */
    private static final long MAX_ID_FOR_GET_OLD_RECORD = 9999;
    /**
     * Set when a thread screen opened with request code 300 returns, and consumed and cleared on
     * the next resume.
     */
    private boolean mReloadDBAfterNextResume = false;

    /**
     * Toasts and does nothing while another load is running, so a refresh never runs two loads at
     * once.
     */
    private void doLoadThreadList(Context context) {
        if (isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }
        // A new Paging never carries the marker id, so a refresh always asks for new data.
        doStartThreadLoad(new Paging());
    }

    private void doStartThreadLoad(Paging paging) {

        // Example: a pager built by resetLastPager on a non-empty list has max id 9999 and yields
        // GetOldData, while any other Paging yields GetNewData.
        MessageThreadLoadTask task = new MessageThreadLoadTask(
            this,
            (paging.getMaxId() == MAX_ID_FOR_GET_OLD_RECORD) ?
                ThreadGetType.GetOldData : ThreadGetType.GetNewData
        );
        task.parallelExecute();
        // Registered as the current task so that isCurrentJobRunning rejects further loads until
        // it finishes.
        setCurrentTask(task);
    }

    private boolean onListItemDMThreadLongClickLogic(final DirectMessage dm) {

        // When the tab account sent this message, the other party is the recipient; otherwise it
        // is the sender. That user titles the dialog and is the target of every action.
        final boolean me = (getTabAccountUserId() == dm.getSenderId());

        final User user = me ? Twitter4JUtil.getRecipient(dm) : Twitter4JUtil.getSender(dm);
        if (user == null) {
            return false;
        }

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(getActivity());
        if (me) {
            builder.setTitle(getString(R.string.message_for, "@" + user.getScreenName()) );
        } else {
            builder.setTitle(getString(R.string.message_from, "@" + user.getScreenName()) );
        }
        // items and actions are parallel lists: the dialog's clicked index is used to read
        // actions, so every entry must be added to both lists in the same order, including those
        // added by menuManager.
        final ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();


        final ArrayList<MenuAction> actions = new ArrayList<>();

        FragmentActivity activity = getActivity();

        // insert reply item
        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_reply, EntypoIcon.MAIL, TPConfig.funcColorTwitterAction));
        actions.add(MenuAction.Reply);

        // ユーザー、URL/メディア、ハッシュタグのメニュー
        final ListItemClickMenuManager menuManager = new ListItemClickMenuManager(this);
        menuManager.addUserItems(activity, items, actions, user, dm, null);
        menuManager.addURLMediaItems(activity, items, actions, dm);
        menuManager.addHashtagItems(activity, items, actions, dm);

        // シェアメニュー
        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_share_message, EntypoIcon.SHARE, TPConfig.funcColorShare));
        actions.add(MenuAction.Share);

        // カラーラベルメニュー
        items.add(createColorLabelItem(user.getId()));
        actions.add(MenuAction.SetColorLabel);

        // クリップボードにコピーメニュー
        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_copy, FontAwesomeIcon.COPY, TPConfig.funcColorConfig));
        actions.add(MenuAction.Copy);


        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_scroll_to_top, EntypoIcon.UP, TPConfig.funcColorView));
        actions.add(MenuAction.MOVE_TO_TOP);

        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_scroll_to_bottom, EntypoIcon.DOWN, TPConfig.funcColorView));
        actions.add(MenuAction.MOVE_TO_BOTTOM);

        // Dialog
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int clickedIndex) {
                // The index refers to the position in items, which lines up with actions because
                // the two lists were filled together.
                final MenuAction action = actions.get(clickedIndex);

                if (mCurrentDialog != null) {
                    mCurrentDialog.dismiss();
                }

                // 共通メニューは ListItemClickMenuManager で処理する
                boolean result = menuManager.treatMenu(dm, action, clickedIndex);
                if (result) {
                    return;
                }

                switch (action) {
                case AddToList:
                    new ListUseCase(MessageThreadListFragment.this).addToList(user);
                    break;
                case Reply:
                    new ReplyMessageUseCase(MessageThreadListFragment.this).replyMessage(dm, user);
                    break;
                case SetColorLabel:
                    new ShowColorLabelSettingUseCase(getFennoRiaActivity()).showColorLabelSetting(user);
                    break;
                    case Copy:
                        new SelectCopyContentUseCase(MessageThreadListFragment.this).selectCopyContent(dm, user);
                        break;
                    case Share:
                        new ShareMessageUseCase(MessageThreadListFragment.this).shareMessage(dm);
                        break;
                case MOVE_TO_TOP:
                    onClickToolbarScrollToTopButton();
                    break;
                case MOVE_TO_BOTTOM:
                    onClickToolbarScrollToBottomButton();
                    break;
                }
            }
        };
        final DialogInterface.OnClickListener finalListener = listener;

        // Dialog
        ListAdapter adapter = IconAlertDialogHelper.createAdapter(getActivity(), items, finalListener);
        builder.setAdapter(adapter, finalListener);
        final AlertDialogWrapper dlg = builder.create();
        dlg.show();
        // Stored so that a later menu click can dismiss this dialog before running its action.
        mCurrentDialog = dlg;
        // Returning true marks the long press as consumed; false is returned only when no
        // counterpart user could be found.
        return true;
    }

    @Override
    protected boolean doForceReload() {
        // Starts the reload task and always reports the request as accepted, without checking for
        // a running load.
        new ForceReloadTaskForMessageThreadList(this, getActivity()).parallelExecute();
        return true;
    }

    @Override
    protected void doResumeLogic(boolean appInitialized) {
        super.doResumeLogic(appInitialized);

        // DB の再読み込み
        if (mReloadDBAfterNextResume) {
            doStartInitialDBLoadTask();
            mReloadDBAfterNextResume = false;
        }
    }

    @Override
    protected void doStartInitialDBLoadTask() {
        // Skipped while a database load is already running, so that resumes in quick succession do
        // not start duplicate loads.
        if (!mDBLoadTaskRunning) {
            new DBLoadTaskForMessageThreadList(this, getActivity(), mPaneInfo).parallelExecute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
        // 300 is the request code used when a thread is opened in onListItemClickLogic.
        case 300:
            mReloadDBAfterNextResume = true;
            break;
        }
    }

    @Override
    protected void onListItemClickLogic(ListData item, View v, int position) {
        switch (item.type) {
        case DM_THREAD_LIST: {
            final DirectMessage dm = ((ThreadListData) item).getDM(getActivity());

            User targetUser;
            // If the tab account received this message, the other party is the sender; otherwise
            // it is the recipient.
            if (dm.getRecipientId() == getTabAccountUserId()) {
                // 相手が自分
                targetUser = Twitter4JUtil.getSender(dm);
            } else {
                targetUser = Twitter4JUtil.getRecipient(dm);
            }

            if (targetUser == null) {
                break;
            }

            // 相手ユーザーを指定して画面を開く
            FragmentActivity activity = getActivity();
            final Intent intent = FennoRia.createIntent(activity, 16, mPaneInfo.getAccountId());
            intent.putExtra("USER_ID", targetUser.getId());
            intent.putExtra("SCREEN_NAME", targetUser.getScreenName());
            // Opened for a result so that onActivityResult can schedule a database reload for the
            // next resume.
            startActivityForResult(intent, 300);

            break;
        }
        default:
            super.onListItemClickLogic(item, v, position);
            break;
        }
    }

    @Override
    protected boolean onListItemLongClickLogic(ListData item, View v, int position) {
        // Long presses are ignored while a pinch-zoom gesture is in progress.
        if (mMultiTouchZoomingFlag) {
            return false;
        }

        switch (item.type) {
        case DM_THREAD_LIST: {
            final DirectMessage dm = ((ThreadListData) item).getDM(getActivity());
            return onListItemDMThreadLongClickLogic(dm);
        }
        default:
            return super.onListItemLongClickLogic(item, v, position);
        }
    }

    @Override
    public void onPostExecuteThreadLoadTask(MessageThreadLoadTask.Result result, FennoRiaBase activity) {

        if (result != null) {
            // More threads are assumed to remain when either stream was a fresh fetch (max id -1)
            // or an older-page fetch returned more than one message. Example: both streams paged
            // with one message each gives false.
            boolean remain =
                    result.pagingRecv.getMaxId() == -1 || result.recvMessages.size() > 1 ||
                    result.pagingSent.getMaxId() == -1 || result.sentMessages.size() > 1;
            if (result.threadList.size() == 0) {
                // スレッドが０の場合は続きは存在しない
                remain = false;
            }
            reflectNewDataToList(result.threadList, remain, null);
        } else {
            // A null result clears the loading state of the pagers and leaves the rows unchanged.
            reflectNewDataToList(null, false, null);
        }

        if (result != null) {
            int counter = 0;
            // Only older-page fetches (max id set) that returned at least two messages count
            // toward the toast. Example: 20 received plus 5 sent gives "25".
            if (result.recvMessages.size() >= 2 &&
                (result.pagingRecv.getMaxId() != -1)) {
                counter += result.recvMessages.size();
            }
            if (result.sentMessages.size() >= 2
                    && result.pagingSent.getMaxId() != -1) {
                counter += result.sentMessages.size();
            }
            if (counter > 0) {
                Toast.makeText(activity, getString(R.string.loaded_messages, counter), Toast.LENGTH_SHORT).show();
            }
        }

        activity.onFennoRiaPageLoaded();

        if (mPaneInfo.type == PaneInfo.PaneType.DM_THREAD_LIST) {
            // Only a fresh fetch of received messages on a thread-list pane updates the top id,
            // which is taken from the first received message.
            if (result != null && result.pagingRecv.getMaxId() == -1 && result.recvMessages.size() > 0) {
                activity.setDMTopDataId(result.recvMessages.get(0).getId());
            }
        }

        TPUtil.dispatchGATracker();
    }

    @Override
    public void onRefresh() {
        DebugLog.logDebug("MessageThreadListFragment.onRefresh [" + mPaneTitle + "]");

        FragmentActivity activity = getActivity();
        if (activity != null) {
            doLoadThreadList(activity);
        }
    }

    /**
     * Reflect data to list
     */
    public void reflectNewDataToList(List<MessageThreadItem> items, boolean remain, HashMap<Long, DirectMessage> dmCache) {
        if (mAdapter == null) {
            DebugLog.logWarn("reflectNewDataToList: mAdapter is null");
            return;
        }
        // A null list means the load failed: the spinners on the pager rows are stopped and the
        // current rows are kept.
        if (items == null) {
            setAllPagerObjectsNotLoading(ListData.Type.PAGER);
            return;
        }

        // Save current position
        RecyclerViewUtil.ScrollInfo scrollInfo = RecyclerViewUtil.getScrollInfo(mRecyclerView);
        DebugLog.logDebug("restoreScrollPos, get[" + scrollInfo.pos + "][" + scrollInfo.y + "]");

        // The id set is rebuilt together with the rows so that it always matches what is shown.
        mStatusList.clear();
        mLoadedIdSet.clear();
        final long startTime = System.currentTimeMillis();
        for (MessageThreadItem item : items) {
            DirectMessage direct = null;
            if (dmCache != null) {
                // Rows whose message is not in the cache, or every row when there is no cache, get
                // a null message.
                direct = dmCache.get(item.did);
            }
            ThreadListData listData =
                    new ThreadListData(item.did, item.dmUserId, item.count, direct);
            listData.readStatus = ListData.ReadStatus.Read;
            mStatusList.add(listData);

            mLoadedIdSet.add(item.did);
        }
        DebugLog.logDebugElapsed("TwitterObjectFactory: {elapsed}ms [" + items.size() + "objects]", startTime);

        // The pager row goes in after the thread rows and before the spacer that addDummySpacer
        // appends, so the spacer stays last.
        if (remain) {
            DebugLog.logDebug("reflectNewDataToList: ページャ再生成");
            resetLastPager();
        }

        addDummySpacer();

        // A second null check, because mAdapter was already checked on entry.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        final long startTime2 = System.currentTimeMillis();
        RecyclerViewUtil.restoreScrollPos(getActivity(), mRecyclerView, scrollInfo);
        DebugLog.logDebugElapsed("reflectNewDataToList, restored scroll pos elapsed[{elapsed}ms]", startTime2);
    }

    /**
     * 古い取得分に対するページャーを生成
     */
    @Override
    public void resetLastPager() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Remove last spacer and pager
        removeLastDummySpacerAndPager();

        // Add new pager
        int getCount = TPConfig.getTweetGetCount(activity);
        // An empty list gets a plain first-page Paging, which loads new data. A non-empty list
        // gets one that is one larger than the configured count and tagged with the marker id,
        // which loads older data.
        if (mStatusList.size() == 0) {
            mStatusList.add(new PagingListData(new Paging(1, getCount)));
        } else {
            Paging paging = new Paging(1, getCount + 1);
            paging.setMaxId(MAX_ID_FOR_GET_OLD_RECORD);

            mStatusList.add(new PagingListData(paging));
        }
    }

    @Override
    public void startPager(PagingListData pagingListData, int position) {
        // Refuses while any load is running, so that two pages never load concurrently.
        if (isCurrentJobRunning()) {
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
            return;
        }

        // The pager's own Paging is used, so its marker id decides whether older or newer data is
        // fetched.
        doStartThreadLoad(pagingListData.paging);

        pagingListData.pagerLoading = true; // Pagerのロード中はダミーのスピナーをリストの末尾に表示する
        notifyAdapterItemChanged(position);
    }
}
