package com.fennoria.presenter;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.a.a.a.a.a_2;
import com.a.a.a.a.c_2;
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
import jp.quasatro.util.IconMenuList;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.TextUtil;

import twitter4j.af;
import twitter4j.aw;

/**
 * Long-click menu for a tweet row. Row indexes map one-to-one onto `actions`, so rows and actions
 * must be added in pairs.
 */
public class ShowStatusLongClickMenuPresenter {
    private final TimelineFragment timelineFragment;

    public ShowStatusLongClickMenuPresenter(TimelineFragment fragment) {
        this.timelineFragment = fragment;
    }

    /**
     * `status` must be non-null because its source is read unconditionally. A null `user` drops
     * the title and the block/mute row. This method always returns true.
     */
    public boolean show(final af data, final af status, final aw user) {
        // The empty string is only a placeholder. The title that uses it is set only when `user`
        // is non-null.
        final String screenName = (user == null) ? "" : user.getScreenName();

        FragmentActivity act = timelineFragment.getActivity();
        AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(act);

        if (user != null) {
            dlg.setTitle("@" + screenName);
        }

        ArrayList<IconMenuList.Item> items = new ArrayList<>();

        final ArrayList<MenuAction> actions = new ArrayList<>();

        // Takes the first quoted href value from the source HTML. If there is none, the result is
        // null and the Source App row is hidden.
        final String sourceUrl = TextUtil.findFirstGroup("href=\"(.*?)\"", status.getSource(), null);

        // 先頭スクロール候補
        items.add(MenuItemFactory.createMenuItem(act, R.string.menu_scroll_to_top, a_2.UP,
                TPConfig.funcColorView));
        actions.add(MenuAction.MOVE_TO_TOP);

        // 最後尾スクロール候補
        items.add(MenuItemFactory.createMenuItem(act, R.string.menu_scroll_to_bottom, a_2.DOWN,
                TPConfig.funcColorView));
        actions.add(MenuAction.MOVE_TO_BOTTOM);

        // 複数選択
        items.add(MenuItemFactory.createMenuItem(act, R.string.menu_choose_tweets, c_2.TAGS, TPConfig.funcColorTwitterAction));
        actions.add(MenuAction.MULTI_SELECT);

        // Mute
        items.add(MenuItemFactory.createMenuItem(act, R.string.menu_mute, a_2.MUTE, TPConfig.funcColorTwitterActionDelete));
        actions.add(MenuAction.Mute);

        // ブロック・ミュート等
        if (user != null) {
            items.add(MenuItemFactory.createMenuItem(act, R.string.menu_misc_block_mute, a_2.BLOCK, TPConfig.funcColorTwitterActionDelete));
            actions.add(MenuAction.OtherMenu);
        }

        // Source App
        if (sourceUrl != null) {
            items.add(MenuItemFactory.createMenuItem(act, TPUtil.getSourceName(status.getSource()), a_2.COG, TPConfig.funcColorShare));
            actions.add(MenuAction.ShowSourceAppHome);
        }

        // Debug menu
        if (DebugFlags.debugEnabled) {
            // The debug label appends the id of `data`, not `status`, since the two may differ.
            items.add(MenuItemFactory.createMenuItem(act,
                    timelineFragment.getString(R.string.menu_debug) + ':' + data.getId(),
                    a_2.INFO, TPConfig.funcColorTwiccaDebug));
            actions.add(MenuAction.Debug);
        }

        dlg.setAdapter(IconMenuList.createAdapter(act, items, null),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No range check is made here. `which` is assumed to index the same rows
                        // built above.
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
                                // The activity may be null, for example when the fragment is
                                // detached, and then the tap does nothing.
                                FennoRiaBase activity = timelineFragment.getFennoRiaActivity();
                                if (activity != null) {
                                    activity.openExternalBrowser(sourceUrl);
                                }
                                break;
                        }
                    }
                });

        dlg.create().show();

        return true;
    }
}
