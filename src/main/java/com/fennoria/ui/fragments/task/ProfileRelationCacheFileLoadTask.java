/*
 * Tries to fill a ProfileFragment's relationship from a cached file before any network request.
 * The background step waits on the fragment's tab-load delay and checks the age of the
 * relationship cache file. It deletes a file older than 48 hours and otherwise asks the fragment
 * to load it. On the main thread the fragment renders when a relationship is available. When none
 * is available and the profile belongs to another user, a RelationshipLoadTask is started.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.PaneInfo;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.MyTwitterAsyncTaskFragment;

import java.io.File;

import jp.quasatro.util.DebugLog;

import twitter4j.Relationship;

public class ProfileRelationCacheFileLoadTask extends MyTwitterAsyncTaskFragment<String, Void, Relationship, ProfileFragment> {

	/**
	 * PaneInfo captured at construction. It supplies both the cache file name and, in
	 * onPostExecute, the SCREEN_NAME used to decide on a network load.
	 */
	private final PaneInfo mPaneInfo;

	public ProfileRelationCacheFileLoadTask(ProfileFragment profileFragment, Context context, PaneInfo paneInfo) {
		super(profileFragment);
		mPaneInfo = paneInfo;
	}

	@Override
	protected Relationship doInBackgroundFragment(ProfileFragment fragment, String... params) {
        if (mPaneInfo == null || fragment.getFennoRiaActivity() == null) {
            return null;
        }

        // A false return means the load was postponed. The null result then reaches onPostExecute,
        // which starts a network load when the profile belongs to another user.
        if (!fragment.delayForTabLoad(getClass().getSimpleName())) {
            // 読み込みを延期した
        	return null;
        }
        
        String filename = fragment.getRelationshipCacheFilename(mPaneInfo);
        if (filename == null) {
        	// ファイル名を取得できないのでキャッシュファイルを利用できない
        	DebugLog.logDebug("ProfileRelationCacheFileLoadTask: cannot get filename");
        } else {
	        DebugLog.logDebug("ProfileRelationCacheFileLoadTask: file[" + filename + "]");

	        // A missing file returns null at once, so onPostExecute falls back to the network for
	        // another user's profile.
	        File file = fragment.getTabAccountCacheFile(filename);
	        if (file == null || !file.exists()) {
	        	// キャッシュファイルがない場合は読み込まない
	            DebugLog.logDebug("ProfileRelationCacheFileLoadTask: file not found");
	            return null;
	        }
	
	        // 更新時間が一定時間を超えた古いキャッシュファイルは最初から読み込まない
	        long elapsedTime = System.currentTimeMillis() - file.lastModified();  // [ms]
	        long elapsedSeconds = elapsedTime / 1000L;  // [s]
	        // The limit is 48 × 3600 = 172800 s. For example, a file last modified 50 hours ago
	        // gives 180000 s, which exceeds the limit, so the file is deleted and null is
	        // returned.
	        long limitSeconds = 60 * 60 * 48;   // 48h
	        if (elapsedSeconds > limitSeconds) {
	            DebugLog.logDebug("ProfileRelationCacheFileLoadTask: キャッシュファイルが数日経過しているので削除する[" + filename + "] elapsed[" + elapsedSeconds +"s]");
	            file.delete();
	
	            // どっちみちキャッシュから読み込まないので処理終了
	            return null;
	        }

	        DebugLog.logDebug("ProfileRelationCacheFileLoadTask: cache file elapsed[" + elapsedSeconds +"s]");

	        fragment.loadRelationshipFromCacheFile(filename);
        }
        
        // Returns whatever relationship the fragment holds after the load attempt. A pane without
        // a cache file name can therefore still report a relationship that was set earlier.
        return fragment.getRelationship();
    }

	@Override
	protected void onPostExecuteWithContextFragment(Relationship result, Context context, ProfileFragment fragment) {
        // Only liveness and the account are checked here. Unlike the network tasks, this one never
        // calls unsetCurrentTask.
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        
        if (result == null) {
        	// キャッシュから読み込めなかった
			String screenName = mPaneInfo.getParam("SCREEN_NAME");
			if (screenName != null && !screenName.equals(fragment.getTabAccountScreenName())) {
				// オンデマンドで読み込み
				new RelationshipLoadTask(fragment).parallelExecute();
            } else {
                DebugLog.logDebug("no screenname (may be me?)");
            }
        } else {
        	// キャッシュファイル読み込み完了
	        // 描画指示
        	fragment.doRender();
        }
    }
}
