/*
 * Builds the action menu for one ScreenNameUser inside a TimelineFragment and dispatches the
 * tapped choice. Icon items and MenuAction values are appended in step, so the tapped index picks
 * the action. Follow, unfollow and add-to-list appear only when snu.user is known, and follow
 * state comes from the FriendFollowerIdsManager for the tab's account. Each choice hands off to a
 * use case or starts an activity, after which the fragment's current dialog is closed.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import iconfont.EntypoIcon;
import iconfont.EntypoSocialIcon;
import com.fennoria.App;
import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.ScreenNameUser;
import com.fennoria.TPConfig;
import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.ComposeMessageUseCase;
import com.fennoria.usecase.ComposeTweetUseCase;
import com.fennoria.usecase.FollowUnfollowUseCase;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.usecase.MuteUserUseCase;
import com.fennoria.usecase.ShowUserTimelineUseCase;
import com.fennoria.util.FriendFollowerIdsManager;

import java.util.ArrayList;

import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.ui.AlertDialogWrapper;

public class ShowUserSubMenuPresenter {
    /**
     * Supplies the activity, account ids and pane info, and is passed to every use case the menu
     * starts.
     */
    private final TimelineFragment timelineFragment;

    public ShowUserSubMenuPresenter(TimelineFragment timelineFragment) {
        this.timelineFragment = timelineFragment;
    }

    /**
     * With a known user the menu has 11 items, since exactly one of follow or unfollow appears,
     * plus add-to-list. Without a user it has 9 items, so the positions after the first entries
     * differ between the two cases.
     */
    public void showUserSubMenu(final ScreenNameUser snu) {
        final Activity activity = timelineFragment.getActivity();
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle("@" + snu.screenName);
        final ArrayList<IconAlertDialogHelper.IconItem> itemArrayList = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();

        /*
            [x] フォロー
            [x] 新規DM
            [x] 新規ツイート
            [x] ユーザーツイート
            [x] イメージ(ユーザー単位)
            [x] ふぁぼ
            [x] リスト
            [x] リスト追加
            [x] リプライ検索
            [x] 引用ツイート
            [x] フォロー解除(Unfollow)
            [x] ミュート(mute user)
         */

        // フォロー
        FriendFollowerIdsManager manager = App.getFriendFollowerIdsManagers(timelineFragment.mTabAccountId);
        // Follow goes first only when the user is known and not yet followed; the matching
        // unfollow test further down is its exact opposite.
        if (snu.user != null && !manager.isFollowing(snu.user.getId())) {
            itemArrayList.add(MenuItemFactory.createMenuItem(
                    activity, R.string.follow_confirm_title,
                    EntypoSocialIcon.TWITTER,
                    TPConfig.funcColorTwitterAction));
            actions.add(MenuAction.FOLLOW);
        }

        // DM
        itemArrayList.add(MenuItemFactory.createMenuItem(
                activity, R.string.menu_user_send_message,
                EntypoIcon.MAIL,
                TPConfig.funcColorTwitterAction));
        actions.add(MenuAction.SEND_MESSAGE);

        // 新規ツイート
        itemArrayList.add(MenuItemFactory.createMenuItem(
                activity, R.string.menu_user_reply_to,
                EntypoIcon.REPLY,
                TPConfig.funcColorTwitterAction));
        actions.add(MenuAction.SEND_TWEET);

        // ユーザーツイート
        itemArrayList.add(MenuItemFactory.createMenuItem(
                activity, R.string.menu_user_show_timeline,
                EntypoIcon.USER,
                TPConfig.funcColorView));
        actions.add(MenuAction.SHOW_TIMELINE);

        // イメージ
        itemArrayList.add(MenuItemFactory.createMenuItem(
                activity, R.string.menu_show_image_timeline,
                EntypoIcon.PICTURE,
                TPConfig.funcColorView));
        actions.add(MenuAction.SHOW_IMAGE_ONLY);

        // ふぁぼ
        itemArrayList.add(MenuItemFactory.createMenuItem(
                activity, TPConfig.favOrLike(R.string.menu_user_show_favorite_favorite),
                TPConfig.getLikeIcon(),
                TPConfig.getLikeIconColor(TPConfig.funcColorView, true)));
        actions.add(MenuAction.SHOW_FAVORITES);

        // list
        itemArrayList.add(MenuItemFactory.createMenuItem(
                activity, R.string.menu_user_show_list,
                EntypoIcon.NUMBERED_LIST,
                TPConfig.funcColorView));
        actions.add(MenuAction.SHOW_LISTS);

        // add to list
        if (snu.user != null) {
            itemArrayList.add(MenuItemFactory.createMenuItem(
                    activity, R.string.menu_add_list,
                    EntypoIcon.ADD_TO_LIST,
                    TPConfig.funcColorTwitterAction));
            actions.add(MenuAction.AddToList);
        }

        // reply searching
        itemArrayList.add(MenuItemFactory.createMenuItem(
                activity, R.string.menu_user_reply_search,
                EntypoIcon.SEARCH,
                TPConfig.funcColorView));
        actions.add(MenuAction.SEARCH_REPLIES);

        // 引用ツイート
        itemArrayList.add(MenuItemFactory.createMenuItem(
                activity, R.string.menu_user_show_quoted_tweets,
                EntypoIcon.COMMENT,
                TPConfig.funcColorView));
        actions.add(MenuAction.SHOW_QUOTED_TWEETS);

        // フォロー解除
        if (snu.user != null && manager.isFollowing(snu.user.getId())) {
            itemArrayList.add(MenuItemFactory.createMenuItem(
                    activity, R.string.unfollow_confirm_title,
                    EntypoSocialIcon.TWITTER,
                    TPConfig.funcColorTwitterActionDelete));
            actions.add(MenuAction.UNFOLLOW);
        }

        // mute user
        itemArrayList.add(MenuItemFactory.createMenuItem(
                activity, R.string.menu_user_mute,
                EntypoIcon.MUTE,
                TPConfig.funcColorTwitterActionDelete));
        actions.add(MenuAction.Mute);

        builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, itemArrayList, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index maps into actions because both lists were filled by the same sequence
                // of conditions.
                MenuAction action = actions.get(which);
                switch (action) {
                    case SEND_MESSAGE:
                        new ComposeMessageUseCase(timelineFragment).sendMessage(snu.screenName, snu.userId);
                        break;
                    case SEND_TWEET:
                        new ComposeTweetUseCase(timelineFragment).sendTweet(snu.screenName);
                        break;
                    case SHOW_TIMELINE:
                        new ShowUserTimelineUseCase(timelineFragment).showUserTimeline(snu);
                        break;
                    case SHOW_IMAGE_ONLY:
                        new ShowUserTimelineUseCase(timelineFragment).showUserTimelineImageOnly(snu);
                        break;
                    case SHOW_FAVORITES:
                        new ShowUserTimelineUseCase(timelineFragment).showUserFavorites(snu);
                        break;
                    case SHOW_QUOTED_TWEETS:
                        new ShowUserTimelineUseCase(timelineFragment).showUserQuotedTweets(snu);
                        break;
                    case SHOW_LISTS:
                        new ShowUserTimelineUseCase(timelineFragment).showUserLists(snu);
                        break;
                    // AddToList is only offered when snu.user is non-null, so addToList always
                    // receives a user object here.
                    case AddToList:
                        new ListUseCase(timelineFragment).addToList(snu.user);
                        break;
                    // Builds the query "@" plus the screen name, for example "@example", and
                    // passes it as TARGET_DATA to the activity that FennoRia.createIntent creates
                    // for code 9 and the pane's account.
                    case SEARCH_REPLIES: {
                        String inputText = "@" + snu.screenName;
                        Intent intent = FennoRia.createIntent(activity, 9, timelineFragment.mPaneInfo.getAccountId());
                        intent.putExtra("TARGET_DATA", inputText);
                        timelineFragment.startActivity(intent);
                        break;
                    }
                    case Mute:
                        new MuteUserUseCase(timelineFragment).confirmUserMute(snu.screenName);
                        break;
                    // Follow and unfollow share one confirm dialog, which is told which of the two
                    // actions was chosen.
                    case FOLLOW:
                    case UNFOLLOW:
                        new FollowUnfollowUseCase(timelineFragment).showFollowOrUnfollowConfirmDialog(action, snu.screenName);
                        break;
                    default:
                        break;
                }

                // This runs after every choice, including the default branch.
                timelineFragment.safeCloseCurrentDialog();
            }
        });
        builder.create().show();
    }
}
