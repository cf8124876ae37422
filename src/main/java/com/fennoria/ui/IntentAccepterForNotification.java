package com.fennoria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fennoria.App;
import com.fennoria.FennoRia;

import jp.quasatro.util.DebugLog;

// 通知の投稿返信時に Intent で画面遷移させるためのクラス
//			App.sHomeCount = 0 なら
//				FennoRia 起動
//				Reply タブを表示する
//			App.sHomeCount > 0 なら
//				Broadcastを発行してTwitPaneへTabChange指示を出す
//			最後に自身を閉じる
public class IntentAccepterForNotification extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Type stays 0 when there is no intent or the extra is missing.
        int type = 0;
        if (intent != null) {
            // 通知タイプを受け取る
            type = intent.getIntExtra("NOTIFICATION_TYPE", 0);
        }
        DebugLog.logDebug("IntentAccepterForNotification.onCreate: homeCount(" + App.sHomeCount + "), type[" + type + "]");

        // App.sHomeCount decides the path. At 0 a new FennoRia is started; otherwise the running
        // one is told by broadcast to change tab.
        if (App.sHomeCount == 0) {
            // Reply タブを表示して FennoRia を開始する
            intent = FennoRia.createIntent(this, 0, -1);
            intent.putExtra("SHOW_REPLY_TAB", true);
            intent.putExtra("NOTIFICATION_TYPE", type);
            startActivity(intent);
        } else {
            // Broadcastを発行してTwitPaneへTabChange指示を出す
            intent = new Intent("com.fennoria.ACTION_CHANGE_TAB");
            intent.putExtra("NOTIFICATION_TYPE", type);
            sendBroadcast(intent);
        }

        // Both paths close this activity at once; it has no screen of its own.
        finish();
    }
}
