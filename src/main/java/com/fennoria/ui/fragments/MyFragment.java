/*
 * Base class for the pager's tab fragments, holding the per-tab state that subclasses and the
 * activity read. setPaneInfo stores the pane and its pager position both in fields and in the
 * arguments. After the system recreates the fragment, onAttach restores them from the arguments
 * and derives the tab account id and the title. Loads are tracked through CurrentJobInfo and check
 * isFragmentDeadOrTwitterUserIdChanged before using a result. Rx subscriptions are collected and
 * disposed of in onDestroy. The last rate limit and request time are kept for display, and the
 * pinch listener steps the shared list font size and asks the subclass to rebuild its adapter.
 */
package com.fennoria.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fennoria.FennoRiaBase;
import com.fennoria.FontSize;
import com.fennoria.MenuAction;
import com.fennoria.PaneInfo;
import com.fennoria.TPConfig;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.CurrentJobInfo;
import com.fennoria.util.MyTwitterAsyncTask;
import com.fennoria.util.TPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import jp.quasatro.ui.PinchZoomTouchListener;
import jp.quasatro.util.DebugLog;

import twitter4j.RateLimitStatus;
import twitter4j.UserList;

/**
 * Base of every pager tab: the pane it shows and the account behind it, the job it runs, the last
 * API figures for the title, the tab account's cache files and pinch zoom of the list font.
 */
public class MyFragment extends Fragment {

    /**
     * These are the argument keys that setPaneInfo writes and onAttach reads back.
     */
    private static final String ARG_PANE_INFO = "PANE_INFO";
    private static final String ARG_POSITION = "POSITION";

    /**
     * This stays null until setPaneInfo is called or onAttach restores the pane from the
     * arguments.
     */
    public PaneInfo mPaneInfo = null;
    /**
     * This is -1 until it is known, and isCurrentFragment compares it with the pager's current
     * index.
     */
    public int mPositionInViewPager = -1;
    public String mPaneTitle = null;

    /**
     * The pane's fixed account, or the main account when the pane has none (0 when unknown).
     */
    public long mTabAccountId = 0;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment.
     */
    public final Handler mHandler = new Handler();

    /**
     * Tracks one job at a time. Setting a new task replaces the old one, and the old task's unset
     * then returns false.
     */
    private final CurrentJobInfo mCurrentJobInfo = new CurrentJobInfo();
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Set by onStart and onStop, so true means the fragment is not visible.
     */
    public boolean mStopped = false;

    private RateLimitStatus mLastRateLimitStatus = null;
    /**
     * This is -1 until the first profiled request, and the field below is the time it was saved.
     */
    public long mLastTwitterRequestElapsedTime = -1;
    public long mLastTwitterRequestElapsedTimeSavedAt = 0;

    // 最終読み込み時刻 (0: 不明)
    public long mLastLoadedTime = 0;

    // リスト追加用のキャッシュ
    public ArrayList<UserList> mLastLoadedList = null;
    /**
     * Caches list memberships by user id, sharing one load time in mLastMembershipsLoadedTime.
     */
    public HashMap<Long, long[]> mLastLoadedMembershipsOf = new HashMap<>();
    public long mLastMembershipsLoadedTime = -1;
    public long mUserIdForAddList = -1;

    // タッチ位置とピンチズーム状態
    public float mLastListViewTouchX = 0;
    /**
     * This is true between the start and the end of a two-finger gesture on the list.
     */
    public boolean mMultiTouchZoomingFlag = false;

    ///////////////////////////////////////////////////////////////////////////////
    // ペイン情報

    /**
     * Called right after construction; the pane is also kept in the arguments so that a fragment
     * the system recreates gets it back.
     */
    public void setPaneInfo(int position, PaneInfo paneInfo) {
        // Call this before the fragment is added, because the arguments are replaced by a new
        // bundle.
        mPositionInViewPager = position;
        mPaneInfo = paneInfo;

        Bundle args = new Bundle();
        // The pane is stored as JSON text so that PaneInfo.fromJson in onAttach can rebuild it.
        args.putString(ARG_PANE_INFO, paneInfo.toJsonText());
        args.putInt(ARG_POSITION, position);
        setArguments(args);
    }

    public PaneInfo getPaneInfo() {
        return mPaneInfo;
    }

    public PaneInfo.PaneType getPaneType() {
        // Returns INVALID before the pane is known.
        return mPaneInfo == null ? PaneInfo.PaneType.INVALID : mPaneInfo.type;
    }

    /**
     * -1 when the pane is not fixed to an account (the default account is used).
     */
    public long getPaneAccountId() {
        return mPaneInfo == null ? -1L : mPaneInfo.getAccountId();
    }

    public long getTabAccountUserId() {
        return mTabAccountId;
    }

    public String getTabAccountScreenName() {
        return TPConfig.getMyScreenName(getActivity(), mTabAccountId);
    }

    public String getPaneTitle() {
        return mPaneTitle;
    }

    public FennoRiaBase getFennoRiaActivity() {
        FragmentActivity activity = getActivity();
        // Returns null while detached or when hosted by another activity, and callers must check
        // for it.
        return activity instanceof FennoRiaBase ? (FennoRiaBase) activity : null;
    }

    public boolean isCurrentFragment() {
        FennoRiaBase activity = getFennoRiaActivity();
        // A position of -1 matches no pager index, so an unplaced fragment is never current.
        return activity != null && activity.getCurrentFragmentIndex() == mPositionInViewPager;
    }

    public boolean isFragmentAlive() {
        FragmentActivity activity = getActivity();
        // The fragment counts as alive only while it is attached, its activity is not finishing
        // and it is not being removed.
        return activity != null && !activity.isFinishing() && isAdded() && !isRemoving();
    }

    /**
     * Panes whose rows are kept in the tab_record table.
     */
    public boolean isDBStorableType() {
        // A pane counts as storable exactly when it has a tab key.
        return mPaneInfo != null && mPaneInfo.getTabKey() != null;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Fragment 基本機能

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        // The pane is restored only when the field is empty, as after recreation, so a pane set by
        // setPaneInfo keeps its own object.
        if (mPaneInfo == null && args != null && args.getString(ARG_PANE_INFO) != null) {
            mPaneInfo = PaneInfo.fromJson(args.getString(ARG_PANE_INFO));
            mPositionInViewPager = args.getInt(ARG_POSITION, -1);
        }
        if (mPaneInfo != null) {
            long accountId = AccountUtil.getTabAccountIdOrMainAccountId(context, mPaneInfo);
            // A -1 lookup result is stored as 0, the unknown value.
            mTabAccountId = accountId == -1 ? 0 : accountId;
            mPaneTitle = mPaneInfo.getDefaultPageTitle(context);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mStopped = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        mStopped = true;
    }

    @Override
    public void onDestroy() {
        // All subscriptions are disposed of before the fragment goes.
        mCompositeDisposable.clear();
        super.onDestroy();
    }

    public void addDisposable(Disposable disposable) {
        // A null disposable is ignored.
        if (disposable != null) {
            mCompositeDisposable.add(disposable);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // サブクラスで実装するフック

    public boolean onKeyUpCompat(int keyCode, KeyEvent event) {
        // Returning false means the key was not handled and the activity should handle it.
        return false;
    }

    /**
     * Rebuilds the list adapter, e.g. after the font size changed.
     */
    protected void doResetAdapter() {
    }

    /**
     * The tab became the current page of the pager.
     */
    public void onActivatedOnViewPager() {
    }

    public void onAfterCommonUserActionTask(MenuAction menuAction) {
    }

    public int getUnreadCount() {
        return 0;
    }

    public void deleteFromStatusList(long userId) {
    }

    ///////////////////////////////////////////////////////////////////////////////
    // 実行中タスク管理

    public void setCurrentTask(MyTwitterAsyncTask<?, ?, ?> task) {
        mCurrentJobInfo.setCurrentTask(task);
    }

    /**
     * @return false when the task is not the current one (cancelled or replaced)
     */
    public boolean unsetCurrentTask(MyTwitterAsyncTask<?, ?, ?> task) {
        return mCurrentJobInfo.unset(task);
    }

    public boolean isCurrentJobRunning() {
        return mCurrentJobInfo.isRunning();
    }

    /**
     * Marks a job without a task (Rx) as running until clearCurrentJobInfo.
     */
    public void setCurrentJobRunning() {
        mCurrentJobInfo.setRunning();
    }

    /**
     * Forgets the current job; a task still running then finds itself unset and drops its result.
     */
    public void clearCurrentJobInfo() {
        mCurrentJobInfo.clear();
    }

    /**
     * A true result means the task must drop its result. The liveness check runs first, so a dead
     * fragment is reported as dead even if the user has also changed.
     */
    public boolean isFragmentDeadOrTwitterUserIdChanged(MyTwitterAsyncTask<?, ?, ?> task) {
        if (!isFragmentAlive()) {
            DebugLog.logDebug(task.getClass().getSimpleName() + ": fragment is dead [" + mPaneTitle + "]");
            return true;
        }
        if (task.isTwitterUserIdChanged()) {
            DebugLog.logDebug(task.getClass().getSimpleName() + ": twitter user changed [" + mPaneTitle + "]");
            return true;
        }
        return false;
    }

    /**
     * Called on a worker thread before a tab's first load. A tab that is not the current one waits
     * while the user drags the pager or flips tabs quickly, so the visible tab loads first.
     *
     * @return false when the fragment died while waiting
     */
    public boolean delayForTabLoad(String tag) {
        final long start = System.currentTimeMillis();
        // The loop waits at most 30 rounds of 100 ms, about 3 seconds. After that it stops waiting
        // and still returns true.
        for (int i = 0; i < 30; i++) {
            FennoRiaBase activity = getFennoRiaActivity();
            if (activity == null || !isFragmentAlive()) {
                DebugLog.logDebug("delayForTabLoad: [" + tag + "][" + mPaneTitle + "] fragment is dead");
                return false;
            }
            // The wait ends as soon as this tab is current or the pager is idle. For example, a
            // neighbouring tab created during a swipe waits until the swipe ends.
            if (isCurrentFragment() || !(activity.isViewPagerDragging() || activity.isFastTabChanging())) {
                break;
            }
            // The sleep blocks the calling thread, which is why this method must not run on the
            // main thread.
            SystemClock.sleep(100);
        }
        DebugLog.logDebugElapsed("delayForTabLoad: [" + tag + "][" + mPaneTitle + "] waited [{elapsed}ms]", start);
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // API 制限と通信時間

    public RateLimitStatus getLastRateLimitStatus() {
        return mLastRateLimitStatus;
    }

    public void setLastRateLimitStatus(RateLimitStatus rateLimitStatus) {
        // 取得できなかった場合は前回の値を残す
        if (rateLimitStatus != null) {
            mLastRateLimitStatus = rateLimitStatus;
        }
    }

    public void setLastTwitterRequestProfile(String apiName, long startTime) {
        // Ordinary requests also save their elapsed time.
        setLastTwitterRequestProfile(apiName, startTime, true);
    }

    /**
     * @param saveElapsedTime false for side requests whose time the title should not show
     */
    public void setLastTwitterRequestProfile(String apiName, long startTime, boolean saveElapsedTime) {
        final long now = System.currentTimeMillis();
        DebugLog.logDebugElapsed("[RequestProfile] twitter." + apiName + ", [{elapsed}ms]", startTime);
        if (saveElapsedTime) {
            // For example, a start of 1000 with now at 1350 stores 350 ms.
            mLastTwitterRequestElapsedTime = now - startTime;
            mLastTwitterRequestElapsedTimeSavedAt = now;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // タブのアカウントのキャッシュファイル

    public File getTabAccountCacheFile(String filename) {
        // Uses mTabAccountId, which is 0 until onAttach has resolved the pane.
        return TPUtil.getAccountCacheFile(getActivity(), mTabAccountId, filename);
    }

    public String loadTabAccountCacheFile(String filename) {
        return TPUtil.loadAccountCacheFile(getActivity(), mTabAccountId, filename);
    }

    public boolean dumpTabAccountCacheFile(FragmentActivity activity, String filename, String data) {
        // Takes the activity as a parameter instead of calling getActivity().
        return TPUtil.dumpAccountCacheFile(activity, mTabAccountId, filename, data);
    }

    ///////////////////////////////////////////////////////////////////////////////
    // 最終読み込み

    public void setLastLoadedTime() {
        mLastLoadedTime = System.currentTimeMillis();
    }

    public long[] getLastLoadedMembershipsOf(long userId) {
        return mLastLoadedMembershipsOf.get(userId);
    }

    public void setLastLoadedMembershipsOf(long userId, long[] listIds) {
        // The one load time is refreshed on every put, whichever user the put is for.
        mLastLoadedMembershipsOf.put(userId, listIds);
        mLastMembershipsLoadedTime = System.currentTimeMillis();
    }

    ///////////////////////////////////////////////////////////////////////////////
    // タッチ位置の記録とピンチイン/アウトによる文字サイズ変更

    public void setupListViewTouchListenerForPinchInOutAndSaveTouchPosition(RecyclerView recyclerView) {
        if (recyclerView == null) {
            // A null list is ignored.
            return;
        }
        recyclerView.addOnItemTouchListener(new PinchZoomTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {
                if (event != null) {
                    // The X position of every touch is recorded, even when pinch zoom is off.
                    mLastListViewTouchX = event.getX();
                }
                // Touches are intercepted only when pinch zoom is enabled and the base listener
                // wants them.
                return TPConfig.enablePinchZoom && super.onInterceptTouchEvent(view, event);
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }

            @Override
            public void onStartMultiTouch() {
                // Set while two fingers are down, so other handlers can tell a zoom from a plain
                // touch.
                mMultiTouchZoomingFlag = true;
            }

            @Override
            public void onFinishMultiTouch() {
                mMultiTouchZoomingFlag = false;
                if (getActivity() != null) {
                    // The size is saved once, at the end of the gesture, rather than at every
                    // step.
                    TPConfig.saveFontSize(getActivity());
                }
            }

            @Override
            public int getCurrentFontSize() {
                // Returns the current percentage, one value of FontSize's list.
                return TPConfig.fontSizeList;
            }

            @Override
            public int calcFontSize(int initialFontSize, int dis) {
                // 10dp ごとに1段階。設定画面と同じく、拡大は一覧の前の要素へ移動する
                int[] sizes = FontSize.getFontSizeList();
                // If the initial size is not in the list, the middle index 6 (120) is used.
                int index = sizes.length / 2;
                for (int i = 0; i < sizes.length; i++) {
                    if (sizes[i] == initialFontSize) {
                        index = i;
                        break;
                    }
                }
                // For example, with an initial size of 100 (index 8) and dis 2, the index becomes
                // 6 (120). With dis 20 the index is clamped to 0 (200).
                index = Math.max(0, Math.min(sizes.length - 1, index - dis));
                return sizes[index];
            }

            @Override
            public void onFontSizeUpdated(int newFontSize) {
                // The shared setting and FontSize's sizes are updated before the adapter is
                // rebuilt, so the new rows use the new size.
                TPConfig.fontSizeList = newFontSize;
                FontSize.load(newFontSize);
                doResetAdapter();
            }
        });
    }
}
