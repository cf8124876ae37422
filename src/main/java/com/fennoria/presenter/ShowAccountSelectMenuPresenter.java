/*
 * When the user picks an account, performs a timeline menu action on a status with that account.
 * It loads the account list starting from the tab's account, then likes the status through
 * FavoriteUseCase or retweets it through RetweetUseCase, depending on the action.
 */
package com.fennoria.presenter;

import android.support.v4.app.FragmentActivity;

import com.fennoria.MenuAction;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.usecase.FavoriteUseCase;
import com.fennoria.usecase.RetweetUseCase;
import com.fennoria.util.AccountListLoadTaskSimple;

import twitter4j.Status;

public class ShowAccountSelectMenuPresenter {
    public static void show(final TimelineFragment timelineFragment, final Status status, final MenuAction action) {
        final FragmentActivity activity = timelineFragment.getActivity();
        final String pageAccountScreenName = timelineFragment.getTabAccountScreenName();
        new AccountListLoadTaskSimple(activity, pageAccountScreenName, null, account -> {
            switch( action ) {
                case AddFavorite:
                    new FavoriteUseCase(timelineFragment).startAddFavorite(status, account);
                    break;
                case Retweet:
                    new RetweetUseCase(timelineFragment).startRetweet(status, account);
                    break;
                // Any MenuAction other than AddFavorite or Retweet does nothing after the user
                // picks an account.
                default:
                    break;
            }
        }).parallelExecute();
    }
}
