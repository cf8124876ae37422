/*
 * Handles a broadcast by loading the config, then returns early with a log line if no network is
 * available. Otherwise it starts the reply check and the DM check as independent parallel tasks,
 * each only if its preference is enabled. Both preferences count as enabled when missing.
 */
package com.fennoria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;

public class IntentReceiverForIntervalNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long startTime = System.currentTimeMillis();

        // 設定ロード
        TPConfig.load(context);

        // ネットワーク接続確認
        if( ! TPUtil.isNetworkAvailable(context) ) {
            DebugLog.logDebugElapsed("IntentReceiverForIntervalNotification.onReceive: no network [{elapsed}ms]", startTime);
            return;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if( pref.getBoolean("ShowReplyNotification", true) ) {
            // リプを確認する
            new NewReplyLoadTaskForIntervalNotification(context).parallelExecute();
        }
        if( pref.getBoolean("ShowDMNotification", true) ) {
            // DMを確認する
            new NewDMLoadTaskForIntervalNotification(context).parallelExecute();
        }

        // Elapsed time covers only starting the tasks, not their completion.
        DebugLog.logDebugElapsed("IntentReceiverForIntervalNotification.onReceive: done [{elapsed}ms]", startTime);
    }

}
