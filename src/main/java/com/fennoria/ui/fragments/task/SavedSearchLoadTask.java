/*
 * Fetches the account's saved searches on a background thread and, back on the UI thread, shows
 * them newest-first in the fragment's search selection menu. A progress dialog covers the request.
 * The activity's page-loaded callback runs whether the fetch failed, returned nothing or
 * succeeded, as long as the fragment is still valid.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.SearchTimelineFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.Collections;
import java.util.Comparator;

import twitter4j.ResponseList;
import twitter4j.SavedSearch;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class SavedSearchLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, ResponseList<SavedSearch>, SearchTimelineFragment> {

    public SavedSearchLoadTask(SearchTimelineFragment fragment) {
        super(fragment);
    }

    @Override
    protected ResponseList<SavedSearch> doInBackgroundWithInstanceFragment(Twitter twitter, SearchTimelineFragment fragment, String... user_screen_name) throws TwitterException {
        long startTime = System.currentTimeMillis();
        ResponseList<SavedSearch> savedSearch = twitter.getSavedSearches();
        fragment.setLastTwitterRequestProfile("getSavedSearches", startTime);
        return savedSearch;
    }

    @Override
    protected void onPreExecute() {
        myShowProgressDialog(mContextRef.get(), "Loading...");

        super.onPreExecute();
    }

    @Override
    protected void onPostExecuteWithContextFragment(ResponseList<SavedSearch> savedSearchList, Context context, SearchTimelineFragment fragment) {
        // The dialog is closed before the validity check, so it never outlives a dead fragment.
        myCloseProgressDialog();

        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            // fragment が無効になっているので中断
            return;
        }
        // A null list is treated as a failed request; an empty list shows no menu and only falls
        // through to the page-loaded callback.
        if (savedSearchList == null) {
            showCommonTwitterErrorMessageToast();
        } else if (savedSearchList.size() > 0) {
            // ID の降順に整列する
            Collections.sort(savedSearchList, new Comparator<SavedSearch>() {
                @Override
                public int compare(SavedSearch o1, SavedSearch o2) {
                    // The difference is a long, and the clamps keep the int cast from wrapping: a
                    // gap of 3,000,000,000 would cast to -1,294,967,296 and flip the order, but
                    // clamped it returns Integer.MAX_VALUE.
                    long delta = o2.getId() - o1.getId();   // sort descending
                    if (delta < Integer.MIN_VALUE) {
                        delta = Integer.MIN_VALUE;
                    } else if (Integer.MAX_VALUE < delta) {
                        delta = Integer.MAX_VALUE;
                    }
                    return (int) delta;
                }
            });

            // 取得完了 -> メニュー表示
            fragment.mLastLoadedSavedSearchList = savedSearchList;
            fragment.showSearchSelectMenu(savedSearchList);
        }

        FennoRiaBase fennoRiaActivity = fragment.getFennoRiaActivity();
        if (fennoRiaActivity != null) {
            fennoRiaActivity.onFennoRiaPageLoaded();
        }
    }
}
