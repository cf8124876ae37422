/*
 * Shows a menu for a tapped hashtag, titled "#" plus the tag, with four fixed entries: search,
 * tweet with the tag, remember it and mute it. The click index picks the action, and the
 * fragment's current dialog is then closed through safeCloseCurrentDialog.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import iconfont.EntypoIcon;
import iconfont.IconicIcon;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.ComposeTweetUseCase;
import com.fennoria.usecase.MuteHashtagUseCase;
import com.fennoria.usecase.TimelineUseCase;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

public class ShowHashtagMenuPresenter {
    private final TimelineFragment timelineFragment;

    public ShowHashtagMenuPresenter(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    public void showHashtagMenu(final String target) {
        final Activity activity = timelineFragment.getActivity();
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle("#" + target);
        // 選択肢を設定

        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        // The order of these four items must match the case numbers 0 to 3 in the click handler
        // below.
        items.add(MenuItemFactory.createMenuItem(activity,
                R.string.hashtag_menu_search, EntypoIcon.SEARCH, TPConfig.funcColorView));
        items.add(MenuItemFactory.createMenuItem(activity,
                R.string.hashtag_menu_tweet, IconicIcon.HASH, TPConfig.funcColorTwitterAction));
        items.add(MenuItemFactory.createMenuItem(activity,
                R.string.hashtag_menu_remember, IconicIcon.PIN, TPConfig.funcColorConfig));
        items.add(MenuItemFactory.createMenuItem(activity,
                R.string.hashtag_menu_mute, EntypoIcon.MUTE, TPConfig.funcColorTwitterActionDelete));
        builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, items, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // 検索
                        new TimelineUseCase(timelineFragment).showHashtagSearchActivity(target);
                        break;
                    case 1:
                        // ツイート
                        new ComposeTweetUseCase(timelineFragment).composeTweet(" #" + target);
                        break;
                    case 2:
                        // 覚えておく
                        timelineFragment.addRecentHashtag(target);
                        Toast.makeText(activity, R.string.hashtag_remembered, Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        // ミュート
                        new MuteHashtagUseCase(timelineFragment).confirmHashtagMute('#' + target);
                        break;
                }
                // Runs after every click, including an index that matches no case.
                timelineFragment.safeCloseCurrentDialog();
            }
        });
        builder.create().show();
    }
}
