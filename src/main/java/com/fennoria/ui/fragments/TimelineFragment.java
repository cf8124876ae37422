/*
 * Drives one pane of the app: it keeps the pane's rows in mStatusList, shows them in a
 * RecyclerView through a MyRowAdapterForTimeline built in doResumeLogic, and routes taps, long
 * taps, keys and toolbar buttons to use cases, menus and pagers. Rows come first from the database
 * (startInitialDBLoadTask) and then from network loads started by pull-to-refresh, the update
 * button, pager rows, auto-paging and tab auto-reload. mLoadedIdSet remembers ids already listed
 * so repeated loads skip duplicates. mDBLoadTaskRunning holds back scroll restore, unread tracking
 * and auto-reload while a database load runs. The scroll position is saved per tab on stop and
 * restored by row id on the next start.
 */
package com.fennoria.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import iconfont.EntypoIcon;
import com.fennoria.AccountLoadTaskUtil;
import com.fennoria.App;
import com.fennoria.LabelColor;
import com.fennoria.MenuAction;
import com.fennoria.MyToolbarListener;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.ScreenNameUser;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.FennoRia;
import com.fennoria.FennoRiaBase;
import com.fennoria.UserStreamManager;
import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.RawDataUtil;
import com.fennoria.db.SQLiteUtil;
import com.fennoria.db.TabRecord;
import com.fennoria.debug.Stats;
import com.fennoria.presenter.ListItemClickMenuManager;
import com.fennoria.presenter.ShowStatusClickMenuPresenter;
import com.fennoria.presenter.ShowStatusLongClickMenuPresenter;
import com.fennoria.ui.MediaDownloadSaveTask;
import com.fennoria.ui.MyImageGetterForRowAdapter;
import com.fennoria.ui.MyUserStreamAdapter;
import com.fennoria.ui.RecyclerViewUtil;
import com.fennoria.ui.TwitLongerActivity;
import com.fennoria.ui.adapter.MyRowAdapterForTimeline;
import com.fennoria.ui.adapter.MyRowAdapterUtil;
import com.fennoria.ui.fragments.data.DMListData;
import com.fennoria.ui.fragments.data.DummySpacerListData;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.PagingListData;
import com.fennoria.ui.fragments.data.RetweetUserListData;
import com.fennoria.ui.fragments.data.SearchAroundTweetsPagerListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.ui.fragments.data.ThreadData;
import com.fennoria.ui.fragments.data.ThreadListData;
import com.fennoria.ui.fragments.data.UserListData;
import com.fennoria.ui.fragments.data.UserlistListData;
import com.fennoria.ui.fragments.task.DBLoadTask;
import com.fennoria.ui.fragments.task.ForceReloadTask;
import com.fennoria.ui.fragments.task.MultiAddFavoriteTask;
import com.fennoria.ui.fragments.task.NewReplyTopDataLoadTask;
import com.fennoria.usecase.BlockUserUseCase;
import com.fennoria.usecase.ComposeTweetUseCase;
import com.fennoria.usecase.FavoriteUseCase;
import com.fennoria.usecase.ListUseCase;
import com.fennoria.usecase.LoadInitialListForSearchAroundTweetsUseCase;
import com.fennoria.usecase.LoadInitialRetweetedUsersUseCase;
import com.fennoria.usecase.MakeNewPagerUseCase;
import com.fennoria.usecase.MultiReplyUseCase;
import com.fennoria.usecase.QuoteUnofficialRTUseCase;
import com.fennoria.usecase.ReplyUseCase;
import com.fennoria.usecase.RetweetUseCase;
import com.fennoria.usecase.SearchAroundTweetsUseCase;
import com.fennoria.usecase.ShowColorLabelSettingUseCase;
import com.fennoria.usecase.ShowUserTimelineUseCase;
import com.fennoria.usecase.TimelineUseCase;
import com.fennoria.usecase.TwitterLoadUseCase;
import com.fennoria.usecase.UserStreamUseCase;
import com.fennoria.util.HashTagUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;
import com.fennoria.util.OAuthUtil;
import com.fennoria.util.TPUtil;
import com.fennoria.util.Twitter4JUtil;
import com.fennoria.util.TwitterImageUrlUtil;
import com.fennoria.util.TwitterUrlUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.IoUtil;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.TextUtil;

import org.json.JSONArray;

import permissions.dispatcher.PermissionRequest;

import twitter4j.DirectMessage;
import twitter4j.EntitySupport;
import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterObjectFactory;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

/**
 * The OnRefreshListener side makes the pull gesture call onRefresh, and the MyToolbarListener side
 * lets the activity's toolbar buttons reach the onClickToolbar... methods; view setup is split
 * across onCreateView, onActivityCreated, a delayed setupDelayed and the posted doResumeLogic that
 * creates the adapter.
 */
public class TimelineFragment extends MyFragment
        implements SwipeRefreshLayout.OnRefreshListener, MyToolbarListener {

    /**
     * Request codes passed to startActivityForResult; onActivityResult below acts only on
     * REQUEST_REPLY_TWEET, REQUEST_LIST_EDIT and REQUEST_TWEET_SELECT, so a result for any other
     * code is ignored here.
     */
    public static final int REQUEST_REPLY_TWEET = 101; // 投稿画面
    public static final int REQUEST_USERTIMELINE = 102; // ユーザタイムライン表示
    public static final int REQUEST_CONVERSATION = 103; // 投稿の会話
    protected static final int REQUEST_USERLIST = 104; // ユーザリスト
    public static final int REQUEST_RT_USERS = 105; // このツイートをRTしたユーザリスト
    protected static final int REQUEST_LIST_EDIT = 106; // リスト編集
    protected static final int REQUEST_LIST_MEMBER = 107; // リストメンバ表示
    protected static final int REQUEST_LIST_SUBSCRIBERS = 108; // リスト購読者表示
    public static final int REQUEST_TWEET_SELECT = 109; // 一括返信/ふぁぼ
    public static final int REQUEST_REPLY_DM = 110; // DM返信
    public static final int REQUEST_GOOGLE_TRANSLATE_APP_STORE = 111;
    public static final int REQUEST_GOOGLE_TRANSLATE_APP = 112;

    protected static final int REQUEST_THREAD = 300;     // スレッド表示

    /**
     * Database id of this pane's tab, -1 until getTabIdOrCreate resolves it; once resolved it is
     * cached and never looked up again for the life of the fragment.
     */
    private long mTabId = -1;

    /**
     * Rows in display order; besides tweets, users and DMs it holds pager rows and a trailing
     * spacer, so positions, sizes and "last row" checks all count those. Each change made in this
     * class is followed by a notify call on mAdapter when one exists.
     */
    public LinkedList<ListData> mStatusList = new LinkedList<>();
    /**
     * Ids already present in mStatusList; reflectRetweetedUsersToList skips users found here, and
     * removeStatus and deleteFromStatusList drop the id together with the row.
     * doLoadRetweetedUsers clears it together with mStatusList, since clearing only the rows would
     * make later loads skip those ids.
     */
    public HashSet<Long> mLoadedIdSet = new HashSet<>();

    // アダプタ
    public MyRowAdapterForTimeline mAdapter = null;
    /**
     * Created with the first adapter and re-pointed at each later adapter in
     * createTimelineAdapter, so image loads always report to the adapter currently shown.
     */
    private MyImageGetterForRowAdapter mImageGetter;

    // 最後のリスト最上部項目
    public long mLastListViewDataId = -1;
    /**
     * mLastListViewDataId is the id of the first visible row that has one and mLastListViewY the
     * top offset in pixels of the first child view; doSaveScrollInfo fills both and doResumeLogic
     * scrolls back to them, with an id of -1 meaning no saved position.
     */
    public int mLastListViewY = 0;

    // 未読位置
    public int mLastUnreadItemIndex = -1;

    /**
     * True while a database load runs; setDBLoadTaskRunningFlag sets it only if it was false, and
     * while it is true doResumeLogic skips scroll restore, onMainContentScrolled skips unread
     * updates and doAutoReloadIfPassedIntervalSec cancels.
     */
    protected boolean mDBLoadTaskRunning = false;

    /**
     * When true, startInitialDBLoadTask skips the database load for this fragment.
     */
    public boolean mInitialDBLoaded = false;

    /**
     * The last menu dialog shown from this fragment; safeCloseCurrentDialog dismisses it once a
     * menu choice has been handled.
     */
    protected AlertDialogWrapper mCurrentDialog = null;

    // ダイアログタイトル用のアカウントアイコン
    private Drawable mCurrentAccountIconDrawable;

    // Kept here so the icon task's weakly held callback stays alive while it loads.
    private LoadTwitterAccountIconForAlertDialogTask.Callback mAccountIconCallback;

    // 画像モード
    public boolean mImageOnlyMode = false;

    // UI要素
    public RecyclerView mRecyclerView;

    /**
     * Non-null while a reconnect task runs; reconnectUserStream checks it so a second call does
     * not start another task, and the task sets it back to null in onPostExecute.
     */
    private ReconnectUserStreamTask mReconnectUserStreamTask = null;

    // スクロール速度判定
    public ScrollingSpeedDetector mScrollingSpeedDetector = new ScrollingSpeedDetector();

    /**
     * 最初のRTのみ表示するモード
     */
    public boolean mShowFirstRTOnlyMode = false;

    // 表示済みRetweetのIDからステータスIDへのマップ
    public final LruCache<Long, Long> mShownRetweetIdToStatusIdMap = new LruCache<>(100);

    /**
     * Its refreshing state doubles as the "reload in progress" flag: doReload refuses to start
     * while it spins, and every early exit of a load turns it off again.
     */
    public SwipeRefreshLayout mSwipeRefreshLayout;

    // 画面下部ツールバー自動隠し
    private int mBottomToolbarAutoHideSensitivity = 0;

    /**
     * Row event handler given to every adapter this fragment creates; each callback resolves the
     * row and passes it on to the click logic, a user timeline, the picture viewer or a
     * conversation screen.
     */
    private MyRowAdapterForTimeline.OnRowClickListener onClickRowListener = new MyRowAdapterForTimeline.OnRowClickListener() {
        // Time of the last accepted row tap, shared by all rows; a tap at 5,400 ms after one
        // accepted at 5,000 ms is dropped, while one at 6,100 ms is accepted and becomes the new
        // reference.
        private long mLastClickedTime = 0;

        @Override
        public void onClick(ListData data, int position, View view) {
            // onStop sets mAdapter to null, so a tap that arrives after the fragment stopped is
            // logged and ignored.
            if (mAdapter == null) {
                DebugLog.logError("mAdapter is null");
                return;
            }
            long nowMillis = System.currentTimeMillis();
            // Dropped taps do not move mLastClickedTime, so rapid repeated tapping still lets one
            // tap through each second.
            if (nowMillis - mLastClickedTime < 1000) {
                DebugLog.infoWithCaller("連続タップ抑止");
                return;
            }
            mLastClickedTime = nowMillis;

            // The row is read from the adapter's renderer items by position rather than taken from
            // the data argument, so position must index the adapter's current items.
            final ListData listData = mAdapter.renderer.items.get(position);
            onListItemClickLogic(listData, view, position);
        }

        @Override
        public void onClickThumbnail(ListData listData, int position) {
            if (listData == null) {
                return;
            }
            DebugLog.logInfo("onClickRowListener.onClickThumbnail, [" + position + "][" + listData.type + "]");

            // getDataTargetUser picks the user the thumbnail stands for; rows with no such user do
            // nothing on tap.
            User targetUser = getDataTargetUser(listData);
            if (targetUser != null) {
                new ShowUserTimelineUseCase(TimelineFragment.this).showUserTimeline(targetUser, true);
            }
        }

        @Override
        public boolean onLongClickThumbnail(ListData listData, int position) {
            if (listData == null) {
                return false;
            }
            DebugLog.logInfo("onClickRowListener.onLongClickThumbnail, [" + position + "][" + listData.type + "]");

            User targetUser = getDataTargetUser(listData);
            if (targetUser != null) {
                // The long tap calls showUserTimeline with false where the plain tap passes true,
                // and reports the event handled only when a user was found.
                new ShowUserTimelineUseCase(TimelineFragment.this).showUserTimeline(targetUser, false);
                return true;
            }

            return false;
        }

        @Override
        public void onClickReplyThumbnail(ListData listData, int position) {
            if (listData != null) {
                DebugLog.logInfo("onClickRowListener.onClickReplyThumbnail, [" + position + "][" + listData.type + "]");

                Activity activity = getActivity();
                switch (listData.type) {
                    case STATUS: {
                        final Status status = listData.as(StatusListData.class).getStatus(activity);
                        if (status != null) {
                            // For a retweet the inner retweeted tweet is used, so the reply target
                            // is that of the original tweet rather than the retweeter's.
                            Status status2 = status.isRetweet() ? status.getRetweetedStatus() : status;
                            String replyScreenName = status2.getInReplyToScreenName();
                            User replyUser;

                            // The reply target user is taken only from the in-memory
                            // App.sUserCacheByScreenName and only when showReplyUserThumbnail is
                            // on with a non-empty reply screen name; in any other case nothing
                            // opens.
                            if (TPConfig.showReplyUserThumbnail && replyScreenName != null && replyScreenName.length() > 0) {
                                replyUser = App.sUserCacheByScreenName.get(replyScreenName);
                            } else {
                                DebugLog.logWarn("onClickReplyThumbnail, but not found in memory cache[" + replyScreenName + "]");
                                replyUser = null;
                            }
                            if (replyUser != null) {
                                App.sUserCacheByScreenName.put(replyUser.getScreenName(), replyUser);
                                // The intent carries the pane's account id, SHOW_PROFILE and the
                                // reply target's screen name as TARGET_DATA, and the screen is
                                // opened expecting a REQUEST_USERTIMELINE result.
                                Intent intent = FennoRia.createIntent(getActivity(), 1, mPaneInfo.getAccountId());
                                intent.putExtra("SHOW_PROFILE", true);
                                intent.putExtra("TARGET_DATA", replyUser.getScreenName());
                                startActivityForResult(intent, REQUEST_USERTIMELINE);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        private User getDataTargetUser(ListData data) {
            Activity activity = getActivity();
            User user = null;
            // Maps row types to users: a tweet's author (the original author for retweets), a
            // list's owner, the partner of a DM, or the user held by a user or retweeter row; any
            // other type gives null.
            switch(data.type) {
                case STATUS: {
                    final Status status = data.as(StatusListData.class).getStatus(activity);
                    if (status != null) {
                        Status status2 = status.isRetweet() ? status.getRetweetedStatus() : status;
                        user = status2.getUser();
                    }
                    break;
                }
                case LIST:
                    user = data.as(UserlistListData.class).list.getUser();
                    break;

                case DM: {
                    DirectMessage dm = data.as(DMListData.class).getDM(activity);
                    // A DM row shows its sender on a received-DM pane and its recipient on a
                    // sent-DM pane; any other pane type leaves the user null.
                    switch (mPaneInfo.type) {
                        case DM: // 受信DM
                            user = Twitter4JUtil.getSender(dm);
                            break;
                        case SENT_DM: // 送信DM
                            user = Twitter4JUtil.getRecipient(dm);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case DM_THREAD_LIST: {
                    DirectMessage dm = data.as(ThreadListData.class).getDM(activity);
                    // In a thread list the partner is whichever side is not this tab's account:
                    // when the account is the recipient the sender is shown, otherwise the
                    // recipient.
                    user = (dm.getRecipientId() == getTabAccountUserId() ? Twitter4JUtil.getSender(dm) : Twitter4JUtil.getRecipient(dm));
                    break;
                }
                case DM_THREAD_DATA: {
                    user = Twitter4JUtil.getSender(((ThreadData) data).getDM(activity));
                    break;
                }
                case USER: {
                    user = data.as(UserListData.class).user;
                    break;
                }
                case RT_USER: {
                    user = data.as(RetweetUserListData.class).user;
                    break;
                }
                default:
                    break;
            }
            return user;
        }

        @Override
        public boolean onLongClick(ListData data, int position, View view) {
            if (mAdapter == null) {
                DebugLog.logError("mAdapter is null");
                return false;
            }

            // A position at or beyond the renderer's item count is rejected and the long tap
            // reported as not handled.
            if (position >= mAdapter.renderer.items.size()) {
                DebugLog.logError("out of index[" + position + "]");
                return false;
            }

            final ListData listData = mAdapter.renderer.items.get(position);
            return onListItemLongClickLogic(listData, view, position);
        }

        // One instance per row listener, shared by every picture tap; it only forwards the movie
        // judge result to the fragment's openMovieUrlByJudgeResult.
        final FragmentUtil.OnShowPictureListener mShowPictureListener = new FragmentUtil.OnShowPictureListener() {
            @Override
            public void openMovieUrlByJudgeResult(
                    String msg,
                    String url,
                    TwitterImageUrlUtil.Twitter3rdMovieUrlType type,
                    ArrayList<TwitterImageUrlUtil.UrlEntityResult> imageUrlEntityList,
                    String pageContentText,
                    MediaEntity[] mediaEntities) {
                TimelineFragment.this.openMovieUrlByJudgeResult(msg, url, type, imageUrlEntityList, pageContentText, mediaEntities);
            }
        };

        @Override
        public void onClickPicture(View view, final ListData listData, int position, int index) {
            if (listData != null) {
                DebugLog.infoWithCaller("[" + position + "][" + listData.type + "]");
                // FragmentUtil.showPicture opens the picture at the tapped index and uses
                // mShowPictureListener when the URL turns out to be a movie.
                FragmentUtil.showPicture(getActivity(), listData, index, mShowPictureListener);
            }
        }

        /**
         * 画像イメージのロングクリック
         */
        @Override
        public boolean onLongClickPicture(View view, final ListData listData, int position, int index) {
            if (listData != null) {
                DebugLog.infoWithCaller("[" + position + "][" + listData.type + "]");
                EntitySupport status = FragmentUtil.getEntitySupportFromListData(getActivity(), listData);
                if (status == null) {
                    return false;
                }

                // The image URL list comes from the row's entity source; the tapped index must
                // fall inside it, so index 2 with two images returns false and shows nothing.
                ArrayList<TwitterImageUrlUtil.UrlEntityResult> imageUrlEntityList = TwitterImageUrlUtil.getTwitterOr3rdPartyImageUrlsNotNull(status);
                TwitterImageUrlUtil.UrlEntityResult imageUrlEntityResult;
                if (index < imageUrlEntityList.size()) {
                    imageUrlEntityResult = imageUrlEntityList.get(index);
                    DebugLog.traceWithCaller("[" + index + "], url[" + imageUrlEntityResult + "]");
                } else {
                    return false;
                }

                // The sub-menu receives both the chosen URL and the full list so its actions can
                // cover the single image or all of them.
                new ListItemClickMenuManager(TimelineFragment.this)
                        .showImageSubMenu(status, imageUrlEntityResult.url, imageUrlEntityList);
                return true;
            }

            return false;
        }

        @Override
        public void onClickQuoteArea(ListData listData, int position) {
            // Only tweet rows react to a quote-area tap; the quoted tweet id is read from the
            // original tweet when the row is a retweet.
            if (listData.type == ListData.Type.STATUS) {
                final Status status = listData.as(StatusListData.class).getStatus(getActivity());
                if (status != null) {
                    final Status status2 = status.isRetweet() ? status.getRetweetedStatus() : status;
                    // The quoted id is passed as TARGET_DATA through FennoRia.createIntent with
                    // the pane's account, and the screen is opened expecting a
                    // REQUEST_CONVERSATION result.
                    final long quoteStatusId = Twitter4JUtil.getQuoteTweetStatusId(status2);
                    Intent intent = FennoRia.createIntent(getActivity(), 2, getPaneAccountId());
                    String targetId = String.valueOf(quoteStatusId);
                    intent.putExtra("TARGET_DATA", targetId);
                    startActivityForResult(intent, REQUEST_CONVERSATION);
                }
            }
        }
    };

    public MyImageGetterForRowAdapter getImageGetter() {
        return mImageGetter;
    }

    /**
     * Counts every row in mStatusList, including pager and spacer rows, not only tweets.
     */
    public int getLineCount() {
        return mStatusList.size();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Fragment 基本機能

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.logDebug("TimelineFragment.onCreate [" + mPaneTitle + "]");

        // FirstRTOnlyモードが使えるタブのみ設定を読み込む
        if (PaneInfo.isFirstRTOnlyModeAvailable(getPaneType())) {
            // The first-retweet-only setting is read only for pane types that allow it; every
            // other pane keeps the default false.
            mShowFirstRTOnlyMode = TPConfig.getSharedPreferences(getActivity()).getBoolean("ShowFirstRTOnlyMode", false);
        }
    }

    /**
     * Adds nothing of its own to the bundle; the scroll position is kept in the database by
     * doSaveScrollInfo instead.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logDebug("TimelineFragment.onCreateView [" + mPaneTitle + "]");
        // The refresh layout and list are wired in setupSwipeRefreshLayoutRecyclerView, but the
        // refresh listener is attached only later in onActivityCreated.
        View v = inflater.inflate(R.layout.fragment_timeline, container, false);

        setupSwipeRefreshLayoutRecyclerView(v);

        // 検索エリアは非表示にする
        v.findViewById(R.id.search_area).setVisibility(View.GONE);
        // Both the search area and its maximize button are hidden, so this pane shows only the
        // list.
        v.findViewById(R.id.maximize_search_area_button).setVisibility(View.GONE);

        DebugLog.logWarnElapsed("startupseq[{elapsed}ms] TimelineFragment.onCreateView done [" + mPositionInViewPager + "][" + mPaneTitle + "]", App.sStartedAt);

        return v;
    }

    /**
     * Looks up the refresh layout and list, applies the shared RecyclerView setup and the
     * pull-to-refresh settings from TPConfig; it must run before anything reads
     * mSwipeRefreshLayout or mRecyclerView.
     */
    protected void setupSwipeRefreshLayoutRecyclerView(View v) {
        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refresh);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.list);

        TPUtil.setupRecyclerView(mRecyclerView, getActivity());

        mSwipeRefreshLayout.setEnabled(TPConfig.enablePullToRefresh);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.material_green, R.color.material_red, R.color.material_blue, R.color.material_yellow);
        // The trigger distance is configured in dip and converted to pixels for the current
        // display density.
        mSwipeRefreshLayout.setDistanceToTriggerSync((int) AndroidUtil.dipToPixels(getActivity(), TPConfig.swipeRefreshTriggerDistanceDip));
    }

    @Override
    public boolean onKeyUpCompat(int keyCode, KeyEvent event) {
        // Each handled key returns true so the event counts as consumed; any other key returns
        // false and is left to the caller.
        switch (keyCode) {
            case KeyEvent.KEYCODE_F:
                // ふぁぼ
                new FavoriteUseCase(this).addOrRemoveFavorite();
                return true;
            case KeyEvent.KEYCODE_P:
                // 画像プレビュー
                new TimelineUseCase(this).showCurrentImagePreview();
                return true;
            case KeyEvent.KEYCODE_Q:
                // 引用ツイート/非公式RT
                new QuoteUnofficialRTUseCase(this).quoteTweetOrUnofficialRetweet();
                return true;
            case KeyEvent.KEYCODE_R:
                // The same R key does two things: with Alt held it retweets, without Alt it
                // replies to everyone in the tweet.
                if (event.isAltPressed()) {
                    // Alt+R: RT
                    new RetweetUseCase(this).retweet();
                } else {
                    // R: 全員リプライ
                    new ReplyUseCase(this).replyAll();
                }
                return true;
            case KeyEvent.KEYCODE_T:
                // 投稿画面を開く
                new ComposeTweetUseCase(this).composeTweet();
                return true;
        }

        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DebugLog.logDebug("TimelineFragment.onActivityCreated [" + mPaneTitle + "], mStatusList["
                + getStatusListSize() + "]");
        // The refresh listener, the initial database load and the delayed setup all need the views
        // made in onCreateView, which is why they start here.
        super.onActivityCreated(savedInstanceState);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        startInitialDBLoadTask();

        // setupDelayed is posted 100 ms later instead of run inline, so the touch and scroll
        // listeners are added outside this callback.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupDelayed();
            }
        }, 100);

        DebugLog.logWarnElapsed("startupseq[{elapsed}ms] TimelineFragment.onActivityCreated done [" + mPositionInViewPager + "][" + mPaneTitle + "]", App.sStartedAt);

    }

    protected void startInitialDBLoadTask() {
        // Without pane info there is no pane type to decide on, so no initial load starts.
        if (mPaneInfo == null) {
            return;
        }

        // Picks the first data source by pane type: user and list panes load nothing here, the
        // retweeted-users pane fetches from the network only when it has no rows, and every other
        // pane goes to the database load.
        switch (mPaneInfo.type) {

            // 以下はDBロードしない
            case SEARCH:
            case FOLLOW:
            case FOLLOWER:
            case LIST_MEMBER:
            case LIST_SUBSCRIBERS:
            case COLOR_LABEL_MEMBER:
            case LISTS:
            case LISTS_SUBSCRIPTIONS:
                break;

            case RT_USERS:
                if (mStatusList.size() == 0) {
                    new LoadInitialRetweetedUsersUseCase(this).load();
                }
                break;

            default: {
                final String pane_title = mPaneTitle;

                // A load that already finished or is still running is not started again.
                if (mInitialDBLoaded) {
                    DebugLog.logDebug("TimelineFragment.onActivityCreated [" + pane_title + "], DBロード済みなのでロードキャンセル");
                } else if (mDBLoadTaskRunning) {
                    DebugLog.logDebug("TimelineFragment.onActivityCreated [" + pane_title + "], DBロード中なのでロードキャンセル");
                } else {
                    //---------------------------------------------------------------------------
                    // アクセストークンなしの場合はDBロードしない
                    SharedPreferences pref = TPConfig.getSharedPreferences(getActivity());
                    // A missing preferences object is treated like a missing token, so no database
                    // load starts before sign-in.
                    String token = pref != null ? pref.getString("TwitterToken", null) : null;
                    if (token == null) {
                        DebugLog.logDebug("TimelineFragment.onActivityCreated [" + pane_title + "] 未認証なのでDBロードしない");
                    } else {
                        // The current page loads at once; other pages wait 300 ms so the visible
                        // tab's load is queued ahead of background tabs.
                        if (isCurrentFragment()) {
                            doStartInitialDBLoadTask();
                        } else {
                            // 待機後DBロード
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    doStartInitialDBLoadTask();
                                }
                            }, 300); // 0.3 sec
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows and wires the fast scroller only when enabled, otherwise hides it; a null view (as
     * getView can give) leaves everything unchanged.
     */
    private void setupFastScroller(View v) {
        if(v == null) { return; }

        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) v.findViewById(R.id.fast_scroller);

        if(TPConfig.enableFastScroll) {
            fastScroller.setVisibility(View.VISIBLE);

            // Connect the recycler to the scroller (to let the scroller scroll the list)
            fastScroller.setRecyclerView(mRecyclerView);

            // Connect the scroller to the recycler (to let the recycler scroll the scroller's handle)
            mRecyclerView.removeOnScrollListener(fastScroller.getOnScrollListener());
            // The listener is removed before it is added, so calling this again for each new
            // adapter keeps exactly one registration.
            mRecyclerView.addOnScrollListener(fastScroller.getOnScrollListener());

            DebugLog.traceWithCaller("fast scroller setup");
        } else {
            fastScroller.setVisibility(View.GONE);

            DebugLog.traceWithCaller("fast scroller setup: gone");
        }
    }

    protected void setupDelayed() {
        // Adds the pinch zoom touch listener, the auto-pager scroll listener and the floating
        // button handler; it must run after onCreateView because it uses mRecyclerView and
        // getView.
        long startMills = System.currentTimeMillis();

        DebugLog.logDebug("setupDelayed: start ----------------------------------------");

        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] TimelineFragment.setupDelayed start", App.sStartedAt);

        //---------------------------------------------------------------------------
        // pinch in/out用のタッチイベントリスナを設定する
        //---------------------------------------------------------------------------
        setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(mRecyclerView);
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] pinch in/out setuped", App.sStartedAt);

        //---------------------------------------------------------------------------
        // 自動ツールバー隠しリスナ
        //---------------------------------------------------------------------------
        try {
            // getResources throws IllegalStateException when the fragment is no longer attached to
            // an activity; setup then stops here, so no scroll listener is added and the floating
            // button is not wired.
            initBottomToolbarAutoHide();
        } catch (IllegalStateException e) {
            DebugLog.logInfoWithException(e.getMessage(), e);

            return;
        }
        // Exactly one scroll listener is added; the auto-hide variant extends the auto-pager one,
        // so both give paging, unread tracking and auto-scroll switching.
        if(TPConfig.autoHideBottomToolbar) {
            mRecyclerView.addOnScrollListener(new MyScrollListenerWithAutoPagerToolbarAutoHide());
        } else {
            mRecyclerView.addOnScrollListener(new MyScrollListenerWithAutoPager());
        }
        DebugLog.logDebugElapsed("startupseq[{elapsed}ms] set auto pager", App.sStartedAt);

        // フローティングボタン
        if(getFennoRiaActivity().getFennoRiaType() == 0 && mPaneInfo.type == PaneInfo.PaneType.TIMELINE
                && getView() != null) {
            // Only in FennoRiaType 0 with a TIMELINE pane and an existing view.
            ImageButton btn = (ImageButton) getView().findViewById(R.id.floating_command_button);
            // The toast names the action about to happen, read from the flag before it is toggled:
            // with auto-scroll on it says "disable", with it off "enable".
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int messageId = TPConfig.autoScrollOnUserStreamNewStatus ? R.string.menu_disable_auto_scroll : R.string.menu_enable_auto_scroll;
                    String message = getString(messageId);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

                    getFennoRiaActivity().toggleAutoScrollOnUserStreamNewStatus();
                }
            });
            // Called once here so the button's visibility, color and label match the stream state
            // right after setup.
            updateFloatingCommandButtonForUserStream();
        }

        DebugLog.logDebugElapsed("setupDelayed: end ---------------------------------------- [{elapsed}ms] [" + mPaneTitle + "]", startMills);
        DebugLog.logWarnElapsed("startupseq[{elapsed}ms] TimelineFragment.setupDelayed end [" + mPositionInViewPager + "][" + mPaneTitle + "]", App.sStartedAt);
    }

    protected void doStartInitialDBLoadTask() {
        // Skipped while a database load runs; setDBLoadTaskRunningFlag is what the load task
        // itself uses to claim the flag.
        if (!mDBLoadTaskRunning) {
            // A MYTWEET pane in search-around-tweets mode builds its first rows through its own
            // use case instead of the database; other panes load from the database only when
            // isDBStorableType allows.
            if (mPaneInfo.type == PaneInfo.PaneType.MYTWEET && mPaneInfo.getParam("SEARCH_AROUND_TWEETS_MODE") != null) { // 前後のツイートを検索するモードの時
                new LoadInitialListForSearchAroundTweetsUseCase(this).init();
            } else if (isDBStorableType()) {
                new DBLoadTask(this, getActivity(), mPaneInfo).parallelExecute();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.traceWithCaller("request[" + requestCode + "] result[" + resultCode + "]");

        switch (requestCode) {
            case REQUEST_REPLY_TWEET:
                // 投稿画面
                if (resultCode == Activity.RESULT_OK) {
                    // A successful post reloads only when refreshTimelineAfterTweet is on and the
                    // pane is the home timeline, as isRefreshableAfterTweet checks.
                    if (TPConfig.refreshTimelineAfterTweet) {
                        if (isRefreshableAfterTweet()) {
                            DebugLog.logDebug("** onActivityResult: 投稿後のリロード開始");
                            doReload();
                        }
                    }
                }
                break;

            case TimelineFragment.REQUEST_LIST_EDIT:
                // リスト編集
                if (resultCode == Activity.RESULT_OK) {
                    DebugLog.logDebug("** onActivityResult: リスト変更後のリロード開始");

                    doReload();
                }
                break;

            case TimelineFragment.REQUEST_TWEET_SELECT:
                // The picker returns the selected tweet ids and an action code: 1 starts a
                // multi-reply, 2 a multi-favorite; no selection or any other code does nothing.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    long[] statusIds = data.getLongArrayExtra("SELECTED_ID_LIST");
                    int action = data.getIntExtra("ACTION", -1);
                    if (statusIds != null && statusIds.length > 0) {
                        if (action == 1) {
                            // 複数リプライ
                            new MultiReplyUseCase(this).doMultiReply(statusIds);
                        } else if (action == 2) {
                            // 複数ふぁぼ
                            doMultiFavorite(statusIds);
                        }

                    }
                }
                break;
        }
    }

    /**
     * 複数ツイートのふぁぼ
     *
     * @param statusIds 対象status id
     */
    private void doMultiFavorite(long[] statusIds) {
        // 通信中チェック
        if (isCurrentJobRunning()) {
            // Only one job runs per fragment; a second request only shows a toast and the
            // selection is dropped.
            Toast.makeText(getActivity(), R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            // The task is stored with setCurrentTask so isCurrentJobRunning sees it and
            // doCancelTask can clear it.
            MultiAddFavoriteTask task = new MultiAddFavoriteTask(this, statusIds);
            task.parallelExecute();

            setCurrentTask(task);
        }
    }

    @Override
    public void onStart() {
        DebugLog.logInfoElapsed("[{elapsed}ms] stopped[" + mStopped + "], [" + mPaneTitle + "], mStatusList["
                + getStatusListSize() + "]", App.sStartedAt);
        // mStopped is read before super.onStart runs and handed to doResumeLogic as the resume
        // flag; that logic is posted 10 ms later rather than run inside the callback.
        final boolean resume = mStopped;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doResumeLogic(resume);
            }
        }, 10);

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();     // Fragment

        DebugLog.logInfoElapsed("[{elapsed}ms] [" + mPaneTitle + "], mStatusList["
                + getStatusListSize() + "]", App.sStartedAt);

        // The scroll position is saved with the database write posted to mHandler, so onStop does
        // not wait for it.
        doSaveScrollInfo(true);

        // With mAdapter null, row clicks, notify helpers and the auto pager do nothing, and
        // doResumeLogic builds a fresh adapter on the next start.
        mAdapter = null;

        DebugLog.traceWithCaller(": バックグラウンドになるのでローディング表示を戻す");
        // A spinner left on while stopped would still show after the app returns, so it is turned
        // off here.
        setSwipeRefreshLayoutRefreshing(false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug("TimelineFragment.onDestroy [" + mPaneTitle + "], mStatusList["
                + getStatusListSize() + "]");

        // Clears every scroll listener added by setupDelayed and setupFastScroller before the
        // fragment goes away.
        if (mRecyclerView != null) {
            mRecyclerView.clearOnScrollListeners();
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DebugLog.logDebugElapsed("TimelineFragment.onConfigurationChanged[{elapsed}ms] [" + mPaneTitle + "], "
                + "mStatusList[" + getStatusListSize() + "]", App.sStartedAt);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // TimelineFragmentPermissionsDispatcher receives the grant results and pairs with
        // saveImageOrVideoWithCheck below.
        TimelineFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void doResetAdapter() {
        // The position is saved synchronously first, then the resume path runs with resume true,
        // so the rebuilt adapter scrolls back to the same row.
        doSaveScrollInfo(false);
        doResumeLogic(true);
    }

    /**
     * スクロール位置を保存する
     *
     * @param postToHandler trueならDBへの保存をHandler経由で行う
     */
    private void doSaveScrollInfo(boolean postToHandler) {
        long start = System.currentTimeMillis();

        // Reset first, so a save that fails leaves "no position" (-1) instead of an old one.
        mLastListViewDataId = -1;
        mLastListViewY = 0;

        if (mRecyclerView == null) {
            DebugLog.logDebug("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "] => listview不正");
            return;
        }

        // Starting at the first visible row, rows without an id are stepped over until one with an
        // id is found; if the first visible row 3 has id -1 and row 4 has an id, row 4's id is
        // saved.
        int pos = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        while (pos >= 0 && pos < mStatusList.size()) {
            long id = mStatusList.get(pos).getId();
            if (id < 0) {
                // IDを持たない項目は飛ばす
                DebugLog.logDebug("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle
                        + "] => 失敗:did is -1, pos[" + pos + "]");
                pos++;
                continue;
            }

            mLastListViewDataId = id;
            // The offset comes from the first child view even when a later row's id was chosen.
            mLastListViewY = mRecyclerView.getChildCount() > 0 ? mRecyclerView.getChildAt(0).getTop() : 0;

            final Context context = getActivity();
            if (context != null) {
                final long tabId = getTabIdOrCreate(context);
                if (tabId != -1) {
                    // A posted write runs on mHandler after this method returns and reads
                    // mLastListViewDataId at that moment.
                    if (postToHandler) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyDatabaseUtil.setAccountTabUnreadDataId(context, tabId, mLastListViewDataId);
                            }
                        });
                    } else {
                        MyDatabaseUtil.setAccountTabUnreadDataId(context, tabId, mLastListViewDataId);
                    }
                    DebugLog.logDebug("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle
                            + "] => saved[" + tabId + "], did[" + mLastListViewDataId + "], pos[" + pos + "]");
                } else {
                    DebugLog.logDebug("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "] => 失敗:invalid tabid");
                }
            } else {
                DebugLog.logDebug("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "] => 失敗:context is null");
            }
            break;
        }

        DebugLog.logDebugElapsed("doSaveScrollInfo: スクロール位置保存[" + mPaneTitle + "]["
                + mLastListViewDataId + "][" + pos + "], elapsed[{elapsed}ms]", start);
    }

    /**
     * Runs on start and on adapter reset: rebuilds the adapter when needed, reattaches a connected
     * user stream to this fragment, then scrolls back to the saved row.
     */
    protected void doResumeLogic(boolean resume) {
        long now = System.currentTimeMillis();

        final Activity activity = getActivity();
        if (activity == null) {
            DebugLog.logWarn("TimelineFragment.doResumeLogic: activity is null");
            return;
        }

        String pane_title = mPaneInfo == null ? null : mPaneInfo.getDefaultPageTitle(activity);

        DebugLog.logDebugElapsed("TimelineFragment.doResumeLogic[{elapsed}ms] resume["
                + resume + "] [" + pane_title + "], mStatusList[" + getStatusListSize() + "]", App.sStartedAt);


        // 生成済みアダプタを使うか作り直すかの判定
        boolean streaming = UserStreamManager.status == UserStreamManager.UserStreamStatus.CONNECTED
                && mPaneInfo.isDefaultAccountTimeline();
        // The adapter is rebuilt when none exists, when the list shows a different one, or when
        // resuming a default-account timeline whose stream is connected.
        if (mAdapter == null
                || (resume && streaming)
                || mRecyclerView.getAdapter() != mAdapter
                ) {
            createTimelineAdapter(activity, pane_title);
        } else {
            DebugLog.logDebug("doResumeLogic: no need to create adapter ["
                    + pane_title + "], isSameFragment[" + mAdapter.isSameFragment(this)
                    + "], isSameActivity[" + mAdapter.isSameActivity(getActivity())
                    + "], sameAdapter[" + (mRecyclerView.getAdapter() == mAdapter) + "]");
        }

        //---------------------------------------------------------------------------
        // streaming処理
        //---------------------------------------------------------------------------
        if (streaming) {
            // Streaming applies only to the default account's timeline with a CONNECTED stream, as
            // computed in streaming above.
            final MyUserStreamAdapter userStreamAdapter = UserStreamManager.getUserStreamAdapter();
            // A connected stream with no stream adapter cannot be reattached, so the stream is
            // stopped instead.
            if (userStreamAdapter == null) {
                DebugLog.logDebug("UserStream: userStreamAdapter is null => 再接続不可");
                new UserStreamUseCase(getFennoRiaActivity()).stopUserStream();
            } else {
                // UserStream再接続＆データ復帰
                DebugLog.logDebug("doResumeLogic: UserStream 再接続＆データ復帰, DBLoadTaskRunning["
                        + mDBLoadTaskRunning + "]");

                // スクリーンONに設定する
                if (TPConfig.keepScreenOnUserStream) {
                    DebugLog.logDebug("doResumeLogic: keepScreenOn");
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                // refreshFragment points the stream adapter at this fragment before queued items
                // are applied; the flag passed is false while a database load runs.
                userStreamAdapter.refreshFragment(this);
                userStreamAdapter.reflectBackQueueToUI(!mDBLoadTaskRunning);

                // On a streaming resume a zero offset becomes -24 px, so the restored row sits 24
                // px above the list's top edge.
                if (mLastListViewY == 0) {
                    mLastListViewY = -24;
                }
            }
        }

        //---------------------------------------------------------------------------
        // スクロール位置復帰
        //---------------------------------------------------------------------------
        if (mDBLoadTaskRunning) {
            // During a database load the saved position is not applied; the rows it refers to may
            // not be in the list yet.
            DebugLog.logDebug("doResumeLogic: DBLoadTaskが動作中なのでスクロール位置を復帰しない "
                    + "[" + pane_title + "]");
        } else if (mRecyclerView == null) {
            DebugLog.logWarn("doResumeLogic: スクロール位置復帰不可(listview is null) "
                    + "[" + pane_title + "][" + mLastListViewDataId + "]" + "[" + mLastListViewY + "]");
        } else if (mLastListViewDataId < 0) {
            DebugLog.logWarn("doResumeLogic: スクロール位置復帰不可(復帰位置不明) "
                    + "[" + pane_title + "][" + mLastListViewDataId + "]" + "[" + mLastListViewY + "]");
        } else {
            DebugLog.logDebug("doResumeLogic: スクロール位置復帰" + "[" + pane_title + "][" + mLastListViewDataId + "]" + "[" + mLastListViewY + "]");
            // The saved row is searched by id rather than position, so rows inserted above it
            // while stopped do not shift the result; if no row has that id the list stays where it
            // is.
            for (int i = 0, n = mStatusList.size(); i < n; i++) {
                if (mStatusList.get(i).getId() == mLastListViewDataId) {

                    RecyclerViewUtil.scrollToPositionWithOffset(mRecyclerView, i, mLastListViewY);

                    // After a restore the focus goes to the activity's ViewPager when one exists.
                    ViewPager viewPager = getFennoRiaActivity().mViewPager;
                    if (viewPager != null) {
                        viewPager.requestFocus();
                    }
                    break;
                }
            }
        }

        DebugLog.logWarnElapsed("startupseq[{elapsed}ms] TimelineFragment.doResumeLogic done [" + mPositionInViewPager + "][" + pane_title + "]", App.sStartedAt);
        DebugLog.logWarnElapsed("TimelineFragment.doResumeLogic [" + pane_title + "] done[{elapsed}ms]", now);
    }

    /**
     * Builds a fresh adapter config for this pane type, creates the adapter over mStatusList,
     * reuses or creates the image getter, then installs the adapter and the fast scroller.
     */
    private void createTimelineAdapter(Activity activity, String pane_title) {
        DebugLog.logDebug("TimelineFragment.doResumeLogic, createTimelineAdapter [" + pane_title + "]");

        MyRowAdapterForTimeline.Config adapterConfig = new MyRowAdapterForTimeline.Config();
        adapterConfig.onRowClickListener = onClickRowListener;

        String myScreenName = getTabAccountScreenName();
        adapterConfig.myUserId = getTabAccountUserId();
        // Conversation and reply panes set disableMute, so their rows are shown even when they
        // match mute rules.
        adapterConfig.disableMute = mPaneInfo.type == PaneInfo.PaneType.CONVERSATION
                || mPaneInfo.type == PaneInfo.PaneType.REPLY; // 「会話」および「リプライタブ」はミュートを無視する

        adapterConfig.imageOnlyMode = mImageOnlyMode;

        // 相互フォローマークの表示
        switch (mPaneInfo.type) {
            // Mutual-follow marks are always on for user-list panes, on for FOLLOW and FOLLOWER
            // only when the listed user is this account, driven by settings for search and tweet
            // panes, and left at the config default for any type not listed.
            case SEARCH: // 条件つき検索系
                adapterConfig.showMutualFollowMark = TPConfig.showFollowCountOnSearchResult;
                break;
            case RT_USERS: // このツイートをRTした人
            // 以下はユーザ指定系
            case LIST_MEMBER:
            case LIST_SUBSCRIBERS:
            case COLOR_LABEL_MEMBER:
            case SEARCH_USER: // ユーザ検索
            case BLOCKS:
                adapterConfig.showMutualFollowMark = true;
                break;
            case FOLLOW: // フォロー/フォロワー
            case FOLLOWER:
                // A missing SCREEN_NAME parameter is treated as this account, so the marks show.
                if (mPaneInfo.getParam("SCREEN_NAME") == null
                        || mPaneInfo.getParam("SCREEN_NAME").equals(myScreenName)) {
                    // 自分自身がターゲットの場合のみ表示する
                    adapterConfig.showMutualFollowMark = true;
                }
                break;
            case TIMELINE:
            case REPLY:
            case FAVORITE:
            case QUOTED_TWEETS:
            case RT_OF_ME:
            case MYTWEET: // 自分のツイート
            case LIST:
            case CONVERSATION: // 会話
                adapterConfig.showMutualFollowMark = TPConfig.showMutualIcon;
                break;
        }

        // フォロー数・フォロワー数の表示
        switch (mPaneInfo.type) {
            // Follow counts are set only for the tweet panes and SEARCH listed here; other pane
            // types keep the config default.
            case TIMELINE:
            case REPLY:
            case FAVORITE:
            case QUOTED_TWEETS:
            case RT_OF_ME:
            case MYTWEET: // 自分のツイート
                adapterConfig.showFollowCount = TPConfig.showFollowCountOnTL;
                break;
            case LIST: // リスト
                adapterConfig.showFollowCount = TPConfig.showFollowCountOnTL;
                break;
            case SEARCH: // 条件つき検索系
                adapterConfig.showFollowCount = TPConfig.showFollowCountOnSearchResult;
                break;
            }

        //---------------------------------------------------------------------------
        // アダプタ生成
        //---------------------------------------------------------------------------
        mAdapter = new MyRowAdapterForTimeline(activity, this, mPaneInfo.getAccountId(), mStatusList, adapterConfig);

        //---------------------------------------------------------------------------
        // ImageGetterインスタンス生成
        //---------------------------------------------------------------------------
        if (mImageGetter == null) {
            // mImageGetter outlives adapters; later rebuilds only change the adapter it reports
            // to.
            mImageGetter = new MyImageGetterForRowAdapter(getActivity(), mAdapter);
        } else {
            mImageGetter.setAdapter(mAdapter);
        }
        adapterConfig.mImageGetter = mImageGetter;

        //---------------------------------------------------------------------------
        // Listにアダプタをセット
        //---------------------------------------------------------------------------
        TPUtil.setupRecyclerView(mRecyclerView, activity);
        // The shared RecyclerView setup runs again before the new adapter is attached.
        mRecyclerView.setAdapter(mAdapter);

        // getView may be null here, in which case setupFastScroller returns without change.
        setupFastScroller(getView());
    }

    ///////////////////////////////////////////////////////////////////////////////
    // 表示用カスタム関数

    @Override
    public void onActivatedOnViewPager() {
        // Called when this pane becomes the visible page: starts the auto-reload decision at retry
        // 0 and refreshes the floating button.
        tabChangedLogic(0);
        updateFloatingCommandButtonForUserStream();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // 基本アクション系

    /**
     * 更新ボタンクリック関数（スクロール or リロード）
     */
    public void scrollToTopOrReload() {
        // ListView未生成の場合は何もしない
        if (mSwipeRefreshLayout == null) {
            return;
        }

        // Only a tap while already at the top reloads: first visible position 5 just scrolls up,
        // position 0 (or no position) reloads.
        if (!scrollToTop()) {
            DebugLog.logDebug("** scrollToTopOrReload: リロード開始");
            doReload();
        }
    }

    /**
     * Try scrolling the list to top and return true if it moved, false if already at the top.
     */
    private boolean scrollToTop() {
        // Always jumps to row 0; the result reflects the position before the jump, so 0 or
        // NO_POSITION (-1) returns false.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int pos = layoutManager.findFirstVisibleItemPosition();

        DebugLog.logDebug("scrollToTop position[" + pos + "]");

        layoutManager.scrollToPositionWithOffset(0, 0);

        return pos > 0;
    }

    public void reflectRetweetedUsersToList(ResponseList<Status> result) {
        long start = System.currentTimeMillis();

        // Removes the trailing spacer and any pager before appending, and adds a new spacer
        // afterwards, so the spacer stays the last row.
        removeLastDummySpacerAndPager();

        DebugLog.logInfoElapsed("remove last pager: elapsed[{elapsed}ms]", start);

        int old_size = mStatusList.size();
        int src = mStatusList.size();
        int pos = src;
        int skip = 0;
        // Retweeters are appended in result order; five results with two users already listed
        // append three rows and log skip 2.
        if (result.size() > 0) {
            for (Status status : result) {
                User user = status.getUser();
                // Duplicates are detected by user id, so the same user retweeting twice is listed
                // once.
                if (mLoadedIdSet.contains(user.getId())) {
                    DebugLog.traceWithCaller("重複:" + user.getName());
                    skip++;
                } else {
                    mStatusList.add(pos, new RetweetUserListData(user, status));
                    mLoadedIdSet.add(user.getId());

                    pos++;
                }
            }
        }

        DebugLog.logInfoElapsed("loaded: new[" + result.size() + "] old size["
                + old_size + "] size["
                + mStatusList.size() + "] skip[" + skip + "] elapsed[{elapsed}ms]", start);


        // 最後に余白要素を追加する
        addDummySpacer();

        // An empty result still removes the old pager and re-adds a spacer, leaving no pager at
        // the end of the list.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

    }

    /**
     * 強制更新ボタンクリック関数（長押し時）
     */
    protected boolean doForceReload() {
        // Returns true so a long press on the toolbar button counts as handled.
        new ForceReloadTask(this, getActivity()).parallelExecute();
        return true;
    }

    private void doLoadRetweetedUsers(final Context context) {
        DebugLog.logDebug(" 削除して取得開始");
        // Posted to mHandler; if another job is running only a toast appears and the rows stay as
        // they are.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Rows and the id set are cleared together so the fresh load is not filtered
                // against the old ids.
                if (isCurrentJobRunning()) {
                    Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();
                } else {

                    // ステータス系はクリア
                    mStatusList.clear();
                    mLoadedIdSet.clear();
                    new LoadInitialRetweetedUsersUseCase(TimelineFragment.this).load();
                }
            }
        });
    }

    private void doLoadStatus(Context context) {

        // --------------------------------------------------------------------
        // ConsumerKeyチェック

        if (!OAuthUtil.isValidConsumerKey(context)) {
            // Network refresh for most panes; an invalid consumer key or a running job both stop
            // the spinner that doReload turned on.
            DebugLog.logInfo("doLoadStatus: ConsumerKeyが不正なので続行不可");
            setSwipeRefreshLayoutRefreshing(false);
            return;
        }

        // --------------------------------------------------------------------
        // 他タスク実行中なら何もしない
        if (isCurrentJobRunning()) {
            Toast.makeText(context, R.string.already_task_running, Toast.LENGTH_SHORT).show();

            setSwipeRefreshLayoutRefreshing(false);
            return;
        }

        // --------------------------------------------------------------------
        // 前後のツイートを検索するモード

        if (mPaneInfo.type == PaneInfo.PaneType.MYTWEET) {
            // Search-around mode: with at most three rows and a search-around pager as the second
            // row, that pager is fired instead of a normal load, e.g. rows [tweet, pager, spacer]
            // fire row 1.
            if (mPaneInfo.getParam("SEARCH_AROUND_TWEETS_MODE") != null) {
                if (mStatusList.size() <= 3) {
                    DebugLog.traceWithCaller("「前後のツイートを検索する」を実行する[" + mStatusList.size() + "]");

                    if (mStatusList.size() >= 2) {
                        // 2番目がSearchAroundTweetsPagerListDataの場合はそのページャを発動する
                        ListData listData = mStatusList.get(1);
                        if (listData instanceof SearchAroundTweetsPagerListData) {
                            firePager(listData, 1);
                            return;
                        }
                    }
                }
            }
        }

        // --------------------------------------------------------------------
        // Pagerのセット

        Paging paging = new MakeNewPagerUseCase().makeNewPager(context, mPaneInfo, mStatusList, getTabAccountUserId());

        // --------------------------------------------------------------------
        // 既存データを既読にする
        for (ListData listData : mStatusList) {
            // Every existing tweet row is marked read before the new load starts, and the adapter
            // is redrawn so they show in the read state.
            if (listData.type == ListData.Type.STATUS) {
                listData.readStatus = ListData.ReadStatus.Read;
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // The Paging made from the current rows and the account id decides which range
        // TwitterLoadUseCase fetches.
        new TwitterLoadUseCase().load(TimelineFragment.this, paging);
    }

    /**
     * Starts the same load as a pull-to-refresh gesture. It is skipped when the list is not built
     * or already refreshing. The spinner is set to on just before the load starts.
     */
    public void doReload() {
        DebugLog.logDebug("TimelineFragment.doReload [" + mPaneTitle + "]");

        if (mSwipeRefreshLayout == null || mSwipeRefreshLayout.isRefreshing()) {
            // リロード不可（リロード中、リスト未構築）
            DebugLog.logDebug("TimelineFragment.doReload, cancel");

        } else {
            // The spinner is turned on before onRefresh, and the paths in doLoadStatus that stop
            // early turn it off again.
            setSwipeRefreshLayoutRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        DebugLog.logDebug("** TimelineFragment.onRefresh [" + mPaneTitle + "]");

        Activity activity = getActivity();
        // Without an activity nothing can be loaded, so the refresh is dropped.
        if (activity == null) {
            return;
        }

        // User-list, list, DM, conversation and DM-thread panes do nothing on refresh; RT_USERS
        // reloads the retweeters; SEARCH, SEARCH_USER and every other type go through
        // doLoadStatus.
        switch (mPaneInfo.type) {
            // ユーザ指定系
            case FOLLOW:
            case FOLLOWER:
            case LIST_MEMBER:
            case LIST_SUBSCRIBERS:
            case COLOR_LABEL_MEMBER:

            case LISTS:
            case LISTS_SUBSCRIPTIONS:

            case DM:
            case SENT_DM:
            case CONVERSATION:
            case DM_THREAD_LIST:
            case DM_THREAD: // DM スレッド
                break;

            // ステータス系
            case RT_USERS:
                doLoadRetweetedUsers(activity);
                break;

            // 条件つき検索系
            case SEARCH:
            // ユーザ検索
            case SEARCH_USER:
            default:
                doLoadStatus(activity);
                break;
        }
    }

    public void loadDummyJsonData() {
        // Reads dummy.json as a JSON array of tweet objects and inserts them in file order at the
        // front, element i at index i, recording each id in mLoadedIdSet.
        String s = IoUtil.loadTextFile("dummy.json", getActivity());

        if (s == null) {
            Toast.makeText(getActivity(), "load error", Toast.LENGTH_SHORT).show();

        } else {
            try {
                // Any parse error shows its message as a toast; rows added before the error stay
                // in the list.
                JSONArray jar = new JSONArray(s);
                for (int i = 0; i < jar.length(); i++) {
                    Status status = TwitterObjectFactory
                            .createStatus(jar.getString(i));

                    mStatusList.add(i, new StatusListData(status.getId(), status));
                    mLoadedIdSet.add(status.getId());
                }

                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }

            } catch (Exception e) {
                DebugLog.logInfoWithException(e.getMessage(), e);
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void doScrollUp() {
        // Moves one row up keeping the current pixel offset; from row 0 or 1 it instead aligns the
        // current row's top, e.g. first visible 7 at -40 goes to row 6 at -40.
        if (mRecyclerView.getChildAt(0) == null) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int pos = layoutManager.findFirstVisibleItemPosition();
        int y = mRecyclerView.getChildAt(0).getTop();

        DebugLog.logDebug("scroll up: pos[" + pos + "] y[" + y + "]");
        if (pos <= 1) {
            layoutManager.scrollToPositionWithOffset(pos, 0);
        } else {
            layoutManager.scrollToPositionWithOffset(pos - 1, y);
        }
    }

    public void doScrollDown() {
        if (mRecyclerView.getChildAt(0) == null) {
            return;
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int pos = layoutManager.findFirstVisibleItemPosition();
        int y = mRecyclerView.getChildAt(0).getTop();

        DebugLog.logDebug("scroll down: pos[" + pos + "] y[" + y + "]");
        // From row 0 the move skips to row 2; otherwise it goes one row down, both keeping the
        // current offset, e.g. row 5 at -10 goes to row 6 at -10.
        if (pos == 0) {
            layoutManager.scrollToPositionWithOffset(pos + 2, y);
        } else {
            layoutManager.scrollToPositionWithOffset(pos + 1, y);
        }
    }

    public boolean setDBLoadTaskRunningFlag() {
        // Returns true only to the caller that changed the flag from false to true; that caller
        // then owns clearing it with unsetDBLoadTaskRunningFlag.
        if (mDBLoadTaskRunning) {
            return false;
        } else {
            mDBLoadTaskRunning = true;
            return true;
        }
    }

    public void unsetDBLoadTaskRunningFlag() {
        mDBLoadTaskRunning = false;
    }

    public void setSwipeRefreshLayoutRefreshing(boolean refreshing) {
        // Safe to call before the view exists or after it is gone; it does nothing then.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    public void doCancelTask() {
        // Only acts when a job is running: forgets it, stops the spinner, clears the loading flag
        // of every PAGER row, redraws the list and updates the activity's toolbars.
        if (isCurrentJobRunning()) {
            clearCurrentJobInfo();

            setSwipeRefreshLayoutRefreshing(false);

            // ローディング状態を戻す
            for (ListData listData : mStatusList) {
                if (listData.type == ListData.Type.PAGER) {
                    if (listData.pagerLoading) {
                        listData.pagerLoading = false;
                    }
                }
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }

            getFennoRiaActivity().myUpdateToolbars();
        }
    }

    public void setAllPagerObjectsNotLoading(ListData.Type type) {
        // Like the pager reset in doCancelTask, but for rows of the given type only and without
        // touching the current job.
        for (ListData listData : mStatusList) {
            if (listData.type == type && listData.pagerLoading) {
                listData.pagerLoading = false;
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // ダイアログ

    public void safeCloseCurrentDialog() {
        if (mCurrentDialog != null) {
            // The reference is not cleared here, so mCurrentDialog keeps pointing at the dismissed
            // dialog.
            mCurrentDialog.dismiss();
        }
    }

    public void setCurrentDialog(AlertDialogWrapper currentDialog) {
        mCurrentDialog = currentDialog;
    }

    public AlertDialogWrapper setAlertDialogAccountTitleIcon(AlertDialogWrapper.BuilderWrapper builder) {
        // Titles the dialog with this tab account's screen name prefixed with @, then creates it
        // so the icon can be set on the built dialog.
        builder.setTitle("@" + TPConfig.getMyScreenName(getActivity(), mTabAccountId));

        final AlertDialogWrapper dialog = builder.create();

        // A cached rounded icon is used at once; otherwise a background task loads it and its
        // callback sets the icon on this dialog and caches it for later dialogs.
        if (mCurrentAccountIconDrawable != null) {
            DebugLog.traceWithCaller("ロード済みのアカウントアイコン設定");
            dialog.setIcon(mCurrentAccountIconDrawable);
        } else {
            DebugLog.traceWithCaller("アカウントアイコンの遅延ロード開始");
            // Each uncached call replaces this field, and the task holds its callback only weakly,
            // so an earlier pending dialog may not get its icon.
            mAccountIconCallback =
                    new LoadTwitterAccountIconForAlertDialogTask.Callback() {
                        @Override
                        public void onIconLoaded(Drawable icon) {
                            DebugLog.traceWithCaller("アイコンロード完了、アイコン設定");
                            // The loaded icon is rounded according to useRoundedThumbnail before
                            // it is shown and cached.
                            Drawable roundedIcon = ImageLoader.roundDrawable(getActivity(), icon,
                                    TPConfig.useRoundedThumbnail);
                            dialog.setIcon(roundedIcon);
                            mCurrentAccountIconDrawable = roundedIcon;
                        }
                    };
            new LoadTwitterAccountIconForAlertDialogTask(getActivity(), mTabAccountId, mAccountIconCallback)
                    .parallelExecute();
        }

        return dialog;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // common menu item

    @Override
    public boolean onClickToolbarUpdateButton() {
        // The update button doubles as cancel: while a job runs it cancels, otherwise it jumps to
        // the top and reloads; it returns true either way.
        if (isCurrentJobRunning()) {
            doCancelTask();
        } else {
            DebugLog.logDebug("** onClickToolbarUpdateButton: リロードボタンによるリロード開始");

            scrollToTop();
            doReload();
        }
        return true;
    }

    @Override
    public boolean onLongClickToolbarUpdateButton() {
        // A long press cancels a running job; otherwise it starts a full reload through
        // ForceReloadTask.
        if (isCurrentJobRunning()) {
            doCancelTask();
            return true;
        }

        DebugLog.logDebug("** onLongClickToolbarUpdateButton: リロードボタン長押しによる完全リロード開始");

        return doForceReload();
    }

    @Override
    public boolean onClickToolbarSearchButton() {
        // 名前なしの検索タブに移動する
        FennoRiaBase tp = getFennoRiaActivity();
        // Looks for the first SEARCH pane without a SEARCH_NAME and switches to it 100 ms later;
        // with no such pane it returns false.
        int size = tp.getPaneInfoSize();
        for (int i = 0; i < size; i++) {
            final PaneInfo paneInfo = tp.getPaneInfo(i);
            if (paneInfo.type == PaneInfo.PaneType.SEARCH) {
                if (paneInfo.getParam("SEARCH_NAME") == null) {
                    // 最初の一件
                    final int pageIndex = i;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tp.jumpToTabPage(pageIndex);
                        }
                    }, 100);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onLongClickToolbarSearchButton() {
        return false;
    }

    @Override
    public boolean onClickToolbarReplyButton() {
        // Only on a REPLY pane does the reply button reload and report handled; elsewhere it
        // returns false.
        if (mPaneInfo != null
                && mPaneInfo.type == PaneInfo.PaneType.REPLY) {
            // 返信タブなら返信ボタンでリロード
            DebugLog.logDebug("** onClickToolbarReplyButton: 返信ボタンによるリロード開始");

            doReload();
            return true;
        }
        return false;
    }

    @Override
    public boolean onClickToolbarScrollToTopButton() {
        // 一番上
        RecyclerViewUtil.scrollToPositionWithOffset(mRecyclerView, 0, 0);
        // Always reports handled, even with an empty list.
        return true;
    }

    /**
     * Scrolls to index size minus one, the last row whatever its type, including a trailing spacer
     * or pager.
     */
    @Override
    public boolean onClickToolbarScrollToBottomButton() {
        // 末尾に移動
        RecyclerViewUtil.scrollToPositionWithOffset(mRecyclerView, mStatusList.size() - 1, 0);
        return true;
    }

    @Override
    public void onAfterCommonUserActionTask(MenuAction menuAction) {
        // After an unblock the whole list is force-reloaded; other actions change nothing here.
        if (menuAction == MenuAction.DestroyBlockUser) {
            // ブロック解除後はリロードする
            doForceReload();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // onListItemClick関連

    protected void onListItemClickLogic(final ListData listData, View view, int position) {
        long now = System.currentTimeMillis();

        User targetUser;
        Status status;
        // Pager-like rows go to firePager; tweet rows go to the tap handler with both the wrapper
        // and the original tweet; a user row with a latest tweet behaves like a tap on that tweet,
        // otherwise opens the user menu; retweeter rows open the retweeter menu.
        switch (listData.type) {
            case PAGER:
            case CURSOR:
            case PAGE:
            case SEARCH_NEXT_QUERY:
            case SEARCH_AROUND_TWEETS_PAGER:
                firePager(listData, position);
                break;
            case STATUS:
                status = listData.as(StatusListData.class).getStatus(getActivity());
                if (status == null) {
                    return;
                }
                // 本体
                final Status status2 = status.isRetweet() ? status.getRetweetedStatus() : status;
                // The author of the original tweet is the target user, so a retweet targets the
                // retweeted author.
                targetUser = status2.getUser();
                onListItemStatusClickLogic(view, status, status2, targetUser);
                break;
            case USER:
                UserListData userListData = listData.as(UserListData.class);
                targetUser = userListData.user;
                status = targetUser.getStatus();
                if (status != null) {
                    onListItemStatusClickLogic(view, status, status, targetUser);
                } else {
                    onListItemUserClickLogic(targetUser);
                }
                break;
            case RT_USER:
                RetweetUserListData retweetUserListData = listData.as(RetweetUserListData.class);
                // The retweet status is passed along so the menu can search tweets around it.
                onListItemRetweetUserClickLogic(retweetUserListData.user, retweetUserListData.status);
                break;
        }

        DebugLog.logDebugElapsed("onListItemClickLogic: done[{elapsed}ms]", now);
    }

    public void onTextViewSingleTapURL(String url, int position) {
        DebugLog.traceWithCaller("url[" + url + "], position[" + position + "]");

        // With no adapter there is no row to resolve, so the tap is ignored rather than sent to
        // the browser.
        if (mAdapter == null) {
            DebugLog.errorWithCaller("mAdapter is null");
            return;
        }

        boolean fallback = true;
        // An out-of-range position skips both the entity checks and the long-post check and goes
        // straight to the external browser.
        if (position >= 0 && position < mAdapter.renderer.items.size()) {
            ListData clickedData = mAdapter.renderer.items.get(position);
            if (clickedData.type == ListData.Type.STATUS) {
                // status
                final Status status = clickedData.as(StatusListData.class).getStatus(getActivity());
                if (status != null) {
                    Status targetStatus = status.isRetweet() ? status.getRetweetedStatus() : status;
                    // fallback stays true unless _treatSingleTapUrl handled the URL; non-tweet
                    // rows keep it true.
                    fallback = !_treatSingleTapUrl(url, targetStatus);
                }
            }

            if (fallback) {
                // A URL matching the long-post pattern opens showTwitLongerStatus instead of the
                // browser and ends the method.
                String username = TextUtil.findFirstGroup("https?://tl.gd/([^/]+)", url, null);
                if (username != null) {
                    showTwitLongerStatus(url);
                    return;
                }
            }
        }

        if (fallback) {
            // 外部ブラウザで開く
            DebugLog.traceWithCaller("該当しなかったので外部ブラウザを開く");

            getFennoRiaActivity().openExternalBrowser(url);
        }
    }

    private boolean _treatSingleTapUrl(String url, Status targetStatus) {
        // 展開後URLになっているリンクがあるのか？
        for (URLEntity urlEntity : targetStatus.getURLEntities()) {
            // Checks the tapped URL against the tweet's entities in order: expanded links pointing
            // to images or videos, media URLs, mention profile URLs, then hashtag search URLs; the
            // first match handles it and returns true.
            String expandedUrl = urlEntity.getExpandedURL();
            if (url.equals(expandedUrl)) {
                // 画像URLにマッチしたもの？

                if (TwitterImageUrlUtil.isTwitter3rdImageUrl(urlEntity.getExpandedURL())) {
                    // Matching is exact string equality against the expanded URL, so only links
                    // already shown in expanded form match here.
                    DebugLog.traceWithCaller("url: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + expandedUrl + "]");

                    _openMediaUrlAsVideoOrImage(targetStatus, expandedUrl);
                    return true;
                }
            }
        }

        // mediaEntitiesに含まれるURLならビューアを開く
        for (MediaEntity mediaEntity : targetStatus.getMediaEntities()) {
            // Media URLs are compared in the form getTwitterMediaURLOrHttps gives, the same form
            // getMediaEntityIfAnimatedGifOrVideo uses.
            String mediaUrl = TwitterImageUrlUtil.getTwitterMediaURLOrHttps(mediaEntity);
            if (url.equals(mediaUrl)) {
                DebugLog.traceWithCaller("media: 画像URL or 動画URLだったので画像ビューア or 動画プレイヤーを開く[" + mediaUrl + "]");

                _openMediaUrlAsVideoOrImage(targetStatus, mediaUrl);
                return true;
            }
        }

        // ツイート内のUserMentionEntityならユーザActivityを開く
        for (UserMentionEntity userMentionEntity : targetStatus.getUserMentionEntities()) {
            // The mention's profile URL is rebuilt from its screen name and compared with the
            // tapped one.
            if (url.equals(TwitterUrlUtil.createTwitterUserUrl(userMentionEntity.getScreenName()))) {
                DebugLog.traceWithCaller("メンションURLなのでユーザActivityを開く");

                new ShowUserTimelineUseCase(this)
                        .showUserTimeline(new ScreenNameUser(userMentionEntity.getScreenName(), userMentionEntity.getId(), null));
                return true;
            }
        }

        // ツイート内のHashtagEntityなら検索Activityを開く
        for (HashtagEntity hashtagEntity : targetStatus.getHashtagEntities()) {
            // The hashtag's search URL is rebuilt with a leading # and compared with the tapped
            // one.
            if (url.equals(TwitterUrlUtil.createTwitterSearchUrl("#" + hashtagEntity.getText()))) {
                DebugLog.traceWithCaller("ハッシュタグURLなので検索Activityを開く");

                new TimelineUseCase(this).showHashtagSearchActivity(hashtagEntity.getText());
                return true;
            }
        }

        // No entity matched, so the caller falls back to its own handling.
        return false;
    }

    public void _openMediaUrlAsVideoOrImage(EntitySupport gse, String mediaUrl) {
        // The tweet's own GIF or video is tried first; only when that fails does an asynchronous
        // check decide how to open the URL.
        if (openAsVideoIfAnimatedGifOrVideo(mediaUrl, gse)) {
            // 対応したのでOK
        } else {
            final EntitySupport gse_for_showpicture = gse;
            TwitterImageUrlUtil.startTwitter3rdMovieUrlCheckTask(getActivity(), mediaUrl,
                    new TwitterImageUrlUtil.Twitter3rdMovieUrlCheckResultInterface() {
                        @Override
                        public void onResult(String requestUrl, TwitterImageUrlUtil.Twitter3rdMovieUrlType type, String pageContentText) {
                            // The image list is built from the same entity source inside the
                            // callback, once the check result is known.
                            ArrayList<TwitterImageUrlUtil.UrlEntityResult> imageUrlEntityList =
                                    TwitterImageUrlUtil.getTwitterOr3rdPartyImageUrlsNotNull(gse_for_showpicture);

                            openMovieUrlByJudgeResult(mediaUrl, requestUrl, type, imageUrlEntityList, pageContentText,
                                    gse_for_showpicture.getMediaEntities());
                        }
                    });
        }
    }

    protected void firePager(ListData listData, int position) {
        // Only PAGER and SEARCH_AROUND_TWEETS_PAGER rows start a load here; any other type leaves
        // the list as it is.
        DebugLog.traceWithCaller("** ページャ発動, id[" + listData.getId() + "]");
        switch (listData.type) {
            case PAGER:
                startPager(listData.as(PagingListData.class), position);
                break;
            case SEARCH_AROUND_TWEETS_PAGER:
                new SearchAroundTweetsUseCase(this).startPager(listData.as(SearchAroundTweetsPagerListData.class), position);
                break;
            default:
                break;
        }
    }

    public void startPager(PagingListData pagingListData, int index) {
        // [さらに読み込む]をクリックしたらツイート取得のAsyncTask起動

        DebugLog.logDebug("startPager: [" + mPaneTitle + "], "
                + "maxId[" + pagingListData.paging.getMaxId() + "], since[" +
                pagingListData.paging.getSinceId() + "], "
                + "count[" + pagingListData.paging.getCount() + "]");

        // 通信中ならエラーメッセージを出して抜ける
        if (isCurrentJobRunning()) {
            // While a job runs only a toast appears and the pager row is left unchanged.
            Toast.makeText(getActivity(),
                    R.string.already_task_running, Toast.LENGTH_SHORT).show();
        } else {
            // After the load starts, the pager is marked loading and its row redrawn so it shows
            // as busy.
            new TwitterLoadUseCase().load(this, pagingListData.paging);

            // ページャをロード中にする
            pagingListData.pagerLoading = true;

            notifyAdapterItemChanged(index);
        }
    }

    public void notifyAdapterItemChanged(int position) {
        // adapterがある場合のみ更新する
        if (mAdapter != null) {
            try {
                // Exceptions from notifyItemChanged are logged and not rethrown.
                mAdapter.notifyItemChanged(position);
            } catch (Exception e) {
                DebugLog.logErrorWithCallerMessage(e.getLocalizedMessage(), e);
            }
        }
    }

    protected boolean onListItemLongClickLogic(final ListData listData, View view, int position) {

        // マルチタッチズーム中は無処理
        if (mMultiTouchZoomingFlag) {
            return false;
        }

        DebugLog.logDebug("TimelineFragment.onListItemLongClickLogic: ["
                + listData.type + "][" + listData.getId() + "][" + listData.getRecordId() + "]");

        // During a pinch zoom the long press was already ignored above; tweet rows get the tweet
        // logic, DM rows report handled without doing anything, and other types report not
        // handled.
        boolean result = false;
        switch (listData.type) {
            case STATUS:
                result = onListItemStatusLongClickLogic(
                        view,
                        listData.as(StatusListData.class).getStatus(getActivity()));
                break;
            case DM:
                result = true;
                break;
        }

        return result;
    }

    /**
     * TimelineTapExHelper gets the first chance with the long-press flag false; only when it
     * declines does the tweet menu appear.
     */
    public void onListItemStatusClickLogic(View view, Status originalStatus, Status targetStatus, User targetUser) {

        if (new TimelineTapExHelper(this).doTapEx(view, originalStatus, targetStatus, targetUser, false)) {
            // TapExHelperにて処理したのでここでは処理なし
            return;
        }

        // ツイートメニュー表示
        new ShowStatusClickMenuPresenter(this).show(originalStatus, targetStatus, targetUser);
    }

    /**
     * A row whose tweet could not be loaded reports the long press handled so nothing else reacts
     * to it.
     */
    protected boolean onListItemStatusLongClickLogic(View view, Status originalStatus) {

        if (originalStatus == null) {
            return true;
        }
        // For a retweet the original tweet and its author become the targets, as in the plain-tap
        // path.
        Status targetStatus = originalStatus.isRetweet() ? originalStatus.getRetweetedStatus() : originalStatus;
        User targetUser = targetStatus.getUser();

        if (new TimelineTapExHelper(this).doTapEx(view, originalStatus, targetStatus, targetUser, true)) {
            // TapExHelperにて処理したのでここでは処理なし
            return true;
        }

        // ツイートメニュー表示
        return new ShowStatusLongClickMenuPresenter(this).show(originalStatus, targetStatus, targetUser);
    }

    public void onListItemRetweetUserClickLogic(final User user, final Status status) {

        // Menu rows and their actions are kept in two parallel lists filled in the same order, so
        // the dialog's index picks the matching MenuAction; adding an item without its action
        // would shift every later choice.
        final AlertDialogWrapper.BuilderWrapper mDialogBuilder = new AlertDialogWrapper.BuilderWrapper(getActivity());

        mDialogBuilder.setTitle("@" + user.getScreenName());

        final ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();

        final Activity activity = getActivity();

        // ユーザメニュー追加
        ListItemClickMenuManager listItemClickMenuManager = new ListItemClickMenuManager(this);
        // addUserMenu appends its own items and actions first, so the entries below follow them.
        listItemClickMenuManager.addUserMenu(activity, items, actions, user, listItemClickMenuManager.getUserMenuRightIconClickListener());

        // リストに追加
        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_add_list, EntypoIcon.ADD_TO_LIST,
                TPConfig.funcColorTwitterAction));
        actions.add(MenuAction.AddToList);

        // 周辺のツイートを検索
        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_search_around_tweets, EntypoIcon.SEARCH,
                TPConfig.funcColorView));
        actions.add(MenuAction.SearchAroundTweets);

        // ブラウザで開くアイテム追加
        items.add(MenuItemFactory.createMenuItem(activity, R.string.browser_open_browser_button, EntypoIcon.GLOBE,
                TPConfig.funcColorShare));
        actions.add(MenuAction.OpenBrowser);

        // 色分けラベルアイテム追加
        items.add(createColorLabelItem(user.getId()));
        actions.add(MenuAction.SetColorLabel);

        // アダプタセットしてタップイベントリスナ指定
        DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped row, used to read the action from the parallel
                // list.
                MenuAction action = actions.get(which);
                switch (action) {
                    case OpenBrowser:
                        // ブラウザで開く
                        getFennoRiaActivity().openExternalBrowser(TwitterUrlUtil.createTwitterUserUrl(user.getScreenName()));
                        break;
                    case User:
                        // ユーザ詳細
                        new ShowUserTimelineUseCase(TimelineFragment.this)
                                .showUserTimeline(new ScreenNameUser(user));
                        break;

                    case AddToList:
                        new ListUseCase(TimelineFragment.this).addToList(user);
                        break;

                    case SearchAroundTweets:
                        // 周辺のツイートを検索
                        new SearchAroundTweetsUseCase(TimelineFragment.this).startSearchAroundTweetsTask(user, status);
                        break;

                    case SetColorLabel:
                        // 色分けラベル設定
                        new ShowColorLabelSettingUseCase(getFennoRiaActivity()).showColorLabelSetting(user);
                        break;
                }

                // Every choice closes the dialog afterwards, including actions that have no case
                // in the switch.
                safeCloseCurrentDialog();
            }
        };

        mDialogBuilder.setAdapter(IconAlertDialogHelper.createAdapter(activity, items, itemClickListener), itemClickListener);

        AlertDialogWrapper dialog = mDialogBuilder.create();

        dialog.show();
        // The dialog is kept so safeCloseCurrentDialog can dismiss it after a choice.
        mCurrentDialog = dialog;
    }

    public void onListItemUserClickLogic(final User user) {
        // Same parallel item and action lists as the retweeter menu, with extra entries for
        // list-member and blocks panes.
        final AlertDialogWrapper.BuilderWrapper mDialogBuilder = new AlertDialogWrapper.BuilderWrapper(getActivity());

        mDialogBuilder.setTitle("@" + user.getScreenName());

        final ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        final ArrayList<MenuAction> actions = new ArrayList<>();

        final Activity activity = getActivity();

        // ユーザメニュー追加
        ListItemClickMenuManager listItemClickMenuManager = new ListItemClickMenuManager(this);
        listItemClickMenuManager.addUserMenu(activity, items, actions, user, listItemClickMenuManager.getUserMenuRightIconClickListener());

        // リストに追加メニュー
        items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_add_list, EntypoIcon.ADD_TO_LIST,
                TPConfig.funcColorTwitterAction));
        actions.add(MenuAction.AddToList);

        // Remove-from-list appears only on a list-member pane whose owner is this account; a
        // missing SCREEN_NAME counts as this account.
        if (mPaneInfo.type == PaneInfo.PaneType.LIST_MEMBER) {
            // リストメンバタブの場合
            // リストから削除メニュー
            String ownerScreenName = mPaneInfo.getParam("SCREEN_NAME");
            if (ownerScreenName == null
                    ||
                    ownerScreenName.equals(getTabAccountScreenName())
                    ) {
                // 自分自身がオーナーの場合だけ表示する
                items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_delete_user_from_list, EntypoIcon.TRASH,
                        TPConfig.funcColorTwitterActionDelete));
                actions.add(MenuAction.DestroyFromList);
            }
        }

        if (mPaneInfo.type == PaneInfo.PaneType.BLOCKS) {
            // ブロックユーザ管理タブの場合
            // ブロック解除メニュー
            items.add(MenuItemFactory.createMenuItem(activity, R.string.menu_delete_from_block_list, EntypoIcon.BLOCK,
                    TPConfig.funcColorTwitterActionDelete));
            // Unblock appears only on the blocks pane and goes through a confirmation in
            // BlockUserUseCase.
            actions.add(MenuAction.DestroyBlockUser);
        }

        // ブラウザで開くアイテム追加
        items.add(MenuItemFactory.createMenuItem(activity, R.string.browser_open_browser_button, EntypoIcon.GLOBE,
                TPConfig.funcColorShare));
        actions.add(MenuAction.OpenBrowser);

        // 色分けラベルアイテム追加
        items.add(createColorLabelItem(user.getId()));
        actions.add(MenuAction.SetColorLabel);

        // アダプタセットしてタップイベントリスナ指定
        DialogInterface.OnClickListener itemClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the action at the tapped index from the parallel list; the order of
                // additions above defines the mapping.
                MenuAction action = actions.get(which);
                switch (action) {
                    case OpenBrowser:
                        // ブラウザで開く
                        getFennoRiaActivity().openExternalBrowser(TwitterUrlUtil.createTwitterUserUrl(user.getScreenName()));
                        break;
                    case User:
                        // ユーザ詳細
                        new ShowUserTimelineUseCase(TimelineFragment.this)
                                .showUserTimeline(new ScreenNameUser(user));
                        break;

                    case AddToList:
                        new ListUseCase(TimelineFragment.this).addToList(user);
                        break;

                    case DestroyFromList:
                        // リストから削除する
                        new ListUseCase(TimelineFragment.this).confirmDestroyFromList(user);
                        break;

                    case SetColorLabel:
                        // 色分けラベル設定
                        new ShowColorLabelSettingUseCase(getFennoRiaActivity()).showColorLabelSetting(user);
                        break;

                    case DestroyBlockUser:
                        // ブロックユーザの解除
                        new BlockUserUseCase(TimelineFragment.this).confirmDestroyBlock(user);
                        break;
                }

                safeCloseCurrentDialog();
            }
        };

        mDialogBuilder.setAdapter(IconAlertDialogHelper.createAdapter(activity, items, itemClickListener), itemClickListener);

        AlertDialogWrapper dialog = mDialogBuilder.create();

        dialog.show();
        mCurrentDialog = dialog;
    }

    public IconAlertDialogHelper.IconItem createColorLabelItem(long userId) {
        int colorLabel = LabelColor.getUserColor(userId);
        // 黒の場合はアイコン色を差し替える
        int iconColor = colorLabel == 0xff000000 ? 0xff009944 : colorLabel;
        // The icon normally uses the label color, but one specific label value is swapped for a
        // fixed icon color; labelColor below keeps the real value either way.
        IconAlertDialogHelper.IconItem dotsItem = MenuItemFactory.createMenuItem(getActivity(), R.string.menu_set_color_label_dots,
                EntypoIcon.LAYOUT, iconColor);
        dotsItem.labelColor = colorLabel;
        return dotsItem;
    }

    public void addDummySpacer() {
        // The default spacer weight is 1.0.
        addDummySpacer(1.0);
    }

    public void addDummySpacer(double weight) {
        // A spacer is added only when the list is empty or its last row is not already a spacer,
        // so repeated calls leave one trailing spacer.
        if (mStatusList.size() <= 0 || mStatusList.getLast().type != ListData.Type.DUMMY_SPACER) {
            mStatusList.add(new DummySpacerListData(weight));
        }
    }

    public void removeLastDummySpacerAndPager() {
        // Clears the tail before appending: first a trailing spacer, then, if the row now last is
        // a pager-like row, that row too.
        removeLastDummySpacer();

        if (mStatusList.size() > 0) {
            final ListData lastDataItem = mStatusList.getLast();
            switch (lastDataItem.type) {
                case PAGER:
                case SEARCH_NEXT_QUERY:
                case CURSOR:
                case PAGE:
                case SEARCH_AROUND_TWEETS_PAGER:
                case ONE_STATUS_LOADER: {
                    final long rid = lastDataItem.getRecordId();
                    // A record id below 0 means the pager was never stored, so only the in-memory
                    // row is removed.
                    if (rid >= 0) {
                        // DB削除
                        new DialogAsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                // 少し待つ
                                SystemClock.sleep(200);

                                long start = System.currentTimeMillis();
                                // The background delete waits 200 ms first and uses a writable
                                // database that may be null, in which case nothing is deleted.
                                SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(getActivity());
                                if (db != null) {
                                    // Stats.sDBAccessingCount is incremented before and
                                    // incClosedDBAccessCount called after each database use, as a
                                    // pair.
                                    Stats.sDBAccessingCount++;
                                    int numRows = db.delete("tab_record",
                                            "rid=?",
                                            new String[]{"" + rid});
                                    Stats.incClosedDBAccessCount();
                                    DebugLog.logDebugElapsed("removeLastDummySpacerAndPager: delete pager item from db ["
                                            + lastDataItem.getId() + "][" + numRows + "]"
                                            + ", [{elapsed}ms]", start);
                                }
                                return null;
                            }
                        }.parallelExecute();
                    }

                    DebugLog.traceWithCaller("delete pager item[" + lastDataItem.getId() + "]");
                    // The row leaves the list right away, before the background delete runs.
                    mStatusList.removeLast();
                    break;
                }
            }
        }
    }

    public void removeLastDummySpacer() {
        // Only a spacer in the very last position is removed.
        if (mStatusList.size() > 0 && mStatusList.getLast().type == ListData.Type.DUMMY_SPACER) {
            DebugLog.traceWithCaller("removed last dummy spacer[" + mStatusList.getLast().getId() + "]");
            mStatusList.removeLast();
        }
    }

    public void removeStatus(long statusId) {
        // Removes the first tweet row with that id and its id from mLoadedIdSet, telling the
        // adapter which position went; size is read once but the loop stops right after the
        // removal.
        int size = mStatusList.size();
        for (int i = 0; i < size; i++) {
            final ListData listData = mStatusList.get(i);
            if (listData.type == ListData.Type.STATUS && listData.getId() == statusId) {
                mStatusList.remove(i);
                mLoadedIdSet.remove(statusId);

                if (mAdapter != null) {
                    mAdapter.notifyItemRemoved(i);
                }
                DebugLog.logDebug("removeStatus, removed[" + statusId + "], at[" + i + "]");
                break;
            }
        }
    }

    public void resetLastPager() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Replaces the tail with a new pager: the old spacer and pager go first.
        removeLastDummySpacerAndPager();

        int getCount = TPConfig.getTweetGetCount(activity);

        // An empty list gets a page-1 pager of the configured count with no id bounds.
        if (mStatusList.size() == 0) {
            // パラメータ無しのPagerを追加する
            DebugLog.traceWithCaller("単純ロードページャ追加");
            mStatusList.add(new PagingListData(new Paging(1, getCount)));

        } else {
            final ListData listData = mStatusList.getLast();
            Paging paging;
            switch (listData.type) {
                case STATUS:
                case DM:
                    // A list ending in a tweet or DM gets a pager for older items up to that id,
                    // asking for one extra because the item at maxId itself comes back too; count
                    // 50 and last id 1000 give maxId 1000, count 51. Any other last row type gets
                    // no pager.
                    paging = new Paging(1, getCount + 1);
                    paging.setMaxId(listData.getId());
                    DebugLog.traceWithCaller("末尾に過去データロード用ページャ追加, maxId["
                            + paging.getMaxId() + "]");
                    mStatusList.add(new PagingListData(paging));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 指定位置に取りこぼしデータ取得用のページャを挿入する
     */
    public void insertBetweenPaging(int index) {
        // Inserts a gap pager at index, bounded by the tweet or DM just above it: index 20 with
        // row 19 id 5000 and count 50 gives maxId 5000, count 51.
        DebugLog.logDebug("insertBetweenPaging, index[" + index + "]");

        Activity activity = getActivity();
        int getCount = TPConfig.getTweetGetCount(activity);
        Paging paging = new Paging(1, getCount);

        // With index 0, or a row above of another type, maxId stays unset and nothing is inserted,
        // only an error logged.
        if (index - 1 >= 0) {
            final ListData listData = mStatusList.get(index - 1);
            if (listData.type == ListData.Type.STATUS) {
                paging.setMaxId(listData.getId());
                Status status = listData.as(StatusListData.class).getStatus(activity);
                if (status != null) {
                    DebugLog.logDebug("reflectNewDataToList: 取りこぼしデータ maxId [" + status.getText() + "]");
                }
            }
            if (listData.type == ListData.Type.DM) {
                long id = listData.getId();
                paging.setMaxId(id);
                DirectMessage dm = listData.as(DMListData.class).getDM(activity);
                if (dm != null) {
                    DebugLog.logDebug("reflectNewDataToList: 取りこぼしデータ maxId [" + id + "][" + dm.getText() + "]");
                }
            }
        }
        paging.setCount(getCount + 1);

        if (paging.getMaxId() > 0) {
            PagingListData pagingListData = new PagingListData(paging);
            mStatusList.add(index, pagingListData);

            // DBにも保存する
            long tabId = getTabIdOrCreate(activity);
            // The pager is also written as a tab record on the calling thread, and the returned
            // rid is kept on the row so removeLastDummySpacerAndPager can later delete it.
            if (tabId != -1) {
                Stats.sDBAccessingCount++;
                TabRecord record = MyDatabaseUtil.addTabRecord(MyDatabaseUtil.getWritableDatabaseWithRetry(activity),
                        tabId, 2, paging.getMaxId() - 1, -1, pagingListData.getRecordData());
                if (record != null) {
                    pagingListData.setRecordId(record.rid);
                }
                Stats.incClosedDBAccessCount();
            }
        } else {
            DebugLog.logError("reflectNewDataToList: 取りこぼしデータ取得用ページャ生成エラー maxId["
                    + paging.getMaxId() + "]");
        }
    }

    public int getStatusListSize() {
        if (mStatusList == null) {
            return -1;
        } else {
            return mStatusList.size();
        }
    }

    /**
     * 末尾から最大3件を調べて、最初に見つかった有効なIDを返す
     */
    public long getLastListViewItemDataId() {
        if (mStatusList == null) {
            return -1;
        }

        int size = mStatusList.size();
        // Looks at no more than the last three rows from the end and returns the first id that is
        // not -1; ids [..., 900, -1, -1] give 900, and three -1 ids give -1.
        for (int i = size - 1; i >= size - 1 - 2 && i >= 0; i--) {
            long id = mStatusList.get(i).getId();
            if (id != -1) {
                return id;
            }
        }
        return -1;
    }

    public ListData getCurrentPositionListItem() {
        // Uses the focused child; with no focused row the position is NO_POSITION and null is
        // returned.
        int position = mRecyclerView.getChildAdapterPosition(mRecyclerView.getFocusedChild());
        DebugLog.traceWithCaller("position[" + position + "]");

        if (mAdapter == null) {
            DebugLog.errorWithCaller("adapter is null");
            return null;
        }

        if (position >= 0 && position < mAdapter.renderer.items.size()) {
            return mAdapter.renderer.items.get(position);
        }
        return null;
    }

    public long getTabIdOrCreate(Context context) {
        // Resolves this pane's tab id from the account id and tab key, creating the database row
        // when needed, and caches it; with no context, an account id of 0 or no tab key it returns
        // -1 without caching.
        if (mTabId != -1) {
            return mTabId;
        }
        if (context == null) {
            return -1;
        }

        long accountId = mTabAccountId;
        if (accountId != 0) {
            String tabKey = mPaneInfo.getTabKey();
            if (tabKey != null) {
                mTabId = MyDatabaseUtil.getTabIdOrCreate(context, accountId, tabKey);
                return mTabId;
            }
        }
        return -1;
    }

    @Override
    public int getUnreadCount() {
        // The index of the topmost unread row is reported as the count, since the rows above it
        // are the unread ones; -1 means none is known.
        return mLastUnreadItemIndex;
    }

    @Override
    public void deleteFromStatusList(long deleteUserId) {
        // Removes the first USER row with that id and its id; the adapter is refreshed even when
        // nothing matched.
        for (int i = 0; i < mStatusList.size(); i++) {
            final ListData listData = mStatusList.get(i);
            if (listData.type == ListData.Type.USER && listData.getId() == deleteUserId) {
                mStatusList.remove(i);
                mLoadedIdSet.remove(deleteUserId);
                break;
            }
        }

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void saveToDatabaseForCommonAction(Context context, Status status, MenuAction action) {
        long start = System.currentTimeMillis();

        // Nothing is saved without a tab id.
        long tabId = getTabIdOrCreate(context);
        if (tabId == -1) {
            return;
        }

        // Delete and un-retweet remove the tweet's record from this tab; every other action
        // rewrites the tweet's stored raw JSON.
        switch (action) {
            case Delete:
            case RemoveRetweet: {
                // タブのレコードから削除する
                SQLiteDatabase db = MyDatabaseUtil.getWritableDatabaseWithRetry(context);
                if (db != null) {
                    Stats.sDBAccessingCount++;
                    // endTransaction in finally rolls the delete back if it throws, because
                    // setTransactionSuccessful is then never reached.
                    SQLiteUtil.beginTransactionNonExclusive(db);
                    try {
                        MyDatabaseUtil.deleteTabRecord(db, tabId, 0, status.getId());
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                        Stats.incClosedDBAccessCount();
                    }
                    DebugLog.logDebugElapsed("saveToDatabaseForCommonAction: deleted [" + action + "][" + mPaneInfo.getTabKey()
                            + "] tabid=[" + tabId + "][1records] elapsed[{elapsed}ms]", start);
                }
                break;
            }

            default:
                // raw json を更新する
                if (context != null) {
                    // When the status has no raw JSON nothing is written.
                    String rawJson = TwitterObjectFactory.getRawJSON(status);
                    if (rawJson != null) {
                        RawDataUtil.saveRawJson(context, 0, status.getId(), rawJson);
                    }
                }
                DebugLog.logDebugElapsed("saveToDatabaseForCommonAction: raw_data saved [" + action + "][" + mPaneInfo.getTabKey()
                        + "] tabid=[" + tabId + "] elapsed[{elapsed}ms]", start);
                break;
        }
    }

    /**
     * Does nothing when the hosting activity is not a FennoRiaBase.
     */
    public void openMovieUrlByJudgeResult(
            final String original_request_url,
            final String real_movie_url,
            TwitterImageUrlUtil.Twitter3rdMovieUrlType type,
            ArrayList<TwitterImageUrlUtil.UrlEntityResult> imageUrlEntityList,
            String page_content_text,
            final MediaEntity[] mediaEntities) {

        // Nothing opens when the hosting activity is not a FennoRiaBase.
        final FennoRiaBase fennoRiaActivity = getFennoRiaActivity();
        if (fennoRiaActivity != null) {
            FragmentUtil.openMovieUrlByJudgeResult(getActivity(), original_request_url, real_movie_url, type,
                    imageUrlEntityList, page_content_text, mediaEntities,
                    new FragmentUtil.OpenMovieUrlByJudgeResultListener() {
                        @Override
                        public void openTweetOrExternalBrowser(String real_movie_url) {
                            // The tweet-page pattern needs the numeric status id at the very end
                            // of the URL; a match opens that tweet in the app, otherwise a
                            // long-post URL opens its dialog and anything else the external
                            // browser.
                            String queryId = TextUtil.findFirstGroup("https?://twitter.com/[^/]+/status/([0-9]+)$",
                                    real_movie_url, null);
                            if (queryId != null) {
                                // Tweetページを開く
                                Intent intent = FennoRia.createIntent(fennoRiaActivity, 2, mPaneInfo.getAccountId());
                                String targetId = queryId;
                                intent.putExtra("TARGET_DATA", targetId);
                                fennoRiaActivity.startActivity(intent);
                            } else {
                                String username = TextUtil.findFirstGroup("https?://tl.gd/([^/]+)", real_movie_url, null);
                                if (username != null) {
                                    showTwitLongerStatus(real_movie_url);
                                } else {
                                    fennoRiaActivity.openExternalBrowser(real_movie_url);
                                }
                            }
                        }

                        @Override
                        public void openInternalBrowser(String real_movie_url, String title) {
                            fennoRiaActivity.openInternalBrowser(real_movie_url, title);
                        }
                    }
            );
        }
    }

    public boolean openAsVideoIfAnimatedGifOrVideo(String url, EntitySupport targetStatus) {
        DebugLog.logDebug("openAsVideoIfAnimatedGifOrVideo: url[" + url + "]");

        // Plays the highest-bitrate variant when the URL is one of the tweet's GIF or video media
        // and returns true; images and unknown URLs return false.
        MediaEntity mediaEntity = getMediaEntityIfAnimatedGifOrVideo(url, targetStatus);
        if (mediaEntity != null) {
            // maxBitrate の取得
            MediaEntity.Variant maxBitrateVideoVariant =
                    TwitterImageUrlUtil.getMaxBitrateVideoVariant(mediaEntity);

            // Both the media page URL and the chosen variant URL are passed, so the player or
            // browser can fall back to the page.
            TPUtil.openMoviePlayerOrBrowserForMP4(getActivity(), mediaEntity.getExpandedURL(), maxBitrateVideoVariant.getUrl(), null);
            return true;
        }

        return  false;
    }

    public MediaEntity getMediaEntityIfAnimatedGifOrVideo(String url, EntitySupport targetStatus) {
        // animated_gif or video なら
        for (MediaEntity mediaEntity : targetStatus.getMediaEntities()) {
            // Returns the first media entity whose media URL equals url and whose type is
            // animated_gif or video; an image match or a miss gives null.
            String mediaUrl = TwitterImageUrlUtil.getTwitterMediaURLOrHttps(mediaEntity);
            if (url.equals(mediaUrl)) {
                String type = mediaEntity.getType();
                if ("animated_gif".equals(type)
                        ||
                        "video".equals(type)
                        ) {
                    return mediaEntity;
                }
            }
        }
        return null;
    }

    public void saveImageOrVideoWithCheck(String url, EntitySupport entitySupport) {
        // Call this rather than saveImageOrVideo directly, so saving goes through the storage
        // permission check.
        TimelineFragmentPermissionsDispatcher.saveImageOrVideoWithPermissionCheck(this, url, entitySupport);
    }

    public void saveImageOrVideo(String url, EntitySupport entitySupport) {
        // GIFs and videos download the media entity; anything else downloads the URL as an image.
        MediaEntity mediaEntity = getMediaEntityIfAnimatedGifOrVideo(url, entitySupport);
        if (mediaEntity != null) {
            MediaDownloadSaveTask.startVideoLoadDumpTask(getActivity(), mediaEntity);
        } else {
            MediaDownloadSaveTask.startImageLoadDumpTask(getActivity(), url);
        }
    }

    /**
     * Explains the storage permission before asking again; OK continues with the system request
     * and Cancel abandons it.
     */
    public void showRationaleForExternalStorage(final PermissionRequest request) {
        DebugLog.infoWithCaller("rationale storage permission");

        new AlertDialogWrapper.BuilderWrapper(getActivity())
                .setMessage(R.string.require_storage_permission)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }

    public void showDeniedForExternalStorage() {
        // A plain denial is only logged; nothing is saved.
        DebugLog.warnWithCaller("External storage permission denied");
    }

    public void showNeverAskForExternalStorage() {
        DebugLog.warnWithCaller("External storage permission denied (never ask)");

        // 設定画面で許可してもらう
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(getActivity());
        // Non-cancelable dialog whose OK opens this app's details page in system settings so the
        // permission can be granted there.
        builder.setMessage(R.string.request_to_grant_storage_permission_on_settings);
        builder.setNotCancelable();
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(TPUtil.createApplicationDetailsSettingsOpenIntent(getActivity()));
            }
        });
        builder.show();
    }

    public boolean isSearchAndEmptyEdit() {
        // True only for search panes whose search box exists and is empty; other panes and a
        // missing view give null text and so false.
        String searchText = getSearchText();
        if (searchText != null && searchText.length() == 0) {
            return true;
        }
        return false;
    }

    public String getSearchText() {
        String searchText = null;
        // Only SEARCH and SEARCH_USER panes read text; every other pane type returns null.
        switch (mPaneInfo.type) {
            case SEARCH_USER:
            case SEARCH:
                if (getView() == null) {
                    break;
                }

                final EditText editText = (EditText) getView().findViewById(R.id.search_edit);
                if (editText == null) {
                    break;
                }

                searchText = editText.getText().toString();
                break;
        }
        return searchText;
    }

    public void tabChangedLogic(final int retryCount) {
        // Decides what activating this tab does: an empty search pane focuses the search box, no
        // network or an active stream on the default timeline cancels, a running job or an unbuilt
        // list retries, and otherwise an auto-reload may be scheduled.
        if (mPaneInfo == null) {
            return;
        }

        DebugLog.traceWithCaller("[" + mPaneTitle + "], mStatusList["
                + getStatusListSize() + "]");

        boolean doRetry = false;

        // Calls with retryCount 0 through 6 are evaluated and the seventh retry returns at once,
        // so retrying lasts about 7 x 200 ms = 1.4 s at most.
        if (retryCount >= 7) {
            DebugLog.traceWithCaller("[" + mPaneTitle + "]: リトライ回数超過[" + retryCount + "]");
            return;
        }

        // 検索文字未入力はリトライなしでキーボード表示
        if (isSearchAndEmptyEdit()) {
            // An empty search pane never retries; it focuses the box 200 ms later and ends.
            DebugLog.traceWithCaller("[" + mPaneTitle + "]: 検索文字未入力なのでキーボードを表示する");
            // ちょっとだけウェイトを入れる
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final View view = getView();
                    if (view != null) {
                        DebugLog.traceWithCaller("[" + mPaneTitle + "]: requestFocus");

                        final EditText editText = (EditText) view.findViewById(R.id.search_edit);
                        editText.requestFocus();

                        SharedPreferences sharedPreferences = TPConfig.getSharedPreferences(getActivity());
                        // The soft keyboard appears unless showSoftKeyboardActivatedPlainSearchTab
                        // is set to false.
                        boolean showSoftKeyboard = sharedPreferences.getBoolean("showSoftKeyboardActivatedPlainSearchTab", true);
                        if (showSoftKeyboard) {
                            DebugLog.traceWithCaller("[" + mPaneTitle + "]: showSoftInput");

                            TPUtil.showSoftKeyboard(getActivity(), editText);
                        }
                    }
                }
            }, 200);
            return;
        }

        if (!TPUtil.isNetworkAvailable(getActivity())) {
            DebugLog.infoWithCaller("[" + mPaneTitle + "]: ネットワーク未接続なのでオートリロードキャンセル");
            return;
        }

        // Any stream state other than DISCONNECTED, connecting included, stops auto-reload on the
        // default timeline.
        if (mPaneInfo.isDefaultAccountTimeline()
                &&
                UserStreamManager.status != UserStreamManager.UserStreamStatus.DISCONNECTED) {
            DebugLog.traceWithCaller("[" + mPaneTitle + "]: UserStream 中なのでオートリロードキャンセル");
            return;
        }

        if (isCurrentJobRunning()) {
            DebugLog.traceWithCaller("[" + mPaneTitle + "]: 通信中なのでリトライ");
            doRetry = true;
        } else {
            if (mSwipeRefreshLayout == null || mRecyclerView == null) {
                DebugLog.traceWithCaller("[" + mPaneTitle + "]: UI構築中なのでリトライ(1)");
                doRetry = true;
            } else {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                int pos = layoutManager.findFirstVisibleItemPosition();
                // A non-empty list with no first visible position has not been laid out yet, so
                // the check is tried again.
                if (mStatusList.size() > 0 && pos == RecyclerView.NO_POSITION) {
                    DebugLog.traceWithCaller("[" + mPaneTitle + "]: UI構築中なのでリトライ(2)");
                    doRetry = true;
                }
            }
        }

        if (doRetry) {
            // 再トライ
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tabChangedLogic(retryCount + 1);
                }
            }, 200);

        } else if (mPaneInfo.type == PaneInfo.PaneType.SEARCH) {
            String searchName = mPaneInfo.getParam("SEARCH_NAME");
            DebugLog.traceWithCaller("[" + mPaneTitle + "]: 検索用オートリロード "
                    + "[" + searchName + "]"
                    + "[" + mStatusList.size() + "]");
            // Named searches auto-reload only while they have no rows; unnamed searches never
            // auto-reload from here.
            if (searchName != null && mStatusList.size() == 0) {
                // 名前つきでレコードなしの場合のみオートリロードする
                DebugLog.traceWithCaller("[" + mPaneTitle + "]: 検索用オートリロード開始");
                doAutoReloadIfPassedIntervalSec();
            }

        } else {
            // reload
            switch (mPaneInfo.type) {
                case DM:
                case DM_THREAD_LIST:
                    // With the app-wide force flag set, DM and DM thread list panes schedule a
                    // reload directly, skipping the position and interval checks.
                    if (App.sForceReloadDMAfterNextDBLoad) {
                        // メッセージタブの強制リロードの場合
                        DebugLog.traceWithCaller("[" + mPaneTitle + "]: メッセージタブのオートリロード予約(強制)");
                        reserveAutoReload();
                        return;
                    } else {
                        DebugLog.traceWithCaller("[" + mPaneTitle + "]: メッセージタブ 強制オートリロードオフ");
                    }
                    break;
            }

            // The REPLY pane does the same with its own force flag.
            if (mPaneInfo.type == PaneInfo.PaneType.REPLY) {
                // 返信タブの強制リロードの場合
                if (App.sForceReloadReplyAfterNextDBLoad) {
                    DebugLog.traceWithCaller("[" + mPaneTitle + "]: 返信タブのオートリロード予約(強制)");
                    reserveAutoReload();
                    return;
                } else {
                    DebugLog.traceWithCaller("[" + mPaneTitle + "]: 返信タブ 強制オートリロードオフ");
                }
            }


            // Without a previous load time the elapsed interval cannot be measured, so no reload
            // is made.
            if (mLastLoadedTime <= 0) {
                // 前回の取得時刻が不明な場合はリロードしない
                DebugLog.traceWithCaller("[" + mPaneTitle + "]r: 前回の取得時刻が不明なのでオートリロードキャンセル(DBロード前など)");
                return;
            }

            doAutoReloadIfPassedIntervalSec();
        }
    }

    // 最終ロード時刻から規定時間経過していたらオートリロードを予約する
    private void doAutoReloadIfPassedIntervalSec() {
        DebugLog.logDebug("doAutoReloadIfPassedIntervalSec[" + mPaneTitle + "]");

        // Only the types in isAutoReloadSupportedType can auto-reload.
        boolean isAutoReloadSupportedType = isAutoReloadSupportedType();
        if (!isAutoReloadSupportedType) {
            DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: オートリロード対象外");
            return;
        }

        if (mDBLoadTaskRunning) {
            DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: DBLoad中なのでオートリロードキャンセル(1)");
            return;
        }

        if (mSwipeRefreshLayout == null) {
            DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: ListView構築前なのでオートリロードキャンセル(1)");
            return;
        }

        if (mRecyclerView == null) {
            DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: ListView構築前なのでオートリロードキャンセル(2)");
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int pos = layoutManager.findFirstVisibleItemPosition();
        // Only a list at or near the top (first visible 0 or 1) continues; position 2 cancels.
        if (pos >= 2) {
            DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: カーソルが最上部にないのでオートリロードキャンセル[" + pos + "]");
            return;
        }

        // A non-empty list with no first visible position cancels, as its position is unknown.
        if (mStatusList.size() != 0 && pos == RecyclerView.NO_POSITION) {
            DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: カーソルが不定なのでオートリロードキャンセル[" + pos + "]");
            return;
        }

        DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: カーソルが最上部にあるのでオートリロード開始[" + pos + "]");

        // 時刻チェック
        long nowMills = System.currentTimeMillis();
        // A last load 330 s ago with an interval of 300 s schedules a reload; an interval of 0 or
        // below disables it.
        long elapsedSeconds = ((nowMills - mLastLoadedTime) / 1000);
        DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: "
                + "経過時間[" + elapsedSeconds + "sec]"
                + " 制限時間[" + TPConfig.tabAutoReloadIntervalSec + "sec]");
        if (TPConfig.tabAutoReloadIntervalSec > 0
                && elapsedSeconds >= TPConfig.tabAutoReloadIntervalSec) {
            // 少し待ってからリロード
            DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: オートリロード予約");
            reserveAutoReload();
        } else {
            DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: 経過時間未達");
        }
    }

    private void reserveAutoReload() {
        // Waits 600 ms and checks again: a running job, a missing activity, another current page
        // or a pager drag cancels, so swiping quickly past this tab does not reload it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isCurrentJobRunning()) {
                    DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: 通信中なのでキャンセル");
                    return;
                }
                FennoRiaBase tp = getFennoRiaActivity();
                if (tp == null) {
                    DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: TP is null");
                } else if (mPositionInViewPager != tp.getCurrentFragmentIndex()
                        || tp.isViewPagerDragging()) {
                    DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: タブ移動済みなのでリロードキャンセル"
                            + "[" + mPositionInViewPager + "]"
                            + "[" + tp.getCurrentFragmentIndex() + "]"
                            + "[" + tp.isViewPagerDragging() + "]"
                    );
                } else {
                    DebugLog.logDebug("onActivatedOnViewPager[" + mPaneTitle + "]: リロード開始");

                    // リロード
                    doReload();

                    // 強制リロードフラグを解除する
                    if (mPaneInfo.type == PaneInfo.PaneType.REPLY) {
                        // The one-shot force flags are cleared only once the reload has actually
                        // started.
                        if (App.sForceReloadReplyAfterNextDBLoad) {
                            App.sForceReloadReplyAfterNextDBLoad = false;
                        }
                    }
                    if (mPaneInfo.type == PaneInfo.PaneType.DM_THREAD_LIST) {
                        if (App.sForceReloadDMAfterNextDBLoad) {
                            App.sForceReloadDMAfterNextDBLoad = false;
                        }
                    }
                }
            }
        }, 600); // 0.6秒後にチェックしてリロード
    }

    /**
     * オートリロードの対象か
     *
     * @return trueなら対象
     */
    private boolean isAutoReloadSupportedType() {
        // Only the tweet and search panes listed below auto-reload; every other type returns
        // false.
        switch (mPaneInfo.type) {
            default:
                return false;

            case TIMELINE:
            case REPLY:
            case FAVORITE:
            case QUOTED_TWEETS:
            case MYTWEET:
            case SEARCH:
            case LIST:
                break;
        }

        return true;

    }

    public boolean isRefreshableAfterTweet() {
        // Only the home timeline pane reloads after a post.
        return mPaneInfo.type == PaneInfo.PaneType.TIMELINE;
    }

    /**
     * 最近使ったハッシュタグに追加する
     */
    public void addRecentHashtag(String hashTag) {
        // Builds a single entity from the text and merges it into the recent hashtags kept in
        // preferences.
        HashtagEntity hashtagEntity = HashTagUtil.createHashtagEntity(hashTag);
        HashTagUtil.updateRecentHashtags(TPConfig.getSharedPreferences(getActivity()), new HashtagEntity[]{hashtagEntity});
    }

    protected void showTwitLongerStatus(String url) {
        final Activity activity = getActivity();
        // The runnable opens the same URL in the external browser when the dialog task runs it.
        final Runnable openBrowserTask = new Runnable() {
            @Override
            public void run() {
                getFennoRiaActivity().openExternalBrowser(url);
            }
        };
        new TwitLongerActivity.TwitLongerDialogTask(activity,
                url,
                openBrowserTask,
                null
        ).parallelExecute();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // リプライ取得

    public void startNewReplyTopDataLoadTaskIfTimeHasElapsed() {
        // 現在時刻
        long now = System.currentTimeMillis();

        // 前回から60秒以内はロードしない
        long elapsedSeconds = ((now - App.sReplyTopStatusLoadedTime) / 1000);
        DebugLog.logDebug("NewReplyTopDataLoadTask, before elapsed[" + elapsedSeconds + "sec]");

        // Throttled app-wide through App.sReplyTopStatusLoadedTime: a load starts only after more
        // than 60 s, e.g. 61 s since the last start, and the time is recorded when it starts, not
        // when it ends.
        if (elapsedSeconds > 60) {
            NewReplyTopDataLoadTask t = new NewReplyTopDataLoadTask(this);
            // The task waits 500 ms before it runs.
            t.setSleepTimeBeforeRun(500); // 0.5秒待ってから実行
            t.parallelExecute();
            App.sReplyTopStatusLoadedTime = now;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // UserStream

    public void reconnectUserStream() {
        // A call made while a task is running does nothing.
        if (mReconnectUserStreamTask == null) {
            mReconnectUserStreamTask = new ReconnectUserStreamTask();
            mReconnectUserStreamTask.parallelExecute();
        }
    }

    /**
     * UserStreamの再接続を試行するタスク
     */
    class ReconnectUserStreamTask extends DialogAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Polls up to 10 times, 3 s apart, about 30 s in all; it stops once the stream is
            // connected or connecting, and otherwise asks for a new connection each round while
            // the network is up.
            for (int i = 0; i < 10; i++) {
                SystemClock.sleep(3000);

                DebugLog.logDebug("UserStream: reconnectUserStream[" + UserStreamManager.status + "][" + (i + 1) + "/10]");

                switch (UserStreamManager.status) {
                    case CONNECTED:
                        DebugLog.logDebug("UserStream: reconnectUserStream, 「接続完了」なので再接続処理終了");
                        return null;
                    case CONNECTING:
                        DebugLog.logDebug("UserStream: reconnectUserStream, 「接続待ち」なので再接続処理終了");
                        return null;
                    case DISCONNECTED:
                        DebugLog.logDebug("UserStream: reconnectUserStream, 「切断済」なので再接続試行");
                        break;
                    case DISCONNECTING:
                        DebugLog.logDebug("UserStream: reconnectUserStream, 「切断中」なので再接続試行");
                        break;
                    default:
                        break;
                }

                if (!TPUtil.isNetworkAvailable(getActivity())) {
                    DebugLog.logDebug("UserStream: reconnectUserStream, network unavailable...");
                } else {
                    // startUserStream is posted to mHandler so it runs there rather than on this
                    // background thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            FennoRiaBase fennoRiaActivity = getFennoRiaActivity();
                            if (fennoRiaActivity != null) {
                                new UserStreamUseCase(fennoRiaActivity).startUserStream(TimelineFragment.this);
                            }
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing the field lets a later reconnectUserStream call start a new task.
            mReconnectUserStreamTask = null;
            super.onPostExecute(result);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // スクロール

    /**
     * オートページャ付きスクロールリスナ
     */
    class MyScrollListenerWithAutoPager extends RecyclerView.OnScrollListener {
        /**
         * First visible position at the previous scroll event, -1 before the first; the toolbar
         * subclass reads it to tell whether the same row is still on top.
         */
        protected int mLastFirstVisibleItem = -1;
        /**
         * Time the auto pager last fired; it does not fire again within 3000 ms of it.
         */
        private long mLastAutoPagerFired = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            final int firstPos =
                    layoutManager.findFirstVisibleItemPosition();

            // Visible count is last minus first plus one, e.g. rows 10 through 17 give 8.
            final int currentVisibleItemCount =
                    layoutManager.findLastVisibleItemPosition() - firstPos + 1;

            // Auto-paging is off while any job runs, so it never starts a second load.
            if (TPConfig.useAutoPager && !isCurrentJobRunning()) {
                fireAutoPager(firstPos, currentVisibleItemCount);
            }

            // 自動スクロールのON/OFFチェック
            toggleAutoScroll(recyclerView, firstPos);

            // スクロールスピード検出ロジック
            if (TPUtil.isApiLevelModern()) {
                // The speed detector is fed only on API levels that TPUtil.isApiLevelModern
                // accepts.
                mScrollingSpeedDetector.add(dy);
            }

            // The last argument tells onMainContentScrolled whether the top row changed, so rows
            // are marked read only on those events.
            onMainContentScrolled(firstPos, currentVisibleItemCount, mLastFirstVisibleItem != firstPos);

            if (mLastFirstVisibleItem != firstPos) {
                mLastFirstVisibleItem = firstPos;
            }
        }

        /**
         * Fires the pager when scrolled near the end: with at least two rows and the list size
         * below the visible end plus 5, it checks the row before the last. With size 50, first 40
         * and 8 visible the end is 48 and 50 < 53, so row 48 is fired if it is a pager, cursor,
         * page or next-query row.
         */
        protected void fireAutoPager(int firstPos, int currentVisibleItemCount) {
            // オートページャー
            if ((System.currentTimeMillis() - mLastAutoPagerFired) < 3000) {
                DebugLog.logDebug("autopager canceled by time");
                return;
            }

            if (mAdapter == null) {
                return;
            }

            // 取得位置：end
            int currentEnd = firstPos + currentVisibleItemCount;
            // ステータスリストの総数
            final int size = mStatusList.size();

            if (size > 1) {
                // 末尾付近までスクロールした場合
                if (firstPos <= size && size < currentEnd + 5) {
                    // 最後から2行目
                    ListData listData = mStatusList.get(size - 2);
                    switch (listData.type) {
                        default:
                            break;

                        case PAGER:
                        case SEARCH_NEXT_QUERY:
                        case CURSOR:
                        case PAGE:
                            DebugLog.logDebug("setOnScrollListener.fireAutoPager: found pager");
                            // With no network the pager is left alone and mLastAutoPagerFired is
                            // not updated.
                            if (!TPUtil.isNetworkAvailable(getActivity())) {
                                DebugLog.logInfo("autopager: ネットワーク未接続なのでオートページャキャンセル");
                                break;
                            }

                            firePager(listData, size - 2);
                            mLastAutoPagerFired = System.currentTimeMillis();
                            break;
                    }
                }
            }
        }

        public void toggleAutoScroll(RecyclerView recyclerView, int firstPos) {
            // Keeps stream auto-scroll in step with the scroll position on a connected default
            // timeline, and only when autoSwitchUserStreamScrolling is on.
            if (!mPaneInfo.isDefaultAccountTimeline()) {
                return;
            }

            if (UserStreamManager.status != UserStreamManager.UserStreamStatus.CONNECTED) {
                return; // userstream接続中のみ自動切り替えする
            }

            if (!TPConfig.autoSwitchUserStreamScrolling) {
                return; // 自動で切り替えOFFの場合
            }

            int firstTop = 0;

            final RecyclerView listView = recyclerView;

            if (listView.getChildCount() > 0) {
                firstTop = listView.getChildAt(0).getTop();
            }

            // In auto-scroll mode leaving the exact top (position 0, offset 0) turns it off,
            // unless the newest row is a muted tweet.
            if (TPConfig.autoScrollOnUserStreamNewStatus) {
                // 自動スクロールモード

                if (firstPos <= 0 && firstTop == 0) {
                    // 最上部にいるので自動スクロールONのまま
                    return;
                }

                // 最新ツイートがミュート対象なら自動スクロールをOFFにしない
                {
                    ListData firstListData = mStatusList.get(0);
                    if (firstListData.type == ListData.Type.STATUS) {
                        Status firstStatus = firstListData.as(StatusListData.class).getStatus(getActivity());
                        // A muted newest tweet leaves auto-scroll on.
                        if (MyRowAdapterUtil.isMuteTweet(firstStatus, -1)) {
                            DebugLog.traceWithCaller("UserStream ミュート対象ツイートなので自動スクロールを自動Offしない [" + firstPos + "], y[" + firstTop + "]");
                            return;
                        } else {
                            DebugLog.traceWithCaller("UserStream ミュート対象ツイートではないので新着スクロール自動Off [" + firstPos + "], y[" + firstTop + "]\"");
                        }
                    } else {
                        DebugLog.traceWithCaller("UserStream 新着スクロール自動Off [" + firstPos + "], y[" + firstTop + "]");
                    }
                }

                // 自動スクロールOFFにする
                getFennoRiaActivity().toggleAutoScrollOnUserStreamNewStatus();

            } else {
                // 自動スクロールなしモード

                if (firstPos == 0 && firstTop == 0) {
                    // 最上部に来たら自動スクロールONにする
                    DebugLog.traceWithCaller("UserStream 新着スクロール自動On");
                    // In manual mode returning to the exact top turns auto-scroll back on.
                    getFennoRiaActivity().toggleAutoScrollOnUserStreamNewStatus();
                }
            }
        }
    }

    /**
     * 下部ツールバー自動隠し用スクロールリスナ
     */
    class MyScrollListenerWithAutoPagerToolbarAutoHide extends MyScrollListenerWithAutoPager {
        /**
         * mLastOffset is the top of the first child at the last event, mLastDiff the last step,
         * and mTotalScrollThisWay the sum of steps in the current direction.
         */
        private int mLastOffset = 0;
        private int mLastDiff = 0;
        private int mTotalScrollThisWay = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (recyclerView.getChildCount() > 0 &&
                    recyclerView.getChildAt(0) != null) {

                int offset = recyclerView.getChildAt(0).getTop();

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                final int firstPos =
                        layoutManager.findFirstVisibleItemPosition();
                final int visibleItemCount =
                        layoutManager.findLastVisibleItemPosition() - firstPos + 1;

                // Steps are measured only while the same row stays first, because the offset of a
                // different row cannot be compared.
                if (firstPos == mLastFirstVisibleItem) {
                    // Positive means the content moved up; an offset of -10 after -4 gives 6.
                    int currentDiff = mLastOffset - offset;

                    if (currentDiff == 0) {
                        // スクロールしていないので何もしない
                        super.onScrolled(recyclerView, dx, dy);
                        return;
                    }

                    // 同方向？
                    if ((currentDiff < 0 && mLastDiff < 0)
                            || (currentDiff > 0 && mLastDiff > 0)) {
                        // 同じ方向ならスクロールを累積する
                        mTotalScrollThisWay += currentDiff;
                    } else {
                        // 異なる場合はリセット
                        mTotalScrollThisWay = 0;
                    }

                    // 末尾付近か
                    int lastPos = firstPos + visibleItemCount;
                    // nearEnd is true when the last visible position is within two of the item
                    // count, e.g. first 10 with 8 visible gives 18 against 20 items.
                    boolean nearEnd = (lastPos >= recyclerView.getAdapter().getItemCount() - 2);
                    onMainContentScrolledForToolbarAutoShow(firstPos, mTotalScrollThisWay, nearEnd);

                    mLastDiff = currentDiff;
                }

                // The offset is stored even when the top row changed, so the next event compares
                // against the new row.
                mLastOffset = offset;
            }

            // The parent runs last for paging, unread tracking and auto-scroll, except in the
            // no-movement case, which called it before returning.
            super.onScrolled(recyclerView, dx, dy);
        }
    }

    /**
     * スクロール速度判定
     */
    public static class ScrollingSpeedDetector {
        /**
         * Keeps the last three scroll steps, newest at index 0: the time in ms and the distance in
         * px.
         */
        final int SLOT_COUNT;
        long[] times;
        long[] ys;

        public ScrollingSpeedDetector() {
            SLOT_COUNT = 3;
            times = new long[3];
            ys = new long[3];
            for (int i = 0; i < 3; i++) {
                times[i] = 0;
                ys[i] = 0;
            }
        }

        public void add(int dy) {
            // 古いものを後ろにずらす
            for (int i = 2; i > 0; i--) {
                times[i] = times[i - 1];
                ys[i] = ys[i - 1];
            }
            long now = System.currentTimeMillis();
            times[0] = now;
            // Negative dy is stored as its magnitude, so direction is not kept.
            ys[0] = dy > 0 ? (long) dy : -dy;
        }

        /**
         * Lists each slot as (distance, age in ms).
         */
        public String dump() {
            long now = System.currentTimeMillis();
            return "times[0]=(" + ys[0] + "," + (now - times[0]) + ") times[1]=(" + ys[1] + ","
                    + (now - times[1]) + ") times[2]=(" + ys[2] + "," + (now - times[2])
                    + ") ";
        }

        /**
         * Fast means all three slots are filled and the newest step is under 200 ms old and longer
         * than 10 px; a 14 px step 50 ms ago counts, a 9 px one does not.
         */
        public boolean isFastScrolling() {
            if (times[0] == 0 || times[1] == 0 || times[2] == 0) {
                return false;
            }
            return System.currentTimeMillis() - times[0] < 200 && ys[0] > 10;
        }
    }

    public void updateFloatingCommandButtonForUserStream() {
        if(getView() == null) {
            return;
        }

        ImageButton btn = (ImageButton) getView().findViewById(R.id.floating_command_button);
        // When getFennoRiaType() is 0 on the home timeline with a connected stream, the button
        // shows if showUserStreamAutoScrollButton allows; otherwise it shows only for user-list
        // pane types with latest tweets.
        if(getFennoRiaActivity().getFennoRiaType() == 0 &&
                mPaneInfo.type == PaneInfo.PaneType.TIMELINE &&
                UserStreamManager.status == UserStreamManager.UserStreamStatus.CONNECTED) {

            if(TPConfig.showUserStreamAutoScrollButton) {
                btn.setVisibility(View.VISIBLE);
                DebugLog.traceWithCaller("visible");

                int color;
                if(TPConfig.autoScrollOnUserStreamNewStatus) {
                    color = TPConfig.funcColorStreaming;
                } else {
                    // With auto-scroll off the icon uses one of two fixed colors, picked by
                    // whether the theme is light.
                    color = ThemeColor.isLightTheme(TPConfig.theme) ? 0xFF202020 : 0xFFA0A0A0;
                }

                btn.setImageDrawable(MenuItemFactory.createIcon(getActivity(), EntypoIcon.TRIANGLE_DOWN, 16, color));
                btn.setContentDescription(getString(TPConfig.autoScrollOnUserStreamNewStatus ? R.string.menu_disable_auto_scroll
                        : R.string.menu_enable_auto_scroll));
            } else {
                btn.setVisibility(View.GONE);
            }
        } else {
            btn.setVisibility(PaneInfo.isUserListTypeWithLatestTweet(getPaneType()) ? View.VISIBLE : View.GONE);
            DebugLog.traceWithCaller(btn.getVisibility() == View.VISIBLE ? "visible" : "gone");
        }
    }

    private void initBottomToolbarAutoHide() {
        // Reads the hide sensitivity in pixels from resources; getResources throws
        // IllegalStateException when detached, which setupDelayed catches.
        mBottomToolbarAutoHideSensitivity = getResources().getDimensionPixelSize(R.dimen.bottom_toolbar_auto_hide_sensitivity);
    }

    /**
     * スクロールに応じて未読位置と既読状態を更新する
     */
    private void onMainContentScrolled(int firstVisibleItem, int visibleItemCount, boolean firstVisibleItemChanged) {
        if (mDBLoadTaskRunning) {
            DebugLog.logDebug("onScroll, DBロード中なので未読位置を更新しない");
            return;
        }

        // The unread index only moves up: when the top row passes above it, it becomes the top
        // row's index and the activity is told, e.g. index 12 with first visible 8 gives 8.
        if (mLastUnreadItemIndex >= 0 && mLastUnreadItemIndex > firstVisibleItem) {
            DebugLog.logDebug("onScroll, [" + mPaneTitle + "] 未読位置更新[" + firstVisibleItem + "]");
            mLastUnreadItemIndex = firstVisibleItem;

            FennoRiaBase fennoRiaActivity = getFennoRiaActivity();
            if (fennoRiaActivity != null) {
                fennoRiaActivity.onFennoRiaPageLoaded();
            }
        }

        if (firstVisibleItemChanged && TPConfig.setReadAfterShown) {
            // 表示された項目を既読にする
            int size = mStatusList.size();
            // Only rows in view, clipped to 0 through size minus one, are marked read, e.g. first
            // 8 with 5 visible marks rows 8 to 12.
            for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount && i >= 0 && i < size; i++) {
                ListData listData = mStatusList.get(i);
                if (listData.readStatus == ListData.ReadStatus.Unread) {
                    listData.readStatus = ListData.ReadStatus.Read;
                    DebugLog.logDebug("onScroll: 既読設定[" + i + "]");
                }
            }
        }
    }

    /**
     * Only on the current page: near the top (first visible 0 or 1) or near the end the toolbar
     * shows; otherwise the same-direction total is compared to the sensitivity, hiding on a full
     * move and showing on half. With sensitivity 48 in hide-on-down mode, +50 hides, -25 shows and
     * +30 does nothing.
     */
    private void onMainContentScrolledForToolbarAutoShow(final int firstVisible, int scrollDiffFiltered, boolean nearEnd) {
        // scrollDiffFiltered: 同一方向へのスクロールの累積スクロール量

        // 現在選択中のFragmentのみ処理する
        if(isCurrentFragment()) {
            if (firstVisible > 1 && !nearEnd) {
                if (TPConfig.autoHideBottomToolbarWhenScrollingDown) {
                    // 下に移動で隠す
                    if (scrollDiffFiltered > mBottomToolbarAutoHideSensitivity) {
                        // 大きく下移動
                        getFennoRiaActivity().showBottomToolbarIfAutoHideMode(false);
                    } else if (scrollDiffFiltered < -mBottomToolbarAutoHideSensitivity / 2) {
                        // 少し上移動で再表示
                        getFennoRiaActivity().showBottomToolbarIfAutoHideMode(true);
                    }

                } else {
                    // 上に移動で隠す
                    if (scrollDiffFiltered > mBottomToolbarAutoHideSensitivity / 2) {
                        // 少し下移動で表示
                        getFennoRiaActivity().showBottomToolbarIfAutoHideMode(true);

                    } else if (scrollDiffFiltered < -mBottomToolbarAutoHideSensitivity) {
                        // 大きく上移動で隠す
                        getFennoRiaActivity().showBottomToolbarIfAutoHideMode(false);
                    }
                }

            } else {
                // 先頭付近か末尾付近では常にツールバーを表示する
                getFennoRiaActivity().showBottomToolbarIfAutoHideMode(true);
            }
        }
    }

    /**
     * Loads this account's 36 px profile icon off the UI thread with the account's Twitter
     * instance, falls back to a generic user icon at 32, and hands the result to a weakly held
     * callback.
     */
    static class LoadTwitterAccountIconForAlertDialogTask extends MyTwitterAsyncTaskWithInstance<String, Void, Drawable> {
        private final WeakReference<Callback> mCallbackRef;

        public LoadTwitterAccountIconForAlertDialogTask(Context context, long accountId, Callback callback) {
            super(context, accountId);
            mCallbackRef = new WeakReference<>(callback);
        }

        @Override
        protected Drawable doInBackgroundWithInstance(Twitter instance, String... params) {
            Context context = mContextRef.get();
            String myScreenName = TPConfig.getMyScreenName(context, mAccountId);

            DebugLog.traceWithCaller("アイコンロード[" + myScreenName + "]");

            // ロードする
            int size = 36;
            // The loader receives the account's screen name from TPConfig, so the icon matches the
            // dialog title.
            Drawable twitterAccountIconDrawable =
                    AccountLoadTaskUtil.loadTwitterAccountIconDrawable(
                            context,
                            instance,
                            myScreenName,
                            size, null);

            if (twitterAccountIconDrawable == null) {
                DebugLog.warnWithCaller("fallback");
                twitterAccountIconDrawable = MenuItemFactory.createIcon(context, EntypoIcon.USER, 32);
            }

            return twitterAccountIconDrawable;
        }

        @Override
        protected void onPostExecuteWithContext(Drawable result, Context context) {
            // If the callback has been collected by then, the icon is dropped and only an error is
            // logged.
            if (result != null) {
                // callbackにまかせる
                if (mCallbackRef.get() == null) {
                    DebugLog.errorWithCaller("callback is null");
                } else {
                    DebugLog.traceWithCaller("アイコンロード完了");
                    mCallbackRef.get().onIconLoaded(result);
                }
            } else {
                DebugLog.errorWithCaller("icon is null");
            }
            super.onPostExecute(result);
        }

        /**
         * Implemented by the callback in setAlertDialogAccountTitleIcon, which applies the icon
         * and caches it.
         */
        interface Callback {
            void onIconLoaded(Drawable icon);
        }
    }
}
