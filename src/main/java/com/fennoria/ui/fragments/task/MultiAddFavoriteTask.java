/*
 * Favorites each id in mIds from one background loop. It makes one createFavorite call at a time
 * with a fixed pause between calls, while a progress dialog counts up. Each returned status is
 * saved through the fragment and collected. The post step then swaps the matching STATUS rows of
 * the fragment's list for those fresh statuses and refreshes the adapter. onPreExecute opens the
 * dialog, onProgressUpdate rewrites its message from a (done, total) pair, and the post step
 * closes the dialog before any other check.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.os.SystemClock;
import android.widget.Toast;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.ArrayList;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * ふぁぼ追加（複数）AsyncTask
 * 
 */
public class MultiAddFavoriteTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Integer, ArrayList<Status>, TimelineFragment> {

	/**
	 * Tweet ids to favorite, in request order; an empty array sends no request and returns an
	 * empty list.
	 */
	private final long[] mIds;

	public MultiAddFavoriteTask(TimelineFragment timelineFragment, long[] _ids) {
		super(timelineFragment);
		this.mIds = _ids;
	}

	@Override
    protected ArrayList<twitter4j.Status> doInBackgroundWithInstanceFragment(
            Twitter twitter,
            TimelineFragment fragment,
            String... params) throws TwitterException {
		try {
			fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/MultiAddFavorite");

			final long startTime = System.currentTimeMillis();

			final ArrayList<twitter4j.Status> statuses = new ArrayList<twitter4j.Status>();
			
			for (int i = 0; i < mIds.length; ++i) {
				long id = mIds[i];

				// Reports how many were finished before this request, so three ids show 0/3, 1/3
				// and 2/3, and the call after the loop shows 3/3.
				publishProgress(i, mIds.length);
				DebugLog.logDebug("MultiAddFavoriteTask: createFavorite(" + id + ")");

				// A thrown TwitterException leaves the loop at once: favorites already made stay
				// made, the collected list is dropped, and the catch stores the rate limit status
				// before rethrowing.
				twitter4j.Status status = twitter.createFavorite(id);
				
				// 1.1 秒待つ
				SystemClock.sleep(1100);
				
				// A null status is skipped, so the returned list can be shorter than mIds.
				if (status != null) {
					fragment.saveToDatabaseForCommonAction(fragment.getActivity(), status, MenuAction.AddFavorite);

					statuses.add(status);
				}
			}
			
			// set last profile
			fragment.setLastTwitterRequestProfile("multiCreateFavorite", startTime);
			publishProgress(mIds.length, mIds.length);
			return statuses;
		} catch (TwitterException te) {
			fragment.setLastRateLimitStatus(te.getRateLimitStatus());
			throw te;
		}
	}

	@Override
	protected void onPostExecuteWithContextFragment(
            ArrayList<twitter4j.Status> result,
            Context context,
            TimelineFragment fragment) {
		// Closed first so the dialog goes away even when the checks below end the method early.
		myCloseProgressDialog();
		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
			return;
		}
		if (!fragment.unsetCurrentTask(this)) {
			return;
		}
		
		if (result == null) {
			// 失敗
			showCommonTwitterErrorMessageToast();
		} else {
			// 成功
			if (context != null) {
				Toast.makeText(context, TPConfig.favOrLike(R.string.created_favorite_message_favorite), Toast.LENGTH_SHORT).show();
			}

			// リストを置き換える
			final int size = fragment.mStatusList.size();
			// Each STATUS row is compared with every returned status, and a match is replaced at
			// the same index by a StatusListData built from the fresh status, so list size and
			// order do not change.
			for (int i=0; i<size; ++i) {
				ListData data = fragment.mStatusList.get(i);
				if (data.type == ListData.Type.STATUS) {
					long sid = data.getId();
					for (twitter4j.Status s : result) {
						if (sid == s.getId()) {
							fragment.mStatusList.set(i, new StatusListData(s.getId(), s));
						}
					}
				}
			}
			
			// アダプターデータ更新
			if (fragment.mAdapter != null) {
				fragment.mAdapter.notifyDataSetChanged();
			}
		}
		
		// ページ読み込み完了を通知する
        final FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();
        // Reached on success and on failure alike, once both fragment checks above have passed.
        if (fennoRiaActivity != null) {
            fennoRiaActivity.onFennoRiaPageLoaded();
        }
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		myShowProgressDialog(mContextRef.get(), "Sending...");
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		if (mDialog != null) {
			mDialog.setMessage("Sending...[" + values[0] + "/" + values[1] + "]");
		}
	}
	
}
