/*
 * Runs a paged, tabbed screen for a social timeline client, in three startup stages. onCreate
 * builds the window, toolbar and drawer and posts setupDelayed1. That stage reads the intent,
 * fills mPaneInfoList, attaches SectionsPagerAdapter to the ViewPager and selects the first page.
 * The first window focus posts setupDelayed2, which starts auth, streaming and ID loading.
 * mPaneInfoList is the shared state: the pager, side drawer, title, keys and tab jumps all index
 * into it by position, so any edit needs notifyDataSetChanged and a side menu rebuild. For type 0
 * (home) the list is persisted as JSON per user in default SharedPreferences.
 */
package com.fennoria;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ConnectionPool;

import com.fennoria.db.DBConfig;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.debug.Stats;
import com.fennoria.main.AutoCacheDeleteTask;
import com.fennoria.presenter.ShowDebugMenuPresenter;
import com.fennoria.presenter.ShowKeyboardShortCutHelpPresenter;
import com.fennoria.presenter.ShowMainOptionMenuPresenter;
import com.fennoria.presenter.ShowThemeSelectMenuPresenter;
import com.fennoria.presenter.ShowUserSelectDialogPresenter;
import com.fennoria.presenter.ShowcaseViewPresenter;
import com.fennoria.ui.BrowserActivity;
import com.fennoria.ui.LoginActivity;
import com.fennoria.ui.OAuthActivity;
import com.fennoria.ui.PageConfigActivity;
import com.fennoria.ui.compose.ComposeActivityBase;
import com.fennoria.ui.fragments.ConversationTimelineFragment;
import com.fennoria.ui.fragments.FriendTimelineFragment;
import com.fennoria.ui.fragments.ListsTimelineFragment;
import com.fennoria.ui.fragments.MessageThreadFragment;
import com.fennoria.ui.fragments.MessageThreadListFragment;
import com.fennoria.ui.fragments.MessageTimelineFragment;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.ui.fragments.NavigationDrawerFragment;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.ui.fragments.SearchUserTimelineFragment;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.TrendListFragment;
import com.fennoria.ui.view.MyDrawerLayout;
import com.fennoria.usecase.AddHomeTabUseCase;
import com.fennoria.usecase.ImportConfigFromFreeEditionUseCase;
import com.fennoria.usecase.ImportDesignUseCase;
import com.fennoria.usecase.NotificationUseCase;
import com.fennoria.usecase.RealmMigrationUseCase;
import com.fennoria.usecase.UserStreamUseCase;
import com.fennoria.util.AccountListLoadTaskSimple;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.ChromeCustomTabsHelper;
import com.fennoria.util.DeleteAllTabRecordsTaskBase;
import com.fennoria.util.FirebaseAnalyticsCompat;
import com.fennoria.util.FriendFollowerIdsManager;
import com.fennoria.util.NoRetweetsIdsManager;
import com.fennoria.util.OAuthUtil;
import com.fennoria.util.TPUtil;
import com.fennoria.util.Twitter4JUtil;
import com.fennoria.util.TwitterUrlUtil;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import twitter4j.AlternativeHttpClientImpl;
import twitter4j.RateLimitStatus;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.User;
import twitter4j.DirectMessage;

/**
 * Base activity for every pane screen. mFennoRiaType chooses the panes: type 0 is the home screen
 * with the user's saved tabs, and the other types build fixed panes from intent extras. Methods
 * annotated for runtime permissions are called through the generated
 * FennoRiaBasePermissionsDispatcher, so they must not be made private.
 */
@RuntimePermissions
public abstract class FennoRiaBase extends AppCompatActivity {

    /**
     * Handler built with the activity on the main thread. It posts the two delayed setup stages
     * and the short 10 to 500 ms follow-up actions, so those run after the current layout or page
     * change has finished.
     */
    public final Handler mHandler = new Handler();

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them, so each value
     * must stay distinct. The OAuth code makes this activity finish when the auth screen returns,
     * whatever its result code.
     */
    private static final int REQUEST_TWITTER_OAUTH = 1;
    static final int REQUEST_TWEET = 2;

    public static final int REQUEST_SETTINGS = 3;
    public static final int REQUEST_PAGE_CONFIG = 4;
    public static final int REQUEST_TWICCA_TREND = 5;
    public static final int REQUEST_LIST_CREATE = 6;
    public static final int REQUEST_LIST_MEMBER = 7;
    private static final int REQUEST_BROWSER_ACTIVITY = 8;
    protected static final int REQUEST_PLUS1DIALOG = 9;
    private static final int REQUEST_REPLY_ACTIVITY = 10;
    public static final int REQUEST_EXPORT_CONFIG_FROM_FREE_EDITION = 11;
    private static final int REQUEST_DM_ACTIVITY = 12;
    private static final int REQUEST_APPLICATION_DETAILS_SETTINGS = 13;
    private static final int REQUEST_CHROME_CUSTOM_TAB = 14;
    public static final int REQUEST_IMAGE_VIEWER = 15;

    /**
     * Ordered pane descriptors. Index i here is page i of the ViewPager, position i of the adapter
     * and row i of the side menu, so inserting or removing entries shifts all three together.
     */
    public ArrayList<PaneInfo> mPaneInfoList = new ArrayList<>();	// 取得するタイムラインの種類リスト

    /**
     * Stays null until setupDelayed1AfterIntentDataLoaded builds it. Some methods check for null,
     * but getFragment callers such as clearAllFragmentListCache rely on it already existing.
     */
    public SectionsPagerAdapter mSectionsPagerAdapter = null;
    public ViewPager mViewPager  = null;
    private PagerTabStrip mPagerTabStrip = null;
    /**
     * Set true when the pager reports SCROLL_STATE_DRAGGING and false on any other scroll state,
     * so it is only true while a finger is dragging the pages.
     */
    protected boolean mIsViewPagerDragging = false;

    /**
     * Screen type: 0 is the home screen with saved tabs. Other values choose the fixed panes built
     * in _preparePageList. The value comes from the FENNORIA_TYPE extra and is also kept in saved
     * instance state.
     */
    public int mFennoRiaType = 0;

    /**
     * Meaning depends on the type: a screen name, a status id, a search word or a color name.
     * mTargetListId also carries the color id for type 21, not only list ids.
     */
    public String mTargetData = null;
    public long mTargetListId = -1;
    public String mTargetListName = "";
    public long mTargetUserId = -1;

    /**
     * True between onStart and onStop.
     */
    public boolean mIsForeground = false;

    /**
     * Cleared only at the end of setupDelayed2, and only when the consumer key check passes. While
     * it is true, volume-key account switching is ignored.
     */
    private boolean mInitializing = true;

    public MyDrawerLayout mDrawerLayout;
    private NavigationDrawerFragment mDrawerFragment;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mShowAccountsListOnActionBar = false;

    /**
     * Times of the most recent page changes, newest first, trimmed to
     * TAB_PAGE_CHANGED_TIMES_COUNT_MAX entries by doTabPageChangedEvent and read by
     * isFastTabChanging.
     */
    private LinkedList<Long> mTabPageChangedTimes = new LinkedList<>();
    private static final int TAB_PAGE_CHANGED_TIMES_COUNT_MAX = 5;

    /**
     * Set only by jumpToTabPage, so programmatic jumps are tracked but swipes are not.
     */
    private long mLastJumpedTime = 0;

    // ショーケースビュー
    public boolean mEnableShowcaseView = false;

    /**
     * Dialog that safeCloseCurrentDialog dismisses; that method does not reset this field
     * afterwards.
     */
    public AlertDialogWrapper mCurrentDialog = null;

    /**
     * Assigned once per instance from the App-wide counter in onCreate. It only tags log lines, so
     * overlapping instances can be told apart.
     */
    private int mActivitySequenceNumber = -1;

    /**
     * Main account id recorded in onStop and kept across recreation. On the next onStart a
     * different id makes the activity finish; -1 means nothing has been recorded yet.
     */
    private long mLastMainAccountId = -1;

    // Observableの解放用
    protected CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    protected FirebaseAnalyticsCompat mFirebaseAnalytics = new FirebaseAnalyticsCompat();

    /**
     * Receives change-tab broadcasts; registered only for the home type in
     * setupDelayed1AfterIntentDataLoaded and unregistered in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing intent or missing extra gives type 0, which falls to the default branch
            // and moves to the home timeline pane.
            int type = 0;
            if(intent != null) {
                type = intent.getIntExtra("NOTIFICATION_TYPE", 0);
            }
            DebugLog.logDebug("BroadcastReceiver.onReceive, type[" + type + "]");
            switch(type) {
                case 1: {
                    // リプライ
                    App.sForceReloadReplyAfterNextDBLoad = true;
                    // The force-reload flag is set first so the reply data is refetched after its
                    // next database load. The code then runs the same action as tapping the reply
                    // toolbar button.
                    BottomToolbarHelper helper = new BottomToolbarHelper(FennoRiaBase.this);
                    helper.onClickToolbarReplyButton();
                    break;
                }
                case 2: {
                    // DM
                    App.sForceReloadDMAfterNextDBLoad = true;
                    // Same pattern for direct messages: mark for reload, then switch to the DM
                    // thread list pane or open a DM screen.
                    moveToDMTab();
                    break;
                }
                default: {
                    moveToHomePage();
                    break;
                }
            }
        }
    };
    private final IntentFilter mFilter = new IntentFilter("com.fennoria.ACTION_CHANGE_TAB");
    /**
     * Created and bound in setupDelayed1, unbound and nulled in onDestroy. It is null before setup
     * and after destroy, which isEnableChromeCustomTabs and onActivityResult check.
     */
    private ChromeCustomTabsHelper mChromeCustomTabsHelper = null;
    /**
     * Last state requested from showBottomToolbarIfAutoHideMode, used to skip starting an
     * animation toward the state the toolbar is already in.
     */
    private boolean mToolbarShown = true;
    private static final int TOOLBAR_HIDE_ANIM_DURATION = 300;
    /**
     * Guards onWindowFocusChanged so setupDelayed2 is posted only on the first focus of this
     * instance.
     */
    private boolean bFirstWindowFocused = false;

    /**
     * Builds an explicit intent for the FennoRia activity. For non-home types,
     * setupDelayed1AfterIntentDataLoaded copies ACCOUNT_ID into every pane unless it is -1.
     */
    public static Intent createIntent(Context context, int fennoRiaType, long accountId) {
        Intent i = new Intent(context, FennoRia.class);
        i.putExtra("FENNORIA_TYPE", fennoRiaType);
        i.putExtra("ACCOUNT_ID", accountId);
        return i;
    }

    /**
     * Copies type-specific extras into the target fields. For example, type 6 reads TARGET_DATA,
     * LIST_ID and LIST_NAME, while types 0, 10, 14, 15, 17 and 20 keep the defaults. This runs
     * after _restoreInstanceState, so the intent's type wins over the saved one whenever an intent
     * is present.
     */
    private void _loadIntentData() {
        Intent intent = getIntent();

        // FennoRia Type の取得
        if(intent != null) {
            mFennoRiaType = intent.getIntExtra("FENNORIA_TYPE", 0);
            DebugLog.logDebug("FennoRiaType:[" + mFennoRiaType + "]");

            switch(mFennoRiaType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 8:
                case 9:
                case 12:
                case 13:
                case 18:
                    mTargetData = intent.getStringExtra("TARGET_DATA");
                    break;

                case 6:
                    mTargetData = intent.getStringExtra("TARGET_DATA");
                    mTargetListId = intent.getLongExtra("LIST_ID", -1);
                    mTargetListName = intent.getStringExtra("LIST_NAME");
                    break;

                case 16:
                    mTargetData = intent.getStringExtra("SCREEN_NAME");
                    mTargetUserId = intent.getLongExtra("USER_ID", -1);
                    break;

                case 11:
                case 19:
                    mTargetData = intent.getStringExtra("SCREEN_NAME");
                    mTargetListId = intent.getLongExtra("LIST_ID", -1);
                    break;

                case 21:
                    // 表示する色のID
                    mTargetListId = intent.getLongExtra("COLOR_ID", -1);
                    // 表示する色の名前
                    mTargetData = intent.getStringExtra("COLOR_NAME");
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fills mPaneInfoList for the current type. Home loads the user's saved JSON; every other
     * listed type appends fixed panes built from the target fields. An unknown type leaves the
     * list empty.
     */
    private void _preparePageList(SharedPreferences prefs, Intent intent) {
        switch(mFennoRiaType) {
            // ホーム画面
            case 0: {
                // A missing account gives user id 0, so the key becomes "HomePaneinfoJson_0". For
                // user 42 it would be "HomePaneinfoJson_42".
                long userId = prefs.getLong("TwitterUserId", 0);
                String json = prefs.getString("HomePaneinfoJson_" + userId, null);
                if(json == null) {
                    // ユーザIDごとではない状態のものを取得
                    json = prefs.getString("HomePaneinfoJson", null);
                    // Moves a layout stored under the older user-less key to the per-user key and
                    // deletes the old entry, so the migration happens at most once.
                    if(json != null) {
                        // 取得できたらユーザID用のキーで保存し直して、既存のものは削除
                        SharedPreferences.Editor e = prefs.edit();
                        e.putString("HomePaneinfoJson_" + userId, json);
                        e.remove("HomePaneinfoJson");
                        TPUtil.doSharedPreferencesEditorApplyOrCommit(e);
                    }
                }
                if(json != null) {
                    // Only a stored layout goes through migratePaneInfo; the default layout is
                    // built fresh and needs no conversion.
                    PaneInfoFactory.loadFromJson(mPaneInfoList, json);

                    // 変換
                    migratePaneInfo();

                } else {
                    // デフォルトの組み立て
                    PaneInfoFactory.getDefaultHome(mPaneInfoList);
                }
                break;
            }

            // Profile screen: three panes for the target user (profile, their posts and posts
            // addressed to them). setupDelayed1AfterIntentDataLoaded opens index 1 unless
            // SHOW_PROFILE is set.
            case 1: {
                // 各ページ
                {
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.PROFILE);
                    pi.setParam("SCREEN_NAME", mTargetData);
                    mPaneInfoList.add(pi);
                }
                {
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.MYTWEET);
                    pi.setParam("SCREEN_NAME", mTargetData);

                    // 検索対象のツイートID
                    long targetTweetId = -1;
                    // A target status id makes the posts pane search around that status; -1 means
                    // the extra is absent, and then the parameter is not set.
                    if(intent != null) {
                        targetTweetId = intent.getLongExtra("SEARCH_TARGET_STATUS_ID", -1);
                    }
                    if(targetTweetId != -1) {
                        pi.setParam("SEARCH_TARGET_STATUS_ID", String.valueOf(targetTweetId));
                    }

                    mPaneInfoList.add(pi);
                }
                {
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.SEARCH);
                    // The "to:" search operator makes this pane list posts addressed to the target
                    // screen name.
                    pi.setParam("SEARCH_NAME", "to:" + mTargetData);
                    mPaneInfoList.add(pi);
                }
                break;
            }

            case 18: {
                PaneInfo pi = new PaneInfo(PaneInfo.PaneType.QUOTED_TWEETS);
                pi.setParam("SCREEN_NAME", mTargetData);
                mPaneInfoList.add(pi);
                break;
            }

            case 6: {
                PaneInfo pi = new PaneInfo(PaneInfo.PaneType.LIST);
                pi.setParam("LIST_NAME", mTargetListName);
                pi.setParam("LIST_ID", String.valueOf(mTargetListId));
                mPaneInfoList.add(pi);
                break;
            }

            case 8: {
                PaneInfo pi = new PaneInfo(PaneInfo.PaneType.CONVERSATION);
                pi.setParam("STATUS_ID", mTargetData);
                // Pane parameters are strings, so flags are stored as "1" and numeric ids via
                // String.valueOf.
                pi.setParam("AUTO_SEARCH_REPLY_TWEETS", "1");
                mPaneInfoList.add(pi);
                break;
            }

            case 14: {
                // Type 14 is what moveToReplyTab opens when the home screen has no reply pane.
                mPaneInfoList.add(new PaneInfo(PaneInfo.PaneType.REPLY));
                break;
            }

            // Four types share one layout of four user panes (follows, followers, favorites,
            // lists); they differ only in which index setupDelayed1AfterIntentDataLoaded selects
            // first, 0 to 3 in that order.
            case 3:
            case 4:
            case 5:
            case 13: {
                // 各ページ
                {
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.FOLLOW);
                    pi.setParam("SCREEN_NAME", mTargetData);
                    mPaneInfoList.add(pi);
                }
                {
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.FOLLOWER);
                    pi.setParam("SCREEN_NAME", mTargetData);
                    mPaneInfoList.add(pi);
                }
                {
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.FAVORITE);
                    pi.setParam("SCREEN_NAME", mTargetData);
                    mPaneInfoList.add(pi);
                }
                {
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.LISTS);
                    pi.setParam("SCREEN_NAME", mTargetData);
                    mPaneInfoList.add(pi);
                }
                break;
            }

            case 2: {
                PaneInfo pi = new PaneInfo(PaneInfo.PaneType.CONVERSATION);
                pi.setParam("STATUS_ID", mTargetData);
                pi.setParam("TITLE", getString(R.string.pane_name_tweet));
                mPaneInfoList.add(pi);
                break;
            }

            case 7: {
                PaneInfo pi = new PaneInfo(PaneInfo.PaneType.RT_USERS);
                pi.setParam("STATUS_ID", mTargetData);
                mPaneInfoList.add(pi);
                break;
            }

            case 9: {
                PaneInfo pi = new PaneInfo(PaneInfo.PaneType.SEARCH);
                pi.setParam("SEARCH_NAME", mTargetData);
                mPaneInfoList.add(pi);
                break;
            }

            case 12: {
                PaneInfo pi = new PaneInfo(PaneInfo.PaneType.SEARCH_USER);
                pi.setParam("INITIAL_SEARCH_TEXT", mTargetData);
                mPaneInfoList.add(pi);
                break;
            }

            case 10: {
                PaneInfo pi = new PaneInfo(PaneInfo.PaneType.BLOCKS);
                mPaneInfoList.add(pi);
                break;
            }

            case 11: {
                // 各ページ
                {
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.LIST_MEMBER);
                    pi.setParam("SCREEN_NAME", mTargetData);
                    pi.setParam("LIST_ID", String.valueOf(mTargetListId));
                    mPaneInfoList.add(pi);
                }
                break;
            }

            case 15: {
                // 各ページ
                {
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.TREND);
                    mPaneInfoList.add(pi);
                }
                break;
            }

            case 17: {
                // 各ページ
                {
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.LISTS);
                    mPaneInfoList.add(pi);
                }
                break;
            }

            case 19: {
                // 各ページ
                {
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.LIST_SUBSCRIBERS);
                    pi.setParam("SCREEN_NAME", mTargetData);
                    pi.setParam("LIST_ID", String.valueOf(mTargetListId));
                    mPaneInfoList.add(pi);
                }
                break;
            }

            case 16: {
                PaneInfo pi = new PaneInfo(PaneInfo.PaneType.DM_THREAD);
                pi.setParam("SCREEN_NAME", mTargetData);
                // The user id is stored as a decimal string; -1 when the USER_ID extra was
                // missing.
                pi.setParam("USER_ID", "" + mTargetUserId);
                mPaneInfoList.add(pi);
                break;
            }

            case 20: {
                // Type 20 is what moveToDMTab opens when no DM thread list pane exists.
                PaneInfo pi = new PaneInfo(PaneInfo.PaneType.DM_THREAD_LIST);
                mPaneInfoList.add(pi);
                break;
            }

            case 21: {
                // 各ページ
                {
                    // The color id travels in mTargetListId because _loadIntentData stores
                    // COLOR_ID there.
                    PaneInfo pi = new PaneInfo(PaneInfo.PaneType.COLOR_LABEL_MEMBER);
                    pi.setParam("COLOR_ID", String.valueOf(mTargetListId));
                    pi.setParam("COLOR_NAME", mTargetData);
                    mPaneInfoList.add(pi);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Reads the keys written by _saveInstanceState; each default is the current field value, so a
     * missing key leaves the field unchanged.
     */
    private void _restoreInstanceState(Bundle savedInstanceState) {
        // ユーザ切り替え判定用
        mLastMainAccountId = savedInstanceState.getLong("LastMainAccountId", mLastMainAccountId);
        // 画面種別
        mFennoRiaType = savedInstanceState.getInt("FennoRiaType", mFennoRiaType);
    }

    /**
     * Saves only the type and the last main account id; the pager position is added separately by
     * onSaveInstanceState.
     */
    private void _saveInstanceState(Bundle outState) {
        // 画面種別を保存
        outState.putInt("FennoRiaType", mFennoRiaType);

        // ユーザ切り替え判定用に保存
        outState.putLong("LastMainAccountId", mLastMainAccountId);
    }

    private void _setPagerTabStripTextSize() {
        // Tab labels use the list title font size plus 2 sp; updateTabs calls this again so a font
        // size change is picked up.
        mPagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSize.listTitleSize + 2.0f);
    }

    public int getFennoRiaType() {
    	return mFennoRiaType;
    }

	// ----------------------------------------------------------------------------------------
	// ライフサイクルメソッド等
	// ----------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        // For the home screen, refreshPagesForAdd runs for every request code before the switch.
        // Panes that other screens wrote to preferences therefore appear as soon as this screen
        // returns.
        super.onActivityResult(reqCode, resCode, data);

        DebugLog.traceWithCaller("[" + mActivitySequenceNumber + "]: requestCode[" + reqCode + "], resultCode[" + resCode + "]");

        // 追加されたページがあれば反映
        if(mFennoRiaType == 0) {
            refreshPagesForAdd();
        }

        switch (reqCode) {
            case REQUEST_TWITTER_OAUTH: {
                DebugLog.logDebug("FennoRiaBase.onActivityResult: OAuthActivity result");
                DebugLog.logInfo("認証開始したので呼び出し元は終了する");
                // The auth screen was started from here, so this instance ends whatever the
                // result; the auth flow is left to bring up the next screen.
                finish();
                break;
            }

            case REQUEST_TWEET:
                if(resCode == RESULT_OK) {
                    // onDoneCreateTweet is a subclass hook; the optional reload then applies only
                    // when the current fragment is a refreshable timeline.
                    onDoneCreateTweet();

                    // 再表示処理
                    if(TPConfig.refreshTimelineAfterTweet) {
                        doReloadCurrentTimelineFragment();
                    }
                }
                break;

            case REQUEST_TWICCA_TREND: {
                if(resCode == RESULT_OK) {
                    // The returned word may be null when no data came back; moveToSearchPage then
                    // opens the search pane without starting a search.
                    String word = null;
                    if(data != null) {
                        word = data.getStringExtra(Intent.EXTRA_TEXT);
                    }
                    moveToSearchPage(word);
                }
                break;
            }

            case REQUEST_SETTINGS: {
                // 画面再起動
                doRestartFennoRiaActivity();
                break;
            }

            case REQUEST_PLUS1DIALOG: {
                // 画面再起動
                doRestartFennoRiaActivity();
                break;
            }

            case REQUEST_REPLY_ACTIVITY: {
                // リプライの「新着」表示を消す
                setReplyNewButtonVisibility(View.GONE);
                break;
            }

            case REQUEST_PAGE_CONFIG: {
                if(resCode == RESULT_OK) {
                    // ユーザStream停止後に再起動
                    UserStreamManager.stopAsync();
                    doRestartFennoRiaActivity();
                }
                break;
            }

            case REQUEST_LIST_CREATE: {
                if(resCode == RESULT_OK) {
                    // 各ページの覚えているリストキャッシュをクリア
                    clearAllFragmentListCache();

                    // 表示に反映させるためにリロードする
                    ListsTimelineFragment fragment = getCurrentFragmentAs(ListsTimelineFragment.class);
                    if(fragment != null) {
                        DebugLog.logDebug("** onActivityResult: リスト作成完了後のリロード開始");
                        fragment.doReload();
                    }
                }
                break;
            }

            case REQUEST_APPLICATION_DETAILS_SETTINGS: {
                // 許可状態を再取得する
                if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // 設定画面で許可されたのでそのまま続ける
                    new ImportConfigFromFreeEditionUseCase(this).importConfigFromFreeEdition();
                    break;
                }
                // 許可されていないので続行できない
                DebugLog.warnWithCaller("設定画面から戻るも権限がないので続行不可");
                finish();
                break;
            }
            case REQUEST_CHROME_CUSTOM_TAB: {
                if (mChromeCustomTabsHelper != null) {
                    mChromeCustomTabsHelper.onFinishChromeCustomTabs(this, resCode, data);
                }
                break;
            }
            case REQUEST_EXPORT_CONFIG_FROM_FREE_EDITION: {
                if(resCode == RESULT_OK) {
                    // The path comes from the exporting screen; the import goes through the
                    // generated dispatcher so the storage permission is checked or requested
                    // first.
                    String filePath = data.getStringExtra("EXPORT_FILE_PATH");
                    if(filePath != null) {
                        FennoRiaBasePermissionsDispatcher.doImportConfigFromFreeEditionWithPermissionCheck(FennoRiaBase.this, filePath);
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Enforces account limits before starting auth: a subscription allows 5 accounts and the free
     * tier 3, or 4 when debug is on. For example, a free user with 3 accounts gets a toast and no
     * auth. Otherwise the stream is stopped and auth starts.
     */
    public void addAccount(int accountsSize, boolean isOauth1) {
        if(hasSubscription()) { // 個数制限あり/サブスクリプション
            if(accountsSize >= 5) {
                Toast.makeText(this, R.string.over_account_count_in_subscription, Toast.LENGTH_LONG).show();
                return;
            }
        } else { // 個数制限あり/無料
            if(accountsSize >= (DebugFlags.debugEnabled ? 4 : 3)) {
                Toast.makeText(this, R.string.over_account_count_not_subscription, Toast.LENGTH_LONG).show();
                return;
            }
        }

        UserStreamManager.stopAsync();

        startOAuthWithExternalBrowser(isOauth1);
    }

    /**
     * Null disposables are ignored, so callers can pass a subscription result straight through.
     */
    public void addDisposable(Disposable disposable) {
        if (disposable != null) {
            mCompositeDisposable.add(disposable);
        }
    }

    /**
     * リツイートしたユーザの「つぶやき」ページのうち、まだ無いものを追加する
     * @param result リツイートのリスト
     */
    public void addPagesForRetweetedUsers(ResponseList<Status> result) {
        // For each retweet, adds a posts pane for the retweeting user centered on that status.
        // Panes are compared only by MYTWEET type and target status id, so a status already shown
        // is not added twice. The added panes are not saved to preferences.
        DebugLog.traceWithCaller("result[" + result.size() + "]");

        for(Status status : result) {
            // パネル追加
            {
                PaneInfo pi = new PaneInfo(PaneInfo.PaneType.MYTWEET);
                pi.setParam("SCREEN_NAME", status.getUser().getScreenName());
                pi.setParam("SEARCH_TARGET_STATUS_ID", "" + status.getId());
                pi.setParam("SEARCH_AROUND_TWEETS_MODE", "1");

                // キャッシュに保持
                App.sStatusCache.put(status.getId(), status);

                boolean exists = false;
                for(PaneInfo pp : mPaneInfoList) {
                    if(pp.type == PaneInfo.PaneType.MYTWEET
                            && pp.getParamAsLong("SEARCH_TARGET_STATUS_ID", -1) == status.getId()) {
                        exists = true;
                    }
                }

                if(!exists) {
                    mPaneInfoList.add(pi);
                }
            }
        }

        // 全更新
        if(mSectionsPagerAdapter != null) {
        	// The adapter has to be told about the new entries before the pager can show them, and
        	// the side menu is rebuilt to list them too. mDrawerFragment is set in onCreate, so it
        	// is non-null by now.
        	mSectionsPagerAdapter.notifyDataSetChanged();
        }
        mDrawerFragment.setupSideMenu();
    }

    /**
     * 記録済みのDMの先頭IDとの比較
     * @param topDataId
     * @param message
     */
    public void checkDMTopDataId(long topDataId, DirectMessage message) {
        // Compares a newly loaded DM id with the recorded top id. An id at or below it counts as
        // seen, and only the loaded time of the first DM thread list pane is refreshed. A higher
        // id triggers a notification. With a recorded 100, an id of 100 is seen and 101 is new.
        // The stored default of -1 makes any real id new.
        DebugLog.logDebug("checkDMTopDataId[" + topDataId + "][" + App.sDMTopDataId + "]");
        if(topDataId <= App.sDMTopDataId) {
            // 既読

            for(int i=0;i<mPaneInfoList.size();++i) {
                PaneInfo pi = mPaneInfoList.get(i);
                if(pi.type == PaneInfo.PaneType.DM_THREAD_LIST) {
                    // ロード時刻を更新
                    Fragment fragment = mSectionsPagerAdapter.getFragment(i);
                    if(fragment instanceof TimelineFragment) {
                        ((TimelineFragment) fragment).setLastLoadedTime();
                    }
                    break;
                }
            }

        } else {
            // 未読あり

            // 通知ステータスバーに情報を表示する
            showNewDMNotificationIfPrefEnabled(message);
        }
    }

    /**
     * 記録済みのリプライの先頭IDとの比較
     * @param statusId
     * @param sentFirstStatus
     */
    public void checkReplyTopStatusId(long statusId, Status sentFirstStatus) {
        // Same rule as checkDMTopDataId for replies, and it also drives the "new" mark on reply
        // toolbar buttons: hidden when seen, shown when newer.
        DebugLog.logDebug("checkReplyTopStatusId[" + statusId + "][" + App.sReplyTopStatusId + "]");
        if(statusId <= App.sReplyTopStatusId) {
            // 既読

            // リプライボタンの「新着」表示を消す
            setReplyNewButtonVisibility(View.GONE);

            for(int i=0;i<mPaneInfoList.size();++i) {
                PaneInfo pi = mPaneInfoList.get(i);
                if(pi.type == PaneInfo.PaneType.REPLY) {
                    // ロード時刻を更新
                    Fragment fragment = mSectionsPagerAdapter.getFragment(i);
                    if(fragment instanceof TimelineFragment) {
                        ((TimelineFragment) fragment).setLastLoadedTime();
                    }
                    break;
                }
            }

        } else {
            // 未読あり

            // リプライボタンに「新着」を表示する
            setReplyNewButtonVisibility(View.VISIBLE);

            // 通知ステータスバーに情報を表示する
            showNewReplyNotificationIfPrefEnabled(sentFirstStatus);
        }
    }

    /**
     * Drops the cached last-loaded list in every created timeline fragment so each one fetches
     * fresh data on its next load; panes without a fragment are skipped.
     */
    public void clearAllFragmentListCache() {
        for(int i=0;i<mPaneInfoList.size();++i) {
            Fragment fragment = mSectionsPagerAdapter.getFragment(i);
            TimelineFragment tl = null;
            if(fragment instanceof TimelineFragment) {
                tl = (TimelineFragment) fragment;
            }
            if(tl != null) {
                tl.mLastLoadedList = null;
            }
        }
    }

    public void closeSideMenu() {
        DebugLog.traceWithCaller("closeDrawers");
        mDrawerLayout.closeDrawers();
    }

    public void doCancelTask() {
        TimelineFragment fragment = getCurrentFragmentAs(TimelineFragment.class);
        if(fragment != null) {
            fragment.doCancelTask();
        }
    }

    /**
     * Hook for what a back press does when it would leave the screen; onKeyUp routes every such
     * exit through here so subclasses can override it.
     */
    protected void doFinishByBackButton() {
        finish();
    }

    /**
     * Runs only through FennoRiaBasePermissionsDispatcher, which calls it once the storage
     * permission is granted.
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void doImportConfigFromFreeEdition(String filePath) {
        new ImportConfigFromFreeEditionUseCase(this).doImportConfigFromFreeEdition(filePath);
    }

    /**
     * Starts a new instance of the runtime class and finishes this one. The new intent has no
     * extras, so _loadIntentData sets its type to 0 and it comes up as the home screen.
     */
    public void doRestartFennoRiaActivity() {
        Intent intent = new Intent();
        intent.setClass(this, this.getClass());
        startActivity(intent);
        finish();
    }

    /**
     * Returns the visible fragment only if it is of the requested class; null when the pager is
     * not built, the fragment is not created yet or the type differs.
     */
    @Nullable
    public <T> T getCurrentFragmentAs(Class<T> clazz) {
        Fragment fragment = getCurrentFragment();
        if(fragment != null && clazz.isInstance(fragment)) {
            return clazz.cast(fragment);
        } else {
            return null;
        }
    }

    public int getCurrentFragmentIndex() {
        return (mViewPager == null ? -1 : mViewPager.getCurrentItem());
    }

    /**
     * Returns -1 when there is no current pane; callers pass that value on as an account id, for
     * example to createIntent.
     */
    public long getCurrentPaneAccountId() {
        PaneInfo paneInfo = getCurrentPaneInfo();
        return (paneInfo == null ? -1L : paneInfo.getAccountId());
    }

    @Nullable
    public PaneInfo getCurrentPaneInfo() {
        PaneInfo currentPaneInfo = null;
        if(mViewPager != null) {
            int position = mViewPager.getCurrentItem();
            if(position < mPaneInfoList.size()) {
                currentPaneInfo = mPaneInfoList.get(position);
            }
        }
        return currentPaneInfo;
    }

    public PaneInfo.PaneType getCurrentPaneType() {
        PaneInfo paneInfo = getCurrentPaneInfo();
        // PaneType.INVALID stands in for "no pane" so callers can switch on the result without a
        // null check.
        return (paneInfo == null ? PaneInfo.PaneType.INVALID : paneInfo.type);
    }

    public FirebaseAnalyticsCompat getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    public PaneInfo getPaneInfo(int index) {
        // Delegates to ArrayList.get, so an index outside the list throws
        // IndexOutOfBoundsException.
        return mPaneInfoList.get(index);
    }

    public int getPaneInfoSize() {
        return mPaneInfoList.size();
    }

    @Nullable
    public String getSideMenuItemTitle(int index) {
        String title = null;

        if(mPaneInfoList != null && mSectionsPagerAdapter != null) {
            PaneInfo paneInfo = null;
            if(index >= 0 && index < mPaneInfoList.size()) {
                paneInfo = mPaneInfoList.get(index);
            }
            if(paneInfo != null) {
                Fragment fragment = mSectionsPagerAdapter.getFragment(index);
                title = getSideMenuItemTitle(fragment, paneInfo);
            }
        }

        return title;
    }

    /**
     * Appends the unread count when it is positive. A title T with 3 unread becomes "T (3)", and
     * with 0 unread it stays "T".
     */
    private String getSideMenuItemTitle(Fragment fragment, PaneInfo paneInfo) {
        String title = paneInfo.getDefaultPageTitle(getApplicationContext());
        if(fragment != null && fragment instanceof MyFragment) {
            MyFragment mf = (MyFragment) fragment;
            int unreadCount = mf.getUnreadCount();
            if(unreadCount > 0) {
                title += " (" + unreadCount + ")";
            }
        }

        return title;
    }

    /**
     * Returns the index of the first pane flagged as the startup pane, or -1 when no pane has the
     * flag.
     */
    public static int getStartupPaneIndex(ArrayList<PaneInfo> paneInfoList) {
        for(int i=0;i<paneInfoList.size(); ++i) {
            PaneInfo pi = paneInfoList.get(i);
            if(pi.isStartupPane()) {
                return i;
            }
        }
        return -1;
    }

    public abstract boolean hasSubscription();

    abstract boolean isEnableAd();

    public boolean isEnableChromeCustomTabs() {
        // Requires both a modern API level and a live helper, so it is false before setupDelayed1
        // and after onDestroy.
        return TPUtil.isApiLevelModern() && mChromeCustomTabsHelper != null;
    }

    /**
     * タブの高速切替中かどうかの判定
     * @return true:高速切替中
     */
    public boolean isFastTabChanging() {
        // The list is newest first, so get(2) is the third most recent change. If that change was
        // less than 1500 ms ago, the user is flipping quickly. Example: changes at 0, 400 and 900
        // ms, checked at 1000 ms, give 1000 < 1500, so the result is true. Otherwise the check
        // falls back to a recent programmatic jump.
        long currentTime = System.currentTimeMillis();

        boolean result;
        // 連続切替判定
        if(mTabPageChangedTimes.size() >= 3 && currentTime - mTabPageChangedTimes.get(2) < 1500) {
            DebugLog.traceWithCaller("連続切替中 [" + (currentTime - mTabPageChangedTimes.get(2)) + "ms]");
            result = true;
        } else {
            result = isTabJumpedRecently();
        }
        return result;
    }

    public boolean isTabJumpedRecently() {
        long currentTime = System.currentTimeMillis();
        // ジャンプ判定
        boolean result;
        // Any jumpToTabPage call within the last 1500 ms counts; the pane title is read only for
        // the log line.
        if(currentTime - mLastJumpedTime < 1500) {
            String screenName = "";
            MyFragment current = getCurrentFragmentAs(MyFragment.class);
            if(current != null) {
                screenName = current.getPaneTitle();
            }
            DebugLog.traceWithCaller("タブジャンプ [" + (currentTime - mLastJumpedTime) + "ms][" + screenName + "]");
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public boolean isViewPagerDragging() {
        return mIsViewPagerDragging;
    }

    public void jumpToTabPage(int index) {
        if(mViewPager != null) {
            // The jump time is recorded only when a pager exists. Volume-key tab moves, back
            // navigation and delayed jumps all go through here and so count as jumps.
            mViewPager.setCurrentItem(index);

            mLastJumpedTime = System.currentTimeMillis();
        }
    }

    /**
     * フォロー・フォロワーのID一覧をロードする
     */
    public void loadFriendFollowerIds(boolean forceReload) {
        // Skipped when no account is signed in (user id 0), and also when IDs are already loaded
        // unless forceReload is set. This keeps a return to the screen from refetching.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long userId = pref.getLong("TwitterUserId", 0);
        if(userId > 0) {
            DebugLog.logDebug("loadFriendFollowerIds: forceReload[" + forceReload + "]");

            FriendFollowerIdsManager manager = App.getFriendFollowerIdsManagers(userId);
            if(manager.isLoaded() && !forceReload) {
                DebugLog.logDebug("loadFriendFollowerIds: 既にデータがあって強制リロードでないので実行しない(画面復帰時などのため)");
            } else {
                manager.load(this, userId, forceReload, new FriendFollowerIdsManager.OnLoadedListener() {
                    @Override
                    public void onLoaded(boolean completed) {
                        DebugLog.logDebug("loadFriendFollowerIds: onLoaded[" + completed + "]");

                        // Follow state changes how user rows are drawn, so user list panes are
                        // always redrawn. Other panes are redrawn only when the mutual-follow icon
                        // is enabled. An incomplete load redraws nothing.
                        if(completed) {
                            // 更新が必要なタブを更新する
                            switch(getCurrentPaneType()) {

                                // ユーザ一覧系のタブ
                                case FOLLOW:
                                case FOLLOWER:
                                case SEARCH_USER:
                                case BLOCKS:
                                case LIST_MEMBER:
                                case LIST_SUBSCRIBERS:
                                case RT_USERS:
                                    updateAllTabs();
                                    break;

                                default:
                                    if (TPConfig.showMutualIcon) {
                                        // 相互フォローアイコン有効な場合は反映
                                        updateAllTabs();
                                    }
                                    break;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * リツイート非表示ユーザのID一覧をロードする
     */
    public void loadNoRetweetsIds(boolean forceReload) {
        // Same load-once rule as loadFriendFollowerIds, but nothing on screen is refreshed when
        // loading ends.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long userId = pref.getLong("TwitterUserId", 0);
        if(userId > 0) {
            DebugLog.logDebug("loadNoRetweetsIds: forceReload[" + forceReload + "]");

            NoRetweetsIdsManager manager = App.getNoRetweetsIdsManager(userId);
            if(manager.isLoaded() && !forceReload) {
                DebugLog.logDebug("loadNoRetweetsIds: 既にデータがあって強制リロードでないので実行しない(画面復帰時などのため)");
                return;
            } else {
                manager.load(this, userId, forceReload, new NoRetweetsIdsManager.OnLoadedListener() {
                    @Override
                    public void onLoaded(boolean completed) {
                        DebugLog.logDebug("loadNoRetweetsIds: onLoaded[" + completed + "]");
                    }
                });
            }
        }
    }

    public void moveToDMTab() {
        // Only a DM thread list pane with account id -1 matches. Without one, a separate type 20
        // screen opens for the current pane's account.
        boolean bFound = moveToPage(PaneInfo.PaneType.DM_THREAD_LIST, -1);
        if(!bFound) {
            Intent intent = FennoRia.createIntent(this, 20, getCurrentPaneAccountId());
            startActivityForResult(intent, REQUEST_DM_ACTIVITY);
        }
    }

    /**
     * 指定された種別とアカウントのタブページへ移動する
     * @param pageType
     * @param accountId
     * @return 見つかった場合 true
     */
    public boolean moveToPage(PaneInfo.PaneType pageType, long accountId) {
        // Matches on type and exact account id and jumps to the first hit. Passing -1 therefore
        // finds only panes whose account id is -1, not panes bound to a specific account.
        boolean bFound = false;
        for(int i=0;i<mPaneInfoList.size();++i) {
            PaneInfo paneInfo = mPaneInfoList.get(i);
            if(paneInfo.type == pageType) {
                // アカウントチェック
                long paneAccountId = paneInfo.getAccountId();
                if(paneAccountId == accountId) {
                    jumpToTabPage(i);
                    bFound = true;
                    break;
                }
            }
        }
        return bFound;
    }

    private void moveToHomePage() {
        // The home timeline pane is the TIMELINE pane with account -1; if none exists, nothing
        // happens.
        moveToPage(PaneInfo.PaneType.TIMELINE, -1);
    }

    public void moveToProfilePage() {
        moveToPage(PaneInfo.PaneType.PROFILE, -1);
    }

    public void moveToReplyTab() {
        // Opens a type 14 screen with REQUEST_REPLY_ACTIVITY when no reply pane exists, so the
        // reply "new" mark is hidden when that screen returns.
        boolean bFound = moveToPage(PaneInfo.PaneType.REPLY, -1);
        if(!bFound) {
            Intent intent = FennoRia.createIntent(this, 14, getCurrentPaneAccountId());
            startActivityForResult(intent, REQUEST_REPLY_ACTIVITY);
        }
    }

    /**
     * 検索タブへ移動する
     *
     * @param searchWord
     */
    public void moveToSearchPage(String searchWord) {
        // Only the first search pane without a saved SEARCH_NAME is reused; panes holding a saved
        // query are skipped. If there is none, a type 9 screen opens with the word as its query.
        DebugLog.logDebug("moveToSearchPage [" + searchWord + "]");

        // キーワード未指定の「検索」パネルがあるかどうかチェック
        int indexSearch = -1;
        for(int i=0;i<mPaneInfoList.size();++i) {
            PaneInfo paneInfo = mPaneInfoList.get(i);
            if(paneInfo.type == PaneInfo.PaneType.SEARCH
                    && paneInfo.getParam("SEARCH_NAME") == null) {
                indexSearch = i;
                break;
            }
        }

        if(indexSearch != -1) {

            final int pageIndex = indexSearch;
            final String keyword = searchWord;
            // The switch waits 100 ms so it runs after the current event. If the target fragment
            // has not been created by then, getFragment gives null and no search starts.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logDebug("moveToSearchPage [" + pageIndex + "]");

                    mViewPager.setCurrentItem(pageIndex, true);

                    Fragment fragment = mSectionsPagerAdapter.getFragment(pageIndex);
                    if(fragment instanceof SearchTimelineFragment) {
                        SearchTimelineFragment searchFragment = (SearchTimelineFragment) fragment;
                        if(keyword != null) {
                            searchFragment.doStartSearch(keyword);
                        }
                    }
                }
            }, 100);

        } else {
            // 検索画面を新たに開く
            Intent intent = FennoRia.createIntent(this, 9, getCurrentPaneAccountId());
            intent.putExtra("TARGET_DATA", searchWord);
            startActivity(intent);
        }
    }

    public void moveToTweetPage() {
        // On a profile screen (type 1) the posts pane must carry the target's screen name; on
        // other screens only a posts pane without a screen name, meaning the own account,
        // qualifies. With no match, the current account's user page opens instead.
        DebugLog.logDebug("moveToTweetPage");

        // 「つぶやき」パネルがあるかどうかチェック
        int indexMytweet = -1;
        for(int i=0;i<mPaneInfoList.size();++i) {
            PaneInfo paneInfo = mPaneInfoList.get(i);
            if(paneInfo.type == PaneInfo.PaneType.MYTWEET) {

                String screenName = paneInfo.getParam("SCREEN_NAME");
                if(mFennoRiaType == 1) {
                    // プロフィール画面:対象ユーザ名と一致すること
                    if(screenName != null && screenName.equals(mTargetData)) {
                        indexMytweet = i;
                        break;
                    }
                } else {
                    // ホーム画面:自アカウントのタブはユーザ名なし
                    if(screenName == null) {
                        indexMytweet = i;
                        break;
                    }
                }

            }
        }

        if(indexMytweet != -1) {
            // 作成済みのつぶやきペインへ移動
            final int i = indexMytweet;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logDebug("moveToTweetPage [" + i + "]");
                    // Going through jumpToTabPage also records the jump time, so the delayed move
                    // counts as a jump.
                    jumpToTabPage(i);
                }
            }, 100);

        } else {
            // 「自分のつぶやき」ページを開く
            showUser(getCurrentPaneScreenName(), false);
        }
    }

    /**
     * Converts a stored home layout to the current app revision. PaneInfoFactory applies
     * revision-based steps first. Then each old DM pane is replaced by a DM thread list and each
     * sent-DM pane is dropped. The layout is re-saved if anything changed, and the new revision is
     * stored so the steps run once per upgrade.
     */
    private void migratePaneInfo() {
        int oldSize = mPaneInfoList.size();
        int currentRevision = AndroidUtil.getVersionCode(getApplicationContext());
        int lastRevision = TPConfig.getLastRevision(getApplicationContext(), currentRevision);
        DebugLog.logDebug("migratePaneInfo: start: 記録リビジョン[" + lastRevision + "], 現在のリビジョン[" + currentRevision + "]");

        PaneInfoFactory.migrateByRevision(lastRevision, mPaneInfoList);
        // changed starts from a size comparison alone, so factory steps that keep the count the
        // same are not saved here unless a DM or sent-DM pane also triggers a save.
        boolean changed = oldSize != mPaneInfoList.size();

        for(int i=0;i<mPaneInfoList.size();++i) {
            PaneInfo pi = mPaneInfoList.get(i);
            switch(pi.type) {
                case DM: {
                    // 旧DMタブはDMスレッド一覧に置き換える
                    DebugLog.logDebug("migratePaneInfo: DM -> DM_THREAD_LIST");
                    mPaneInfoList.set(i, new PaneInfo(PaneInfo.PaneType.DM_THREAD_LIST));
                    changed = true;
                    break;
                }
                case SENT_DM: {
                    // 送信済みDMタブは削除する
                    DebugLog.logDebug("migratePaneInfo: remove SENT_DM");
                    // Decrementing i after the removal makes the next pass look at the element
                    // that slid into this slot. Example: in [A, SENT_DM, B] at i = 1, B moves to
                    // index 1 and is checked next.
                    mPaneInfoList.remove(i);
                    --i;
                    changed = true;
                    break;
                }
                default:
                    break;
            }
        }

        if(changed) {
            DebugLog.logInfo("migratePaneInfo: 記録リビジョン[" + lastRevision + "], 現在のリビジョン[" + currentRevision
                    + "], n[" + oldSize + "->" + mPaneInfoList.size() + "]");
            // Passing -1 saves under the currently signed-in user's key.
            savePaneInfoList(mPaneInfoList, -1);
        }

        if(lastRevision != currentRevision) {
            TPConfig.saveLastRevision(getApplicationContext(), currentRevision);
        }
    }

    private void myLoadAndReflectTheme() {
        ThemeColor.load(this, TPConfig.theme);
    }

    private void mySetTitle(MyFragment fragment) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        // アカウント名
        if(TPConfig.showAccountOnTitle && !mShowAccountsListOnActionBar) {
            String screenName = getCurrentPaneScreenName();
            if(screenName != null) {
                if(sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append("@").append(screenName);
            }
        }

        // ユーザの名前
        if(TPConfig.showAccountNameOnTitle) {
            String screenName = getCurrentPaneScreenName();
            if(screenName != null) {
                User user = App.sUserCacheByScreenName.get(screenName);
                if(user != null) {
                    String name = user.getName();
                    if(name != null) {
                        if(sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(name);
                    }
                }
            }
        }

        if(sb.length() == 0) {
            sb.append(getString(R.string.title_activity_twit_pane));
        }

        // 未読数
        int unreadCount = fragment.getUnreadCount();
        String unreadText = null;
        // Unread counts go either into a separate view on the right as "[n]" or onto the title as
        // " (n)", never both.
        if(unreadCount > 0) {
            if(TPConfig.showUnreadCountOnRightOfTitle) {
                unreadText = "[" + unreadCount + "]";
            } else {
                sb.append(" (" + unreadCount + ")");
            }
        }

        // 表示モード
        if(PaneInfo.isFirstRTOnlyModeAvailable(fragment.getPaneType()) && fragment instanceof TimelineFragment) {
            // Mode markers are drawn at 80% size and are added only for pane types that support
            // first-retweet-only mode.
            TimelineFragment tl = (TimelineFragment) fragment;
            if(tl.mImageOnlyMode) {
                int start = sb.length();
                sb.append(" [image]");
                sb.setSpan(new RelativeSizeSpan(0.8f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if(tl.mShowFirstRTOnlyMode) {
                int start = sb.length();
                sb.append(" [1RT]");
                sb.setSpan(new RelativeSizeSpan(0.8f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // API残り回数
        if(TPConfig.showRateLimitOnTitle) {
            RateLimitStatus rateLimitStatus = fragment.getLastRateLimitStatus();
            if(rateLimitStatus != null) {
                // Reset time in epoch seconds minus the current epoch seconds. For example, reset
                // at 1000 and now 940 gives 60, so "API: remaining/limit" is shown; a past reset
                // hides the figures because they are stale.
                long resetSec = rateLimitStatus.getResetTimeInSeconds() - System.currentTimeMillis() / 1000;
                DebugLog.logDebug("API reset until:" + resetSec + "sec");
                if(resetSec > 0) {
                    String apiText = "API: " + rateLimitStatus.getRemaining() + "/" + rateLimitStatus.getLimit();
                    int start = sb.length();
                    sb.append("  ").append(apiText);
                    sb.setSpan(new RelativeSizeSpan(0.8f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        // デバッグ情報
        if(DebugFlags.debugEnabled) {
            int start = sb.length();
            // Debug only: shows the HTTP/2 or SPDY pool's idle connection count when one of those
            // protocols is preferred.
            if(AlternativeHttpClientImpl.sPreferSpdy || AlternativeHttpClientImpl.sPreferHttp2) {
                ConnectionPool connectionPool = Twitter4JUtil.getHttp2ConnectionPool(AccountUtil.getTwitterInstance(this));
                if(connectionPool != null) {
                    sb.append(" [S" + connectionPool.idleConnectionCount() + "]");
                }
            }
            // The last request time is shown only within 5000 ms of being recorded.
            if(fragment.mLastTwitterRequestElapsedTime > 0
                    && System.currentTimeMillis() - fragment.mLastTwitterRequestElapsedTimeSavedAt < 5000) {
                sb.append(" " + fragment.mLastTwitterRequestElapsedTime + "ms");
            }
            // The small-text span is applied only if some debug text was actually appended.
            if(sb.length() != start) {
                sb.setSpan(new RelativeSizeSpan(0.8f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        mySetTitleRaw(sb, unreadText);
    }

    protected abstract void mySetAdView();

    /**
     * Relies on the custom view installed by setupActionBarIconAndAccountsSpinner. A null or empty
     * unread text hides the right-hand count view.
     */
    public void mySetTitleRaw(CharSequence title, CharSequence unreadCount) {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            View v = actionBar.getCustomView();
            TextView tv = (TextView) v.findViewById(R.id.alternativeTitle);
            tv.setText(title);

            TextView unreadView = (TextView) v.findViewById(R.id.unreadCount);

            if(unreadCount != null && unreadCount.length() > 0) {
                unreadView.setVisibility(View.VISIBLE);
                unreadView.setText(unreadCount);
            } else {
                unreadView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ActionBar上のストリーミングアイコンを更新する
     */
    public void myUpdateActionBarIcons() {
        // ActionBar
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            LinearLayout linearLayout = (LinearLayout) actionBar.getCustomView();
            if(linearLayout != null) {
                ImageButton lightningImageButton = (ImageButton) linearLayout.findViewById(R.id.lightning);

                // The streaming button exists only on the home screen.
                if(mFennoRiaType != 0) {
                    // ホーム以外の画面ではストリーミングボタンを表示しない
                    lightningImageButton.setVisibility(View.GONE);

                } else {

                    lightningImageButton.setVisibility(View.VISIBLE);

                    // ユーザStreamの状態でアイコン色を変える
                    int color;
                    // Connected uses the configured streaming color, the transitional states share
                    // a fixed color, and disconnected uses a dark or light gray chosen by theme.
                    // The default label sits before DISCONNECTED, so any other status is drawn as
                    // disconnected.
                    switch(UserStreamManager.status) {
                        case CONNECTED:
                            color = TPConfig.funcColorStreaming;
                            break;
                        case CONNECTING:
                        case DISCONNECTING:
                            color = 0xFF009944;
                            break;
                        default:
                        case DISCONNECTED:
                            color = ThemeColor.isLightTheme(TPConfig.theme) ? 0xFF202020 : 0xFFA0A0A0;
                            break;
                    }


                    // 稲妻アイコンを設定
                    lightningImageButton.setImageDrawable(MenuItemFactory.createIcon(this, iconfont.EntypoIcon.FLASH, 24, color));

                    // The accessibility text names the action a tap would take: stop while
                    // connected or in transition, start while disconnected.
                    if(UserStreamManager.status != UserStreamManager.UserStreamStatus.DISCONNECTED) {
                        lightningImageButton.setContentDescription(getString(R.string.menu_stop_userstream));
                    } else {
                        lightningImageButton.setContentDescription(getString(R.string.menu_start_userstream));
                    }
                } // ホーム画面

                // タイムラインのフローティングボタンの状態更新
                TimelineFragment fragment = getCurrentFragmentAs(TimelineFragment.class);
                // The timeline's floating command button also reflects the stream state, so it is
                // refreshed together with the icon.
                if(fragment != null) {
                    fragment.updateFloatingCommandButtonForUserStream();
                }
            }
        }
    }

    // ツールバーのリロードボタンアイコンを更新
    public void myUpdateToolbars() {
        // Shows a pause icon while the current fragment has a job running and a reload icon
        // otherwise, including when no fragment exists.
        MyFragment fragment = getCurrentFragmentAs(MyFragment.class);
        BottomToolbarHelper helper = new BottomToolbarHelper(this);
        if(fragment != null) {
            DebugLog.logDebug("myUpdateToolbars: loading[" + fragment.isCurrentJobRunning() + "]");
            if(fragment.isCurrentJobRunning()) { // 処理中 → 「一時停止」ボタン
                helper.mySetReloadButtonImageDrawable(iconfont.EntypoIcon.PAUS);

            } else { // 処理中でない → 「リロード」ボタン
                helper.mySetReloadButtonImageDrawable(iconfont.FontAwesomeIcon.REFRESH);
            }
        } else {
            DebugLog.logDebug("myUpdateToolbars");
            helper.mySetReloadButtonImageDrawable(iconfont.FontAwesomeIcon.REFRESH);
        }
    }

    public void onClickSideMenu(final int index) {
        // The pager scrolls smoothly only for the first tab; other indexes jump directly, which
        // avoids animating across many pages.
        mViewPager.setCurrentItem(index, (index == 0));     // 先頭タブの場合のみスムーズスクロール
        setPagerTabStripColor(index);

        BottomToolbarHelper helper = new BottomToolbarHelper(this);
        helper.doUpdateToolbarImageDescription();

        // Waits 100 ms for the page change to settle. A search pane then starts its search (null
        // keeps its current text); any other MyFragment is told it became active.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PaneInfo paneInfo = mPaneInfoList.get(index);
                if(paneInfo.type == PaneInfo.PaneType.SEARCH) {
                    // 検索ペインなら検索を開始する
                    Fragment fragment = mSectionsPagerAdapter.getFragment(index);
                    if (fragment instanceof SearchTimelineFragment) {
                        ((SearchTimelineFragment) fragment).doStartSearch(null);
                    }

                } else {
                    Fragment fragment = mSectionsPagerAdapter.getFragment(index);
                    if (fragment instanceof MyFragment) {
                        MyFragment myFragment = (MyFragment) fragment;
                        myFragment.onActivatedOnViewPager();
                    }
                }
            }
        }, 100);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// 画面回転時

        super.onConfigurationChanged(newConfig);

        // Re-reads the tab strip and applies the landscape rule that setup uses: hidden in
        // landscape while HideTabBarOnLandscape is on (default true), shown in portrait. The
        // drawer is closed so it is not left half laid out.
        DebugLog.logDebug("FennoRiaBase.onConfigurationChanged[" + mActivitySequenceNumber + "]: ["
                + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "PORTRAIT")
                + "]");

        // ドロワー更新
        mDrawerToggle.onConfigurationChanged(newConfig);
        closeSideMenu();

        // PagerTabStripの再取得
        mPagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("HideTabBarOnLandscape", true)) {
                // 横向きではタブバーを非表示にする
                mPagerTabStrip.setVisibility(View.GONE);
            }
        } else {
            mPagerTabStrip.setVisibility(View.VISIBLE);
        }

    }

	// Creates the Activity.
    @Override
	public void onCreate(final Bundle reviousInstanceState) {
        // write log with sequence number
        if(mActivitySequenceNumber == -1) {
            // The sequence number is assigned only once per instance, from the App-wide counter.
            mActivitySequenceNumber = ++App.sActivitySequenceNumber;
        }
        DebugLog.logDebug("FennoRiaBase.onCreate[" + mActivitySequenceNumber + "]");

        // Logs the time since the previous startup mark, then resets the mark so the following
        // startupseq log lines measure from this point.
        long elapsed = System.currentTimeMillis() - App.sStartedAt;
        App.sStartedAt = System.currentTimeMillis();
        DebugLog.logInfoElapsed("startupseq[{elapsed}ms][" + elapsed + "ms] MainActivity.onCreate() start [" + android.os.Process.myPid() + "]", App.sStartedAt);

        // The theme is applied before super.onCreate and setContentView, as the platform requires
        // for a theme to affect the window's views.
        TPUtil.myInitApplicationConfigForAllView(this);
        TPUtil.mySetThemeWithToolbar(this);
        setRequestedOrientation(TPConfig.screenOrientation);
		super.onCreate(reviousInstanceState);
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] called parent onCreate", App.sStartedAt);

        // 未キャッチ例外
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler(), getApplicationContext()));

        // Views looked up below (toolbar, drawer, root) must exist, so the layout is set before
        // any of them is read.
        setContentView(R.layout.activity_main);
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] setContentView done", App.sStartedAt);

        if(TPConfig.disableHardwareLayer) {
            TPUtil.setViewLayerTypeToSoftware(findViewById(R.id.root));
        }

        // ToolbarをActionBarにする
        Toolbar toolbar1 = (Toolbar) findViewById(R.id.toolbar1);
        if(toolbar1 != null) {
            setSupportActionBar(toolbar1);
        }
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] setSupportActionBar", App.sStartedAt);

        // ツールバースクロール不要の場合は外しておく
        if(toolbar1 != null && !TPConfig.enableAutoHideToolbar) {
            AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) toolbar1.getLayoutParams();
            // Zero scroll flags pin the toolbar, so it no longer hides on scroll when auto-hide is
            // turned off.
            p.setScrollFlags(0);
        }

        // ナビゲーションドロワー
        mDrawerLayout = (MyDrawerLayout) findViewById(R.id.drawerLayout);
        mDrawerFragment =
                (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer_fragment);
        // The toggle ties the drawer to the toolbar's home button; onPostCreate syncs it and
        // onOptionsItemSelected hands it clicks.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,      // ナビゲーションドロワーをセット
                toolbar1,           // Toolbarをセット
                R.string.drawer_open,
                R.string.drawer_close) {
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] ActionBar setup done", App.sStartedAt);

        // Subclasses install or omit their ad view here, before the theme load and the state
        // restore.
        mySetAdView();
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] set ad view done", App.sStartedAt);

        myLoadAndReflectTheme();

        // restore states
        if(reviousInstanceState != null) {
            DebugLog.logDebug("FennoRiaBase.onCreate[" + mActivitySequenceNumber + "]: savedInstanceState[" + reviousInstanceState.size() + "]");
            // Restores the type and last account id only; pane data is rebuilt later from the
            // intent and preferences.
            _restoreInstanceState(reviousInstanceState);
        }

        // ソフトキーボードを常に非表示で開始する
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // タッチモードを抜けたときにViewPagerへフォーカスを移してツールバーを表示する
        {
            // Leaving touch mode happens when the user navigates with keys. Focus then moves to
            // the pager and the toolbar is shown, so keyboard users can reach both.
            ViewGroup root = (RelativeLayout) findViewById(R.id.root);
            ViewTreeObserver observer = root.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnTouchModeChangeListener(new ViewTreeObserver.OnTouchModeChangeListener() {
                    @Override
                    public void onTouchModeChanged(boolean isInTouchMode) {
                        DebugLog.traceWithCaller("isInTouchMode[" + isInTouchMode + "]");
                        if(!isInTouchMode) {
                            if(mViewPager != null) {
                                mViewPager.requestFocus();
                            }
                            showAppBarLayoutToolbar(true);
                        }
                    }
                });
            }
        }

        // 遅延処理
        mHandler.post(new Runnable() {
            // setupDelayed1 is posted rather than called, so onCreate returns quickly. Until it
            // runs, the pager, adapter and pane list are not built.
            @Override
            public void run() {
                setupDelayed1(reviousInstanceState);
            }
        });

        DebugLog.logInfoElapsed("startupseq[{elapsed}ms] MainActivity.onCreate done", App.sStartedAt);
	}

    // Destroys the Activity.
    @Override
    public void onDestroy() {
        DebugLog.logDebug("FennoRiaBase.onDestroy[" + mActivitySequenceNumber + "]");

        // ホーム画面ならホーム数を減らしてレシーバを解除する
        if(mFennoRiaType == 0) {
            --App.sHomeCount;

            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that was never
                // registered. This happens when setup stopped early, for example during a Realm
                // migration, so the exception is logged instead of crashing.
                unregisterReceiver(mReceiver);
            } catch(IllegalArgumentException e) {
                DebugLog.logErrorWithException(e);
            }
        }

        // ChromeCustomTabs のバインドを解除する
        if(mChromeCustomTabsHelper != null) {
            mChromeCustomTabsHelper.unbindCustomTabsService(this);
            mChromeCustomTabsHelper = null;
        }

        // Disposing here, after the clear in onStop, also stops subscriptions added after the last
        // stop.
        mCompositeDisposable.dispose();

        super.onDestroy();
    }

    /**
     * Subclass hook called after a post is created successfully and before the optional timeline
     * reload.
     */
    protected void onDoneCreateTweet() {

    }

    /**
     * ホーム画面の起動時に呼ばれる
     * @param homeCount ホーム起動回数
     */
    protected void onHomeRun(int homeCount) {

    }

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The first BACK down starts tracking so onKeyLongPress can fire, and sets mBackKeyDown so
        // onKeyUp knows a normal press is pending. Returning true stops the default back action at
        // key down.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            int repeatCount = event.getRepeatCount();
            DebugLog.logDebug("onKeyDown: BACK, BackKeyDown[" + mBackKeyDown + "], repeat[" + repeatCount + "]");
            if(repeatCount == 0) {
                // 長押し判定のためにトラッキングする
                event.startTracking();
                mBackKeyDown = true;
            }

        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            // ボリュームキーハンドリング
            int actionType = (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    ? TPConfig.getVolumeKeyUpFunction(this)
                    : TPConfig.getVolumeKeyDownFunction(this);

            // Scroll and tab functions act on key down so holding the key repeats them. Account
            // switching and streaming act on key up, so they fire once. All of them return true,
            // so the system volume does not change.
            switch (actionType) {
                case 0: // アカウント変更(KeyUpで処理)
                case 1: // Streaming ON/OFF(KeyUpで処理)
                    break;

                case 10: // スクロールダウン
                    doScrollDown();
                    break;
                case 11: // スクロールアップ
                    doScrollUp();
                    break;
                case 20: // 次のタブへ
                    doNextTab();
                    break;
                case 21: // 前のタブへ
                    doPrevTab();
                    break;
                default:
                    return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

		return true;
	}

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLog.logDebug("onKeyLongPress: BACK, BackKeyDown[" + mBackKeyDown + "]");

            showTabListDrawer();
            mBackKeyDown = false;

            return true;
        }

        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        DebugLog.traceWithCaller("keyCode[" + keyCode + "]");

        MyFragment fragment = getCurrentFragmentAs(MyFragment.class);
        // The current fragment gets the key first; keys it reports as handled skip every
        // activity-level action.
        if(fragment != null && fragment.onKeyUpCompat(keyCode, event)) {
            // skip
        } else if(keyCode == KeyEvent.KEYCODE_SLASH && event.isShiftPressed()) {
            // Hit Key: ?
            DebugLog.traceWithCaller("? -> show short cut keys");

            ShowKeyboardShortCutHelpPresenter helper = new ShowKeyboardShortCutHelpPresenter(this);
            helper.show();
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            // メニューキー
            new ShowMainOptionMenuPresenter(this).show(findViewById(R.id.menu_button));
        } else if(keyCode == KeyEvent.KEYCODE_DEL || keyCode == KeyEvent.KEYCODE_FORWARD_DEL) {
            // ボトムツールバーとタイムラインのフォーカス切替
            DebugLog.traceWithCaller("DEL");
            // DEL toggles focus between the bottom toolbar and the pager, showing the toolbar
            // first in case it is auto-hidden.
            showBottomToolbarIfAutoHideMode(true);
            View bottomToolbar = findViewById(R.id.bottom_toolbar_wrapper);
            DebugLog.traceWithCaller(" focus on bottom toolbar ? [" + bottomToolbar.hasFocus() + "]");
            if(bottomToolbar.hasFocus() && mViewPager != null) {
                mViewPager.requestFocus();
            } else {
                bottomToolbar.requestFocus();
            }
        } else if(keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLog.traceWithCaller("BACK, BackKeyDown[" + mBackKeyDown + "]");

            // 長押しで処理済みの場合は何もしない
            if(!mBackKeyDown) {
                // 何もしない
            } else {
                mBackKeyDown = false;	// reset

                // Before the pager is built there is no tab to go back to, so BACK just closes the
                // screen.
                if(mViewPager == null || mPaneInfoList == null) {
                    finish();
                } else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) { // 閉じる
                    closeSideMenu();
                } else { // BACKキー処理(設定時はホームへ戻る)
                    App.sStartedAt = System.currentTimeMillis();
                    // With back-to-timeline on the home screen, BACK goes to the startup pane, or
                    // to the home timeline if there is no startup pane, and exits only from there.
                    // Example: startup pane 2, current pane 4: the first BACK jumps to 2, the
                    // second finishes.
                    if (TPConfig.useBackToTimeline && mFennoRiaType == 0) {

                        // Back to Home
                        PaneInfo currentPaneInfo = getCurrentPaneInfo();

                        int startupPagePaneIndex = getStartupPaneIndex(mPaneInfoList);
                        if (startupPagePaneIndex != -1) {
                            // 起動時タブがある場合
                            if (currentPaneInfo != null && currentPaneInfo.isStartupPane()) {
                                // 既に起動時タブにいる場合は抜ける
                                doFinishByBackButton();
                            } else {
                                // 起動時タブへ戻る
                                jumpToTabPage(startupPagePaneIndex);
                                showAppBarLayoutToolbar(true);
                            }
                        } else {
                            // 起動時タブなし
                            if (currentPaneInfo != null && currentPaneInfo.isDefaultAccountTimeline()) {
                                // ホーム上の場合は抜ける
                                doFinishByBackButton();
                            } else {
                                // ホームへ戻る
                                moveToHomePage();
                            }
                        }
                    } else {
                        doFinishByBackButton();
                    }
                }
            }
        } else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            // ボリュームキーハンドリング
            int actionType = (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                    ? TPConfig.getVolumeKeyUpFunction(this)
                    : TPConfig.getVolumeKeyDownFunction(this);

            // Account change and streaming toggle happen here on release; the scroll and tab codes
            // were already handled on key down and are only consumed.
            switch (actionType) {
                case 0: // アカウント変更
                    doChangeToNextAccount();
                    break;
                case 1: // Streaming ON/OFF
                    UserStreamUseCase uc = new UserStreamUseCase(this);
                    uc.switchUserStream();
                    break;

                case 10: // スクロールダウン(KeyDown Only)
                case 11: // スクロールアップ(KeyDown Only)
                case 20: // 次のタブへ(KeyDown Only)
                case 21: // 前のタブへ(KeyDown Only)
                    break;
                default:
                    return super.onKeyUp(keyCode, event);
            }
        } else {
            return super.onKeyUp(keyCode, event);
        }

        return true;
    }

    /**
     * Set on the first BACK key down and cleared by a long press or by the handled key up.
     */
    private boolean mBackKeyDown = false;

    /**
     * Switches to the account after the current one, wrapping to the first. With [a, b, c] and
     * current c, currentI is 2 and nextI 3, which wraps to 0, giving a. If the current name is not
     * found, currentI ends at the list size and nextI also wraps to 0.
     */
    private void doChangeToNextAccount() {
        DebugLog.logDebug("doChangeToNextAccount, initializing[" + mInitializing + "]");

        SharedPreferences pref = TPConfig.getSharedPreferences(this);
        String currentScreenName = pref.getString("TwitterScreenName", "");
        List<TPAccount> accounts = AccountConfig.getAccountsShared(this);
        // Needs at least two accounts to have somewhere to switch to.
        if(accounts.size() <= 1) {
            DebugLog.logError("アカウント数が少なすぎます[" + accounts.size() + "]");
            return;
        }

        // Ignored until setupDelayed2 finishes, so a restart is not triggered while setup is still
        // in progress.
        if(mInitializing) {
            DebugLog.logWarn("doChangeToNextAccount: 初期化中なので無視します");
            return;
        }

        int currentI = 0;
        for(TPAccount account : accounts) {
            if(account.screenName.equals(currentScreenName)) {
                break;
            }
            ++currentI;
        }
        int nextI = currentI + 1;
        if(nextI >= accounts.size()) {
            nextI = 0;
        }
        TPAccount nextAccount = accounts.get(nextI);

        String changeMessage = getString(R.string.changing_account_to, nextAccount.screenName);
        DebugLog.logDebug("doChangeToNextAccount: [" + changeMessage + "]");
        Toast.makeText(this, changeMessage, Toast.LENGTH_SHORT).show();

        // 切り替え処理
        rebootAfterChangeAccount(nextAccount);

        DebugLog.logDebug("doChangeToNextAccount: done, new account[" + nextAccount.screenName + "]");
    }

    private void doNextTab() {
        // Wraps past the last pane to the first. With 5 panes, index 4 goes to 0. doPrevTab wraps
        // 0 to index 4 the same way.
        int i = mViewPager.getCurrentItem();
        ++i;
        if(i >= mPaneInfoList.size()) {
            // 最初に戻る
            i = 0;
        }

        jumpToTabPage(i);
    }

    private void doPrevTab() {
        int i = mViewPager.getCurrentItem();
        --i;
        if(i < 0) {
            // 最後に飛ぶ
            i = mPaneInfoList.size() - 1;
        }
        jumpToTabPage(i);
    }

    /**
     * Reloads only when the current fragment is a timeline that reports it can refresh after a
     * post.
     */
    private void doReloadCurrentTimelineFragment() {
        TimelineFragment timelineFragment = getCurrentFragmentAs(TimelineFragment.class);
        if(timelineFragment != null && timelineFragment.isRefreshableAfterTweet()) {
            // 投稿完了後のリロード
            DebugLog.logDebug("** onActivityResult: 投稿後のリロード開始");
            timelineFragment.doReload();
        }
    }

    private void doScrollDown() {
        TimelineFragment fragment = getCurrentFragmentAs(TimelineFragment.class);
        if(fragment != null) {
            fragment.doScrollDown();
        }
    }

    private void doScrollUp() {
        TimelineFragment fragment = getCurrentFragmentAs(TimelineFragment.class);
        if(fragment != null) {
            fragment.doScrollUp();
        }
    }

    /**
     * Runs once per real page change from onPageSelected. It records the change time, updates
     * title and toolbar, hides the keyboard, colors the tab indicator, shows the bottom toolbar
     * and refreshes button descriptions.
     */
    private void doTabPageChangedEvent(final int currentItem) {
        Fragment fragment = mSectionsPagerAdapter.getFragment(currentItem);

        // タブ切替時刻を記録しておく(高速切替判定用)
        long currentTime = System.currentTimeMillis();
        // Newest first; after addFirst the list can hold 6 entries, so one is removed from the
        // tail to return to TAB_PAGE_CHANGED_TIMES_COUNT_MAX.
        mTabPageChangedTimes.addFirst(currentTime);
        if(mTabPageChangedTimes.size() > TAB_PAGE_CHANGED_TIMES_COUNT_MAX) {
            // 多すぎる分は消しておく
            int n = mTabPageChangedTimes.size() - TAB_PAGE_CHANGED_TIMES_COUNT_MAX;
            for (int j = 0; j < n; ++j) {
                mTabPageChangedTimes.removeLast();
            }
        }

        // Debug line listing how many ms ago each recorded change happened.
        String s = "";
        for(long time : mTabPageChangedTimes) {
            s += (currentTime - time) + " ";
        }
        DebugLog.traceWithCaller(s + (isFastTabChanging() ? "[FAST]" : ""));

        if(fragment instanceof MyFragment) {
            MyFragment myFragment = (MyFragment) fragment;
            myFragment.onActivatedOnViewPager();

            mySetTitle(myFragment);

            // タブに対するボタンの状態を更新する
            myUpdateToolbars();
        }

        // 空の検索タブ以外ではソフトキーボードを隠す
        if(!(fragment instanceof TimelineFragment) || !((TimelineFragment)fragment).isSearchAndEmptyEdit()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TPUtil.hideSoftKeyboard(FennoRiaBase.this, getCurrentFocus());
                }
            }, 200);
        }

        setPagerTabStripColor(currentItem);

        showBottomToolbarIfAutoHideMode(true);

        // ボトムツールバーImage:descriptionの状態を更新
        BottomToolbarHelper bottomToolbarHelper = new BottomToolbarHelper(this);
        bottomToolbarHelper.doUpdateToolbarImageDescription();
    }

    private Fragment getCurrentFragment() {
        Fragment fragment = null;
        // Null until both pager and adapter exist, and also for a page whose fragment has not been
        // created yet.
        if(mViewPager != null && mSectionsPagerAdapter != null) {
            int currentItem = mViewPager.getCurrentItem();
            fragment = mSectionsPagerAdapter.getFragment(currentItem);
        }

        return fragment;
    }

    private String getCurrentPaneScreenName() {
        // Looks up the own screen name for the current pane's account; that account id may be -1
        // when no pane exists.
        return TPConfig.getMyScreenName(this, getCurrentPaneAccountId());
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Drawer Toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after the state restore makes the toggle icon match whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results must be forwarded to the generated dispatcher, or the annotated permission
        // callbacks never run.
        FennoRiaBasePermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        long startedAt = System.currentTimeMillis();

        if(mViewPager != null) {
            // Saved under the key that setupDelayed1AfterIntentDataLoaded reads to restore the
            // page after recreation.
            outState.putInt("view_pager_current_item", mViewPager.getCurrentItem());
        }
        _saveInstanceState(outState);
        DebugLog.logDebugElapsed("FennoRiaBase.onSaveInstanceState[" + mActivitySequenceNumber + "]: done. elapsed[{elapsed}ms]", startedAt);
    }

    @Override
    protected void onStart() {
        // Set before super.onStart so anything started during the start pass already sees the
        // screen as foreground.
        mIsForeground = true;

        super.onStart();

        int tabs = (mPaneInfoList == null ? -1 : mPaneInfoList.size());
        int pagers = (mViewPager == null ? -1 : mViewPager.getChildCount());
        int adapter = (mSectionsPagerAdapter == null ? -1 : mSectionsPagerAdapter.getCount());
        long accountId = AccountUtil.getMainAccountId(this);

        DebugLog.traceElapsed("[" + mActivitySequenceNumber + "]"
                + "[account=" + accountId + "]"
                + "[{elapsed}ms]"
                + "[" + tabs + "tabs][" + pagers + "pagers][adapter=" + adapter
                + "][" + ComposeActivityBase.makeVersionText(this) + "]", App.sStartedAt);

        // アカウントが変わっていたらActivityを破棄する
        if(mLastMainAccountId != -1 && mLastMainAccountId != accountId) {
            DebugLog.traceWithCaller("[" + mActivitySequenceNumber + "]"
                    + "[account=" + accountId + "]"
                    + "[lastAccount=" + mLastMainAccountId + "]"
                    + "=> アカウントが変更されているので終了する");

            finish();	// -----> 終了する

        } else {
            // tabs is 0 until the pane list is built, so the toolbar reset is skipped before
            // setup. Passing false scrolls it in instead of flinging.
            if (tabs > 0) {
                // ツールバーを再表示しておく
                showAppBarLayoutToolbar(false);
            }

            // ツールバー更新
            myUpdateToolbars();
        }
    }

    protected void onStartSetupDelayed2() {

    }

    @Override
    protected void onStop() {
        mIsForeground = false;

        super.onStop();

        int tabs = (mPaneInfoList == null ? -1 : mPaneInfoList.size());
        int pagers = (mViewPager == null ? -1 : mViewPager.getChildCount());
        int adapter = mSectionsPagerAdapter == null ? -1 : mSectionsPagerAdapter.getCount();
        long accountId = AccountUtil.getMainAccountId(this);

        DebugLog.traceElapsed("[" + mActivitySequenceNumber + "]"
                + "[account=" + accountId + "]"
                + "[{elapsed}ms]"
                + "[" + tabs + "tabs][" + pagers + "pagers][adapter=" + adapter + "]", App.sStartedAt);

        // アカウントIDを記録
        mLastMainAccountId = accountId;

        mCompositeDisposable.clear();
    }

    /**
     * Called when a page finishes loading; refreshes the title and unread count and updates the
     * drawer's tab list for the current index.
     */
    public void onFennoRiaPageLoaded() {
        // タイトルと未読数を更新
        MyFragment fragment = getCurrentFragmentAs(MyFragment.class);
        if(fragment != null) {
        	mySetTitle(fragment);

            // サイドメニュー更新
            if(mViewPager != null) {
                int index = mViewPager.getCurrentItem();

                mDrawerFragment.updateTabList(index);
            }
        }
    }

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DebugLog.logDebugElapsed("FennoRiaBase.onWindowFocusChanged["
                + mActivitySequenceNumber + "][{elapsed}ms]"
                + " (hasFocus=" + (hasFocus ? "true" : "false") + ")", App.sStartedAt);
		super.onWindowFocusChanged(hasFocus);

        // 最初のみ呼び出し
        if(!bFirstWindowFocused) {
            bFirstWindowFocused = true;

            // 画面表示後に残りの初期化を行う
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setupDelayed2();
                }
            });

            DebugLog.logInfoElapsed("startupseq[{elapsed}ms] onWindowFocusChanged done", App.sStartedAt);
        }
    }

    /**
     * Returns false for a null URL, for the store app-page prefix and the design link prefix, and
     * for hosts ending in any blocked suffix, so callers fall back to other handling. endsWith
     * also matches subdomains of those hosts. Callers must ensure the helper is not null.
     */
    public boolean openBrowserWithChromeCustomTabs(String url) {
        if (url == null) {
            return false;
        }
        // play
        if(url.startsWith("http://play.google.com/store/apps/details?id=")) return false;
        // デザインURL
        if(url.startsWith("http://app.example/d/")) return false;

        boolean ret = false;
        String hostName = Uri.parse(url).getHost();
        String[] blacklistHost = {"youtube.com", "youtu.be", "instagram.com", "nico.ms", "tl.gd", "twitter.com"};
        for (String blockedHost : blacklistHost) {
            if (hostName != null && hostName.endsWith(blockedHost)) return ret;
        }

        // Launches with REQUEST_CHROME_CUSTOM_TAB so the helper gets the result in
        // onActivityResult.
        mChromeCustomTabsHelper.lunchCustomTabs(this, url, REQUEST_CHROME_CUSTOM_TAB);
        ret = true;
        return ret;
    }

    public void openExternalBrowser(String url) {
        // Tries Custom Tabs only when the setting is on and the helper is live, and falls back to
        // the external browser when that path declines the URL.
        if(TPConfig.useChromeCustomTabs && isEnableChromeCustomTabs()) {
            if(openBrowserWithChromeCustomTabs(url)) {
                // 開けたのでOK
                return;
            }
        }

        TPUtil.openExternalBrowser(this, url);
    }

    public void openInternalBrowser(String title, String url) {
        DebugLog.logDebug("openInternalBrowser: url[" + title + "], browserUrl[" + url + "]");
        Intent intent = BrowserActivity.createIntent(this, title, url);
        // Uses REQUEST_BROWSER_ACTIVITY; onActivityResult has no case for it, so on return only
        // the home pane refresh runs.
        startActivityForResult(intent, REQUEST_BROWSER_ACTIVITY);
    }

    /**
     * Saves the chosen account as current, stops the stream and restarts. The new home instance
     * reads the new TwitterUserId and so loads that user's saved layout.
     */
    public void rebootAfterChangeAccount(TPAccount tpAccount) {
        // アカウントを設定に保存して再起動する
        AccountUtil.saveCurrentAccountToSharedPreferences(this,
                tpAccount.userId,
                tpAccount.screenName,
                tpAccount.token,
                tpAccount.tokenSecret,
                tpAccount.consumerKey);

        // ストリーミング停止
        UserStreamManager.stopAsync();

        doRestartFennoRiaActivity();
    }

    /**
     * Adds panes that exist in the saved layout but not in memory, appended at the end. It runs
     * only when the sizes differ. Example: 5 stored and 4 shown adds the missing pane. With equal
     * sizes nothing happens even if the content differs, and removed panes stay shown.
     */
    public void refreshPagesForAdd() {
        DebugLog.logDebug("refreshPagesForAdd");

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long userId = pref.getLong("TwitterUserId", 0);
        String json = pref.getString("HomePaneinfoJson_" + userId, null);
        if(json != null) {
            // 設定読み込み
            ArrayList<PaneInfo> parsedPaneInfoList = new ArrayList<>();
            PaneInfoFactory.loadFromJson(parsedPaneInfoList, json);

            // サイズが異なれば差分を追加する
            if(parsedPaneInfoList.size() != mPaneInfoList.size()) {
                for(PaneInfo parsedPane : parsedPaneInfoList) {
                    // mPaneInfoList に含まれているかチェック
                    int size = mPaneInfoList.size();
                    int i;
                    for(i=0;i<size;++i) {
                        PaneInfo pp = mPaneInfoList.get(i);
                        if(parsedPane != null && pp != null) {
                            // Matching uses PaneInfo.equals, so a saved pane counts as present
                            // only when an equal one already exists in the list.
                            if(pp.equals(parsedPane)) {
                                break;
                            }
                        }
                    }

                    if(i==size) {
                        // なかったので追加
                        mPaneInfoList.add(parsedPane);
                    }
                }

                // 全更新
            	if(mSectionsPagerAdapter != null) {
                	// New panes need the adapter notified and the side menu rebuilt, just as
                	// addPagesForRetweetedUsers does.
                	mSectionsPagerAdapter.notifyDataSetChanged();
            	}
                mDrawerFragment.setupSideMenu();
            }
        }
    }

    /**
     * [お気に入り]データをお気に入りタブから削除する
     * @param statusId ステータスID
     */
    public void removeFavoriteDataFromFavoriteTab(long statusId) {
        // 「お気に入り」タブを探す
        int index = -1;
        for(int i=0;i<mPaneInfoList.size();++i) {
            PaneInfo paneInfo = mPaneInfoList.get(i);
            if(paneInfo.type == PaneInfo.PaneType.FAVORITE
                    && paneInfo.getParam("SCREEN_NAME") == null) {
                index = i;
                break;
            }
        }

        if(index < 0) {
            DebugLog.logInfo("removeFavoriteDataFromFavoriteTab: 「お気に入り」タブなし");

        } else {
            // リストから削除
            Fragment fragment = mSectionsPagerAdapter.getFragment(index);
            // The in-memory list changes only if that pane's fragment exists; the database row is
            // deleted either way, so the status does not come back on the next load.
            if (fragment instanceof TimelineFragment) {
                TimelineFragment tl = (TimelineFragment) fragment;
                tl.removeStatus(statusId);
                DebugLog.logDebug("removeFavoriteDataFromFavoriteTab: removed status in list");
            }

            // DBから削除
            SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            long userId = s.getLong("TwitterUserId", 0);

            // タブレコード削除
            String tabKey = mPaneInfoList.get(index).getTabKey();

            // Stats counters are raised before and after the database access for debug statistics.
            Stats.sDBAccessingCount += 1;
            SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(this);

            // The tab id is looked up from the user id and the pane's tab key, so each account's
            // favorites tab has its own rows.
            long tabId = MyDatabaseUtil.getTabId(db, userId, tabKey);

            int darkKind = 0;
            long targetStatusId = statusId;
            MyDatabaseUtil.deleteTabRecord(db, tabId, darkKind, targetStatusId);

            Stats.incClosedDBAccessCount();

            DebugLog.logDebug("removeFavoriteDataFromFavoriteTab: removed status in db");
        }
    }

    public void safeCloseCurrentDialog() {
        // close Dialog
        if(mCurrentDialog != null) {
            // Dismisses the dialog but leaves mCurrentDialog set, so a later call dismisses it
            // again.
            mCurrentDialog.dismiss();
        }
    }

    /**
     * タブ内容を保存する
     * @param paneInfoList ペイン情報リスト
     * @param accountId アカウントID(-1 なら現在のアカウント)
     */
    @SuppressLint("CommitPrefEdits")
    public void savePaneInfoList(ArrayList<PaneInfo> paneInfoList, long accountId) {
        // Serializes the whole list and writes it under "HomePaneinfoJson_<userId>". An accountId
        // of -1 means the signed-in user, and 0 if none is stored. _preparePageList and
        // refreshPagesForAdd read the same key.
        String json = PaneInfoFactory.makeJsonText(paneInfoList);

        // JSON保存
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor e = s.edit();
        long userId = accountId;
        if(userId == -1) {
            userId = s.getLong("TwitterUserId", 0);
        }
        e.putString("HomePaneinfoJson_" + userId, json);

        TPUtil.doSharedPreferencesEditorApplyOrCommit(e);

        // タブ設定変更:バックアップ
        TPConfig.setDataChangedBackupManager(this);
    }

    @SuppressLint("CommitPrefEdits")
    public void setDMTopDataId(long topDataId) {
        DebugLog.logDebug("setDMTopDataId[" + topDataId + "][" + App.sDMTopDataId + "]");
        // Stores the newest seen DM id in memory and in preferences. The id key is per user but
        // the loaded-time key is shared. The DM notification is then cleared.
        App.sDMTopDataId = topDataId;

        Context context = this;

        App.sDMTopMessageLoadedTime = System.currentTimeMillis();

        // 設定に保存する
        SharedPreferences s = TPConfig.getSharedPreferences(context);
        if(s != null) {
            SharedPreferences.Editor e = s.edit();
            long userId = s.getLong("TwitterUserId", 0);
            e.putLong("DMTopDataId_" + userId, App.sDMTopDataId);
            e.putLong("DMTopDataLoadedTime", App.sDMTopMessageLoadedTime);
            TPUtil.doSharedPreferencesEditorApplyOrCommit(e);
        }

        // 通知の消去
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(2);	// id:2 = DM
    }

    /**
     * Forces image-only mode on every created posts fragment and pushes it into each adapter's
     * renderer config. Panes whose fragment does not exist yet are left unchanged.
     */
    protected void setImageOnlyModeToAllMytweetFragments() {
        for(int i=0;i<mPaneInfoList.size();++i) {
            PaneInfo pi = mPaneInfoList.get(i);
            if(pi.type == PaneInfo.PaneType.MYTWEET) {
                Fragment fragment = mSectionsPagerAdapter.getFragment(i);
                if(fragment instanceof TimelineFragment) {
                    TimelineFragment tl = (TimelineFragment) fragment;

                    // 画像のみモードに変更
                    tl.mImageOnlyMode = true;

                    if(tl.mAdapter != null) {
                        // アダプタに反映
                        tl.mAdapter.renderer.config.imageOnlyMode = true;
                    	tl.mAdapter.notifyDataSetChanged();
                    }

                    mySetTitle(tl);
                }
            }
        }
    }

    /**
     * ActionBar上のProgressBarの表示・非表示を設定する
     * @param show ProgressBarを表示するかどうか
     */
    public void setMyProgressBarVisibility(boolean show) {
        // Relies on the action bar and its custom view from setupActionBarIconAndAccountsSpinner;
        // before that view is installed this would fail.
        ActionBar actionBar = getSupportActionBar();
        View layout = actionBar.getCustomView();
        ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressbar);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void setPagerTabStripColor(int index) {
        if(mPagerTabStrip != null) {
            // Home panes may carry their own indicator color. 0 means unset and gives the fixed
            // default color, which every non-home screen always uses.
            if(mFennoRiaType == 0 && index < mPaneInfoList.size()) {
                // タブごとの色(未設定ならデフォルト色)
                int color = mPaneInfoList.get(index).getColor();
                mPagerTabStrip.setTabIndicatorColor(color == 0 ? 0xFF9ACD32 : color);
            } else {
                mPagerTabStrip.setTabIndicatorColor(0xFF9ACD32);
            }
        }
    }

    private void setReplyNewButtonVisibility(int visibility) {
        // Seven configurable toolbar slots are matched by index with their "new" mark views. A
        // slot whose function is 4 has its mark toggled; for example, if slot 3 is set to 4,
        // button3new changes.
        int[] functions = {TPConfig.toolbarFunctionButton1, TPConfig.toolbarFunctionButton2, TPConfig.toolbarFunctionButton3,
                TPConfig.toolbarFunctionButton4, TPConfig.toolbarFunctionButton5, TPConfig.toolbarFunctionButton6,
                TPConfig.toolbarFunctionButton7};
        int[] newMarkIds = {R.id.button1new, R.id.button2new, R.id.button3new, R.id.button4new, R.id.button5new,
                R.id.button6new, R.id.button7new};
        for(int i=0;i<7;++i) {
            // リプライ機能のボタンのみ
            if(functions[i] == 4) {
                View v = findViewById(newMarkIds[i]);
                if(v != null) {
                    v.setVisibility(visibility);
                }
            }
        }
    }

    /**
     * 最新のリプライのステータスIDを記録する
     * @param sentStatusId 最新のリプライのステータスID
     */
    @SuppressLint("CommitPrefEdits")
    public void setReplyTopStatusId(long sentStatusId) {
        // Same storage pattern as setDMTopDataId: a per-user id key and a shared loaded-time key.
        // It also hides the reply "new" marks and clears the reply notification.
        DebugLog.logDebug("setReplyTopStatusId[" + sentStatusId + "][" + App.sReplyTopStatusId + "]");
        App.sReplyTopStatusId = sentStatusId;

        Context context = this;

        App.sReplyTopStatusLoadedTime = System.currentTimeMillis();

        // 設定に保存する
        SharedPreferences s = TPConfig.getSharedPreferences(context);
        if(s != null) {
            SharedPreferences.Editor e = s.edit();
            long userId = s.getLong("TwitterUserId", 0);
            e.putLong("ReplyTopStatusId_" + userId, App.sReplyTopStatusId);
            e.putLong("ReplyTopStatusLoadedTime", App.sReplyTopStatusLoadedTime);
            TPUtil.doSharedPreferencesEditorApplyOrCommit(e);
        }

        {
            // 未読表示を消す
            setReplyNewButtonVisibility(View.GONE);

            // 通知の消去
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.cancel(1);	// id:1 = Reply
        }
    }

    /**
     * Inflates the custom action bar view with title, streaming button and account spinner,
     * installs it, then draws the icons. myUpdateActionBarIcons runs last because it reads the
     * view installed just before.
     */
    private void setupActionBarIconAndAccountsSpinner() {
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout customView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.actionbar_custom_item_main_activity, null);

        // タイトル
        final TextView titleView = (TextView) customView.findViewById(R.id.alternativeTitle);
        if(titleView != null) {
            // A tap shows the full title in a toast; a long press opens the theme menu.
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // タイトル全体をトーストで表示
                    CharSequence text = titleView.getText();
                    Toast.makeText(FennoRiaBase.this, text, Toast.LENGTH_LONG).show();
                }
            });
            titleView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ShowThemeSelectMenuPresenter.showThemeSelectMenu(FennoRiaBase.this);
                    return true;
                }
            });
        }

        // ストリーミングボタン
        ((ImageButton) customView.findViewById(R.id.lightning)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While connecting or disconnecting, a tap does nothing. The start toast appears
                // only when switchUserStream reports that it started.
                switch(UserStreamManager.status) {
                    case CONNECTED:
                        DebugLog.logDebug("UserStream停止");
                        new UserStreamUseCase(FennoRiaBase.this).stopUserStream();
                        Toast.makeText(FennoRiaBase.this, R.string.menu_stop_userstream, Toast.LENGTH_SHORT).show();
                        break;
                    case DISCONNECTED:
                        if(new UserStreamUseCase(FennoRiaBase.this).switchUserStream()) {
                            DebugLog.logDebug("UserStream開始");
                            Toast.makeText(FennoRiaBase.this, R.string.menu_start_userstream, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        // アカウント切替スピナー
        final List<TPAccount> accounts = AccountConfig.getAccountsAutoMakeIfNoAccount(this);
        Spinner spinner = (Spinner) customView.findViewById(R.id.accounts_spinner);
        // The spinner appears only on home, only with the account-on-title option, and only with
        // two or more accounts; otherwise it is hidden.
        if(mFennoRiaType == 0 && TPConfig.showAccountOnTitle && accounts.size() >= 2) {
            spinner.setVisibility(View.VISIBLE);

            ArrayList<String> screenNames = new ArrayList<>();
            for(TPAccount account : accounts) {
                screenNames.add("@" + account.screenName);
            }
            spinner.setAdapter(new ArrayAdapter<>(this, R.layout.my_simple_spinner_dropdown_item, screenNames));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Skips the first selection event, which comes from the initial selection rather
                // than the user, so opening the screen does not trigger a restart.
                private boolean mInitializingSpinners = true;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(mInitializingSpinners) {
                        // 初期選択時のイベントは無視する
                        DebugLog.logDebug("AccountSpinner.onItemSelected: skip by initializing [" + position + "]");
                        mInitializingSpinners = false;
                        return;
                    }

                    DebugLog.logDebug("AccountSpinner.onItemSelected: [" + position + "]");
                    if(position >= 0 && position < accounts.size()) {
                        TPAccount account = accounts.get(position);
                        Toast.makeText(FennoRiaBase.this,
                                getString(R.string.changing_account_to, account.screenName), Toast.LENGTH_SHORT).show();

                        SharedPreferences pref = TPConfig.getSharedPreferences(getApplicationContext());
                        // Picking the account that is already current does nothing; any other
                        // account saves and restarts through rebootAfterChangeAccount.
                        if(account.userId == pref.getLong("TwitterUserId", 0)) {
                            DebugLog.logInfo("現在と同じアカウントなので処理不要");
                        } else {
                            rebootAfterChangeAccount(account);
                        }
                    } else {
                        DebugLog.logError("AccountSpinner.onItemSelected: invalid index [" + position + "]");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // 現在のアカウントを選択状態にする
            long userId = TPConfig.getSharedPreferences(getApplicationContext()).getLong("TwitterUserId", 0);
            for(int i=0;i<accounts.size();++i) {
                if(accounts.get(i).userId == userId) {
                    spinner.setSelection(i);
                    break;
                }
            }

            // Tells mySetTitle the account is already visible in the spinner.
            mShowAccountsListOnActionBar = true;
        } else {
            spinner.setVisibility(View.GONE);
        }

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setCustomView(customView, layoutParams);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ThemeColor.actionBarColor));
            actionBar.setElevation((float) getResources().getDimensionPixelSize(R.dimen.elevation));

            myUpdateActionBarIcons();
        }
    }

    /**
     * Activity表示直後に同期的に実行しなくてよい初期化処理
     * @param savedInstanceState savedInstanceState
     */
    @SuppressLint("CommitPrefEdits")
    protected void setupDelayed1(final Bundle savedInstanceState) {
        // First delayed stage: sets the image cache limit and status bar color, reads the intent,
        // binds Custom Tabs and handles Realm recovery. It may stop early while another path
        // finishes the rest.
        long startedAt = System.currentTimeMillis();
        DebugLog.logDebug("setupDelayed1: start ----------------------------------------");
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] MainActivity.setupDelayed1 start", App.sStartedAt);
        {
			// イメージキャッシュ
            int memoryClass = App.sMemoryClass;
            DebugLog.logDebug(" MemoryInfo, size:" + (memoryClass / 8) + "MB (MemoryClass=" + memoryClass + "MB)");
            // Budget is an eighth of the memory class, a further quarter of that on API 10 or
            // lower. Example: a 64 MB class gives 64*1024*1024/8 = 8388608 bytes, or 2097152 bytes
            // on old devices.
            ImageCache.setLimitBytes((Build.VERSION.SDK_INT <= 10) ? (memoryClass * 1024 * 1024 / 8 / 4) : (memoryClass * 1024 * 1024 / 8));
            DebugLog.logDebugElapsed("startupseq[{elapsed}ms] ImageCache setup done", App.sStartedAt);
		}

        TPUtil.setStatusBarColor(getWindow(), ThemeColor.statusBarColor);

        // Intentから画面種別などを取得
        _loadIntentData();
        DebugLog.logDebugElapsed("setupDelayed1: ---------- data loaded [{elapsed}ms]", startedAt);

        // ChromeCustomTab初期化
        mChromeCustomTabsHelper = new ChromeCustomTabsHelper();
        // CustomTabsServiceに接続しておく
        mChromeCustomTabsHelper.bindCustomTabsService(this);

        DebugLog.logDebugElapsed("setupDelayed1: ---------- setup ChromeCustomTabs [{elapsed}ms]", startedAt);

        if(DBConfig.useRawDataStoreRealm) {
            // realmマイグレーション
            boolean waiting = new RealmMigrationUseCase(this).doRealmMigration(savedInstanceState);
            if(waiting) {
                // マイグレーション中なので以降の処理は行わない
                return;
            }
            DebugLog.logDebugElapsed("setupDelayed1: ---------- no realm migration [{elapsed}ms]", startedAt);

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // After a recorded Realm out-of-memory error, the tab records are deleted in the
            // background. The task's onPostExecute turns Realm off and calls
            // setupDelayed1AfterIntentDataLoaded, so this call returns without continuing.
            if(pref.getBoolean("RealmOOMDetected", false)) {
                // Realmのエラーからタブレコードをリセットして復帰する

                getFirebaseAnalytics().selectContent("/error/recovery_from_realm_error");

                // タブレコード削除完了後に setupDelayed1AfterIntentDataLoaded() を呼ぶので以降の処理は行わない
                new DeleteAllTabRecordsAndRunSetupDelayed1AfterTask(this, savedInstanceState).parallelExecute();
                return;
            }
        }

        setupDelayed1AfterIntentDataLoaded(savedInstanceState);
    }

    /**
     * Second half of the first delayed stage. It builds the action bar, registers home-only
     * services, fills the pane list, builds the pager, chooses the first page, styles the tab
     * strip, builds toolbar and drawer, and restores the reply and DM marks and the run count.
     */
    public void setupDelayed1AfterIntentDataLoaded(final Bundle savedInstanceState) {
        long startedAt = System.currentTimeMillis();
        Intent intent = getIntent();
        if(intent != null) {
            Uri uri = intent.getData();
            if(uri != null) {
                String url = uri.toString();
                // A design link opened from outside asks whether to import the design; the rest of
                // setup continues regardless.
                if(url.startsWith("http://app.example/d/")) {
                    // デザインインポート確認
                    ImportDesignUseCase uc = new ImportDesignUseCase(this);
                    uc.showImportDesignConfirm(url);
                }
            }
        }

        // UI関係
        setupActionBarIconAndAccountsSpinner();

        if(mFennoRiaType == 0) {
            // Matched by the decrement and the unregister in onDestroy.
            App.sHomeCount++;

            // ブロードキャストレシーバー登録
            registerReceiver(mReceiver, mFilter);

            // インターバル通知設定
            NotificationUseCase.startOrCancelIntervalNotificationAlarm(this);
        }

        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        _preparePageList(s, intent);
        DebugLog.logDebugElapsed("setupDelayed1X: ---------- page list initialized [{elapsed}ms][type=" + mFennoRiaType + "]", startedAt);
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] page list initialized", App.sStartedAt);

        if(intent != null && mFennoRiaType != 0) {
            // ホーム以外:対象アカウントIDを各ペインに反映する
            long accountId = intent.getLongExtra("ACCOUNT_ID", -1);
            // For non-home screens every pane takes the account from the intent; -1 leaves the
            // panes' own account ids unchanged.
            if(accountId != -1) {
                for(PaneInfo pi : mPaneInfoList) {
                    pi.setAccountId(accountId);
                }
            }
        }
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // タブが変更されたとき
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Starts at -1 so the first selection is always handled; later repeats of the same
            // position are ignored.
            private int mLastCurrentPage = -1;
            @Override
            public void onPageScrollStateChanged(int state) {
                int currentItem = mViewPager.getCurrentItem();
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    DebugLog.logDebug("ViewPager.onPageScrollStateChanged(SCROLL_STATE_SETTLING)[" + currentItem + "][" +
                            (mPaneInfoList.size() > currentItem ? mPaneInfoList.get(currentItem).getDefaultPageTitle(FennoRiaBase.this) : "") + "]");
                }

                // ドラッグ開始・終了
                switch(state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        if(!mIsViewPagerDragging) {
                            String paneName = "";
                            if(mPaneInfoList.size() > currentItem) {
                                paneName = mPaneInfoList.get(currentItem).getDefaultPageTitle(FennoRiaBase.this);
                            }

                            DebugLog.logDebug("ViewPager.onPageScrollStateChanged(SCROLL_STATE_DRAGGING)[" + currentItem + "][" + paneName + "]");
                            App.sPerfLogManager.addEvent("タブ切替開始[" + paneName + "]");
                            mIsViewPagerDragging = true;
                        }
                        break;

                    // Idle and settling (through default) both end a drag, so mIsViewPagerDragging
                    // is true only while the finger is down.
                    case ViewPager.SCROLL_STATE_IDLE:
                    default:
                        mIsViewPagerDragging = false;
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                String paneName = "";
                if(mPaneInfoList.size() > position) {
                    paneName = mPaneInfoList.get(position).getDefaultPageTitle(FennoRiaBase.this);
                }

                // 同じタブが通知された場合は無視する
                if(position != mLastCurrentPage) {
                    DebugLog.logDebug("ViewPager.onPageSelected[" + position + "][" + paneName + "]");
                    App.sPerfLogManager.addEvent("タブ切替完了[" + paneName + "]");
                    doTabPageChangedEvent(position);
                    mLastCurrentPage = position;
                } else {
                    DebugLog.logDebug("ViewPager.onPageSelected[" + position + "][" + paneName + "] 前回と同じタブなので無視");
                }
            }
        });

        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] pager initialized", App.sStartedAt);
        // 前回閲覧していたページがあるなら復元する
        int index = -1;
        if(savedInstanceState != null) {
            // getInt returns 0 when the key is absent, so a saved state without a pager position
            // restores page 0.
            index = savedInstanceState.getInt("view_pager_current_item");
        }
        if(index >= 0 && index < mPaneInfoList.size()) {
            mViewPager.setCurrentItem(index);
            DebugLog.logDebug("FennoRiaBase.setupDelayed1X[" + mActivitySequenceNumber + "]: ページャの初期ページ復元[" + index + "]");

        } else {
            switch(mFennoRiaType) {
                case 0:
                    // ホーム:通知から来た場合は対象タブへ移動
                    int notificationType = (intent == null ? 0 : intent.getIntExtra("NOTIFICATION_TYPE", 0));
                    switch (notificationType) {
                        case 1:
                            App.sForceReloadReplyAfterNextDBLoad = true;
                            moveToReplyTab();
                            break;
                        case 2:
                            App.sForceReloadDMAfterNextDBLoad = true;
                            moveToDMTab();
                            break;
                        default:
                            int startupPagePaneIndex = getStartupPaneIndex(mPaneInfoList);
                            if (startupPagePaneIndex != -1) {
                                mViewPager.setCurrentItem(startupPagePaneIndex);
                            } else {
                                moveToHomePage();
                            }
                            break;
                    }
                    break;

                case 1:
                    // プロフィール画面は「つぶやき」ページをデフォルト表示する
                    if(intent != null && intent.getBooleanExtra("SHOW_PROFILE", false)) {
                        mViewPager.setCurrentItem(0);
                    } else {
                        mViewPager.setCurrentItem(1);
                    }
                    break;

                case 3:
                    mViewPager.setCurrentItem(0);
                    break;

                case 4:
                    mViewPager.setCurrentItem(1);
                    break;

                case 5:
                    mViewPager.setCurrentItem(2);
                    break;

                case 13:
                    mViewPager.setCurrentItem(3);
                    break;
                default:
                    break;
            }
        }
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] pager init page selected", App.sStartedAt);

        // 個別TypeのSetup
        switch(mFennoRiaType) {
            case 1:
                if(intent != null && intent.getBooleanExtra("IMAGE_ONLY_MODE", false)) {
                    DebugLog.logDebug("set ImageOnlyMode");
                    // Waits 500 ms so the pager has time to create the posts fragments; fragments
                    // still missing then are not switched.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setImageOnlyModeToAllMytweetFragments();
                        }
                    }, 500);
                }
                break;
            default:
                break;
        }

        // タブストリップ
        mPagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
        _setPagerTabStripTextSize();
        // Spacing and 30% opacity for side labels set how the strip looks; text size comes from
        // the shared helper so updateTabs can reapply it.
        mPagerTabStrip.setTextSpacing(50);
        mPagerTabStrip.setNonPrimaryAlpha(0.3f);	// transparency
		setPagerTabStripColor(mViewPager.getCurrentItem());
        mPagerTabStrip.setBackgroundColor(ThemeColor.tabColor);

		// 横向きの場合はタブバーを非表示にする
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (s.getBoolean("HideTabBarOnLandscape", true)) {
                mPagerTabStrip.setVisibility(View.GONE);
            }
        }
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] pager customized", App.sStartedAt);

        // Bottom tool bar
        new BottomToolbarHelper(this).setupToolbar();
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] toolbar initialized", App.sStartedAt);

        // サイドメニュー作成
        mDrawerFragment.setupSideMenu();
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] sidemenu initialized", App.sStartedAt);

        // 記録されたデータを復元
        if(mFennoRiaType == 0) {
            long userId = s.getLong("TwitterUserId", 0);

            // Restores the newest seen reply and DM ids for this user; the -1 default makes any
            // loaded id count as new.
            App.sReplyTopStatusId = s.getLong("ReplyTopStatusId_" + userId, -1);
            App.sReplyTopStatusLoadedTime = s.getLong("ReplyTopStatusLoadedTime", 0);

            App.sDMTopDataId = s.getLong("DMTopDataId_" + userId, -1);
            App.sDMTopMessageLoadedTime = s.getLong("DMTopDataLoadedTime", 0);
        }

        // ホーム起動回数
        if(mFennoRiaType == 0) {
            // Counts home launches in HomeRunCount2. The review dialog shows only on run 30
            // exactly, and only when there is no subscription and isEnableAd returns false. The
            // count is saved after onHomeRun.
            int homeRunCount = s.getInt("HomeRunCount2", 0);
            ++homeRunCount;

            // 30回目のみレビューダイアログを表示
            if(hasSubscription()) {
                DebugLog.logDebug("setupDelayed1X: review dialog[" + homeRunCount + "], has subscription");
            } else if(isEnableAd()) {
                DebugLog.logDebug("setupDelayed1X: review dialog[" + homeRunCount + "], no ads");
            } else {
                DebugLog.logDebug("setupDelayed1X: review dialog[" + homeRunCount + "]");
                if(homeRunCount == 30) {
                    showReviewDialog();
                }
            }

            onHomeRun(homeRunCount);

            SharedPreferences.Editor e = s.edit();
            e.putInt("HomeRunCount2", homeRunCount);
            TPUtil.doSharedPreferencesEditorApplyOrCommit(e);
        }

        DebugLog.logDebugElapsed("setupDelayed1X: end ---------------------------------------- [{elapsed}ms]", startedAt);
        DebugLog.logInfoElapsed("startupseq[{elapsed}ms] MainActivity.setupDelayed1X end", App.sStartedAt);
    }

    @SuppressLint("CommitPrefEdits")
    protected void setupDelayed2() {
        long startedAt = System.currentTimeMillis();

        DebugLog.logDebug("setupDelayed2: start ----------------------------------------");
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] MainActivity.setupDelayed2 start", App.sStartedAt);

        onStartSetupDelayed2();

        DebugLog.closeStream();

        DebugLog.logDebugElapsed("setupDelayed2: ---------- deleteBigFiles [{elapsed}ms]", startedAt);

        if(DebugFlags.debugEnabled) {

            // The debug graph button is wired and shown only in debug builds and only when the
            // layout contains it.
            View graphView = findViewById(R.id.debugGraphView);
            if (graphView != null) {
                // デバッグメニューボタン表示
                graphView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ShowDebugMenuPresenter presenter = new ShowDebugMenuPresenter(FennoRiaBase.this);
                        presenter.showDebugMenu();
                    }
                });

                graphView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        ShowDebugMenuPresenter presenter = new ShowDebugMenuPresenter(FennoRiaBase.this);
                        presenter.showDebugModeCancelMenu();
                        return true;
                    }
                });

                graphView.setVisibility(View.VISIBLE);
                graphView.setFocusable(false);	// no need to focus on graph button
            }
        }

        // タブストリップの真ん中をタップするとスクロールまたはリロード
        if(mPagerTabStrip != null) {
            mPagerTabStrip.setOnTouchListener(new View.OnTouchListener() {
                private float mLastDownX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if(action == MotionEvent.ACTION_DOWN) {
                        // ダウンした位置Xを退避
                        mLastDownX = event.getX();
                    } else if(action == MotionEvent.ACTION_UP) {
                        // ダウン・アップ位置がともに中央付近か判定
                        int width = v.getWidth();
                        // The center band is width/8 on each side of the middle. Example: width
                        // 800 gives 300 to 500, and both the down and up X must fall inside for
                        // the current timeline to scroll to top or reload. Returning false lets
                        // the strip still handle the touch.
                        int tolerance = width / 8;
                        float upX = event.getX();
                        if(width / 2 - tolerance <= mLastDownX && mLastDownX <= width / 2 + tolerance
                                        && width / 2 - tolerance <= upX && upX <= width / 2 + tolerance) {

                            int index = mViewPager.getCurrentItem();
                            DebugLog.logDebug(" onTouch: 真ん中タップ[" + upX + "], index[" + index + "]");

                            Fragment fragment = mSectionsPagerAdapter.getFragment(index);
                            if(fragment instanceof TimelineFragment) {
                                ((TimelineFragment) fragment).scrollToTopOrReload();
                            }
                        }
                    }

                    return false;
                }
            });
        }
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] pager tap event set", App.sStartedAt);

        // True when auth or the free-edition migration prompt was started, which blocks the
        // showcase, streaming and ID loading below.
        boolean authRequired = startTwitterAuthIfNeed();
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] auth verified", App.sStartedAt);

        if(mFennoRiaType == 0 && !authRequired) {
            // ホーム画面のみ、認証済み

            // ShowcaseView表示(初回のみ)
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The showcase is shown once; the flag is saved right after.
            if(!pref.getBoolean("ShowcaseViewed", false)) {
                ShowcaseViewPresenter presenter = new ShowcaseViewPresenter(this);
                presenter.show();

                SharedPreferences.Editor e = pref.edit();
                e.putBoolean("ShowcaseViewed", true);
                TPUtil.doSharedPreferencesEditorApplyOrCommit(e);
            }
        }

        {
            // 自動キャッシュ削除(1日1回)
            SharedPreferences pref = TPConfig.getSharedPreferences(this);
            if(pref != null) {
                // The stored time is compared in seconds. Example: never run (0) gives a huge
                // delta, so the cleanup starts; a run 3600 s ago is below 86400 and is skipped.
                long lastAutoCacheDeleteTime = pref.getLong("LastAutoCacheDeleteTime", 0);
                long currentTime = System.currentTimeMillis();

                long delta = (currentTime / 1000) - lastAutoCacheDeleteTime;
                if(delta < 86400) {
                    DebugLog.logInfoElapsed("[{elapsed}ms] auto delete: 自動キャッシュ削除不要 [" + delta + "sec]", currentTime);
                } else {

                    new AutoCacheDeleteTask(this).parallelExecute();

                    DebugLog.logInfoElapsed("[{elapsed}ms] auto delete: 自動キャッシュ削除開始 [" + delta + "sec]", currentTime);
                }
            }
        }

        // With an invalid consumer key only the notice is shown. mInitializing then stays true and
        // no IDs load until the user signs in again.
        if(!authRequired && !OAuthUtil.isValidConsumerKey(this)) {
            // ConsumerKeyが変わったので、注意画面後に認証画面を開く
            DebugLog.logInfo("ConsumerKeyが異なるので注意画面表示後に認証画面表示");
            showConsumerKeyNotice();

        } else {
            // UserStream 自動開始
            if (!authRequired && mFennoRiaType == 0
                    && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("UserStreamAutoStart", false)
                    && UserStreamManager.status == UserStreamManager.UserStreamStatus.DISCONNECTED) {
                DebugLog.logDebug("UserStream自動開始");

                UserStreamUseCase uc = new UserStreamUseCase(this);
                uc.switchUserStream();
            }

            // Load Friend/Follower Ids
            loadFriendFollowerIds(false);

            // Load NoRetweets Ids
            loadNoRetweetsIds(false);

            // IPv4優先にする
            if(TPConfig.preferIPv4) {
                // These system properties affect the whole process and only apply to sockets
                // created after they are set.
                System.setProperty("java.net.preferIPv4Stack", "true");
                System.setProperty("java.net.preferIPv6Addresses", "false");
            }

            // 初期化完了
            mInitializing = false;

            DebugLog.logDebugElapsed("setupDelayed2: end ---------------------------------------- [{elapsed}ms]", startedAt);
            DebugLog.logInfoElapsed("startupseq[{elapsed}ms] MainActivity.setupDelayed2 end", App.sStartedAt);
        }
    }

    /**
     * Asks for an account, then adds the user page or the target list to that account's home. Any
     * other action throws IllegalArgumentException. Nothing happens without a current MyFragment.
     */
    public void showAccountSelectMenuForAction(final MenuAction menuAction) {
        // アカウント選択画面
        MyFragment fragment = getCurrentFragmentAs(MyFragment.class);
        if(fragment == null) {
            return;
        }
        String currentAccountScreenName = fragment.getTabAccountScreenName();

        AccountListLoadTaskSimple task = new AccountListLoadTaskSimple(this, currentAccountScreenName, null, new AccountListLoadTaskSimple.OnAccountSelectedListener() {
            @Override
            public void onSelected(TPAccount account) {
                switch(menuAction) {
                    case AddUserToHome:
                        AddHomeTabUseCase addHomeTabUseCase = new AddHomeTabUseCase(FennoRiaBase.this);
                        addHomeTabUseCase.addUserPageToHome(account.userId);
                        break;
                    case AddUserListToHome:
                        AddHomeTabUseCase addHomeTabUseCase2 = new AddHomeTabUseCase(FennoRiaBase.this);
                        // Uses the list id and name read from the intent, so this action makes
                        // sense on a list screen (type 6).
                        addHomeTabUseCase2.addUserListToHome(mTargetListId, mTargetListName, account.userId);
                        break;
                    default:
                        throw new IllegalArgumentException("invalid action[" + menuAction + "]");
                }
            }
        });
        task.parallelExecute();
    }

    /**
     * AppBarLayoutのToolbarを表示する
     * @param show true:fling で表示, false:スクロールで表示
     */
    public void showAppBarLayoutToolbar(final boolean show) {
        CoordinatorLayout coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);
        AppBarLayout appbar = (AppBarLayout) findViewById(R.id.appbar);
        if(coordinator != null && appbar != null) {
            CoordinatorLayout.LayoutParams clp = (CoordinatorLayout.LayoutParams) appbar.getLayoutParams();
            if (clp != null) {
                AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) clp.getBehavior();
                if (behavior != null) {
                    if (show) {
                        // The toolbar is shown by feeding the AppBarLayout behavior a fake upward
                        // fling of -1000 for an animated show, or a fake -1000 px pre-scroll for
                        // an immediate one.
                        behavior.onNestedFling(coordinator, appbar, null, 0, -1000, true);
                    } else {
                        behavior.onNestedPreScroll(coordinator, appbar, null, 0, -1000, new int[2]);
                    }

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // タイトル更新
                            MyFragment fragment = getCurrentFragmentAs(MyFragment.class);
                            if (fragment != null) {
                                mySetTitle(fragment);
                            }
                        }
                    }, show ? 200 : 10);
                }
            }
        }
    }

    /**
     * Does nothing unless bottom auto-hide is on, or when the requested state is already current.
     * Hiding slides the toolbar down by its own height and fades it. Example: top 1800 and bottom
     * 1920 give a 120 px shift.
     */
    public void showBottomToolbarIfAutoHideMode(boolean show) {
        if(TPConfig.autoHideBottomToolbar) {
            if(mToolbarShown == show) {
                // already same state
                return;
            }

            mToolbarShown = show;
            View bottomBase = findViewById(R.id.bottom_toolbar_wrapper);
            if(show) { // show
                com.nineoldandroids.view.ViewPropertyAnimator.animate(bottomBase).translationY(0.0f).alpha(1.0f)
                        .setInterpolator(new DecelerateInterpolator());
            } else { // hide
                com.nineoldandroids.view.ViewPropertyAnimator.animate(bottomBase).translationY(bottomBase.getBottom() - bottomBase.getTop()).alpha(0.0f)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }
    }

    public void showCampaignMenu() {
    }

    /**
     * The dialog cannot be dismissed without OK, which starts auth on the non-OAuth1 path.
     */
    private void showConsumerKeyNotice() {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
        builder.setTitle(R.string.account_reauth_title);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setMessage(R.string.account_reauth_message);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 再認証
                startOAuthWithExternalBrowser(false);
            }
        });
        builder.setNotCancelable();
        builder.show();
    }

    @OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void showRationaleForExternalStorage(final PermissionRequest request) {
        DebugLog.infoWithCaller("rationale storage permission");

        new AlertDialogWrapper.BuilderWrapper(this)
                .setMessage(R.string.require_storage_permission)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // allow to show permissions dialog
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel the permission request
                        request.cancel();
                    }
                })
                .show();
    }

    @OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void showDeniedForExternalStorage() {
        DebugLog.warnWithCaller("External storage permission denied");
        Toast.makeText(this, "permission denied", Toast.LENGTH_SHORT).show();
        finish();
    }

    @OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void showNeverAskForExternalStorage() {
        DebugLog.warnWithCaller("External storage permission denied (never ask)");
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
        builder.setMessage(R.string.request_to_grant_storage_permission_on_settings);
        builder.setNotCancelable();
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(TPUtil.createApplicationDetailsSettingsOpenIntent(FennoRiaBase.this), REQUEST_APPLICATION_DETAILS_SETTINGS);
            }
        });
        builder.show();
    }

    /**
     * Marks DMs for reload whether or not the notification is shown; ShowDMNotification defaults
     * to true.
     */
    public void showNewDMNotificationIfPrefEnabled(DirectMessage message) {
        // 次のDBロード時にリロード
        App.sForceReloadDMAfterNextDBLoad = true;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean show = sharedPref.getBoolean("ShowDMNotification", true);
        if(show) {
            NotificationUseCase.showNewDMNotification(this, this, message);
        }
    }

    /**
     * Same as the DM version for replies; returns what NotificationUseCase reports, or false when
     * the setting is off.
     */
    public boolean showNewReplyNotificationIfPrefEnabled(Status sentFirstStatus) {
        // 次のDBロード時にリロード
        App.sForceReloadReplyAfterNextDBLoad = true;

        // 通知表示
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean show = sharedPref.getBoolean("ShowReplyNotification", true);
        if(show) {
            return NotificationUseCase.showNewReplyNotification(this, this, sentFirstStatus, false);
        }

        return false;
    }

    /**
     * Works only from a search pane: it offers to install the official client if missing,
     * otherwise opens it with the current search text.
     */
    public void showOfficialAppForSearch() {
        SearchTimelineFragment fragment = getCurrentFragmentAs(SearchTimelineFragment.class);
        if(fragment != null) {
            String searchWord = fragment.getSearchText();

            if (!TPUtil.isOfficialTwitterAppInstalled(this)) {
                // install confirm then install
                TPUtil.confirmTwitterAppInstall(this);
            } else {
                // run Twitter
                TPUtil.openOfficialTwitterApp(this, TwitterUrlUtil.createTwitterSearchUrl(searchWord));
            }
        }
    }

    /**
     * レビュー依頼ダイアログを表示する
     */
    public void showReviewDialog() {
        // "Later" has no listener and only closes; the review button opens the store page for this
        // package through a market URI.
        new AlertDialogWrapper.BuilderWrapper(this)
            .setTitle(R.string.review_dialog_title)
            .setIcon(R.drawable.ic_launcher)
            .setMessage(R.string.review_dialog_message)
            .setPositiveButton(R.string.review_dialog_later_button, null)
            .setNegativeButton(R.string.review_dialog_review_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String url = "market://details?id=" + getPackageName() + "&hl=ja";
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }
            })
            .show();
    }

    /**
     * Home only: opens the color dialog for the pane, then saves the layout and rebuilds the side
     * menu so the new color shows.
     */
    public void showSideMenuLongClickMenu(final int position) {
        if(mFennoRiaType != 0) {
            return;
        }
        if(position >= 0 && position < mPaneInfoList.size()) {
            PageConfigActivity.showTabColorChangeDialog(this, mPaneInfoList.get(position), new Runnable() {
                @Override
                public void run() {
                    if(mFennoRiaType == 0) {
                        savePaneInfoList(mPaneInfoList, -1);
                    }
                    mDrawerFragment.setupSideMenu();
                }
            });
        }
    }

    public void showTabListDrawer() {
        mDrawerLayout.openDrawer(Gravity.START);
    }

	/**
	 * Menu positions 0, 1 and 2 match the order items are added. afterLogic runs after any choice,
	 * including an unmatched one.
	 */
	public void showUrlSubMenu(final String url, final Runnable afterLogic) {
        final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
        List<IconAlertDialogHelper.IconItem> menuItemList = new ArrayList<>();
        menuItemList.add(MenuItemFactory.createMenuItem(this, R.string.config_open_link_with_internal_browser, iconfont.EntypoIcon.GLOBE, TPConfig.funcColorShare));
        menuItemList.add(MenuItemFactory.createMenuItem(this, R.string.browser_open_browser_button, iconfont.EntypoIcon.GLOBE, TPConfig.funcColorShare));
        menuItemList.add(MenuItemFactory.createMenuItem(this, R.string.browser_url_confirm_copy, iconfont.FontAwesomeIcon.COPY, TPConfig.funcColorConfig));
        final FennoRiaBase activity = this;
        builder.setAdapter(IconAlertDialogHelper.createAdapter(this, menuItemList, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case 0: {
                        // Chrome Custom Tabs で開く、開けなければ外部ブラウザで開く
                        if(mChromeCustomTabsHelper != null && openBrowserWithChromeCustomTabs(url)) {
                            break;
                        }
                        TPUtil.openExternalBrowser(activity, url);
                        break;
                    }
                    case 1: {
                        // 外部ブラウザで開く
                        TPUtil.openExternalBrowser(activity, url);
                        break;
                    }
                    case 2: {
                        // コピー
                        TPUtil.setTextToClipboard(activity, url);
                        Toast.makeText(activity, R.string.browser_url_confirm_copied, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default:
                        break;
                }

                if(afterLogic != null) {
                    afterLogic.run();
                }
            }
        });
        AlertDialogWrapper dlg = builder.create();
        dlg.show();
    }

    public void showUser(String screenName, boolean forceOpenProfilePage) {
        // Opens the user through the current pane's account so actions apply to the account that
        // tab belongs to.
        TPUtil.showUser(this, getCurrentPaneAccountId(), screenName, forceOpenProfilePage);
    }

    public void showUserMenu() {
		new ShowUserSelectDialogPresenter().show(this, getCurrentPaneAccountId());
    }

    public void startOAuthWithExternalBrowser(boolean isOauth1) {
        // 認証処理開始
        DebugLog.logInfo("FennoRiaBase: 通常の認証開始[" + isOauth1 + "]");
        // Modern API levels use the in-app login screen unless OAuth1 is requested; otherwise the
        // OAuth screen opens with an external browser. Both use the same request code, so this
        // screen finishes when they return.
        if(TPUtil.isApiLevelModern() && !isOauth1) {
            Intent intent = LoginActivity.createIntent(this);
            startActivityForResult(intent, REQUEST_TWITTER_OAUTH);
        } else {
            Intent intent = OAuthActivity.createIntent(this, true); // 外部ブラウザ起動
            startActivityForResult(intent, REQUEST_TWITTER_OAUTH);
        }
    }

    public void startPageConfigActivity() {
        Intent intent = new Intent(this, PageConfigActivity.class);
        startActivityForResult(intent, REQUEST_PAGE_CONFIG);
    }

    /**
     * 未認証なら認証を開始する
     * @return 認証を開始した場合 true
     */
    private boolean startTwitterAuthIfNeed() {
        // A missing token or screen name means not signed in. A non-free edition with the free
        // package installed first offers to import its settings. Either path returns true so
        // setupDelayed2 skips signed-in-only work.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String token = pref.getString("TwitterToken", null);
        String screenName = pref.getString("TwitterScreenName", null);
        if(token == null || screenName == null) {
            DebugLog.logInfo("FennoRiaBase: 未認証なので認証開始");

            if(!TPUtil.isFennoRiaFreeEdition()) {
                DebugLog.logInfo("FennoRiaBase: free版以外");

                if(TPUtil.isApplicationInstalled(this, "com.fennoria")) {
                    // free版の設定を引き継ぐか確認する
                    DebugLog.logInfo("FennoRiaBase: free版以外でfree版インストール済み");
                    new ImportConfigFromFreeEditionUseCase(this).showMigrationFromFreeEditionConfirmDialog();
                    return true;
                }
            }

            startOAuthWithExternalBrowser(false);
            return true;
        }
        return false;
    }

    /**
     * Toggles first-retweet-only mode on the current timeline, stores it in one shared preference
     * for all tabs, updates the title and reloads so the filter applies.
     */
    public void switchFirstRTOnlyMode() {
        TimelineFragment fragment = getCurrentFragmentAs(TimelineFragment.class);
        if(fragment != null) {
            fragment.mShowFirstRTOnlyMode = !fragment.mShowFirstRTOnlyMode;
            SharedPreferences.Editor x = TPConfig.getSharedPreferences(FennoRiaBase.this).edit();
            x.putBoolean("ShowFirstRTOnlyMode", fragment.mShowFirstRTOnlyMode);
            x.apply();

            // タブタイトルの変更
            mySetTitle(fragment);

            // リロード
            fragment.doReload();
        }
    }

    /**
     * Toggles image-only mode on the current timeline and in its renderer config; the choice is
     * not saved, so it lasts only while the fragment lives.
     */
    public void switchImageOnlyMode() {
        TimelineFragment fragment = getCurrentFragmentAs(TimelineFragment.class);
        if(fragment != null) {
            // 画像表示切替
            fragment.mImageOnlyMode = !fragment.mImageOnlyMode;

            if(fragment.mAdapter != null) {
                fragment.mAdapter.renderer.config.imageOnlyMode = fragment.mImageOnlyMode;

                // 表示に反映
                fragment.mAdapter.notifyDataSetChanged();
            }

            // タブタイトルの変更
            mySetTitle(fragment);
        }
    }

    /**
     * UserStream新着データがあった場合の自動スクロールのON/OFFを切り替える
     */
    public void toggleAutoScrollOnUserStreamNewStatus() {
        // The static setting is flipped and then saved, so the in-memory value and the stored
        // value stay equal.
        SharedPreferences.Editor e = TPConfig.getSharedPreferences(getApplicationContext()).edit();
        TPConfig.autoScrollOnUserStreamNewStatus = !TPConfig.autoScrollOnUserStreamNewStatus;
        e.putBoolean("UserStreamAutoScrollOnNewStatus", TPConfig.autoScrollOnUserStreamNewStatus);
        TPUtil.doSharedPreferencesEditorApplyOrCommit(e);

        myUpdateActionBarIcons();	// ボタン状態更新
    }

    public void updateAllTabs() {
        updateTabs(-1);
    }

    public void updateCurrentTabOnly() {
        // Passes the current index, or -1 (all tabs) when no pager exists yet.
        updateTabs(getCurrentFragmentIndex());
    }

    /**
     * タブの表示を更新する
     * @param targetIndex 更新するタブのインデックス(-1 なら全タブ)
     */
    private void updateTabs(int targetIndex) {
        // Reapplies text size, tells the pager adapter to refresh titles, then redraws the list
        // adapters of timeline and trend fragments. -1 means every index; other fragment types are
        // skipped.
        if(mPagerTabStrip != null) {
            _setPagerTabStripTextSize();
        }

        if(mSectionsPagerAdapter != null) {
            mSectionsPagerAdapter.notifyDataSetChanged();

            for(int i=0;i<mPaneInfoList.size();++i) {
                Fragment fragment = mSectionsPagerAdapter.getFragment(i);
                if(targetIndex == -1 || targetIndex == i) {
                    if(fragment instanceof TimelineFragment) {
                        TimelineFragment tl = (TimelineFragment) fragment;
                        if(tl.mAdapter != null) {
                            tl.mAdapter.notifyDataSetChanged();
                        }
                    }
                    if(fragment instanceof TrendListFragment) {
                        TrendListFragment trend = (TrendListFragment) fragment;
                        if(trend.getMAdapter() != null) {
                            trend.getMAdapter().notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

	// ----------------------------------------------------------------------------------------
	// アダプタ
	// ----------------------------------------------------------------------------------------

	/**
	 * 各タブのFragmentを返すアダプタ
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept because getFragment looks fragments up by tag through this manager.
         */
        private final FragmentManager mFragmentManager;
        /**
         * Maps pager position to the tag of the fragment placed there; filled in instantiateItem.
         */
        private final SparseArray<String> mFragmentTags;

        public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
            mFragmentManager = fm;
            mFragmentTags = new SparseArray<>();
        }

		// ----------------------------------------------------------
		// Fragment生成
		// ----------------------------------------------------------

		@Override
		public Fragment getItem(int position) {
            // Creates a new fragment for the pane at this position. Out-of-range positions return
            // null, and unlisted types get DummySectionFragment. DM and sent-DM panes still map to
            // a message timeline for layouts that skipped migration.
            DebugLog.logDebug("SectionsPagerAdapter.getItem[" + position + "]");

			// インデックスからペイン情報を取得
            if(position < 0 || position >= mPaneInfoList.size()) {
                return null;
            }
			PaneInfo pi = mPaneInfoList.get(position);

            Fragment result = null;

            // Typeごとにフラグメント インスタンス生成
            switch(pi.type) {
                case DM:
                case SENT_DM: {
                    MessageTimelineFragment fragment = new MessageTimelineFragment();
                    fragment.setPaneInfo(position, pi);
                    result = fragment;
                    break;
                }

                case FOLLOW:
                case FOLLOWER:
                case BLOCKS:
                case LIST_MEMBER:
                case LIST_SUBSCRIBERS:
                case COLOR_LABEL_MEMBER: {
                    FriendTimelineFragment fragment = new FriendTimelineFragment();
                    fragment.setPaneInfo(position, pi);
                    result = fragment;
                    break;
                }

                case SEARCH_USER: {
                    SearchUserTimelineFragment fragment = new SearchUserTimelineFragment();
                    fragment.setPaneInfo(position, pi);
                    result = fragment;
                    break;
                }

                case RT_USERS:
                case TIMELINE:
                case REPLY:
                case LIST:
                case FAVORITE:
                case QUOTED_TWEETS:
                case RT_OF_ME:
                case MYTWEET: {
                    TimelineFragment fragment = new TimelineFragment();
                    fragment.setPaneInfo(position, pi);
                    result = fragment;
                    break;
                }

                case CONVERSATION: {
                    ConversationTimelineFragment fragment = new ConversationTimelineFragment();
                    fragment.setPaneInfo(position, pi);
                    result = fragment;
                    break;
                }

                case LISTS:
                case LISTS_SUBSCRIPTIONS: {
                    ListsTimelineFragment fragment = new ListsTimelineFragment();
                    fragment.setPaneInfo(position, pi);
                    result = fragment;
                    break;
                }

                case DM_THREAD_LIST: {
                    MessageThreadListFragment fragment = new MessageThreadListFragment();
                    fragment.setPaneInfo(position, pi);
                    result = fragment;
                    break;
                }

                case DM_THREAD: {
                    MessageThreadFragment fragment = new MessageThreadFragment();
                    fragment.setPaneInfo(position, pi);
                    result = fragment;
                    break;
                }

                case SEARCH: {
                    SearchTimelineFragment fragment = new SearchTimelineFragment();
                    fragment.setPaneInfo(position, pi);
                    result = fragment;
                    break;
                }

                case PROFILE: {
                    ProfileFragment fragment = new ProfileFragment();
                    fragment.setPaneInfo(position, pi);
                    result = fragment;
                    break;
                }

                case TREND: {
                    TrendListFragment fragment = new TrendListFragment();
                    fragment.setPaneInfo(position, pi);
                    result = fragment;
                    break;
                }

                default: {
                    result = new DummySectionFragment();
                    break;
                }
            }

            return result;
		}

		@Override
		public int getCount() {
			// The page count follows mPaneInfoList directly, so the adapter must be notified
			// whenever the list changes.
			return mPaneInfoList.size();
		}

        /**
         * Returns null for any position that has not been instantiated yet.
         */
        public Fragment getFragment(int position) {
            String tag = mFragmentTags.get(position);
            // 存在しない場合はnullを返す
            return tag == null ? null : mFragmentManager.findFragmentByTag(tag);
        }

        // ----------------------------------------------------------
		// タイトル生成
		// ----------------------------------------------------------

		@Override
		public CharSequence getPageTitle(int position) {
            // Returns null for an out-of-range position. With tab icons on, the title is padded
            // with spaces and passed to TPUtil.setViewPagerIcon with the pane's icon id.
            if(position >= 0 && position < mPaneInfoList.size()) {
                PaneInfo paneInfo = mPaneInfoList.get(position);
                if(!TPConfig.showTabIcon) {
                    // テキスト表示のみ
                    return paneInfo.getDefaultPageTitle(getApplicationContext());
                } else {
                    // アイコン表示あり
                    SpannableStringBuilder sb = new SpannableStringBuilder(" " + paneInfo.getDefaultPageTitle(getApplicationContext()) + "  ");
                    TPUtil.setViewPagerIcon(FennoRiaBase.this, sb, paneInfo.getIconId());
                    return sb;
                }
            }
            return null;
		}

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter reuses a fragment the FragmentManager already holds, for
            // example after recreation, without calling getItem. Recording the tag here therefore
            // also covers reused fragments.
            Object result = super.instantiateItem(container, position);
            if (result instanceof Fragment) {
                // 後で取得できるようにタグを記録しておく
                Fragment fragment = (Fragment) result;
                String tag = fragment.getTag();
                mFragmentTags.put(position, tag);
            }
            return result;
        }
	}

	// ----------------------------------------------------------------------------------------
	// Dummy Fragment
	// ----------------------------------------------------------------------------------------

    /**
     * 未対応のペイン種別用のダミー
     */
	public static class DummySectionFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			TextView tv = new TextView(getActivity());
			tv.setGravity(Gravity.CENTER);
			tv.setText("開発中です…");
			return tv;
        }
	}

    /**
     * Deletes all tab records and then resumes setup. The activity is held weakly so the
     * background task does not keep a destroyed activity alive.
     */
    public static class DeleteAllTabRecordsAndRunSetupDelayed1AfterTask extends DeleteAllTabRecordsTaskBase {
        private final WeakReference<FennoRiaBase> mFennoRiaBaseWeakReference;
        private final Bundle mSavedInstanceState;

        public DeleteAllTabRecordsAndRunSetupDelayed1AfterTask(FennoRiaBase activity, Bundle savedInstanceState) {
            super(activity);
            mFennoRiaBaseWeakReference = new WeakReference<>(activity);
            mSavedInstanceState = savedInstanceState;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // If the activity is gone, nothing is written, so the Realm flags stay as they were
            // and the next launch tries the recovery again.
            if(mFennoRiaBaseWeakReference.get() != null) {
                // Realmを使わない設定にして復帰する
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                // Turns Realm off both in preferences and in DBConfig, so setup continues on the
                // non-Realm store. mContext comes from DeleteAllTabRecordsTaskBase.
                editor.putInt("RealmMigrationStatus", 2);
                editor.putBoolean("RealmOOMDetected", false);
                editor.putBoolean("UseRawDataStoreRealm", false);
                DBConfig.useRawDataStoreRealm = false;
                editor.apply();

                // 初期化の続き
                mFennoRiaBaseWeakReference.get().setupDelayed1AfterIntentDataLoaded(mSavedInstanceState);
            }
        }
    }

}
