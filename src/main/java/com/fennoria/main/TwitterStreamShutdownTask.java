/*
 * Disconnects the user stream. Before the background step, if the stream is CONNECTED, it releases
 * the keep-screen-on flag and marks the stream DISCONNECTING. It also refreshes the title and
 * icon. The background step stops the stream synchronously, and afterwards the base screen is told
 * its page is loaded.
 */
package com.fennoria.main;

import android.view.WindowManager;

import com.fennoria.FennoRiaBase;
import com.fennoria.UserStreamManager;
import com.fennoria.UserStreamManager.UserStreamStatus;
import com.fennoria.usecase.UserStreamUseCase;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;

public class TwitterStreamShutdownTask extends DialogAsyncTask<Void, Void, Void> {
    private final FennoRiaBase mFennoRiaBase;

    public TwitterStreamShutdownTask(FennoRiaBase tp) {
        this.mFennoRiaBase = tp;
    }

    @Override
    protected Void doInBackground(Void... params) {
        UserStreamManager.stopSync();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mFennoRiaBase != null) {
            mFennoRiaBase.onFennoRiaPageLoaded();
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // Each early return here also skips super.onPreExecute.
        if (mFennoRiaBase == null) {
            DebugLog.logError("TwitterStreamShutdownTask: tp is null");
            return;
        }

        if (UserStreamManager.status != UserStreamStatus.CONNECTED) {
            DebugLog.logWarn("UserStream 接続済みじゃないので無視する[" + UserStreamManager.status + "]");
            return;
        }

        DebugLog.logDebug("TwitterStreamShutdownTask: keepScreenOn");

        // 画面の常時点灯を解除する
        mFennoRiaBase.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 切断中状態にする
        UserStreamManager.status = UserStreamStatus.DISCONNECTING;
        new UserStreamUseCase(mFennoRiaBase).updateTitleAndIconForUserStreamStateChange();

        super.onPreExecute();
    }
}
