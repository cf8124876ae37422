/*
 * Builds and shows the menu dialogs for direct-message list items. A tap works out the other party
 * in the message: the recipient when the tab's account sent it, the sender otherwise. It then
 * fills two index-aligned lists, one of icon items and one of MenuActions, and shows them in a
 * dialog whose listener maps the chosen position back to an action. Actions from the shared
 * ListItemClickMenuManager are offered to it first, and the rest go to the use-case classes. A
 * long-press shows a smaller scroll menu, and onPostExecuteThreadLoadTask is an empty hook that
 * subclasses override.
 */
package com.fennoria.ui.fragments;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import iconfont.EntypoIcon;
import iconfont.FontAwesomeIcon;
import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.presenter.ListItemClickMenuManager;
import com.fennoria.presenter.ShowTweetDebugMenuPresenter;
import com.fennoria.ui.fragments.task.MessageThreadLoadTask;
import com.fennoria.usecase.DeleteMessageUseCase;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.usecase.ReplyMessageUseCase;
import com.fennoria.usecase.SelectCopyContentUseCase;
import com.fennoria.usecase.ShareMessageUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;
import com.fennoria.util.Twitter4JUtil;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.DirectMessage;
import twitter4j.User;

public class MessageFragmentBase extends TimelineFragment {
    /**
     * Direction of a thread load; MessageThreadFragment picks GetOldData only when the paging's
     * max id equals its old-record marker.
     */
    public enum ThreadGetType {
        GetNewData, // 新着データ取得
        GetOldData, // 古いデータ取得
    }

    /**
     * Shows no dialog at all when Twitter4JUtil returns no user for the other party.
     */
    protected void onListItemDMClickLogic(final DirectMessage dm) {
        // 自分が送り主かどうかで分岐する
        final boolean isSendDM = (getTabAccountUserId() == dm.getSenderId());
        final User user = isSendDM ? Twitter4JUtil.getRecipient(dm) : Twitter4JUtil.getSender(dm);
        if (user != null) {
            AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(getActivity());
            if (isSendDM) {
                // 宛先
                builder.setTitle(getString(R.string.message_for, ("@" + user.getScreenName())));
            } else {
                // 送信元
                builder.setTitle(getString(R.string.message_from, ("@" + user.getScreenName())));
            }

            // The two lists must stay aligned, because the listener uses actions.get(which) with
            // the dialog position. For a received message position 0 is Reply; for a sent one
            // Reply is absent and every later entry shifts up by one.
            final ArrayList<IconAlertDialogHelper.IconItem> list = new ArrayList<>();
            final ArrayList<MenuAction> actions = new ArrayList<>();

            final FragmentActivity activity = getActivity();

            // 返信
            if (!isSendDM) {
                list.add(MenuItemFactory.createMenuItem(activity, R.string.menu_reply, EntypoIcon.MAIL, TPConfig.funcColorTwitterAction));
                actions.add(MenuAction.Reply);
            }

            // ユーザアイテム
            final ListItemClickMenuManager m = new ListItemClickMenuManager(this);
            // The manager appends to the same two lists, so its items keep their matching actions
            // at the same positions.
            m.addUserItems(activity, list, actions, user, dm, null);

            // URL/メディアアイテム
            m.addURLMediaItems(activity, list, actions, dm);

            // ハッシュタグアイテム
            m.addHashtagItems(activity, list, actions, dm);

            // メッセージ削除
            list.add(MenuItemFactory.createMenuItem(activity, R.string.menu_delete_message, EntypoIcon.TRASH, TPConfig.funcColorTwitterActionDelete));
            // Delete, Share, SetColorLabel and Copy are always appended after the manager's items,
            // whatever those are.
            actions.add(MenuAction.Delete);

            // 共有
            list.add(MenuItemFactory.createMenuItem(activity, R.string.menu_share_message, EntypoIcon.SHARE, TPConfig.funcColorShare));
            actions.add(MenuAction.Share);

            // カラーラベル設定
            list.add(createColorLabelItem(user.getId()));
            actions.add(MenuAction.SetColorLabel);

            // コピー
            list.add(MenuItemFactory.createMenuItem(activity, R.string.menu_copy, FontAwesomeIcon.COPY, TPConfig.funcColorConfig));
            actions.add(MenuAction.Copy);

            // メニュー選択時処理
            final User selectedUser = user;
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The index comes from the dialog adapter, whose rows were built from list in
                    // the same order.
                    final MenuAction action = actions.get(which);
                    DebugLog.logDebug("onClick: action[" + action + "], which[" + which + "]");

                    // 表示中のダイアログを閉じる
                    if (mCurrentDialog != null) {
                        mCurrentDialog.dismiss();
                    }

                    // 共通アイテム処理
                    if (m.treatMenu(dm, action, which)) {
                        return;
                    }

                    // アイテム別処理
                    switch (action) {
                        case AddToList:
                            new ListUseCase(MessageFragmentBase.this).addToList(selectedUser);
                            break;
                        case Reply:
                            new ReplyMessageUseCase(MessageFragmentBase.this).replyMessage(dm, selectedUser);
                            break;
                        case Delete:
                            new DeleteMessageUseCase(MessageFragmentBase.this).deleteMessage(dm);
                            break;
                        case Share:
                            new ShareMessageUseCase(MessageFragmentBase.this).shareMessage(dm);
                            break;
                        case Copy:
                            new SelectCopyContentUseCase(MessageFragmentBase.this).selectCopyContent(dm, selectedUser);
                            break;
                        case SetColorLabel:
                            // Unlike the other use cases, this one is built from the activity
                            // rather than the fragment.
                            ShowColorLabelSettingUseCase useCase = new ShowColorLabelSettingUseCase(getFennoRiaActivity());
                            useCase.showColorLabelSetting(selectedUser);
                            break;
                    }
                }
            };

            builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, list, listener), listener);

            final AlertDialogWrapper dialog = builder.create();
            dialog.show();
            // Saved so that the next selection from this menu can dismiss it.
            mCurrentDialog = dialog;
        }
    }

    /**
     * Returns true when a menu was shown and false when there is no other-party user, so the
     * caller can treat the long-press as not consumed.
     */
    protected boolean onListItemDMLongClickLogic(final DirectMessage dm) {
        // 自分が送り主かどうかで分岐する
        final boolean isSendDM = (getTabAccountUserId() == dm.getSenderId());
        final User user = isSendDM ? Twitter4JUtil.getRecipient(dm) : Twitter4JUtil.getSender(dm);
        final boolean result;
        if (user != null) {
            AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(getActivity());
            if (isSendDM) {
                // 宛先
                builder.setTitle(getString(R.string.message_for, ("@" + user.getScreenName())));
            } else {
                // 送信元
                builder.setTitle(getString(R.string.message_from, ("@" + user.getScreenName())));
            }

            final ArrayList<IconAlertDialogHelper.IconItem> list = new ArrayList<>();
            final ArrayList<MenuAction> actions = new ArrayList<>();

            final FragmentActivity activity = getActivity();

            // 一番上へ移動
            list.add(MenuItemFactory.createMenuItem(activity, R.string.menu_scroll_to_top, EntypoIcon.UP, TPConfig.funcColorView));
            actions.add(MenuAction.MOVE_TO_TOP);
            // 一番下へ移動
            list.add(MenuItemFactory.createMenuItem(activity, R.string.menu_scroll_to_bottom, EntypoIcon.DOWN, TPConfig.funcColorView));
            actions.add(MenuAction.MOVE_TO_BOTTOM);

            // The debug entry appears only when debug flags are on, and its label ends with the
            // message id.
            if (DebugFlags.debugEnabled) {
                // デバッグ
                list.add(MenuItemFactory.createMenuItem(activity, getString(R.string.menu_debug) + ":" + dm.getId(), EntypoIcon.INFO, TPConfig.funcColorTwiccaDebug));
                actions.add(MenuAction.Debug);
            }

            // メニュー選択時処理
            final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same position-to-action mapping as the tap menu; with debug off only the two
                    // scroll actions exist.
                    final MenuAction action = actions.get(which);

                    switch (action) {
                        case MOVE_TO_TOP:
                            // 一番上へ移動
                            onClickToolbarScrollToTopButton();
                            break;
                        case MOVE_TO_BOTTOM:
                            // 一番下へ移動
                            onClickToolbarScrollToBottomButton();
                            break;
                        case Debug: {
                            ShowTweetDebugMenuPresenter presenter = new ShowTweetDebugMenuPresenter(MessageFragmentBase.this);
                            presenter.showDebugMenuForDM(dm);
                        }
                        break;
                    }
                }
            };

            // Here the adapter gets no listener, and selection is handled only through the
            // builder. This dialog is not stored in mCurrentDialog.
            builder.setAdapter(IconAlertDialogHelper.createAdapter(getActivity(), list, null), listener);

            final AlertDialogWrapper dialog = builder.create();
            dialog.show();

            result = true;

        } else {
            // 送信元/送信先ユーザなし
            result = false;
        }
        return result;
    }

    /**
     * Empty by default; MessageThreadFragment overrides it to react when a thread load finishes.
     */
    public void onPostExecuteThreadLoadTask(MessageThreadLoadTask.Result result, FennoRiaBase activity) {
    }

}
