/*
 * Builds and shows a quick-action popup anchored to the tapped view, offering items that depend on
 * the current pane's type, on mFennoRiaType and on which fragment is current, all read from the
 * FennoRiaBase held in tp. show() reads the current pane info first and gives up if there is none.
 * It then appends items branch by branch and finally shows the popup. Every click listener
 * dismisses the popup before handing off to tp, a use case or another presenter. Labels that
 * mirror a setting or a connection state are chosen once, when the menu is built, so they reflect
 * the state at the moment of the tap.
 */
package com.fennoria.presenter;

import android.content.Intent;
import android.view.View;

import iconfont.EntypoSocialIcon;
import iconfont.EntypoIcon;
import com.fennoria.LabelColor;
import com.fennoria.MenuAction;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRia;
import com.fennoria.FennoRiaBase;
import com.fennoria.UserStreamManager;
import com.fennoria.ui.ListEditActivity;
import com.fennoria.ui.config.ConfigActivity;
import com.fennoria.ui.fragments.ConversationTimelineFragment;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.usecase.AddHomeTabUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;
import com.fennoria.usecase.UserStreamUseCase;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.config.AdConfig;

import quickaction.ActionPopup;

import twitter4j.RateLimitStatus;
import twitter4j.User;

/**
 * Holds no state besides tp, so a new instance can be made per tap; each call to show builds a
 * fresh popup and fresh listeners.
 */
public final class ShowMainOptionMenuPresenter {
    /**
     * Every branch reads its conditions from this object, and every listener calls back into it,
     * either directly or by passing it to a use case or presenter.
     */
    private final FennoRiaBase tp;

    public ShowMainOptionMenuPresenter(FennoRiaBase tp) {
        this.tp = tp;
    }

    /**
     * The anchor view is passed to ActionPopup, which positions itself relative to it. Items are
     * only added when their conditions hold at call time, so two calls can produce different
     * menus. The popup is shown once, after the last item has been added.
     */
    public final void show(final View view) {

        // クイックアクションメニューの準備
        final ActionPopup actionPopup = new ActionPopup(view);
        // This may be null, for example when the current fragment is not a MyFragment. Several
        // branches below require it to be non-null, and the rate-limit item is skipped without it.
        final MyFragment fragment = this.tp.getCurrentFragmentAs(MyFragment.class);

        PaneInfo currentPaneInfo = this.tp.getCurrentPaneInfo();
        // Returning here happens before any item is added and before showAtAnchor, so no popup
        // appears at all; the warning is the only trace.
        if (currentPaneInfo == null) {
            DebugLog.logWarn("showMyOptionsMenu: インデックス不正のため続行不能");
            return;
        }

        // リストページ固有
        if (currentPaneInfo.type == PaneInfo.PaneType.LISTS && fragment != null) {
            // The list-overview item only needs the pane type and a non-null fragment;
            // mFennoRiaType plays no part in this branch.
            TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_create_list),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.LIST, 32, TPConfig.funcColorTwitterAction),
                    new View.OnClickListener() {
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            Intent intent = new Intent(ShowMainOptionMenuPresenter.this.tp, ListEditActivity.class);
                            // Passes -1L under TARGET_LIST_ID instead of the id of an existing
                            // list, and uses request code 6 for the result.
                            intent.putExtra("TARGET_LIST_ID", -1L);
                            ShowMainOptionMenuPresenter.this.tp.startActivityForResult(intent, 6);
                        }
                    });
        }

        // リストタイムラインページ固有
        if (currentPaneInfo.type == PaneInfo.PaneType.LIST && fragment != null) {
            TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_list_member),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.USERS, 32, TPConfig.funcColorView),
                    new View.OnClickListener() {
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            // currentPaneInfo is captured here and read when the item is clicked,
                            // not when the menu is built. The account id and LIST_ID therefore
                            // come from the pane that was current when the menu opened.
                            Intent intent = FennoRia.createIntent(
                                    ShowMainOptionMenuPresenter.this.tp, 11, currentPaneInfo.getAccountId());
                            Long listId = Long.valueOf(currentPaneInfo.getParam("LIST_ID"));
                            intent.putExtra("LIST_ID", listId.longValue());
                            ShowMainOptionMenuPresenter.this.tp.startActivityForResult(intent, 7);
                        }
                    });
        }

        // ユーザーリストタイムライン
        if (PaneInfo.isUserListTypeWithLatestTweet(currentPaneInfo.type) && fragment != null) {
            // The label is chosen from the current value of showProfileOnUserListTimeline. If the
            // flag is true the item offers the latest tweet, and if false it offers the profile,
            // so the label names the state the click will switch to.
            TPUtil.addQuickActionItem(actionPopup,
                    this.tp.getString(TPConfig.showProfileOnUserListTimeline ?
                            R.string.show_latest_tweet : R.string.menu_show_profile),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.SWITCH, 32, TPConfig.funcColorView),
                    new View.OnClickListener() {
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            // The flag is flipped first and then saved, so the saved value is the
                            // new one. updateAllTabs runs last, so tabs are updated after the
                            // setting has changed.
                            TPConfig.showProfileOnUserListTimeline = !TPConfig.showProfileOnUserListTimeline;
                            TPConfig.save(ShowMainOptionMenuPresenter.this.tp);
                            ShowMainOptionMenuPresenter.this.tp.updateAllTabs();
                        }
                    });
        }

        // 会話ページ固有
        if (this.tp.mFennoRiaType == 8 || this.tp.mFennoRiaType == 2) {
            TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_search_conversation),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.CHAT, 32, TPConfig.funcColorView),
                    new View.OnClickListener() {
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            // The fragment is looked up again at click time instead of reusing
                            // fragment. If no ConversationTimelineFragment is current by then, the
                            // click only dismisses the popup.
                            ConversationTimelineFragment conversationFragment = ShowMainOptionMenuPresenter.this.tp
                                    .getCurrentFragmentAs(ConversationTimelineFragment.class);
                            if (conversationFragment != null) {
                                conversationFragment.reloadFutureReply();
                            }
                        }
                    });
        }

        // ホームタブ固有
        if (this.tp.mFennoRiaType == 0) {
            // With mFennoRiaType 0, this item and exactly one of the two drawer items below are
            // always added.
            TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_show_account_list),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.USERS, 32, TPConfig.funcColorConfig),
                    new View.OnClickListener() {
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            new ShowAccountListPresenter().show(ShowMainOptionMenuPresenter.this.tp);
                        }
                    });
            // The drawer state is sampled once, at build time, so only one of the close and open
            // items is added. If the drawer changes while the popup is open, the item may not
            // match it.
            if (this.tp.mDrawerLayout.isDrawerOpen(3)) {
                TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_close_tab_list),
                        MenuItemFactory.createIcon(this.tp, EntypoIcon.LIST, 32, TPConfig.funcColorConfig),
                        new View.OnClickListener() {
                            public final void onClick(View view) {
                                actionPopup.dismiss();
                                ShowMainOptionMenuPresenter.this.tp.closeSideMenu();
                            }
                        });
            } else {
                TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_open_tab_list),
                        MenuItemFactory.createIcon(this.tp, EntypoIcon.LIST, 32, TPConfig.funcColorConfig),
                        new View.OnClickListener() {
                            public final void onClick(View view) {
                                actionPopup.dismiss();
                                ShowMainOptionMenuPresenter.this.tp.showTabListDrawer();
                            }
                        });
            }

            // Both streaming items need the pane to be the default account timeline and a non-null
            // fragment. Any status other than DISCONNECTED counts as running, so the stop label is
            // used.
            if (currentPaneInfo.isDefaultAccountTimeline() && fragment != null) {
                // ユーザーストリームの開始・停止
                int userStreamStringId = UserStreamManager.status != UserStreamManager.UserStreamStatus.DISCONNECTED ? R.string.menu_stop_userstream : R.string.menu_start_userstream;
                TPUtil.addQuickActionItem(actionPopup, this.tp.getString(userStreamStringId),
                        MenuItemFactory.createIcon(this.tp, EntypoIcon.FLASH, 32, TPConfig.funcColorStreaming),
                        new View.OnClickListener() {
                            // switchUserStream is given tp and decides between starting and
                            // stopping itself. The label chosen above only reflects the status
                            // seen when the menu was built.
                            public final void onClick(View view) {
                                actionPopup.dismiss();
                                (new UserStreamUseCase(ShowMainOptionMenuPresenter.this.tp)).switchUserStream();
                            }
                        });

                // This repeats the status test from the label choice above. The auto-scroll item
                // therefore appears exactly when the stop-stream label was chosen. Its own label
                // is taken from autoScrollOnUserStreamNewStatus: true offers disable and false
                // offers enable.
                if (UserStreamManager.status != UserStreamManager.UserStreamStatus.DISCONNECTED) {
                    // ユーザーストリーム起動中のみ、自動スクロール設定を有効にする
                    TPUtil.addQuickActionItem(actionPopup,
                            this.tp.getString(TPConfig.autoScrollOnUserStreamNewStatus ?
                                    R.string.menu_disable_auto_scroll : R.string.menu_enable_auto_scroll),
                            MenuItemFactory.createIcon(this.tp, EntypoIcon.TRIANGLE_DOWN, 32, TPConfig.funcColorStreaming),
                            new View.OnClickListener() {
                                public final void onClick(View view) {
                                    actionPopup.dismiss();
                                    ShowMainOptionMenuPresenter.this.tp.toggleAutoScrollOnUserStreamNewStatus();
                                }
                            });
                }
            }
        }

        // 検索ペイン固有
        if ((this.tp.mFennoRiaType == 0 || this.tp.mFennoRiaType == 9)
                && currentPaneInfo.type == PaneInfo.PaneType.SEARCH
                && fragment instanceof SearchTimelineFragment) {
            // The search branch needs mFennoRiaType 0 or 9, a SEARCH pane, and a fragment that is
            // a SearchTimelineFragment; the instanceof test also rules out null. The search text
            // is captured now and used by the click.
            final String searchText = ((SearchTimelineFragment)fragment).getSearchText();
            // A null or empty search text drops only the add-to-home item. The saved-search and
            // official-app items below are still added.
            if (searchText != null && searchText.length() > 0) {
                // 検索タブをホームタブに追加
                TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_add_search_tab_to_home),
                        MenuItemFactory.createIcon(this.tp, EntypoIcon.ADD_TO_LIST, 32, TPConfig.funcColorConfig),
                        new View.OnClickListener() {
                            public final void onClick(View view) {
                                actionPopup.dismiss();
                                new AddHomeTabUseCase(ShowMainOptionMenuPresenter.this.tp).addSearchTabToHome(searchText);
                            }
                        });
            }

            // 保存された検索
            TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_open_saved_search),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.SEARCH, 32, TPConfig.funcColorView),
                    new View.OnClickListener() {
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            // The cast holds because this listener is only created inside the
                            // branch that checked fragment instanceof SearchTimelineFragment, and
                            // fragment is final.
                            SearchTimelineFragment searchFragment = (SearchTimelineFragment)fragment;
                            searchFragment.showSearchSelectMenuOrStartSearchLoadTask();
                        }
                    });

            // 公式クライアントで開く
            TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_search_with_official_app),
                    MenuItemFactory.createIcon(this.tp, EntypoSocialIcon.TWITTER, 32, -14835214),
                    new View.OnClickListener() {
                        // The icon colour here is a literal argument, unlike the TPConfig colours
                        // used by the other items.
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            ShowMainOptionMenuPresenter.this.tp.showOfficialAppForSearch();
                        }
                    });
        }

        // 設定
        if (this.tp.mFennoRiaType == 0) {
            // The settings item is only added for mFennoRiaType 0 and starts ConfigActivity with
            // request code 3.
            TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_config),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.TOOLS, 32, TPConfig.funcColorConfig),
                    new View.OnClickListener() {
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            Intent intent = new Intent(ShowMainOptionMenuPresenter.this.tp, ConfigActivity.class);
                            ShowMainOptionMenuPresenter.this.tp.startActivityForResult(intent, 3);
                        }
                    });
        }

        // ユーザースレッド用：ユーザーをホームタブに追加
        if (this.tp.mFennoRiaType == 16) {
            // Types 16 and 18 show the same label but call different AddHomeTabUseCase methods.
            // Neither call passes any argument; the use case takes what it needs from tp.
            TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_add_user_page_to_home),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.ADD_TO_LIST, 32, TPConfig.funcColorConfig),
                    new View.OnClickListener() {
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            new AddHomeTabUseCase(ShowMainOptionMenuPresenter.this.tp).addUserThreadToHome();
                        }
                    });
        }

        // ユーザー引用タブ用：ユーザーをホームタブに追加
        if (this.tp.mFennoRiaType == 18) {
            TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_add_user_page_to_home),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.ADD_TO_LIST, 32, TPConfig.funcColorConfig),
                    new View.OnClickListener() {
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            new AddHomeTabUseCase(ShowMainOptionMenuPresenter.this.tp).addUserQuotedTweetsToHome();
                        }
                    });
        }

        // プロフィールページ固有
        if (this.tp.mFennoRiaType == 1) {
            // カラーラベル
            if (fragment instanceof ProfileFragment) {
                // The user is read from the ProfileFragment when the menu is built. A null user
                // drops only the colour-label item; the add-to-home and share items below are
                // still added for type 1.
                final User user = ((ProfileFragment)fragment).getUser();
                if (user != null) {
                    // The icon tint is taken from LabelColor for this user's id, with the literal
                    // passed as the second argument. The icon can therefore show a colour already
                    // assigned to the user.
                    int colorLabelColor = LabelColor.getUserColorOrDefaultMenuColor(
                            user.getId(), -16737980);
                    TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_set_color_label_short),
                            MenuItemFactory.createIcon(this.tp, EntypoIcon.LAYOUT, 32, colorLabelColor),
                            new View.OnClickListener() {
                                public final void onClick(View view) {
                                    actionPopup.dismiss();
                                    new ShowColorLabelSettingUseCase(ShowMainOptionMenuPresenter.this.tp)
                                            .showColorLabelSetting(user);
                                }
                            });
                }
            }

            // プロフィールページ用：ユーザーをホームタブに追加（長押しでアカウント選択）
            TPUtil.addQuickActionItem(
                    actionPopup, this.tp.getString(R.string.menu_add_user_page_to_home),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.ADD_TO_LIST, 32, TPConfig.funcColorConfig),
                    new View.OnClickListener() {
                        // A plain click calls addUserPageToHome with -1L. A long press instead
                        // opens the account-selection menu for MenuAction.AddUserToHome and leaves
                        // the choice to tp.
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            new AddHomeTabUseCase(ShowMainOptionMenuPresenter.this.tp).addUserPageToHome(-1L);
                        }
                    }).longClickListener = (new View.OnLongClickListener() {
                // addQuickActionItem returns the item, and its longClickListener field is assigned
                // directly in the same statement. Returning true reports the long press as
                // handled.
                public final boolean onLongClick(View view) {
                    DebugLog.logDebug("onLongClick: ホームタブに追加");
                    actionPopup.dismiss();

                    ShowMainOptionMenuPresenter.this.tp.showAccountSelectMenuForAction(MenuAction.AddUserToHome);
                    return true;
                }
            });

            // プロフィールページ用：ユーザーをブラウザ等で開く
            TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.menu_share),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.SHARE, 32, TPConfig.funcColorShare),
                    new View.OnClickListener() {
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            // The address is a fixed prefix concatenated with mTargetData as it
                            // stands, with no encoding. Whatever tp holds in mTargetData becomes
                            // the path.
                            ShowMainOptionMenuPresenter.this.tp.openExternalBrowser(
                                    "https://twitter.com/" + ShowMainOptionMenuPresenter.this.tp.mTargetData);
                        }
                    });
        }

        // ユーザーリスト用（長押しでアカウント選択）
        if (this.tp.mFennoRiaType == 6) {
            TPUtil.addQuickActionItem(
                    actionPopup, this.tp.getString(R.string.menu_add_user_list_to_home),
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.ADD_TO_LIST, 32, TPConfig.funcColorConfig),
                    new View.OnClickListener() {
                        // mTargetListId and mTargetListName are read from tp at click time, not at
                        // build time, and -1L is passed as the third argument. A long press routes
                        // to account selection for MenuAction.AddUserListToHome instead.
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            new AddHomeTabUseCase(ShowMainOptionMenuPresenter.this.tp)
                                    .addUserListToHome(
                                            ShowMainOptionMenuPresenter.this.tp.mTargetListId,
                                            ShowMainOptionMenuPresenter.this.tp.mTargetListName,
                                            -1L);
                        }
                    }).longClickListener = (new View.OnLongClickListener() {
                public final boolean onLongClick(View view) {
                    DebugLog.logDebug("onLongClick: ホームタブに追加");
                    actionPopup.dismiss();

                    ShowMainOptionMenuPresenter.this.tp.showAccountSelectMenuForAction(MenuAction.AddUserListToHome);
                    return true;
                }
            });
        }

        // レートリミット
        if (fragment != null) {
            // The label is built from the fragment's last rate-limit status. For example,
            // remaining 12 and limit 15 give "API: 12/15". Without a status, or without a
            // fragment, no rate-limit item is added.
            final RateLimitStatus rateLimitStatus = fragment.getLastRateLimitStatus();
            if (rateLimitStatus != null) {
                TPUtil.addQuickActionItem(actionPopup,
                        "API: " + rateLimitStatus.getRemaining() + "/" + rateLimitStatus.getLimit(),
                        MenuItemFactory.createIcon(this.tp, EntypoIcon.HOURGLASS, 32, TPConfig.funcColorConfig),
                        new View.OnClickListener() {
                            public final void onClick(View view) {
                                // The status captured at build time is passed on, so the detail
                                // view shows the same numbers as the label even if a newer status
                                // arrives while the popup is open.
                                actionPopup.dismiss();
                                (new ShowApiRateLimitPresenter(ShowMainOptionMenuPresenter.this.tp)).show(rateLimitStatus);
                            }
                        });
            }
        }

        // その他のメニュー
        TPUtil.addQuickActionItem(actionPopup, this.tp.getString(R.string.another_menu),
                MenuItemFactory.createIcon(this.tp, EntypoIcon.THREE_DOTS, 32, TPConfig.funcColorConfig),
                new View.OnClickListener() {
                    // This item has no condition, so every call that gets past the pane-info check
                    // has at least one entry.
                    public final void onClick(View view) {
                        actionPopup.dismiss();
                        (new ShowOtherMenuPresenter(ShowMainOptionMenuPresenter.this.tp)).showOtherMenu();
                    }
                });

        // デバッグメニュー
        if (DebugFlags.debugEnabled) {
            // The debug item is only added when DebugFlags.debugEnabled is set. Its label appends
            // AdConfig.currentProvider in square brackets to the debug string.
            TPUtil.addQuickActionItem(actionPopup,
                    this.tp.getString(R.string.menu_debug) + "[" + AdConfig.currentProvider + "]",
                    MenuItemFactory.createIcon(this.tp, EntypoIcon.FLAG, 32,
                            TPConfig.funcColorTwiccaDebug), new View.OnClickListener() {
                        public final void onClick(View view) {
                            actionPopup.dismiss();
                            (new ShowDebugMenuPresenter(ShowMainOptionMenuPresenter.this.tp)).showDebugMenu();
                        }
                    });
        }

        // The alignment is set before showAtAnchor so that it applies to this showing. All items
        // have been added by this point.
        actionPopup.animationAlignment = 5;
        actionPopup.showAtAnchor();
    }
}
