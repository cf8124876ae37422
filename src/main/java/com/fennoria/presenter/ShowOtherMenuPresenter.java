/*
 * Builds the main screen's "other" menu as an icon list dialog and runs the action for the tapped
 * row on the host FennoRiaBase activity. showOtherMenu fills two parallel lists, one of visible
 * items and one of MenuAction values, so a row index selects both a label and its action. Which
 * rows appear depends on mFennoRiaType, the pane type of the current ViewPager page, that page's
 * fragment state, subscription state and screen orientation. Activities that answer a show-user
 * intent are appended last by addTwiccaPluginMenuItems, and the click listener maps their row back
 * to a ResolveInfo by subtracting the index where those rows begin.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import iconfont.EntypoIcon;
import com.fennoria.MenuAction;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRia;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.AboutActivity;
import com.fennoria.ui.PageConfigActivity;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

public class ShowOtherMenuPresenter {

    /**
     * Host activity: every menu entry is built from its state, and every chosen action is started
     * on it.
     */
    private final FennoRiaBase fennoRia;

    public ShowOtherMenuPresenter(FennoRiaBase fennoRia) {
        this.fennoRia = fennoRia;
    }

    /**
     * Appends one row per resolved activity and one TwiccaPlugin action per row, so items and
     * actions stay the same length. Rows are ordered by display label. An empty list adds nothing.
     */
    public static void addTwiccaPluginMenuItems(Activity activity, ArrayList<IconAlertDialogHelper.IconItem> items, ArrayList<MenuAction> actions, PackageManager pm, List<ResolveInfo> list) {
        if (list.size() > 0) {
            // Sorts the caller's list in place, so the list showOtherMenu keeps for its click
            // handler is in the same order as the rows shown.
            Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
            for (ResolveInfo r : list) {
                Drawable icon = TPUtil.getTwiccaPluginIconDrawable(activity, pm, r);

                items.add(new IconAlertDialogHelper.IconItem(r.loadLabel(pm).toString(), icon));
                actions.add(MenuAction.TwiccaPlugin);
            }
        }
    }

    /**
     * その他メニュー.
     */
    public void showOtherMenu() {
        AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(fennoRia);
        dlg.setTitle(R.string.another_menu);

        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();

        // Index-aligned with items: every add to items is paired with an add here, so the dialog's
        // "which" picks the matching action.
        final ArrayList<MenuAction> actions = new ArrayList<>();

        // ペイン設定
        if (fennoRia.mFennoRiaType == 0) {
            // Only main-screen type 0 offers pane configuration.
            items.add(MenuItemFactory.createMenuItem(fennoRia, R.string.menu_page_config, EntypoIcon.NUMBERED_LIST, TPConfig.funcColorConfig));
            actions.add(MenuAction.PAGE_CONFIG);
        }

        // The menu reflects the page now shown; this index is used both for the pane metadata and
        // to fetch that page's fragment.
        int currentPageIndex = fennoRia.mViewPager.getCurrentItem();
        PaneInfo.PaneType currentPaneType = fennoRia.mPaneInfoList.get(currentPageIndex).type;

        switch (currentPaneType) {
            case TIMELINE:
            case LIST:
            case FAVORITE:
            case MYTWEET:
            case SEARCH:
                // [画像のみ/画像含む] メニュー
                Fragment currentFragmentBase = fennoRia.mSectionsPagerAdapter.getFragment(currentPageIndex);
                // If the page's fragment is not a TimelineFragment, no image-only row is added.
                // Otherwise the label follows the current mode, so the row offers to cancel
                // image-only mode while it is on.
                if (currentFragmentBase instanceof TimelineFragment) {
                    TimelineFragment timelineFragment = (TimelineFragment) currentFragmentBase;
                    items.add(MenuItemFactory.createMenuItem(fennoRia,
                            timelineFragment.mImageOnlyMode ? R.string.menu_cancel_image_only : R.string.menu_show_image_only,
                            EntypoIcon.PICTURE, TPConfig.funcColorView));
                    actions.add(MenuAction.SHOW_IMAGE_ONLY);
                }
                break;
        }

        // リスト検索
        if (currentPaneType == PaneInfo.PaneType.LIST) {
            // Label is a literal string, not a resource.
            items.add(MenuItemFactory.createMenuItem(fennoRia, "Search Images in this list(public+your list only)", EntypoIcon.SEARCH, TPConfig.funcColorView));
            actions.add(MenuAction.SearchImagesInTheList);
        }

        // Pane types for which PaneInfo reports first-RT-only mode available get a toggle row,
        // again only when the fragment is a TimelineFragment.
        if (PaneInfo.isFirstRTOnlyModeAvailable(currentPaneType)) {
            // [RT表示制限/全部表示] メニュー
            Fragment currentFragmentBase = fennoRia.mSectionsPagerAdapter.getFragment(currentPageIndex);
            if (currentFragmentBase instanceof TimelineFragment) {
                TimelineFragment timelineFragment = (TimelineFragment) currentFragmentBase;
                // While mShowFirstRTOnlyMode is on, the row offers to show all retweets; otherwise
                // it offers to limit them.
                items.add(MenuItemFactory.createMenuItem(fennoRia,
                        timelineFragment.mShowFirstRTOnlyMode ? R.string.menu_show_all_rt : R.string.menu_show_first_rt_only,
                        EntypoIcon.RETWEET, TPConfig.funcColorView));
                actions.add(MenuAction.ShowFirstRTOnly);
            }
        }

        // ユーザー指定
        items.add(MenuItemFactory.createMenuItem(fennoRia, R.string.menu_show_user, EntypoIcon.USER, TPConfig.funcColorView));
        actions.add(MenuAction.SHOW_USER);

        // ユーザー検索
        items.add(MenuItemFactory.createMenuItem(fennoRia, R.string.menu_search_user, EntypoIcon.SEARCH, TPConfig.funcColorView));
        actions.add(MenuAction.SHOW_SEARCH_USER);

        // ブロックユーザー
        items.add(MenuItemFactory.createMenuItem(fennoRia, R.string.menu_show_block_users, EntypoIcon.BLOCK, TPConfig.funcColorTwitterActionDelete));
        actions.add(MenuAction.SHOW_BLOCK_USERS);

        // キャンペーンメニュー
        if (fennoRia.hasSubscription() == false && fennoRia.mFennoRiaType == 0) {
            // Shown only to type 0 without a subscription; the icon color is a literal int, not a
            // TPConfig color.
            items.add(MenuItemFactory.createMenuItem(fennoRia, R.string.menu_campaign_ad, EntypoIcon.BAG, -888040));
            actions.add(MenuAction.CAMPAIGN);
        }

        // ヘルプ
        if (fennoRia.mFennoRiaType == 0) {
            // In landscape the guide row is not added, so GUIDE cannot be chosen there.
            if (fennoRia.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // landscape のときはガイドを表示しない
                DebugLog.logDebug("landscape はガイド表示不可");
            } else {
                items.add(MenuItemFactory.createMenuItem(fennoRia, R.string.menu_guide, EntypoIcon.HELP, TPConfig.funcColorConfig));
                actions.add(MenuAction.GUIDE);
            }
        }

        // このアプリについて
        items.add(MenuItemFactory.createMenuItem(fennoRia, R.string.menu_about, EntypoIcon.INFO, TPConfig.funcColorConfig));
        actions.add(MenuAction.ABOUT);

        // twicca plugin menu
        List<ResolveInfo> resolveInfoList = null;
        String user = null;
        // Picks the user the plugins act on: type 0 uses the own screen name from TPConfig with
        // account id -1L, type 1 uses mTargetData, and any other type leaves it null, so no plugin
        // rows are added.
        switch (fennoRia.mFennoRiaType) {
            case 0:
                user = TPConfig.getMyScreenName(fennoRia, -1L);
                break;
            case 1:
                user = fennoRia.mTargetData;
                break;
            default:
                break;
        }
        final String screenName = user;
        // Taken before the plugin rows are appended, so it equals the number of built-in rows.
        // Example: with 8 built-in rows, tapping row 10 gives plugin index 10 - 8 = 2.
        final int pluginMenuStartIndex = items.size();
        if (screenName != null) {
            DebugLog.logDebug("showOtherMenu: twicca ユーザーアクション user[" + screenName + "]");

            PackageManager pm = fennoRia.getPackageManager();
            Intent intent = new Intent("jp.r246.twicca.ACTION_SHOW_USER");
            // MATCH_DEFAULT_ONLY limits results to activities that declare the default category.
            resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            addTwiccaPluginMenuItems(fennoRia, items, actions, pm, resolveInfoList);
        }
        // Effectively-final copy so the anonymous listener can capture it; it stays null when no
        // screen name was found.
        final List<ResolveInfo> finalResolveInfoList = resolveInfoList;
        dlg.setAdapter(IconAlertDialogHelper.createAdapter(fennoRia, items, null),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ignores any index outside the action list.
                        if (which < 0 || which >= actions.size()) {
                            return;
                        }
                        switch (actions.get(which)) {
                            case SHOW_IMAGE_ONLY:
                                fennoRia.switchImageOnlyMode();
                                break;
                            case ShowFirstRTOnly:
                                fennoRia.switchFirstRTOnlyMode();
                                break;
                            case SHOW_USER: {
                                fennoRia.showUserMenu();
                                break;
                            }
                            case SHOW_SEARCH_USER: {
                                // Opens a user search screen via createIntent with code 12. When
                                // the current page is a SearchTimelineFragment with non-null text,
                                // that text is passed as the TARGET_DATA extra.
                                Intent intent = FennoRia.createIntent(fennoRia, 12, -1L);
                                SearchTimelineFragment fragment = fennoRia.getCurrentFragmentAs(SearchTimelineFragment.class);
                                if (fragment != null) {
                                    String query = fragment.getSearchText();
                                    if (query != null) {
                                        // 検索文字列を渡す
                                        intent.putExtra("TARGET_DATA", query);
                                    }
                                }
                                fennoRia.startActivity(intent);
                                break;
                            }
                            case SHOW_BLOCK_USERS: {
                                // Block list screen, created via createIntent with code 10.
                                Intent intent = FennoRia.createIntent(fennoRia, 10, -1L);
                                fennoRia.startActivity(intent);
                                break;
                            }
                            case PAGE_CONFIG: {
                                Intent intent = new Intent(fennoRia, PageConfigActivity.class);
                                // Started for a result with request code 4.
                                fennoRia.startActivityForResult(intent, 4);
                                break;
                            }
                            case ABOUT: {
                                Intent intent = new Intent(fennoRia, AboutActivity.class);
                                fennoRia.startActivity(intent);
                                break;
                            }
                            case GUIDE: {
                                // A new ShowcaseViewPresenter is created on each tap.
                                new ShowcaseViewPresenter(fennoRia).show();
                                break;
                            }
                            case CAMPAIGN: {
                                fennoRia.showCampaignMenu();
                                break;
                            }
                            case TwiccaPlugin: {
                                // twicca plugin menu
                                int resolveInfoIndex = which - pluginMenuStartIndex;
                                if (finalResolveInfoList != null && resolveInfoIndex < finalResolveInfoList.size()) {
                                    new ShowTwiccaUserActionPluginPresenter(fennoRia).show(finalResolveInfoList.get(resolveInfoIndex), screenName);
                                }
                                break;
                            }
                            case SearchImagesInTheList: {
                                // Search Images in this list(public+your list only)
                                Intent intent = FennoRia.createIntent(fennoRia, 9, fennoRia.getCurrentPaneAccountId());
                                PaneInfo pane = fennoRia.getCurrentPaneInfo();
                                if (pane != null) {
                                    // Underscores in the list name become hyphens. Example: list
                                    // "photo_pals" on account "someone" gives the query
                                    // "list:someone/photo-pals filter:images".
                                    String listName = pane.getParam("LIST_NAME").replace("_", "-");
                                    intent.putExtra("TARGET_DATA",
                                            "list:" + TPConfig.getMyScreenName(fennoRia, fennoRia.getCurrentPaneAccountId()) + "/" + listName +
                                                    " filter:images");
                                    fennoRia.startActivity(intent);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });
        // The dialog is created and shown at once; all choices are handled later in the listener.
        dlg.create().show();
    }
}
