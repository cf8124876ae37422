/*
 * Fetches the friendship between the logged-in account and the profile's user, caches the raw
 * JSON, and applies the result to a ProfileFragment. The background step skips the tab's own
 * account, calls showFriendship, and writes the response to the relationship cache file. On the
 * main thread the relationship is always stored. Only while the activity is in the foreground does
 * the fragment render, the page-loaded callback fire, and the follow flags get compared with the
 * locally held friend and follower id lists, forcing a reload of those lists on any mismatch.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.App;
import com.fennoria.PaneInfo;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.ProfileFragment;
import com.fennoria.util.FriendFollowerIdsManager;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.Relationship;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public class RelationshipLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Relationship, ProfileFragment> {

	public RelationshipLoadTask(ProfileFragment fragment) {
		super(fragment);
	}

	/**
	 * Compares the server's relationship with the FriendFollowerIdsManager of the tab account. A
	 * different source user id, or a disagreement in either follow flag, triggers
	 * loadFriendFollowerIds(true). Example: the server reports isSourceFollowingTarget true while
	 * isFollowing(targetUserId) is false, so the lists are reloaded.
	 */
	private void loadFriendFollowerIdsIfChanged(ProfileFragment fragment, Relationship result) {
		//---------------------------------------------------------
		// フォロー・フォロワー情報が食い違っていたら強制リロード
		//---------------------------------------------------------

        long tabAccountId = fragment.mTabAccountId;
		// The manager is looked up per tab account id, so each account's lists are checked
		// separately.
		FriendFollowerIdsManager friendFollowerIdsManagers = App.getFriendFollowerIdsManagers(tabAccountId);
        long targetUserId = result.getTargetUserId();
		
		DebugLog.logDebug("loadFriendFollowerIdsIfChanged: source user id["+result.getSourceUserId()+":"+tabAccountId+"] target user id["+result.getTargetUserId()+"] following["+result.isSourceFollowingTarget()+":"+friendFollowerIdsManagers.isFollowing(targetUserId)+"] followed["+result.isSourceFollowedByTarget()+":"+friendFollowerIdsManagers.isFollowed(targetUserId)+"]");
		if (result.getSourceUserId() != tabAccountId  
        || (result.isSourceFollowingTarget() != friendFollowerIdsManagers.isFollowing(targetUserId))
        || (result.isSourceFollowedByTarget() != friendFollowerIdsManagers.isFollowed(targetUserId))
        ) {
			// フォロー・フォロワー関係が食い違った
			
			// 強制リロード
			DebugLog.logDebug("loadFriendFollowerIdsIfChanged: フォロー・フォロワー関係が内部一覧と異なるので強制リロードします");
			fragment.getFennoRiaActivity().loadFriendFollowerIds(true);
		}
	}

	@Override
	protected Relationship doInBackgroundWithInstanceFragment(Twitter twitter, ProfileFragment fragment, String... params) throws TwitterException {
		Relationship result = null;
		PaneInfo paneInfo = fragment.getPaneInfo();
		if (paneInfo == null) {
			DebugLog.logDebug("RelationshipLoadTask.doInBackground: mPaneInfo is null");
		} else {
			FragmentActivity activity = fragment.getActivity();

			String screenName = paneInfo.getParam("SCREEN_NAME");
	
			// A null returned here also reaches onPostExecute and shows the failure toast. The
			// callers in this package start the task only for another user's screen name.
			if (screenName == null || screenName.equals(fragment.getTabAccountScreenName())) {
	            DebugLog.logDebug("no screenname (may be me?)");
	            return null;
			}

			long t = System.currentTimeMillis();
	        String profileUserScreenName = screenName;
	        // The source is the authenticated account's own screen name, so the flags describe the
	        // logged-in user's side of the friendship.
	        result = twitter.showFriendship(twitter.getScreenName(), profileUserScreenName);
	        fragment.setLastTwitterRequestProfile("showFriendship", t);

	        // 保存先
            String filename = fragment.getRelationshipCacheFilename(paneInfo);
            // Without a cache file name, the relationship is still returned but nothing is written
            // to disk.
            if (filename != null) {
            	// ファイルに保存
		        String jsonText = TwitterObjectFactory.getRawJSON(result);
		        fragment.dumpTabAccountCacheFile(activity, filename, jsonText);

		        DebugLog.traceWithCaller("saved["+filename+"], wantRetweets["+result.isSourceWantRetweets()+"]");
            }
		}

		return result;
	}

	@Override
	protected void onPostExecuteWithContextFragment(Relationship result, Context context, ProfileFragment fragment) {
		// Only the liveness and account check guards this step; this task never calls
		// unsetCurrentTask.
		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            return;
        }
        
        try {
        	if (result == null) {
            	Toast.makeText(context, R.string.common_failed_message, Toast.LENGTH_SHORT).show();
            } else {
            	// The relationship is stored before the foreground check, so the fragment keeps it
            	// even when rendering is skipped.
            	fragment.setRelationship(result);
    	        DebugLog.traceWithCaller("relationship loaded, wantRetweets["+result.isSourceWantRetweets()+"]");

    	        FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();

    	        // バックグラウンドなら終了する
    	        if (fennoRiaActivity == null || !fennoRiaActivity.mIsForeground) {
    	        	DebugLog.logWarn("バックグランドなので終了する");
    	        	return;
    	        }

    	        // 再描画指示
    	        fragment.doRender();
    	        fennoRiaActivity.onFennoRiaPageLoaded();

    	        // Runs after rendering and only on the foreground path, so a result delivered in
    	        // the background never forces an id-list reload.
    	        loadFriendFollowerIdsIfChanged(fragment, result);
            }
        } catch (NullPointerException e) {
        	// 描画中のNPEはログのみ出力して終了する
        	DebugLog.logErrorWithException(e);
        }
	}

}
