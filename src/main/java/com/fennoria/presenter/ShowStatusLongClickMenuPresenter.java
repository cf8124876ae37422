/*
 * Shows the long-press menu for a tweet in a TimelineFragment and runs the chosen action. show
 * fills parallel item and MenuAction lists, so the tapped row index selects the action. The
 * scroll, multi-select and mute rows are always present. Block/mute, source-app and debug rows
 * depend on whether a user exists, whether the status source has a link, and the debug flag.
 * "data" feeds multi-select and the debug entry, while "status" feeds the source link and mute
 * menu.
 */
package com.fennoria.presenter;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import iconfont.EntypoIcon;
import iconfont.FontAwesomeIcon;
import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.ShowBlockSpamMenuUseCase;
import com.fennoria.usecase.ShowMultiSelectActivity;
import com.fennoria.usecase.ShowMuteMenuUseCase;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.TextUtil;

import twitter4j.Status;
import twitter4j.User;

public class ShowStatusLongClickMenuPresenter {
    private final TimelineFragment timelineFragment;

    public ShowStatusLongClickMenuPresenter(TimelineFragment fragment) {
        this.timelineFragment = fragment;
    }

    public boolean show(final Status data, final Status status, final User user) {
        // Empty string when there is no user; the title is set only when a user exists.
        final String screenName = (user == null) ? "" : user.getScreenName();

        FragmentActivity act = timelineFragment.getActivity();
        AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(act);

        if (user != null) {
            dlg.setTitle("@" + screenName);
        }

        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();

        final ArrayList<MenuAction> actions = new ArrayList<>();

        // First href value in the status source HTML, or null if there is none. Non-null adds the
        // source-app row, and this URL is what that row opens.
        final String sourceUrl = TextUtil.findFirstGroup("href=\"(.*?)\"", status.getSource(), null);

        // 先頭スクロール候補
        items.add(MenuItemFactory.createMenuItem(act, R.string.menu_scroll_to_top, EntypoIcon.UP,
                TPConfig.funcColorView));
        actions.add(MenuAction.MOVE_TO_TOP);

        // 最後尾スクロール候補
        items.add(MenuItemFactory.createMenuItem(act, R.string.menu_scroll_to_bottom, EntypoIcon.DOWN,
                TPConfig.funcColorView));
        actions.add(MenuAction.MOVE_TO_BOTTOM);

        // 複数選択
        items.add(MenuItemFactory.createMenuItem(act, R.string.menu_choose_tweets, FontAwesomeIcon.TAGS, TPConfig.funcColorTwitterAction));
        actions.add(MenuAction.MULTI_SELECT);

        // Mute
        items.add(MenuItemFactory.createMenuItem(act, R.string.menu_mute, EntypoIcon.MUTE, TPConfig.funcColorTwitterActionDelete));
        // The mute menu is built from the status, so this row does not need a user.
        actions.add(MenuAction.Mute);

        // ブロック・ミュート等
        if (user != null) {
            // Added only with a user, because its handler passes that user to the block/spam menu.
            items.add(MenuItemFactory.createMenuItem(act, R.string.menu_misc_block_mute, EntypoIcon.BLOCK, TPConfig.funcColorTwitterActionDelete));
            actions.add(MenuAction.OtherMenu);
        }

        // Source App
        if (sourceUrl != null) {
            // Row label is the source name taken from the same source string.
            items.add(MenuItemFactory.createMenuItem(act, TPUtil.getSourceName(status.getSource()), EntypoIcon.COG, TPConfig.funcColorShare));
            actions.add(MenuAction.ShowSourceAppHome);
        }

        // Debug menu
        if (DebugFlags.debugEnabled) {
            // Label is the debug string resource followed by ':' and data's id.
            items.add(MenuItemFactory.createMenuItem(act,
                    timelineFragment.getString(R.string.menu_debug) + ':' + data.getId(),
                    EntypoIcon.INFO, TPConfig.funcColorTwiccaDebug));
            actions.add(MenuAction.Debug);
        }

        dlg.setAdapter(IconAlertDialogHelper.createAdapter(act, items, null),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "which" indexes actions directly; rows and actions were added in pairs,
                        // so each row maps to one action.
                        switch (actions.get(which)) {
                            case MULTI_SELECT:
                                // 複数選択
                                new ShowMultiSelectActivity(timelineFragment).showMultiSelectActivity(data);
                                break;
                            case Mute: // Muteユーザリスト
                                new ShowMuteMenuUseCase(timelineFragment).showMuteMenu(status);
                                break;
                            case MOVE_TO_TOP:
                                // 先頭
                                timelineFragment.onClickToolbarScrollToTopButton();
                                break;
                            case MOVE_TO_BOTTOM:
                                // 尻尾
                                timelineFragment.onClickToolbarScrollToBottomButton();
                                break;
                            case OtherMenu:
                                new ShowBlockSpamMenuUseCase(timelineFragment).showUserBlockSpamMenu(user);
                                break;
                            case Debug:
                                new ShowTweetDebugMenuPresenter(timelineFragment).showDebugMenu(data);
                                break;
                            case ShowSourceAppHome:
                                // Opens the source URL in an external browser; nothing happens
                                // when no host activity is returned.
                                FennoRiaBase activity = timelineFragment.getFennoRiaActivity();
                                if (activity != null) {
                                    activity.openExternalBrowser(sourceUrl);
                                }
                                break;
                        }
                    }
                });

        dlg.create().show();

        // Always returns true once the dialog is shown.
        return true;
    }
}
