/*
 * Builds and shows the tap menu for one tweet in a timeline. The dialog has a header that links to
 * the user's timeline, a list of reply, retweet, favorite, navigation, user, media, sharing and
 * plugin rows, and a bottom row of up to seven configurable shortcut buttons. show() fills the
 * parallel items and actions lists, so a tapped row's position selects its MenuAction, then wires
 * the list and the buttons and opens the dialog. Installed plugin activities are looked up in the
 * background; when they arrive they are appended as extra rows and the plugin shortcut buttons are
 * set up again. Long-pressing a shortcut opens menus that act per account or edit the TPConfig
 * button arrays, and each edit is saved and followed by a rebuild of the buttons from the fields
 * cached by setupBottomShortcutButtons.
 */
package com.fennoria.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import iconfont.EntypoIcon;
import iconfont.FontAwesomeIcon;
import com.fennoria.AccountConfig;
import com.fennoria.MenuAction;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.ScreenNameUser;
import com.fennoria.TPAccount;
import com.fennoria.TPConfig;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.view.MyDialogListView;
import com.fennoria.usecase.BlockUserUseCase;
import com.fennoria.usecase.BrowserUseCase;
import com.fennoria.usecase.DeleteTweetUseCase;
import com.fennoria.usecase.FavoriteUseCase;
import com.fennoria.usecase.ImportDesignUseCase;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.usecase.OpenOfficialAppUseCase;
import com.fennoria.usecase.QuoteUnofficialRTUseCase;
import com.fennoria.usecase.ReplyUseCase;
import com.fennoria.usecase.RetweetUseCase;
import com.fennoria.usecase.SearchAroundTweetsUseCase;
import com.fennoria.usecase.SelectCopyContentUseCase;
import com.fennoria.usecase.ShareTweetUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;
import com.fennoria.usecase.ShowConversationUseCase;
import com.fennoria.usecase.ShowUserTimelineUseCase;
import com.fennoria.usecase.TranslateUseCase;
import com.fennoria.usecase.TwiccaTweetPluginUseCase;
import com.fennoria.util.AccountDrawableLoadTask;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.LapTimer;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;

public class ShowStatusClickMenuPresenter {
    /**
     * Rows of the main menu list, kept index-aligned with actions. Every add in this class is
     * paired with one add to actions, and ListItemClickMenuManager is handed both lists, so the
     * click handler uses the tapped position directly as an index into actions.
     */
    private final ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<IconAlertDialogHelper.IconItem>();
    /**
     * MenuAction for each row of items at the same index; onClick reads actions.get(which) to
     * decide what a tapped row does.
     */
    private final ArrayList<MenuAction> actions = new ArrayList<MenuAction>();
    /**
     * Fragment the menu acts for: it supplies the activity, the tab account id and the pane info,
     * and it is passed to most of the use cases started from here.
     */
    private TimelineFragment mFragment = null;

    public ShowStatusClickMenuPresenter(TimelineFragment fragment) {
        mFragment = fragment;
    }

    /**
     * Does nothing when user is null. Otherwise the title shows "@" plus screenName, and one
     * shared listener on both the title and the icon opens that user's timeline and then closes
     * the menu.
     */
    private void _prepareTitleArea(final User user, final Activity activity, String screenName, View layout) {
        if(user != null) {
            TextView textView;
            textView = (TextView) layout.findViewById(R.id.title);
            textView.setText("@" + screenName);
            TPUtil.setTextViewStyleCompat(textView);
            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowUserTimelineUseCase showUserTimeline = new ShowUserTimelineUseCase(mFragment);
                    ScreenNameUser sn = new ScreenNameUser(user);
                    showUserTimeline.showUserTimeline(sn);
                    mFragment.safeCloseCurrentDialog();
                }
            };
            textView.setOnClickListener(ocl);
            ImageView iv = (ImageView) layout.findViewById(R.id.userIcon);
            iv.setOnClickListener(ocl);
            iv.setFocusable(false);

            // 非同期でアイコンキャッシュから読み直す
            (new DialogAsyncTask<Void, Void, Drawable>() {
                @Override
                protected Drawable doInBackground(Void... params) {
                    // Runs off the UI thread after a 100 ms pause and reads the icon from the
                    // cache; a null result leaves the layout's existing icon in place, and a found
                    // one is rounded according to TPConfig.useRoundedThumbnail.
                    SystemClock.sleep(100);
                    return TPUtil.getUserIconForMenuFromCache(activity, user);
                }

                @Override
                protected void onPostExecute(Drawable result) {
                    if(result != null) {
                        // アイコン画像表示
                        ImageView imageView = (ImageView) layout.findViewById(R.id.userIcon);
                        imageView.setImageDrawable(ImageLoader.roundDrawable(activity, result, TPConfig.useRoundedThumbnail));
                    }
                }
            }).parallelExecute();
        }
    }

    /**
     * Arguments of the last five-argument setupBottomShortcutButtons call, held so the no-argument
     * overload can rebuild the buttons after a setting changes, an account action runs or a
     * sub-dialog is cancelled.
     */
    private Status mStatus;
    private Status mData;
    private User mUser;
    private boolean mIsRetweetable;

    /**
     * Adds exactly one row: Remove favorite when status is already favorited, otherwise Add
     * favorite. With two or more accounts the add row gets a right-hand list icon; tapping that
     * icon opens account selection for AddFavorite, while tapping the text favorites data with the
     * tab account. The favorited flag is read from status, but the actions act on data. Example: 3
     * accounts and an unfavorited status give the selectable row; 1 account gives the plain row.
     */
    private void addFavoriteMenu(Status data, Status status, Activity activity, int numAccountsForMultipleReTweet) {
        if (!status.isFavorited()) {
            // 複数アカウント中からお気に入りにできる場合
            if (numAccountsForMultipleReTweet >= 2) {
                // お気に入り（選択）
                IconAlertDialogHelper.IconItem.OnIconItemClickListener clickIconListener = new IconAlertDialogHelper.IconItem.OnIconItemClickListener() {
                    @Override
                    public void onClickRightIcon(int which) {
                        // アカウント選択
                        ShowAccountSelectMenuPresenter.show(mFragment, status, MenuAction.AddFavorite);
                        // 本来のダイアログは消す
                        mFragment.safeCloseCurrentDialog();
                    }

                    @Override
                    public void onClickText(int which) {
                        // もともとのお気に入り登録
                        new FavoriteUseCase(mFragment).addFavorite(data);
                        mFragment.safeCloseCurrentDialog();
                    }
                };
                items.add(MenuItemFactory.createMenuItem(
                        activity,
                        TPConfig.favOrLike(R.string.menu_create_favorite_favorite),
                        TPConfig.getLikeIcon(),
                        TPConfig.getLikeIconColor(TPConfig.funcColorTwitterAction, true),
                        clickIconListener,
                        EntypoIcon.NUMBERED_LIST
                ));
            } else {
                // お気に入り
                items.add(MenuItemFactory.createMenuItem(
                        activity,
                        TPConfig.favOrLike(R.string.menu_create_favorite_favorite),
                        TPConfig.getLikeIcon(),
                        TPConfig.getLikeIconColor(TPConfig.funcColorTwitterAction, true)
                ));
            }
            // Both add variants map to the same AddFavorite action in the main list.
            actions.add(MenuAction.AddFavorite);
        } else {
            // お気に入り解除
            items.add(MenuItemFactory.createMenuItem(
                    activity,
                    TPConfig.favOrLike(R.string.menu_remove_favorite_favorite),
                    TPConfig.getRemoveLikeIcon(),
                    TPConfig.getLikeIconColor(TPConfig.funcColorTwitterActionDelete, true)
            ));
            actions.add(MenuAction.RemoveFavorite);
        }
    }

    /**
     * 返信メニューの追加
     *
     * @param status                       ステータス
     */
    private void addReplyMenu(Status status, Activity activity, String tabAccountScreenName, long tabAccountUserId, boolean reTweetedByMe) {
        // For a retweet that the tab account did not make, two rows are added: a Reply labelled
        // with tabAccountScreenName and a ReplyToRTUser labelled with the screen name of
        // status.getUser(). In every other case, or when that user is null, added stays false and
        // a single plain Reply row is added instead.
        boolean added = false;
        if (status.isRetweet() && !reTweetedByMe) {
            // リツイートの場合→RT者への返信メニューも追加する
            User user = status.getUser();
            if (user != null) {
                {
                    // The label is the reply string followed by "(@name)", so the two reply rows
                    // differ only in the name in parentheses.
                    String title = mFragment.getString(R.string.menu_reply) + "(@" + tabAccountScreenName + ")";
                    items.add(MenuItemFactory.createMenuItem(activity, title, EntypoIcon.REPLY, TPConfig.funcColorTwitterAction));
                    actions.add(MenuAction.Reply);
                }

                // RT者への返信
                String title = mFragment.getString(R.string.menu_reply) + "(@" + user.getScreenName() + ")";
                items.add(MenuItemFactory.createMenuItem(activity, title, EntypoIcon.REPLY, TPConfig.funcColorTwitterAction));
                actions.add(MenuAction.ReplyToRTUser);
                added = true;
            }
        }

        // 返信メニュー
        if (!added) {
            items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_reply, EntypoIcon.REPLY, TPConfig.funcColorTwitterAction));
            actions.add(MenuAction.Reply);
        }
    }

    /**
     * リツイートメニューの追加
     *
     * @param status                       ステータス
     * @param user                       ユーザ
     */
    private void addRetweetMenu(Status status, User user, Activity activity, boolean isMyTweet, boolean reTweetedByMe, int numAccountsForMultipleReTweet, boolean addUnofficialRetweet) {
        // The Retweet row needs a non-null user and addUnofficialRetweet; with two or more
        // accounts it also gets an account-select icon. The QUOTE_TWEET row needs a non-null user
        // who is unprotected, or the tab account's own tweet. RemoveRetweet is added whenever
        // reTweetedByMe, even for a null user. show() computes addUnofficialRetweet as user
        // present, not retweeted by the tab account and unprotected, so for a protected author
        // only the quote row on one's own tweet or the remove row can appear.
        if (user != null) {
            if (addUnofficialRetweet) {
                // リツイート
                if (numAccountsForMultipleReTweet >= 2) {
                    // 複数アカウント中からRTできる場合

                    // RT（選択）
                    IconAlertDialogHelper.IconItem.OnIconItemClickListener clickIconListener = new IconAlertDialogHelper.IconItem.OnIconItemClickListener() {
                        @Override
                        public void onClickRightIcon(int which) {
                            // アカウント選択
                            ShowAccountSelectMenuPresenter.show(mFragment, status, MenuAction.Retweet);
                            // 本来のダイアログは消す
                            mFragment.safeCloseCurrentDialog();
                        }

                        @Override
                        public void onClickText(int which) {
                            // もともとのRT登録
                            new RetweetUseCase(mFragment).retweet(status);
                            mFragment.safeCloseCurrentDialog();
                        }
                    };
                    items.add(MenuItemFactory.createMenuItem(
                            activity,
                            R.string.menu_rt, EntypoIcon.RETWEET,
                            TPConfig.funcColorTwitterAction,
                            clickIconListener,
                            EntypoIcon.NUMBERED_LIST
                    ));
                } else {
                    // RT
                    items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_rt, EntypoIcon.RETWEET, TPConfig.funcColorTwitterAction));
                }
                // One Retweet action covers both the selectable and the plain row.
                actions.add(MenuAction.Retweet);
            }
            if (!user.isProtected() || isMyTweet) {
                // 鍵付きユーザのツイートでは自ツイート以外メニューを追加しない

                // 引用ツイートメニュー
                IconAlertDialogHelper.IconItem.OnIconItemClickListener clickIconListener = new IconAlertDialogHelper.IconItem.OnIconItemClickListener() {
                    @Override
                    public void onClickRightIcon(int which) {
                        // 公式以外のRTを表示
                        showUnofficialRetweetMenu(status, user);
                        mFragment.safeCloseCurrentDialog();
                    }

                    @Override
                    public void onClickText(int which) {
                        QuoteUnofficialRTUseCase quote = new QuoteUnofficialRTUseCase(mFragment);
                        quote.quoteTweetOrUnofficialRetweet(status, user);
                        mFragment.safeCloseCurrentDialog();
                    }
                };
                // The quote row's right icon opens the two-choice dialog from
                // showUnofficialRetweetMenu, while tapping the text calls
                // quoteTweetOrUnofficialRetweet directly; both close the menu afterwards.
                items.add(MenuItemFactory.createMenuItem(
                        activity,
                        R.string.menu_quote_tweet,
                        EntypoIcon.RETWEET,
                        TPConfig.funcColorTwitterAction,
                        clickIconListener,
                        EntypoIcon.NUMBERED_LIST
                ));
                actions.add(MenuAction.QUOTE_TWEET);
            }
        }
        // Independent of user: this row appears whenever the tab account has retweeted, and the
        // main handler unretweets data rather than status.
        if (reTweetedByMe) {
            // RT解除
            items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_remove_rt, EntypoIcon.RETWEET, TPConfig.funcColorTwitterActionDelete));
            actions.add(MenuAction.RemoveRetweet);
        }
    }

    /**
     * ツイッカープラグインメニューの追加
     *
     * @param data                                ステータス
     * @param status                              ステータス
     * @param user                                ユーザ
     * @return ツイッカープラグインの最初のインデックス
     */
    private int prepareTwiccaPluginMenu(Status data, Status status, User user, Activity activity, final View layout, final boolean addUnofficialRetweet) {
        // Returns items.size() captured before anything is added. That is the position the first
        // plugin row takes when the background task appends the rows at the end of the list,
        // because show() adds no rows after this call. The main onClick subtracts it from the
        // tapped position to find the plugin. Example: with 20 rows present, the third plugin
        // becomes row 22. For a null or protected user no lookup runs here, but the index is still
        // returned.
        final int twiccaPluginStartIndex = items.size();
        if (user != null && !user.isProtected()) {

            (new DialogAsyncTask<Void, Void, ArrayList<Drawable>>() {
                @Override
                protected ArrayList<Drawable> doInBackground(Void... params) {
                    // Runs off the UI thread after a 300 ms pause. It queries the activities that
                    // handle the plugin action string, sorts them by display label when there are
                    // any, publishes the list and loads one icon per entry in the same order.
                    // Returns null when nothing is installed.
                    SystemClock.sleep(300);
                    PackageManager pm = activity.getPackageManager();

                    Intent intent = new Intent("jp.r246.twicca.ACTION_SHOW_TWEET");
                    List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    ArrayList<Drawable> iconDrawableArray = null;
                    if (resolveInfoList.size() > 0) {
                        Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(pm));
                    }
                    // Published through the volatile field, which setupBottomShortcutButton, the
                    // change-function menu and the main onClick read on the UI thread; from here
                    // on the list, the icon array and the appended rows share one order.
                    mResolveInfoList = resolveInfoList;
                    if (mResolveInfoList.size() > 0) {

                        // アイコンはダイアログ表示後にバックグラウンドでロードする
                        iconDrawableArray = new ArrayList<Drawable>(mResolveInfoList.size());
                        for (ResolveInfo info : mResolveInfoList) {
                            Drawable icon = TPUtil.getTwiccaPluginIconDrawable(activity, pm, info);
                            iconDrawableArray.add(icon);
                        }
                    }

                    return iconDrawableArray;
                }

                // Appends one TwiccaPlugin row per entry, pairing label i with icon i, then
                // refreshes the adapter. With an empty list the loop does not run, so the null
                // icon array is never indexed. If mListAdapter has not been created yet, no rows
                // are appended.
                @Override
                protected void onPostExecute(ArrayList<Drawable> iconDrawableArray) {
                    // ----------------------------------------------------------
                    // メニューの追加（ダイアログ表示後に追加するターン）
                    // ----------------------------------------------------------

                    // メニューの追加
                    if (mListAdapter != null) {
                        PackageManager pm = activity.getPackageManager();
                        for (int i = 0; i < mResolveInfoList.size(); i++) {
                            ResolveInfo info = mResolveInfoList.get(i);
                            String title = info.loadLabel(pm).toString();
                            items.add(new IconAlertDialogHelper.IconItem(title, iconDrawableArray.get(i)));
                            actions.add(MenuAction.TwiccaPlugin);
                        }

                        // アダプタにメニューの追加を反映させる
                        mListAdapter.notifyDataSetChanged();
                    }

                    //----------
                    // ツイッカープラグインのボタンに実処理を登録する
                    //----------
                    long tabAccountUserId = mFragment.getTabAccountUserId();
                    // Only slots configured with function 6 are rebuilt here. If mResolveInfoList
                    // was still null when show() set those buttons up, they were left invisible;
                    // now their stored package names can be matched against the loaded list.
                    boolean reTweetedByMe = TPUtil.isRetweetedByMe(data, tabAccountUserId);
                    Context context = mFragment.getActivity();
                    for (int i = 0; i < buttonIds.length; ++i) {
                        int function = TPConfig.tapMenuButtonFunctions[i];
                        // 6: ツイッカープラグイン
                        if (function == 6) {
                            ImageButton button = (ImageButton) layout.findViewById(buttonIds[i]);
                            setupBottomShortcutButton(i, data, status, user, context, function, button, addUnofficialRetweet, reTweetedByMe);
                        }
                    }
                }

            }).parallelExecute();
        }
        return twiccaPluginStartIndex;
    }

    /**
     * Configures one shortcut button from its function code (1 reply, 2 retweet or unretweet, 3
     * favorite or unfavorite, 4 conversation, 5 browser, 6 plugin, 7 copy, 8 share, 9 translate).
     * It sets the icon at size 32, a content description and a click action, and each click closes
     * the menu after starting its use case. A code outside 1 to 9 leaves the button's look
     * untouched. The content description is reused later as the row label in the long-press menu.
     */
    private void setupBottomShortcutButton(final int buttonIndex, final Status data, final Status status, final User user, Context context, final int function, final ImageButton button, final boolean addUnofficialRetweet, final boolean reTweetedByMe) {
        switch (function) {
            case 1:
                // 返信
                button.setImageDrawable(MenuItemFactory.createIcon(context, EntypoIcon.REPLY, 32, TPConfig.funcColorTwitterAction));
                button.setContentDescription(mFragment.getString(R.string.menu_reply));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ReplyUseCase(mFragment).replyAll(status, user);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
            case 2:
                // RT/RT解除
                if (addUnofficialRetweet) {
                    button.setContentDescription(mFragment.getString(R.string.menu_rt));
                    button.setImageDrawable(MenuItemFactory.createIcon(context, EntypoIcon.RETWEET, 32, TPConfig.funcColorTwitterAction));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // もともとのRT登録
                            new RetweetUseCase(mFragment).retweet(status);
                            mFragment.safeCloseCurrentDialog();
                        }
                    });
                } else if (reTweetedByMe) {
                    button.setContentDescription(mFragment.getString(R.string.menu_remove_rt));
                    button.setImageDrawable(MenuItemFactory.createIcon(context, EntypoIcon.RETWEET, 32, TPConfig.funcColorTwitterActionDelete));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // RT解除
                            new RetweetUseCase(mFragment).removeRetweet(data);
                            mFragment.safeCloseCurrentDialog();
                        }
                    });
                } else {
                    button.setContentDescription(mFragment.getString(R.string.menu_rt));
                    button.setImageDrawable(MenuItemFactory.createIcon(context, EntypoIcon.RETWEET, 32, 0xff606060));
                }
                break;
            case 3:
                // お気に入り/お気に入り解除
                if (!status.isFavorited()) {
                    button.setImageDrawable(MenuItemFactory.createIcon(context, TPConfig.getLikeIcon(), 32, TPConfig.getLikeIconColor(TPConfig.funcColorTwitterAction, true)));
                    button.setContentDescription(mFragment.getString(TPConfig.favOrLike(R.string.menu_create_favorite_favorite)));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // もともとのお気に入り登録
                            new FavoriteUseCase(mFragment).addFavorite(data);
                            mFragment.safeCloseCurrentDialog();
                        }
                    });
                } else {
                    // お気に入り解除
                    button.setImageDrawable(MenuItemFactory.createIcon(context, TPConfig.getRemoveLikeIcon(), 32, TPConfig.getLikeIconColor(TPConfig.funcColorTwitterActionDelete, true)));
                    button.setContentDescription(mFragment.getString(TPConfig.favOrLike(R.string.menu_remove_favorite_favorite)));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FavoriteUseCase saf = new FavoriteUseCase(mFragment);
                            saf.removeFavorite(data);
                            mFragment.safeCloseCurrentDialog();
                        }
                    });
                }
                break;
            case 4:
                // 会話表示
                button.setImageDrawable(MenuItemFactory.createIcon(context, EntypoIcon.CHAT, 32, TPConfig.funcColorView));
                button.setContentDescription(mFragment.getString(R.string.menu_show_conversation));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ShowConversationUseCase(mFragment).showConversation(status);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
            case 5:
                // ブラウザに表示
                button.setImageDrawable(MenuItemFactory.createIcon(context, EntypoIcon.GLOBE, 32, TPConfig.funcColorShare));
                button.setContentDescription(mFragment.getString(R.string.browser_open_browser_button));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new BrowserUseCase(mFragment).openStatusByBrowser(status);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
            case 6:
                // ツイッカープラグイン
                boolean setup = false;
                // The package name stored for this slot is matched against the loaded plugin list.
                // The first entry with that package wins: its icon and label are applied, the
                // button is made visible, and a click runs that plugin for status and user.
                String packageName = TPConfig.tapMenuButtonTwiccaPluginPackageNames[buttonIndex];
                if (mResolveInfoList != null) {
                    for (final ResolveInfo resolveInfo : mResolveInfoList) {
                        if (resolveInfo.activityInfo.applicationInfo.packageName.equals(packageName)) {
                            // 有効なパッケージ
                            final Activity activity = mFragment.getActivity();
                            PackageManager pm = activity.getPackageManager();
                            Drawable icon = TPUtil.getTwiccaPluginIconDrawable(activity, pm, resolveInfo);

                            button.setVisibility(View.VISIBLE);
                            button.setImageDrawable(icon);
                            button.setContentDescription(resolveInfo.loadLabel(pm).toString());
                            button.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // ツイッカープラグインの実行
                                    new TwiccaTweetPluginUseCase(mFragment).showTwiccaPlugin(resolveInfo, user, status);
                                    mFragment.safeCloseCurrentDialog();
                                }
                            });

                            setup = true;
                            break;
                        }
                    }
                }
                // When nothing matched, the button is invisible while the list is null (not yet
                // loaded, or no lookup ran) and shows a help icon once a list exists without that
                // package; in both cases no click action is set here.
                if (!setup) {
                    // packageに対応するツイッカープラグインが見つからない場合
                    if (mResolveInfoList == null) {
                        // プラグイン一覧が未取得なので一旦非表示にしておく
                        button.setVisibility(View.INVISIBLE);
                    } else {
                        // 一覧取得済みでパッケージが見つからないのでヘルプアイコンを表示する
                        button.setVisibility(View.VISIBLE);
                        button.setImageDrawable(MenuItemFactory.createIcon(context, EntypoIcon.HELP, 32, TPConfig.funcColorShare));
                    }
                    button.setContentDescription(mFragment.getString(R.string.twicca_plugin_not_found));
                }
                break;
            case 7:
                // コピー
                button.setImageDrawable(MenuItemFactory.createIcon(context, FontAwesomeIcon.COPY, 32, TPConfig.funcColorConfig));
                button.setContentDescription(mFragment.getString(R.string.menu_copy));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new SelectCopyContentUseCase(mFragment).selectCopyContent(status, user);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
            case 8:
                // シェア
                button.setImageDrawable(MenuItemFactory.createIcon(context, EntypoIcon.SHARE, 32, TPConfig.funcColorShare));
                button.setContentDescription(mFragment.getString(R.string.menu_share_tweet));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ShareTweetUseCase(mFragment).share(status);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
            case 9:
                // 翻訳
                button.setImageResource(R.drawable.ic_g_translate_4285f4_36dp);
                button.setContentDescription(mFragment.getString(R.string.menu_translate));
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new TranslateUseCase(mFragment).translateWithConfirm(status);
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                break;
        }

        // 長押しアサイン
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showButtonLongTapMenu(button, buttonIndex, function);
                // Returning true consumes the long press, so the normal click does not also fire.
                return true;
            }
        });
    }

    /**
     * Rebuilds every slot from the cached layout, data, status, user and retweetable flag.
     */
    private void setupBottomShortcutButtons() {
        setupBottomShortcutButtons(mLayout, mData, mStatus, mUser, mIsRetweetable);
    }

    /**
     * Seven slots. Slot i is driven by TPConfig.tapMenuButtonFunctions[i] and, for function 6, by
     * TPConfig.tapMenuButtonTwiccaPluginPackageNames[i]. The limit of 7 checked by the config
     * menus matches this length.
     */
    private final int[] buttonIds = new int[]{
            R.id.button1,
            R.id.button2,
            R.id.button3,
            R.id.button4,
            R.id.button5,
            R.id.button6,
            R.id.button7,
    };

    /**
     * Plugin activities found by the background lookup, sorted by label; null until a lookup
     * finishes. Volatile because it is written on the task's worker thread and read on the UI
     * thread.
     */
    private volatile List<ResolveInfo> mResolveInfoList = null;
    /**
     * Adapter of the main list, created in show() after the plugin task has been started; the task
     * checks it for null before appending rows.
     */
    private ArrayAdapter<IconAlertDialogHelper.IconItem> mListAdapter = null;
    /**
     * Root of the inflated menu layout, used to find the shortcut buttons when highlighting or
     * rebuilding them.
     */
    private View mLayout;

    /**
     * Caches its arguments for later rebuilds, then walks the seven slots. Function 0 hides a slot
     * with GONE, so it takes no space; any other code makes the slot visible and configures it.
     * Every slot's background is reset to the toolbar drawable, which clears the highlight painted
     * by tapMenuConfig_setFunctionButtonActionTarget.
     */
    private void setupBottomShortcutButtons(View layout, Status data, Status status, User user, boolean addUnofficialRetweet) {
        // 中継用ホルダー
        mLayout = layout;
        mData = data;
        mStatus = status;
        mUser = user;
        mIsRetweetable = addUnofficialRetweet;

        //----------
        // 各ボタンに実処理を登録する
        //----------
        boolean reTweetedByMe = TPUtil.isRetweetedByMe(data, mFragment.getTabAccountUserId());
        Context context = mFragment.getActivity();
        for (int i = 0; i < buttonIds.length; ++i) {
            int function = TPConfig.tapMenuButtonFunctions[i];
            View view = layout.findViewById(buttonIds[i]);
            // 0: 機能なし
            if (function == 0) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                setupBottomShortcutButton(i, data, status, user, context, function, (ImageButton) view, addUnofficialRetweet, reTweetedByMe);
            }
            view.setBackgroundResource(R.drawable.toolbar_button_bg);
        }
    }

    /**
     * Highlights the pressed button, then shows a menu whose rows and runnables are appended in
     * pairs. For function 2 on a retweetable tweet, or function 3 on an unfavorited one, there is
     * one row per account; running a row retweets or favorites status with that account and
     * rebuilds the buttons. Otherwise there is one row that replays the button's own click. A
     * non-retweetable tweet that the tab account has not retweeted gets no such row. The tap-menu
     * settings row is always last.
     */
    private void showButtonLongTapMenu(final ImageButton button, final int buttonIndex, final int function) {
        Activity activity = mFragment.getActivity();

        // クイック/アカウント
        tapMenuConfig_setFunctionButtonActionTarget(buttonIndex);
        final AlertDialogWrapper.BuilderWrapper alDialog = new AlertDialogWrapper.BuilderWrapper(activity);

        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        final ArrayList<Runnable> runnables = new ArrayList<Runnable>();
        final ArrayAdapter<IconAlertDialogHelper.IconItem> adapter = IconAlertDialogHelper.createAdapter(activity, items, null);

        // Stays true only for function 2 when mIsRetweetable and for function 3 when mStatus is
        // not favorited; every other branch clears it.
        boolean addTwitterAccounts = true;
        switch (function) {
            case 2:
                // RT
                if (mIsRetweetable) {
                    // 複数アカウントRT
                } else {
                    DebugLog.logDebug("RT無効");
                    long tabAccountUserId = mFragment.getTabAccountUserId();
                    // An already retweeted tweet still gets a row that replays the button, which
                    // is in its unretweet state at this point.
                    if (TPUtil.isRetweetedByMe(mData, tabAccountUserId)) {
                        items.add(new IconAlertDialogHelper.IconItem(button.getContentDescription(), button.getDrawable()));
                        runnables.add(new Runnable() {
                            @Override
                            public void run() {
                                button.performClick();
                                mFragment.safeCloseCurrentDialog();
                            }
                        });
                    }
                    addTwitterAccounts = false;
                }
                break;
            case 3:
                // お気に入り
                if (!mStatus.isFavorited()) {
                    // 未お気に入りツイートなので複数アカウントお気に入り
                } else {
                    items.add(new IconAlertDialogHelper.IconItem(button.getContentDescription(), button.getDrawable()));
                    runnables.add(new Runnable() {
                        @Override
                        public void run() {
                            button.performClick();
                            mFragment.safeCloseCurrentDialog();
                        }
                    });
                    addTwitterAccounts = false;
                }
                break;
            default:
                items.add(new IconAlertDialogHelper.IconItem(button.getContentDescription(), button.getDrawable()));
                runnables.add(new Runnable() {
                    @Override
                    public void run() {
                        button.performClick();
                        mFragment.safeCloseCurrentDialog();
                    }
                });
                addTwitterAccounts = false;
                break;
        }

        if (addTwitterAccounts) {
            List<TPAccount> accounts = AccountConfig.getAccountsShared(activity);
            // Each account row starts with the button's drawable as a placeholder icon until the
            // account drawables load.
            for (final TPAccount account : accounts) {
                items.add(new IconAlertDialogHelper.IconItem("@" + account.screenName, button.getDrawable()));
                runnables.add(new Runnable() {
                    @Override
                    public void run() {
                        // アカウント操作
                        switch (function) {
                            case 2:
                                new RetweetUseCase(mFragment).startRetweet(mStatus, account);
                                // RTボタンの状態を変化させる
                                setupBottomShortcutButtons();
                                break;
                            case 3:
                                new FavoriteUseCase(mFragment).startAddFavorite(mStatus, account);
                                // お気に入りボタンの状態を変化させる
                                setupBottomShortcutButtons();
                                break;
                        }
                    }
                });
            }

            // アカウントのドローアブルを取得する
            new AccountDrawableLoadTask(activity, accounts, 32) {
                @Override
                protected void onPostExecute(List<TPAccount> result, HashMap<Long, Drawable> drawableMap) {
                    // ドローアブルを設定して画面更新する
                    for (int i = 0; i < result.size(); i++) {
                        // Account rows are the first rows of items on this path, since no branch
                        // above added one when addTwitterAccounts stays true, so the drawable for
                        // result entry i goes onto row i. An account missing from drawableMap gets
                        // a null icon.
                        items.get(i).icon = drawableMap.get(result.get(i).userId);
                    }
                    adapter.notifyDataSetChanged();
                }
            }.parallelExecute();

            // The button's label titles only the per-account menu; the single-row variants have no
            // title.
            alDialog.setTitle(button.getContentDescription());
        }

        // ボタン＝メニュー設定
        items.add(MenuItemFactory.createMenuItem(activity, R.string.config_tap_menu_title, EntypoIcon.COG, TPConfig.funcColorConfig));
        // Always appended last, so the menu is never empty and its settings row opens
        // showTapMenuConfigMenu for this slot.
        runnables.add(new Runnable() {
            @Override
            public void run() {
                showTapMenuConfigMenu(buttonIndex);
            }
        });

        // which selects the runnable paired with the tapped row.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 実行
                Runnable r = runnables.get(which);
                r.run();
            }
        };

        alDialog.setAdapter(adapter, onClickListener);
        // Cancelling rebuilds the buttons, which also removes the highlight painted at the start.
        alDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // ボタンの表示を戻すためリロードする
                setupBottomShortcutButtons();
            }
        });
        AlertDialogWrapper dialog = alDialog.create();

        dialog.show();
    }

    /**
     * Offers Add only while fewer than 7 functions are assigned, Remove and the two move rows only
     * when at least 2 are, and Change function always. Example: with 7 assigned the rows are
     * Remove, Left, Right, Change; with 1 assigned they are Add and Change. Each runnable targets
     * the slot index that was long-pressed.
     */
    private void showTapMenuConfigMenu(final int index) {
        Activity activity = mFragment.getActivity();

        tapMenuConfig_setFunctionButtonActionTarget(index);
        final AlertDialogWrapper.BuilderWrapper alDialog = new AlertDialogWrapper.BuilderWrapper(activity);

        alDialog.setTitle(R.string.config_tap_menu_title);

        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        final ArrayList<Runnable> runnables = new ArrayList<Runnable>();
        final ArrayAdapter<IconAlertDialogHelper.IconItem> adapter = IconAlertDialogHelper.createAdapter(activity, items, null);

        int numCurrentAssignedFunctions = TPConfig.TapMenuUtil.getAssignedCount();

        // 追加（割り当て可能なボタンは最大7個）
        if (numCurrentAssignedFunctions < 7) {
            items.add(MenuItemFactory.createMenuItem(activity, R.string.config_tap_menu_add, EntypoIcon.CIRCLED_PLUS, TPConfig.funcColorConfig));
            runnables.add(new Runnable() {
                @Override
                public void run() {
                    tapMenuConfig_addFunction();
                }
            });
        }

        if (numCurrentAssignedFunctions >= 2) {
            // 削除
            items.add(MenuItemFactory.createMenuItem(activity, R.string.config_tap_menu_remove, EntypoIcon.TRASH, TPConfig.funcColorTwitterActionDelete));
            runnables.add(new Runnable() {
                @Override
                public void run() {
                    tapMenuConfig_removeFunction(index);
                }
            });

            // 移動（左へ、右へ）
            items.add(MenuItemFactory.createMenuItem(activity, R.string.config_tap_menu_move_to_left, EntypoIcon.LEFT, TPConfig.funcColorConfig));
            runnables.add(new Runnable() {
                @Override
                public void run() {
                    tapMenuConfig_moveFunction(index, true);
                }
            });

            items.add(MenuItemFactory.createMenuItem(activity, R.string.config_tap_menu_move_to_right, EntypoIcon.RIGHT, TPConfig.funcColorConfig));
            runnables.add(new Runnable() {
                @Override
                public void run() {
                    tapMenuConfig_moveFunction(index, false);
                }
            });
        }

        // 機能を変更
        items.add(MenuItemFactory.createMenuItem(activity, R.string.config_tap_menu_change_function, EntypoIcon.LIST, TPConfig.funcColorConfig));
        runnables.add(new Runnable() {
            @Override
            public void run() {
                tapMenuConfig_showChangeFunctionMenu(index, true);
            }
        });

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 実行
                Runnable r = runnables.get(which);
                r.run();
            }
        };

        alDialog.setAdapter(adapter, onClickListener);
        alDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // ボタンの表示を戻すためリロードする
                setupBottomShortcutButtons();
            }
        });
        AlertDialogWrapper dialog = alDialog.create();

        dialog.show();
    }

    /**
     * For a retweet, both choices act on the retweeted original; otherwise they act on status
     * itself. Returns without showing anything when user is null. Row 0 quotes with a comment and
     * row 1 makes an unofficial retweet, matching the order of the two adds below.
     */
    private void showUnofficialRetweetMenu(final Status status, final User user) {
        final Activity activity = mFragment.getActivity();

        AlertDialogWrapper.BuilderWrapper alDialog = new AlertDialogWrapper.BuilderWrapper(activity);
        alDialog.setTitle(R.string.menu_quote_tweet);
        alDialog.setIcon(MenuItemFactory.createIcon(activity, EntypoIcon.RETWEET, 32, TPConfig.funcColorConfig));

        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();

        // 返信先ステータス
        final Status replyTargetStatus;
        if (status.isRetweet()) {
            replyTargetStatus = status.getRetweetedStatus();
        } else {
            replyTargetStatus = status;
        }

        if (user == null) {
            // ユーザ情報無し
            return;
        }

        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_tweet_with_comment, EntypoIcon.COMMENT, TPConfig.funcColorTwitterAction));
        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_unofficial_retweet, EntypoIcon.QUOTE, TPConfig.funcColorTwitterAction));

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // コメントをつけてツイートする
                        new QuoteUnofficialRTUseCase(mFragment).quoteTweet(replyTargetStatus, user);
                        break;
                    case 1:
                        // 非公式RTする
                        new QuoteUnofficialRTUseCase(mFragment).unofficialRetweet(replyTargetStatus, user);
                        break;
                }
            }
        };

        alDialog.setAdapter(IconAlertDialogHelper.createAdapter(activity, items, null), onClickListener);

        AlertDialogWrapper dlg = alDialog.create();

        // show() throws BadTokenException when the window token is no longer valid, for example
        // after the activity is gone; the exception is logged instead of propagating.
        try {
            dlg.show();
        } catch (WindowManager.BadTokenException e) {
            DebugLog.logErrorWithException(e);
        }
    }


    /**
     * Adding means choosing a function for the next slot: the assigned count is passed as the
     * target index, so with 3 assigned the new function goes into slot 3. Nothing happens once all
     * 7 are used.
     */
    private void tapMenuConfig_addFunction() {
        int numCurrentAssignedFunctions = TPConfig.TapMenuUtil.getAssignedCount();
        if (numCurrentAssignedFunctions < 7) {
            tapMenuConfig_showChangeFunctionMenu(numCurrentAssignedFunctions, false);
        }
    }

    /**
     * Swaps the slot with its neighbour, and moving past either end wraps by swapping the first
     * and last slots. Example with n = 4: index 0 moving left swaps 0 and 3, index 3 moving right
     * swaps 0 and 3, and index 2 moving left swaps 1 and 2. It saves and rebuilds only when more
     * than one function is assigned.
     */
    private void tapMenuConfig_moveFunction(int index, boolean moveToLeft) {
        int n = TPConfig.TapMenuUtil.getAssignedCount();
        if (n > 1) {
            if (moveToLeft) {
                // 左へ
                if (index == 0) {
                    // 末尾に「いれかえ」
                    tapMenuConfig_swapFunctionButton(0, n - 1);
                } else {
                    // いれかえ
                    tapMenuConfig_swapFunctionButton(index - 1, index);
                }
            } else {
                // 右へ
                if (index == n - 1) {
                    // 先頭に「いれかえ」
                    tapMenuConfig_swapFunctionButton(0, n - 1);
                } else {
                    // いれかえ
                    tapMenuConfig_swapFunctionButton(index, index + 1);
                }
            }

            // 保存＋反映
            TPConfig.save(mFragment.getActivity());
            setupBottomShortcutButtons();
        }
    }

    /**
     * Closes the gap by shifting later slots down one, then clears the last assigned slot. Example
     * with n = 4 and index 1: slots 2 and 3 move to 1 and 2, and slot 3 becomes 0 with no package.
     * Does nothing when only one function is assigned, so this path never removes the last button.
     */
    private void tapMenuConfig_removeFunction(int index) {
        int n = TPConfig.TapMenuUtil.getAssignedCount();
        if (n > 1) {
            if (index != n - 1) {
                // 最後ではない場合は後ろを詰める
                for (int i = index; i < n - 1; ++i) {
                    // 1つずつズラす
                    TPConfig.tapMenuButtonFunctions[i] = TPConfig.tapMenuButtonFunctions[i + 1];
                    TPConfig.tapMenuButtonTwiccaPluginPackageNames[i] = TPConfig.tapMenuButtonTwiccaPluginPackageNames[i + 1];
                }
            }

            // 末尾は機能なし(0)にする
            TPConfig.tapMenuButtonFunctions[n - 1] = 0;
            TPConfig.tapMenuButtonTwiccaPluginPackageNames[n - 1] = null;

            // 保存＋反映
            TPConfig.save(mFragment.getActivity());
            setupBottomShortcutButtons();
        }
    }

    /**
     * Paints a solid background colour on the visible button at index to mark which slot the open
     * menu acts on; -1 skips this. Other buttons are not touched, and the toolbar background comes
     * back when setupBottomShortcutButtons runs again.
     */
    private void tapMenuConfig_setFunctionButtonActionTarget(int index) {
        if (index != -1) {
            for (int i = 0; i < buttonIds.length; ++i) {
                View v = mLayout.findViewById(buttonIds[i]);
                if (v.getVisibility() != View.GONE) {
                    // 選択対象かどうかを色で変える
                    int color;
                    if (i == index) {
                        // 対象ボタン
                        color = 0xff606060;
                        v.setBackgroundColor(color);
                    }
                }
            }
        }
    }

    /**
     * Rows and functions are parallel lists: eight fixed entries with codes 1, 2, 3, 4, 5, 7, 8, 9
     * in that order, then one code-6 row per loaded plugin. Choosing a row writes its code into
     * slot index, stores either the chosen plugin's package name or null, then saves and rebuilds.
     * isChange only selects the title.
     */
    private void tapMenuConfig_showChangeFunctionMenu(final int index, boolean isChange) {
        final Activity activity = mFragment.getActivity();

        AlertDialogWrapper.BuilderWrapper alDialog = new AlertDialogWrapper.BuilderWrapper(activity);
        alDialog.setTitle(isChange ? R.string.config_tap_menu_change_function : R.string.config_tap_menu_add);

        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();

        // 機能番号: 1=返信, 2=RT, 3=お気に入り, 4=会話, 5=ブラウザ, 6=ツイッカープラグイン, 7=コピー, 8=シェア, 9=翻訳
        final ArrayList<Integer> functions = new ArrayList<Integer>();

        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_reply, EntypoIcon.REPLY, TPConfig.funcColorTwitterAction));
        functions.add(1);

        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_rt, EntypoIcon.RETWEET, TPConfig.funcColorTwitterAction));
        functions.add(2);

        items.add(MenuItemFactory.createMenuItem(activity, TPConfig.favOrLike(R.string.menu_create_favorite_favorite), TPConfig.getLikeIcon(), TPConfig.getLikeIconColor(TPConfig.funcColorTwitterAction, true)));
        functions.add(3);

        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_show_conversation, EntypoIcon.CHAT, TPConfig.funcColorView));
        functions.add(4);

        items.add(MenuItemFactory.createMenuItem(activity, R.string.browser_open_browser_button, EntypoIcon.GLOBE, TPConfig.funcColorShare));
        functions.add(5);

        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_copy, FontAwesomeIcon.COPY, TPConfig.funcColorConfig));
        functions.add(7);

        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_share_tweet, EntypoIcon.SHARE, TPConfig.funcColorShare));
        functions.add(8);

        items.add(MenuItemFactory.createTranslateMenuItem(activity));
        functions.add(9);

        // Equals 8, the number of fixed rows, so plugin j sits at row 8 + j; for example which =
        // 10 maps to plugin 2.
        final int twiccaPluginStartIndex = functions.size();
        PackageManager pm = activity.getPackageManager();
        if (mResolveInfoList != null && mResolveInfoList.size() > 0) {
            for (final ResolveInfo info : mResolveInfoList) {
                Drawable icon = TPUtil.getTwiccaPluginIconDrawable(activity, pm, info);
                items.add(new IconAlertDialogHelper.IconItem(info.loadLabel(pm).toString(), icon));
                functions.add(6);
            }
        }

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Integer function = functions.get(which);
                // Non-plugin codes store null in the package array for this slot, so the function
                // and package arrays describe the same choice.
                TPConfig.tapMenuButtonFunctions[index] = function;

                if (function == 6) {
                    int twiccaIndex = which - twiccaPluginStartIndex;
                    // ツイッカープラグイン設定
                    ResolveInfo info = mResolveInfoList.get(twiccaIndex);
                    TPConfig.tapMenuButtonTwiccaPluginPackageNames[index] = info.activityInfo.applicationInfo.packageName;
                } else {
                    TPConfig.tapMenuButtonTwiccaPluginPackageNames[index] = null;
                }

                // 保存＋反映
                TPConfig.save(mFragment.getActivity());
                setupBottomShortcutButtons();
            }
        };

        alDialog.setAdapter(IconAlertDialogHelper.createAdapter(activity, items, null), onClickListener);
        alDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // ボタンの表示を戻すためリロードする
                setupBottomShortcutButtons();
            }
        });

        AlertDialogWrapper dlg = alDialog.create();

        dlg.show();
    }

    /**
     * Swaps the function code and the package name together, so each slot's plugin name stays with
     * its code.
     */
    private void tapMenuConfig_swapFunctionButton(int index1, int index2) {
        int temp = TPConfig.tapMenuButtonFunctions[index1];
        String tempPackage = TPConfig.tapMenuButtonTwiccaPluginPackageNames[index1];

        TPConfig.tapMenuButtonFunctions[index1] = TPConfig.tapMenuButtonFunctions[index2];
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[index1] = TPConfig.tapMenuButtonTwiccaPluginPackageNames[index2];

        TPConfig.tapMenuButtonFunctions[index2] = temp;
        TPConfig.tapMenuButtonTwiccaPluginPackageNames[index2] = tempPackage;
    }

    /**
     * Builds the main menu in a fixed order: reply; retweet and quote; favorite; conversation;
     * optional search-around; retweeter and favoriter lists; user items; list and block removal;
     * media; hashtags; design import; delete; browser; official app; colour label; share; copy;
     * translate. The plugin rows arrive later at the end. data drives retweet state,
     * reply-to-retweeter, unretweet and favorite changes; status drives the favorited flag,
     * conversation, favorite count, URL entities and most other actions.
     */
    public void show(final Status data, final Status status, final User user) {
        // Records named laps between the build steps of this method.
        LapTimer lapTimer = new LapTimer();
        final Activity activity = mFragment.getActivity();

        // Holds the passed user's screen name, or stays empty when user is null; it labels the
        // header and the first reply row.
        String tabAccountScreenName = "";
        if (user != null) {
            tabAccountScreenName = user.getScreenName();
        }

        AlertDialogWrapper.BuilderWrapper alDialog = new AlertDialogWrapper.BuilderWrapper(activity);

        // レイアウトの取得
        lapTimer.addLap("before inflate");
        LayoutInflater inflater = (LayoutInflater) mFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.dialog_timeline_click_menu, null);
        lapTimer.addLap("inflated");

        // タイトルエリアの準備
        _prepareTitleArea(user, activity, tabAccountScreenName, layout);

        boolean isMyTweet = false;
        long tabAccountUserId = mFragment.getTabAccountUserId();
        // Any exception from the id comparison is logged and leaves isMyTweet false, which hides
        // the delete row.
        try {
            if (user != null && user.getId() == tabAccountUserId) {
                isMyTweet = true;
            }
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }

        boolean reTweetedByMe = TPUtil.isRetweetedByMe(data, tabAccountUserId);

        // 返信
        addReplyMenu(data, activity, tabAccountScreenName, tabAccountUserId, reTweetedByMe);

        // RT
        // RT可能かどうか
        int numAccountsForMultipleReTweet = 1;
        // Stays 1 when no account list is returned, which turns off the per-account choosers
        // because they need 2 or more.
        List<TPAccount> accounts = AccountConfig.getAccountsShared(activity);
        if (accounts != null) {
            numAccountsForMultipleReTweet = accounts.size();
        }
        // True only for a present, unprotected user whose tweet the tab account has not already
        // retweeted; it also decides the state of shortcut function 2.
        boolean addUnofficialRetweet = (user != null && !reTweetedByMe && !user.isProtected());
        addRetweetMenu(status, user, activity, isMyTweet, reTweetedByMe, numAccountsForMultipleReTweet, addUnofficialRetweet);

        // お気に入り
        addFavoriteMenu(data, status, activity, numAccountsForMultipleReTweet);

        // 会話
        if (status.getInReplyToStatusId() > 0) {
            items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_show_conversation, EntypoIcon.CHAT, TPConfig.funcColorView));
        } else {
            items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_search_conversation, EntypoIcon.CHAT, TPConfig.funcColorView));
        }
        // The label depends on whether the in-reply-to id is above 0, but both rows map to the
        // same ShowConversation action.
        actions.add(MenuAction.ShowConversation);

        // Skipped for data without a user, and on the MYTWEET pane unless data is a retweet.
        if (data.getUser() != null && (mFragment.mPaneInfo.type != PaneInfo.PaneType.MYTWEET || data.isRetweet())) {
            items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_search_around_tweets, EntypoIcon.SEARCH, TPConfig.funcColorView));
            actions.add(MenuAction.SearchAroundTweets);
        }

        // RTしたユーザを表示
        if (data.getRetweetCount() > 0) {
            items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_show_rt_users, EntypoIcon.RETWEET, TPConfig.funcColorView));
            actions.add(MenuAction.ShowRtUsers);
        }

        // お気に入りに登録しているユーザを表示
        if (status.getFavoriteCount() > 0) {
            items.add(MenuItemFactory.createMenuItem(activity, TPConfig.favOrLike(R.string.menu_show_favorite_users_favorite), TPConfig.getLikeIcon(), TPConfig.getLikeIconColor(TPConfig.funcColorView, true)));
            actions.add(MenuAction.ShowFavoritedUsers);
        }

        // ユーザ関連メニュー
        lapTimer.addLap("before addUserItems");
        // Shared helper that appends user, media and hashtag rows to the same two lists and later
        // gets first chance to handle a tapped row.
        ListItemClickMenuManager m = new ListItemClickMenuManager(mFragment);
        m.addUserItems(activity, items, actions, user, status, data);
        lapTimer.addLap("after addUserItems");

        // このユーザをリストから削除
        if (mFragment.mPaneInfo.type == PaneInfo.PaneType.LIST_MEMBER || (mFragment.mPaneInfo.type == PaneInfo.PaneType.LIST && !data.isRetweet())) {
            // On a list-member pane, or on a list pane for a non-retweet, removal is offered only
            // when the pane has no SCREEN_NAME parameter or that parameter equals the tab
            // account's screen name.
            String screenName = mFragment.mPaneInfo.getParam("SCREEN_NAME");
            if (screenName == null || screenName.equals(mFragment.getTabAccountScreenName())) {
                items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_delete_user_from_list, EntypoIcon.TRASH, TPConfig.funcColorTwitterActionDelete));
                actions.add(MenuAction.DestroyFromList);
            }
        }

        // ブロックユーザから削除
        if (mFragment.mPaneInfo.type == PaneInfo.PaneType.BLOCKS) {
            items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_delete_from_block_list, EntypoIcon.BLOCK, TPConfig.funcColorTwitterActionDelete));
            actions.add(MenuAction.DestroyBlockUser);
        }

        // メディアURL
        m.addURLMediaItems(activity, items, actions, status);

        // hashtag
        m.addHashtagItems(activity, items, actions, status);

        // サイト固有対応
        {
            // デザインのインポート
            URLEntity[] entities = status.getURLEntities();
            // Adds one Import design row per URL entity whose expanded URL starts with the prefix,
            // so two matching links give two rows; both rows run the same import on status.
            for (URLEntity entity : entities) {
                if (entity.getExpandedURL().startsWith("http://design-share.example/d/")) {
                    items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_import_design, iconfont.IconicIcon.DOWNLOAD, TPConfig.funcColorConfig));
                    actions.add(MenuAction.ImportDesign);
                }
            }
        }

        // ツイート削除
        if (isMyTweet) {
            // 自ツイなら削除可能
            items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_remove_tweet, EntypoIcon.TRASH, TPConfig.funcColorTwitterActionDelete));
            actions.add(MenuAction.Delete);
        }

        // ブラウザ
        items.add(MenuItemFactory.createMenuItem(activity, R.string.browser_open_browser_button, EntypoIcon.GLOBE, TPConfig.funcColorShare));
        actions.add(MenuAction.OpenBrowser);

        // 公式アプリで開く
        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_open_with_official_app, FontAwesomeIcon.TWITTER, 0xff1da1f2));
        actions.add(MenuAction.OpenOfficialApp);

        // The colour label row is keyed by the user's id, so it needs a non-null user.
        if (user != null) {
            // カラーラベル
            items.add(mFragment.createColorLabelItem(user.getId()));
            actions.add(MenuAction.SetColorLabel);
        }

        // シェア
        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_share_tweet, EntypoIcon.SHARE, TPConfig.funcColorShare));
        actions.add(MenuAction.Share);

        // コピー
        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_copy, FontAwesomeIcon.COPY, TPConfig.funcColorConfig));
        actions.add(MenuAction.Copy);

        // 翻訳
        items.add(MenuItemFactory.createTranslateMenuItem(activity));
        actions.add(MenuAction.Translate);

        // ツイッカープラグインのメニューを準備する
        final int finalTwiccaPluginStartIndex = prepareTwiccaPluginMenu(data, status, user, activity, layout, addUnofficialRetweet);

        //----------
        // メニューの動作設定
        //----------
        // メニュー選択に対する実処理を登録
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.infoWithCaller("onClick[" + which + "]");
                // The menu is closed first, then ListItemClickMenuManager may handle the action;
                // the switch below runs only when treatMenu returns false.
                MenuAction action = actions.get(which);
                mFragment.safeCloseCurrentDialog();

                // 共通メニューで処理済みなら終了
                if (!m.treatMenu(status, action, which)) {
                    switch (action) {
                        case ReplyToRTUser:
                            new ReplyUseCase(mFragment).replyToRetweetUser(data);
                            break;
                        case Reply:
                            new ReplyUseCase(mFragment).replyAll(status, user);
                            break;
                        case Retweet:
                            // 公式リツイートを追加
                            new RetweetUseCase(mFragment).retweet(status);
                            break;
                        case RemoveRetweet:
                            new RetweetUseCase(mFragment).removeRetweet(data);
                            break;
                        case QUOTE_TWEET:
                            QuoteUnofficialRTUseCase quote = new QuoteUnofficialRTUseCase(mFragment);
                            quote.quoteTweetOrUnofficialRetweet(status, user);
                            break;
                        case AddFavorite:
                            new FavoriteUseCase(mFragment).addFavorite(data);
                            break;
                        case RemoveFavorite:
                            new FavoriteUseCase(mFragment).removeFavorite(data);
                            break;
                        case AddToList:
                            new ListUseCase(mFragment).addToList(user);
                            break;
                        case DestroyFromList:
                            new ListUseCase(mFragment).confirmDestroyFromList(user);
                            break;
                        case OpenBrowser:
                            new BrowserUseCase(mFragment).openStatusByBrowser(status);
                            break;
                        case OpenOfficialApp:
                            new OpenOfficialAppUseCase(mFragment).openTwitterAppWithConfirm(status);
                            break;
                        case Share:
                            new ShareTweetUseCase(mFragment).share(status);
                            break;
                        case Delete:
                            DeleteTweetUseCase dt = new DeleteTweetUseCase(mFragment);
                            dt.deleteTweet(status);
                            break;
                        case ShowConversation:
                            new ShowConversationUseCase(mFragment).showConversation(status);
                            break;
                        case ShowRtUsers:
                            new RetweetUseCase(mFragment).showRtUsers(status);
                            break;
                        case ShowFavoritedUsers:
                            new FavoriteUseCase(mFragment).showFavoritedUsersWithConfirm(status);
                            break;
                        case ImportDesign:
                            new ImportDesignUseCase(mFragment.getActivity()).showImportDesignConfirm(status);
                            break;
                        case SearchAroundTweets:
                            // このツイート周辺を検索
                            new SearchAroundTweetsUseCase(mFragment).searchAroundTweets(data.getUser(), data, user);
                            break;
                        case DestroyBlockUser:
                            new BlockUserUseCase(mFragment).confirmDestroyBlock(user);
                            break;
                        case SetColorLabel:
                            new ShowColorLabelSettingUseCase(mFragment.getFennoRiaActivity()).showColorLabelSetting(user);
                            break;
                        case Copy:
                            new SelectCopyContentUseCase(mFragment).selectCopyContent(status, user);
                            break;
                        case TwiccaPlugin: {
                            // Plugin rows start at the index returned before they were appended.
                            // The bounds check skips the launch if the list is null or shorter
                            // than expected.
                            int twiccaIndex = which - finalTwiccaPluginStartIndex;
                            if (mResolveInfoList != null && twiccaIndex < mResolveInfoList.size()) {
                                // ツイッカープラグイン起動
                                ResolveInfo info = mResolveInfoList.get(twiccaIndex);
                                new TwiccaTweetPluginUseCase(mFragment).showTwiccaPlugin(info, user, status);
                            }
                            break;
                        }
                        case Translate:
                            new TranslateUseCase(mFragment).translateWithConfirm(status);
                            break;
                    }
                }
            }
        };
        // The custom layout supplies its own list view, so the builder's adapter is not set. Row
        // taps go from the list view to the same onClickListener with a null dialog, which onClick
        // does not read.
        alDialog.setView(layout);
        mListAdapter = IconAlertDialogHelper.createAdapter(activity, items, onClickListener);
        MyDialogListView listView = (MyDialogListView) layout.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onClickListener.onClick(null, position);
            }
        });
        listView.setAdapter(mListAdapter);
        lapTimer.addLap("after setAdapter");

        // 下段ショートカットボタンの設定
        setupBottomShortcutButtons(layout, data, status, user, addUnofficialRetweet);

        lapTimer.addLap("after setup shortcut buttons");

        //------------------
        // メニューダイアログ表示
        //------------------
        AlertDialogWrapper dlg = alDialog.create();

        // After showing, the list view requests focus and the dialog is handed to the fragment
        // through setCurrentDialog.
        dlg.show();
        listView.requestFocus();

        lapTimer.addLap("after show");

        // ダイアログ保持
        mFragment.setCurrentDialog(dlg);
    }
}
