/*
 * Deletes one saved search on the server in the background, then updates the search timeline
 * fragment on the UI thread. The background step records an analytics event and the request timing
 * on the fragment. The UI step shows a toast, resets the save/delete button label, and clears the
 * fragment's selected saved search and loaded saved-search list.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.SavedSearch;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class DeleteSavedSearchTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, SavedSearch, SearchTimelineFragment> {
	/**
	 * The saved search to delete, fixed at construction. Only its id is sent to the server; its
	 * name is only logged.
	 */
	private final SavedSearch mSavedSearch;

	public DeleteSavedSearchTask(SearchTimelineFragment fragment, SavedSearch savedSearch) {
		super(fragment);
		mSavedSearch = savedSearch;
	}

	@Override
	protected SavedSearch doInBackgroundWithInstanceFragment(Twitter twitter, SearchTimelineFragment fragment, String... params) throws TwitterException {

		fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/DeleteSavedSearch");

		DebugLog.logDebug("delete saved search[" + mSavedSearch.getId() + "][" + mSavedSearch.getName() + "]");
		// The start time is handed to setLastTwitterRequestProfile so the fragment can record how
		// long destroySavedSearch took.
		long start = System.currentTimeMillis();
		SavedSearch savedSearch = twitter.destroySavedSearch(mSavedSearch.getId());
		fragment.setLastTwitterRequestProfile("destroySavedSearch", start);

		return savedSearch;
	}

	@Override
	protected void onPostExecuteWithContextFragment(SavedSearch savedSearch, Context context, SearchTimelineFragment fragment) {
		if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
			return;
		}

		View containerView = fragment.getView();
		if (containerView == null) {
			return;
		}

		// A null result counts as failure. The button label and the cached fields are then left
		// unchanged, so the search still shows as saved.
		if (savedSearch == null) {
			showCommonTwitterErrorMessageToast();
		} else {
			Toast.makeText(fragment.getActivity(), R.string.deleted_saved_search_message, Toast.LENGTH_SHORT).show();

			Button buttonDelete = (Button) containerView.findViewById(R.id.search_save_delete_button);
			buttonDelete.setText(R.string.search_save_button);

			// Clearing both fields stops the deleted search from being treated as selected and
			// keeps the old list from being reused.
			fragment.mLastSelectedSavedSearch = null;
			fragment.mLastLoadedSavedSearchList = null;
		}

		// This runs after success and after failure, so the page-loaded notification is sent in
		// both cases.
		FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();
		if (fennoRiaActivity != null) {
			fennoRiaActivity.onFennoRiaPageLoaded();
		}
	}
}
