/*
 * Re-fetches, through a batch lookup, timeline entries that need complete media data and swaps the
 * refreshed statuses into the fragment's status list. The background step sends the stored ids to
 * the lookup and filters the returned statuses by their media. It replaces matching entries in
 * mStatusList in place and returns how many it replaced, or null when the lookup gave nothing. The
 * post-execute step turns null into an error toast and refreshes the adapter only when at least
 * one entry changed.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;

import jp.quasatro.util.DebugLog;

import twitter4j.MediaEntity;
import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * 現在のリストにある不完全ツイートデータ(按分取得不整合のあったもの)の不足情報をlookupによって完全化するクラス。<br>
 */
public class LookupTweetForMultiImageTask extends MyTwitterAsyncTaskWithInstanceFragment<Void, Void, Integer, TimelineFragment> {

	/**
	 * Ids sent to the lookup; each returned status is matched first against mLoadedIdSet and then
	 * against getId() of the list entries.
	 */
	private final ArrayList<Long> mLookupTargetIds;

	public LookupTweetForMultiImageTask(TimelineFragment parent, ArrayList<Long> lookupTargetIds) {
		super(parent);

		//////////////////////////////////////////////////////////////////////
		// 
		// コンストラクタ
		//   この中でmParentFragmentへのアクセスは禁止
		//
		//////////////////////////////////////////////////////////////////////

		mLookupTargetIds = lookupTargetIds;
	}

	@Override
	protected Integer doInBackgroundWithInstanceFragment(Twitter twitter, TimelineFragment fragment, Void... params) throws TwitterException {

		try {
			//////////////////////////////////////////////////////////////////////
			// 
			// doInBackground
			//   この中でUIへのアクセスは禁止
			//
			//////////////////////////////////////////////////////////////////////

			// FirebaseAnalytics
			if (fragment.getPaneInfo() != null) {
				fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/lookup/");
			}
			int ret = 0;

			// lookup
			long twitterRequestStartedAt = System.currentTimeMillis();
			// Copied into a primitive array because lookup takes long[]; the order of the returned
			// list is not relied on, since each result is matched by id.
			long[] ids = new long[mLookupTargetIds.size()];
			for (int i=0; i<mLookupTargetIds.size(); ++i) {
				ids[i] = mLookupTargetIds.get(i);
			}
			ResponseList<twitter4j.Status> result = twitter.lookup(ids);
			fragment.setLastTwitterRequestProfile("lookup", twitterRequestStartedAt);
			if (result == null) {
				DebugLog.infoWithCaller("result is null");
				// A null return is the error signal that onPostExecuteWithContextFragment turns
				// into a toast; 0 means only that nothing matched.
				return null;
			}
			DebugLog.traceWithCaller("result:[" + result.size() + "]");


            for (twitter4j.Status status : result) {
				// retweetも対象に加えるが、通常のstatus.getMediaEntities()ではなくretweetから中身をとりだして使うので注意
				twitter4j.Status targetStatus = status.isRetweet() ? status.getRetweetedStatus() : status;

				// 対象ツイートか否か（すでに完全な情報を持っていないか）

				// lookupの結果マルチ画像でないものもある
                // getMediaEntitiesはgifも含むので、写真以外の単一メディアも対象とする
                boolean targetTweet;
                MediaEntity[] mediaEntities = targetStatus.getMediaEntities();
                // Examples: two photos are a target, and so is one animated gif; one photo is
                // skipped, and so is no media, where the length check keeps mediaEntities[0] from
                // being read on an empty array.
                if (mediaEntities.length >= 2) {
                    targetTweet = true;
                } else {
                    targetTweet = mediaEntities.length > 0 && !mediaEntities[0].getType().equals("photo");
                }

				if (targetTweet) {

					// 完全な情報を持っていないならListを更新
					long finalRetweetId = status.getId(); // status.getId() = retweet id
					// The outer status id is used, so for a retweet this is the retweet's own id,
					// which is what the list entries hold; the set check avoids the linear scan
					// for ids not loaded.
					if (fragment.mLoadedIdSet.contains(finalRetweetId)) {
						// Listの該当要素を探す
						int deleteIndex = -1;
						
						for (int i=0; i<fragment.mStatusList.size(); ++i) {
							// getIdでは元ツイートを返せないのでこれでOK
							long statusDataId = fragment.mStatusList.get(i).getId();
							if (statusDataId == finalRetweetId) {
								deleteIndex = i;
								break;
							}
						}
						
						if (deleteIndex >= 0) {
							// 再作成オブジェクトで置き換える
							fragment.mStatusList.set(deleteIndex, new StatusListData(finalRetweetId, status));
							ret++;
						}
					}
				}
			}


			DebugLog.traceWithCaller("updated:[" + ret + "]");
			return ret;
			
		} catch (TwitterException e) {
			throw e;
		}
	}
	
	@Override
	protected void onPostExecuteWithContextFragment(Integer result, Context context, TimelineFragment fragment) {
		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

		if (result == null) {
			// エラー発生
			// エラーメッセージをトーストで表示する
			showCommonTwitterErrorMessageToast();
		}
		else {
			//////////////////////////////////////////////////////////////////////
			// 
			// UI反映
			//
			//////////////////////////////////////////////////////////////////////
			DebugLog.traceWithCaller("updated:[" + result + "]");

			// A zero count leaves the adapter untouched, since no entry changed.
			if (result > 0) {
				// 直接更新する
				if ( fragment.mAdapter != null) {
					DebugLog.traceWithCaller("notify");
					fragment.mAdapter.notifyDataSetChanged();
				}
				else {
					DebugLog.warnWithCaller("mAdapter is null");
				}
			}
		}
	}

}
