/*
 * Starts, stops and toggles the user stream for a FennoRiaBase activity, and keeps its title and
 * action-bar icons in step with the stream's state. Starting prepares UserStreamManager with the
 * activity's OAuth configuration, may keep the screen on, then hands the manager an adapter bound
 * to a timeline fragment plus a connection listener. The listener updates the shared
 * UserStreamManager.status and posts UI refreshes through the activity's handler. Stopping is
 * handed to an asynchronous shutdown task.
 */
package com.fennoria.usecase;

import android.support.v4.app.Fragment;
import android.view.WindowManager;

import com.fennoria.PaneInfo;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.UserStreamManager;
import com.fennoria.main.TwitterStreamShutdownTask;
import com.fennoria.ui.MyUserStreamAdapter;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.OAuthUtil;

import jp.quasatro.util.DebugLog;

import twitter4j.ConnectionLifeCycleListener;

public class UserStreamUseCase {

    /**
     * The activity whose window, handler, pane list and pager adapter are used by every method.
     */
    private final FennoRiaBase tp;

    public UserStreamUseCase(FennoRiaBase tp) {
        this.tp = tp;
    }

    // UserStream 開始
    public void startUserStream(final TimelineFragment timelineFragment) {
        DebugLog.logDebug("▼startUserStream[" + UserStreamManager.status + "]");

        // Nothing else happens unless prepareToStartUserStream accepts the configuration: no
        // screen flag is set and the title is not refreshed.
        if (UserStreamManager.prepareToStartUserStream(OAuthUtil.getTwitterConfigurationBuilder(tp))) {
            // UserStream準備完了

            if (TPConfig.keepScreenOnUserStream) {
                DebugLog.logDebug("startUserStream: keepScreenOn");
                // Nothing in this class clears the flag again.
                tp.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            UserStreamRunnable userStreamRunnable = new UserStreamRunnable();
            // A new adapter and listener pair is created for each start, and the adapter is tied
            // to the given fragment.
            MyUserStreamAdapter userStreamAdapter = new MyUserStreamAdapter(tp, timelineFragment);
            UserStreamManager.startUserStream(userStreamAdapter, userStreamRunnable);

            // タイトルとアイコンの表示状態を更新しておく
            updateTitleAndIconForUserStreamStateChange();
        }
    }

    // UserStream 終了
    public void stopUserStream() {
        DebugLog.logDebug("▼stopUserStream[" + UserStreamManager.status + "]");

        // parallelExecute runs the shutdown as a task, so this returns before the stream is
        // closed; the status is not changed in this method.
        new TwitterStreamShutdownTask(tp).parallelExecute();
    }

    // UserStream ON/OFF
    //
    // @return 切替えたらtrue、なにもしなかったらfalse
    public boolean switchUserStream() {
        boolean switchedOnOFF = false;
        // Only CONNECTED counts as on; any other status leads to a start attempt.
        if (UserStreamManager.status == UserStreamManager.UserStreamStatus.CONNECTED) {
            // 切り替え
            stopUserStream();
            switchedOnOFF = true;
        } else {
            // ホームタブがあれば開始する
            for (int position = 0; position < tp.mPaneInfoList.size(); position++) {
                PaneInfo pi = tp.mPaneInfoList.get(position);
                if (!pi.isDefaultAccountTimeline()) {
                    continue;
                }

                // A default-timeline pane whose fragment is not a TimelineFragment, including a
                // null result, is skipped and the scan continues.
                Fragment f = tp.mSectionsPagerAdapter.getFragment(position);
                if (f instanceof TimelineFragment) {
                    startUserStream((TimelineFragment) f);
                    return true;
                }
            }

            DebugLog.logWarn("switchUserStream: ホームタブがないため開始できません");
        }
        // Only stays false when no usable home timeline fragment was found.
        return switchedOnOFF;
    }

    /**
     * Refreshes the page title and then the action-bar icons on the calling thread; the listener
     * goes through myUpdateTitleAndActionBarIcon instead.
     */
    public void updateTitleAndIconForUserStreamStateChange() {
        tp.onFennoRiaPageLoaded();
        tp.myUpdateActionBarIcons();
    }

    /**
     * Connection callbacks registered with UserStreamManager; as an inner class it reaches the
     * enclosing activity and refresh method.
     */
    class UserStreamRunnable implements ConnectionLifeCycleListener {

        // UI操作があるので UI スレッドで動作させる
        private void myUpdateTitleAndActionBarIcon() {
            // Posting defers the refresh to the handler's thread, so it runs after the callback
            // has returned.
            tp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateTitleAndIconForUserStreamStateChange();
                }
            });
        }

        @Override
        public void onCleanUp() {
            // Only logs; cleanup changes no status and triggers no refresh.
            DebugLog.logWarn("UserStream: onCleanUp");
        }

        @Override
        public void onConnect() {
            DebugLog.logDebug("UserStream: onConnect");

            // The status is set here and not in startUserStream, so switchUserStream reports the
            // stream as on only once it has connected.
            UserStreamManager.status = UserStreamManager.UserStreamStatus.CONNECTED;

            // タイトルとアイコンの表示状態を更新しておく
            myUpdateTitleAndActionBarIcon();

            // 次に受信したときにギャップを入れる
            UserStreamManager.getUserStreamAdapter().mMakeGapAtNextStreamReceived = true;
        }

        @Override
        public void onDisconnect() {
            // The stream is torn down synchronously on this callback's thread before the refresh
            // is posted, so the refresh runs after stopSync has returned.
            DebugLog.logWarn("UserStream: onDisconnect");

            // stream を解除する
            UserStreamManager.stopSync();

            // タイトルとアイコンの表示状態を更新しておく
            myUpdateTitleAndActionBarIcon();
        }
    }

}
