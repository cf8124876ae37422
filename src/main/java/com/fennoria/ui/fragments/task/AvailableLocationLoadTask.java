/*
 * Loads the list of locations that have trends for the trend list screen, with a progress dialog
 * shown while the fragment fetches and dumps them on the background thread. On completion the
 * dialog is closed. If the fragment is still alive for the same account, a null result shows the
 * common error toast, and a list is stored in the fragment before the fragment loads locations for
 * its country code.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;

import com.fennoria.ui.fragments.TrendListFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import java.util.List;

import twitter4j.Location;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public final class AvailableLocationLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, List<? extends Location>, TrendListFragment> {

    public AvailableLocationLoadTask(TrendListFragment trendListFragment) {
        super(trendListFragment);
    }

    @Override protected final void onPreExecute() {
        myShowProgressDialog(this.mContextRef.get(), "Loading...");
        super.onPreExecute();
    }

    @Override
    protected final void onPostExecuteWithContextFragment(List<? extends Location> result, Context context, TrendListFragment fragment) {
        myCloseProgressDialog();
        if (!fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            if (result == null) {
                showCommonTwitterErrorMessageToast();
            } else {
                fragment.setAvailableLocations(result);
                fragment.loadLocationsForCountryCode();
            }

        }
    }

    @Override
    protected final List<Location> doInBackgroundWithInstanceFragment(Twitter twitter, TrendListFragment fragment, String... params) throws TwitterException {

        return fragment.loadAndDumpAvailableLocations(twitter);
    }
}
