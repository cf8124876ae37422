/*
 * Shows a two-entry menu for a user, block or report as spam, and hands the choice to
 * BlockUserUseCase or ReportSpamUseCase, which each ask for confirmation.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import iconfont.EntypoIcon;
import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.fragments.MyFragment;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.User;

public class ShowBlockSpamMenuUseCase {
    private final MyFragment fragment;

    public ShowBlockSpamMenuUseCase(MyFragment fragment) {
        this.fragment = fragment;
    }

    // ブロックまたは報告メニューの表示
    public void showUserBlockSpamMenu(final User user) {
        // A null user returns before any dialog is built.
        if (user == null) {
            return;
        }

        final FragmentActivity activity = fragment.getActivity();
        String screenName = user.getScreenName();

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle("@" + screenName);

        ArrayList<IconAlertDialogHelper.IconItem> actionList = new ArrayList<>();
        // Items and actions are added in step, so index 0 is BlockUser and index 1 is ReportSpam.
        final ArrayList<MenuAction> menuActionList = new ArrayList<>();
        // Both entries share the delete-action color from TPConfig.
        actionList.add(MenuItemFactory.createMenuItem(activity,
                R.string.menu_block, EntypoIcon.BLOCK, TPConfig.funcColorTwitterActionDelete));
        menuActionList.add(MenuAction.BlockUser);

        actionList.add(MenuItemFactory.createMenuItem(activity,
                R.string.menu_spam, EntypoIcon.WARNING, TPConfig.funcColorTwitterActionDelete));
        menuActionList.add(MenuAction.ReportSpam);

        builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, actionList, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MenuAction action = menuActionList.get(which);

                switch (action) {
                    // Each choice builds a new use case on the same fragment and only asks for
                    // confirmation; no action happens here directly.
                    case BlockUser: {
                        // ユーザーブロック
                        new BlockUserUseCase(fragment).confirmBlockUser(user);
                        break;
                    }
                    case ReportSpam: {
                        // ユーザー報告
                        new ReportSpamUseCase(fragment).confirmReportSpam(user);
                        break;
                    }
                    // Any other action falls through and does nothing.
                    default:
                }
            }
        });
        builder.create().show();
    }
}
