/*
 * Fetches Twitter trends for the location saved in shared preferences and shows them in a
 * TrendListFragment. The background step writes the raw JSON of the response to the tab's cache
 * file, the file TrendCacheFileLoadTask reads, and records timing and rate-limit state. The UI
 * step drops the result if the fragment is dead, the account has changed or another task is
 * current. It stops when the activity is not in the foreground. Otherwise it stops the refresh
 * indicator, shows the trends and focuses the list.
 */
package com.fennoria.ui.fragments.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;

import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.TrendListFragment;
import com.fennoria.util.MyTwitterAsyncTaskWithInstanceFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.Trends;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterObjectFactory;

public final class TrendLoadTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, Trends, TrendListFragment> {

    public TrendLoadTask(TrendListFragment fragment) {
        super(fragment);
    }

    @Override
    protected final Trends doInBackgroundWithInstanceFragment(Twitter twitter, TrendListFragment fragment, String... params) throws TwitterException {

        Trends result = null;
        SharedPreferences sp = TPConfig.getSharedPreferences(fragment.getActivity());
        if (sp == null) {
            return null;
        }

        String selectedLocationName = sp.getString("SelectedLocationName", null);
        // Both a name and a WOEID must be stored. A missing name, or -1 for the id, yields a null
        // result and later an error toast.
        int selectedLocationWoeid = sp.getInt("SelectedLocationWoeid", -1);

        if (selectedLocationName != null && selectedLocationWoeid != -1) {
            try {
                FennoRiaBase activity = fragment.getFennoRiaActivity();
                if (activity == null) {
                    return null;
                }
                // The location name, not the WOEID, forms the analytics path.
                activity.getFirebaseAnalytics().selectContent("/twitter/trends/" + selectedLocationName);

                long startTime = System.currentTimeMillis();

                result = twitter.getPlaceTrends(selectedLocationWoeid);

                fragment.setLastTwitterRequestProfile("getPlaceTrends", startTime);

                String cacheFilename = fragment.getCacheFilename();
                if (cacheFilename != null) {
                    // キャッシュに保存
                    String jsonText = TwitterObjectFactory.getRawJSON(result);
                    fragment.dumpTabAccountCacheFile(fragment.getActivity(), cacheFilename, jsonText);
                }

                fragment.setLastRateLimitStatus(result.getRateLimitStatus());
            } catch (TwitterException e) {
                // Rate-limit data is stored even on failure, before the exception propagates.
                fragment.setLastRateLimitStatus(e.getRateLimitStatus());
                throw e;
            }
        } else {
            result = null;
        }

        return result;
    }

    @Override
    protected final void onPostExecuteWithContextFragment(Trends result, Context context, TrendListFragment fragment) {

        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) return;

        if (!fragment.unsetCurrentTask(this)) return;

        if (result != null) {
            fragment.mLastLoadedTime = System.currentTimeMillis();
            DebugLog.logDebug(" LastLoadedTime updated[" + fragment.mLastLoadedTime + "] (TwitterLoadTask)");
        }

        FennoRiaBase fennoRiaBase = fragment.getFennoRiaActivity();
        if (fennoRiaBase == null
                || !fennoRiaBase.mIsForeground) {
            // バックグラウンド
            DebugLog.logWarn("バックグラウンドなので終了する");
            return;
        }

        if (result == null) {
            showCommonTwitterErrorMessageToast();
        }

        fragment.setSwipeRefreshLayoutRefreshing(false);

        // Called for a null result as well, after the error toast.
        fragment.reflectTrendsToList(result);

        fennoRiaBase.onFennoRiaPageLoaded();

        // フォーカスを明示的にセットする
        RecyclerView recyclerView = fragment.getRecyclerView();
        recyclerView.requestFocus();
    }
}
