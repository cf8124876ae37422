/*
 * Saves a search query on Twitter in the background and, on the UI thread, switches the search
 * screen's save button to its delete label. If creation fails with error code 172, the background
 * step scans the fragment's cached saved searches for a name equal to the query, ignoring case. It
 * fetches that cache first if none exists. A match sets mAlreadySaved and mLastSelectedSavedSearch
 * and returns null without recording an error. Any other failure is kept in mTwitterException,
 * which the post step uses to choose between the capacity message and the generic error toast.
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
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterExceptionToMessageConverter;

import jp.quasatro.util.DebugLog;

import twitter4j.SavedSearch;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class CreateSavedSearchTask extends MyTwitterAsyncTaskWithInstanceFragment<String, Void, SavedSearch, SearchTimelineFragment> {
    /**
     * This is true only when the capacity error occurred and the text was found among existing
     * saved searches; it tells that null result apart from a real failure.
     */
    private boolean mAlreadySaved = false;
    /**
     * This is the query to save. It is also compared with saved search names ignoring case, so
     * "Foo" matches a saved "foo".
     */
    private final String text;

    public CreateSavedSearchTask(SearchTimelineFragment fragment, String text) {
        super(fragment);
        this.text = text;
    }

    @Override
    protected SavedSearch doInBackgroundWithInstanceFragment(Twitter twitter, SearchTimelineFragment fragment, String... params) {
        try {
            fragment.getFennoRiaActivity().getFirebaseAnalytics().selectContent("/twitter/CreateSavedSearch");

            long startTime = System.currentTimeMillis();
            SavedSearch ret = twitter.createSavedSearch(text);
            fragment.setLastTwitterRequestProfile("createSavedSearch", startTime);

            return ret;
        } catch (TwitterException e) {
            if (e.getErrorCode() == 172) {
                // Capacity 超過 → 登録済かどうかを再取得して判定
                try {
                    if (fragment.mLastLoadedSavedSearchList == null) {
                        // The fetched list stays in the fragment for later tasks; the success path
                        // clears it so the next check fetches it again.
                        fragment.mLastLoadedSavedSearchList = twitter.getSavedSearches();
                    }
                    for (SavedSearch savedSearch : fragment.mLastLoadedSavedSearchList) {
                        // The first case-insensitive match ends the scan and becomes the selected
                        // saved search; with no match, control falls through to the error
                        // recording below.
                        if (savedSearch.getName().equalsIgnoreCase(text)) {
                            mAlreadySaved = true;
                            fragment.mLastSelectedSavedSearch = savedSearch;
                            return null;
                        }
                    }
                } catch (Exception ex) {
                    // If fetching or scanning fails, that exception is only logged, and the
                    // original TwitterException is still recorded below.
                    DebugLog.logErrorWithException(ex);
                }
            }

            DebugLog.logErrorWithException(e);
            // This is read by onPostExecute to pick the message; it stays null after a successful
            // save and on the already-saved path.
            mTwitterException = e;
        }

        return null;
    }

    @Override
    protected void onPostExecuteWithContextFragment(SavedSearch saved_search, Context context, SearchTimelineFragment fragment) {
        // タブ状態チェック
        if (fragment.isFragmentDeadOrTwitterUserIdChanged(this)) {
            // Returning here also skips the onFennoRiaPageLoaded call at the end of the method.
            return;
        }

        View view = fragment.getView();
        // Without a view the button cannot be changed, so the method returns early and also skips
        // the page-loaded call.
        if (view == null) {
            return;
        }

        if (saved_search == null) {
            // With a null result, mAlreadySaved is the only thing that separates a query that is
            // already saved from a failed request.
            if (mAlreadySaved) {
                // 登録済のデータの削除処理が動くようにする
                Button button = view.findViewById(R.id.search_save_delete_button);//登録ボタン
                button.setText(R.string.search_delete_button);//「削除」に切り替え
            } else {
                //失敗
                if (mTwitterException != null && mTwitterException.getErrorCode() == 172) {
                    // Capacity 超過
                    TPUtil.showErrorMessage(context,
                            context.getString(R.string.saved_search_capacity_over_message) +
                                    TwitterExceptionToMessageConverter.makeTwitterExceptionReadableText(mTwitterException), true);
                } else {
                    showCommonTwitterErrorMessageToast();
                }
            }
        } else {
            //成功
            Toast.makeText(fragment.getActivity(), R.string.created_saved_search_message, Toast.LENGTH_LONG).show();

            // The cleared cache makes a later capacity check fetch saved searches again, including
            // the new one; the new search goes into the same selected field that the already-saved
            // path sets.
            fragment.mLastLoadedSavedSearchList = null;
            fragment.mLastSelectedSavedSearch = saved_search;

            //ボタン変更
            Button button = view.findViewById(R.id.search_save_delete_button);//「登録」ボタン
            button.setText(R.string.search_delete_button);//「削除」に切り替え
        }

        //プログレス解除
        FennoRiaBase aa = fragment.getFennoRiaActivity();
        if (aa != null) {//すでにFragmentがデタッチされている場合はnullになる
            aa.onFennoRiaPageLoaded();
        }
    }
}
