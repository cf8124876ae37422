/*
 * Loads the profile shown in the navigation drawer for a fixed screen name. It tries a cached JSON
 * file first and contacts Twitter only when no usable cache exists. Either path puts the User into
 * the app-wide cache keyed by screen name, and the network path also rewrites the cache file. On
 * the main thread a non-null user makes the drawer rebuild its profile area, and a null one leaves
 * the drawer unchanged.
 */
package com.fennoria.ui.fragments.task;

import com.fennoria.App;
import com.fennoria.debug.Stats;
import com.fennoria.ui.fragments.NavigationDrawerFragment;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.TPUtil;

import java.io.File;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;
import twitter4j.User;

public class ProfileLoadTaskForNavigationDrawerFragment extends DialogAsyncTask<String, Void, User> {

    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Screen name used for both the request and the cache file name. The varargs passed to execute
     * are never read.
     */
    final String mScreenName;

    public ProfileLoadTaskForNavigationDrawerFragment(NavigationDrawerFragment navigationDrawerFragment, String screenName) {
        super();

        this.mNavigationDrawerFragment = navigationDrawerFragment;
        this.mScreenName = screenName;
    }

    @Override
    protected User doInBackground(String... twitterScreenNames) {
        // With the fragment detached, there is no activity to supply the cache directory or the
        // Twitter instance, so nothing is loaded and the drawer is not redrawn.
        if (mNavigationDrawerFragment.getActivity() == null) {
            return null;
        }
        // A cache file that exists and parses is used regardless of its age. A missing or
        // unparsable file falls through to the network request.
        User user = loadProfileCacheFile();
        if (user != null) {
            return user;
        }

        return loadProfile();
    }

    @Override
    protected void onPostExecute(User user) {
        DebugLog.logDebug("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment.onPostExecute");
        
        if (user != null) {
        	// 読み込み成功

        	// 再描画指示
        	mNavigationDrawerFragment.setupProfileArea();
        }
    }

    private User loadProfile() {
        DebugLog.logDebug("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment.loadProfile [" + mScreenName + "]");
        User user = null;
        Twitter twitter = AccountUtil.getTwitterInstance(mNavigationDrawerFragment.getActivity());
        // No Twitter instance for the activity gives a null result without a request, and the
        // connection counters are not touched.
        if (twitter == null) {
            return null;
        }

        try {
            // The opened count is raised before the request and the closed count in finally, so
            // the two stay paired even when showUser throws.
            Stats.sNetworkConnections++;
            user = twitter.showUser(mScreenName);
            App.sUserCacheByScreenName.put(mScreenName, user);

	        // 完全版JSONを保存する
	        String jsonText = TwitterObjectFactory.getRawJSON(user);
	        // The file name and the -1L account argument match those in loadProfileCacheFile, so
	        // the next run reads this file instead of calling the network.
	        TPUtil.dumpAccountCacheFile(mNavigationDrawerFragment.getActivity(), -1L, "profile_" + mScreenName + ".json", jsonText);

		} catch (IllegalStateException e) {
            DebugLog.logErrorWithException(e);
            return null;
        } catch (TwitterException e) {
            DebugLog.logErrorWithException(e);
            return null;
        } finally {
			Stats.incClosedNetworkConnections();
        }

        return user;
    }

    private User loadProfileCacheFile() {

        String filename = "profile_" + mScreenName + ".json";
        DebugLog.logDebug("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment: file[" + filename + "]");
        File file = TPUtil.getAccountCacheFile(mNavigationDrawerFragment.getActivity(), -1L, filename);

        // The existence check avoids a load attempt when nothing has been cached for this screen
        // name yet.
        if (file == null || !file.exists()) {

            DebugLog.logDebug("NavigationDrawerFragment.ProfileLoadTaskForNavigationDrawerFragment: file not found");
            return null;
        }

    	User user = null;
        String jsonText = TPUtil.loadAccountCacheFile(mNavigationDrawerFragment.getActivity(), -1L, filename);
        // A null load or a parse failure leaves user null, which makes doInBackground fall back to
        // loadProfile.
        if (jsonText != null) {
            try {
            	user = TwitterObjectFactory.createUser(jsonText);
                // Both the cache path and the network path fill App.sUserCacheByScreenName.
                App.sUserCacheByScreenName.put(mScreenName, user);
            } catch (TwitterException e) {
                DebugLog.logErrorWithException(e);
            }
        }
        
        return user;
    }
}
