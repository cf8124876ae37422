/*
 * Reacts to a broadcast by reloading the configuration and, if interval notifications are enabled,
 * setting or resetting their alarm. Broadcasts that carry data continue only when that data names
 * one specific package.
 */
package com.fennoria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fennoria.usecase.NotificationUseCase;

import jp.quasatro.util.DebugLog;

/**
 * 受信時に設定を読み込み、通知の定期ポーリングを設定する。
 */
public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// データ付きの場合は自アプリのパッケージ宛てのみ処理する
		Uri data = intent.getData();
		// Broadcasts without data skip this filter and always reach the reload below.
		if (data != null) {
			// For a "package:" URI, the scheme-specific part is the package name.
			String packageName = data.getSchemeSpecificPart();
			if (packageName.equals("com.fennoria.classic")) {
				DebugLog.logInfo("StartupReceiver.onReceive: start ["
						+ action + "][" + packageName + "][com.fennoria.classic]");
			} else {
				// 不要なブロードキャスト
				DebugLog.logInfo("StartupReceiver.onReceive: ignore ["
						+ action + "][" + packageName + "][com.fennoria.classic]");
				return;
			}
		}

		long start = System.currentTimeMillis();

		// update config
		TPConfig.load(context);

		// The flag is read from the configuration just loaded, so the load must happen first.
		if (TPConfig.useIntervalNotification) {
			// 通知用のアラームを再設定
			NotificationUseCase.startOrCancelIntervalNotificationAlarm(context);
		}

		DebugLog.logDebugElapsed("StartupReceiver.onReceive: done [{elapsed}ms]", start);
	}
}
