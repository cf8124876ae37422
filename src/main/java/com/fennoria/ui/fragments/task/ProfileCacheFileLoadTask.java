/*
 * Reads the saved profile JSON for a pane from the tab account's cache file in the background,
 * restores the user from it, and falls back to a fresh reload. The background step waits through
 * delayForTabLoad, deletes a cache file older than two days, and loads the cached relationship
 * along with the JSON. The post step parses the JSON into a user, renders it, and starts a
 * RelationshipLoadTask when no relationship is set and the pane's SCREEN_NAME differs from the tab
 * account's. A missing or unparsable cache schedules doReload 100 ms later on the fragment's
 * handler.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.PaneInfo;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskFragment;

import java.io.File;

import jp.quasatro.util.DebugLog;

import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

/**
 * プロフィールキャッシュ読み込みタスク
 */
public class ProfileCacheFileLoadTask extends MyTwitterAsyncTaskFragment<String, Void, String, ProfileFragment> {

	private final PaneInfo mPaneInfo;

	public ProfileCacheFileLoadTask(ProfileFragment fragment, Context context, PaneInfo paneInfo) {
        super(fragment);
        this.mPaneInfo = paneInfo;
    }

	@Override
	protected String doInBackgroundFragment(ProfileFragment fragment, String... params) {
		if (mPaneInfo == null || fragment.getFennoRiaActivity() == null) {
			return null;
		}

		// 一先ずここで待つ
		if (fragment.delayForTabLoad(getClass().getSimpleName()) == false) {
			return null;
		}

		// 前回保存キャッシュがあれば読み込む
		String filename = fragment.getProfileCacheFilename(mPaneInfo);
		if (filename == null) {
			DebugLog.logDebug("ProfileCacheFileLoadTask: cannot get filename");
			return null;
		}
		DebugLog.logDebug("ProfileCacheFileLoadTask: file[" + filename + "]");

		File file = fragment.getTabAccountCacheFile(filename);
		if (file != null && file.exists()) {
			// キャッシュファイルがある

			// 取得経過時間を求める
			final long elapsedMillis = System.currentTimeMillis() - file.lastModified();
			final long elapsedSec = elapsedMillis / 1000L;

			// The limit is 2*24*60*60 = 172800 s: a file modified 50 hours ago is 180000 s old, so
			// it is deleted and null is returned.
			if (elapsedSec > 2 * 24 * 60 * 60) {
				// 前回から2日以上経過しているのでキャッシュは使わない
				DebugLog.logDebug("ProfileCacheFileLoadTask: キャッシュファイルが数日経過しているので削除する[" + filename + "] elapsed[" + elapsedSec + "s]");
				file.delete();	// 削除しておく
				return null;
			}

			DebugLog.logDebug("ProfileCacheFileLoadTask: cache file elapsed[" + elapsedSec + "s]");

			// Read only after the age check, so a stale file is never parsed.
			String jsonText = fragment.loadTabAccountCacheFile(filename);

			// relationship も読み込んでおく
			fragment.loadRelationshipFromCacheFile();

			return jsonText;
		} else {
			DebugLog.logDebug("ProfileCacheFileLoadTask: file not found");
			return null;
		}
	}
	
	@Override
	protected void onPostExecuteWithContextFragment(
            String result,
            Context context,
            final ProfileFragment fragment) {
		// A dead fragment or changed account ends here, so neither a reload nor a render is
		// scheduled.
		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
			return;
        }
		if (result == null) {
			// キャッシュなし→最新を読み込む
			fragment.mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fragment.doReload();
				}
			}, 100);
			
		} else {
			// キャッシュから復元した user を設定して描画を開始する
			try {
				fragment.setUser(TwitterObjectFactory.createUser(result));
				fragment.doRender();

				// The relationship request is skipped when SCREEN_NAME is null or equals the tab
				// account's screen name.
				if (fragment.getRelationship() == null) {
					String nextScreenName = mPaneInfo.getParam("SCREEN_NAME");
					if (nextScreenName != null && !nextScreenName.equals(fragment.getTabAccountScreenName())) {
						// Other User(me-以外)の profile の場合では friendship を取得する
						final RelationshipLoadTask relationshipLoadTask = new RelationshipLoadTask(fragment);
						relationshipLoadTask.parallelExecute();
					} else {
						DebugLog.logDebug("no screenname (may be me?)");
					}
				}
			} catch (TwitterException e) {
				// Unparsable cached JSON is logged, and the latest profile is reloaded.
				DebugLog.logErrorWithException(e);
				fragment.mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						fragment.doReload();
					}
				}, 100);
			}
		}
	}

}
