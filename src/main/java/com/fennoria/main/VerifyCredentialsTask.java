/*
 * Checks the stored login against the account Twitter reports, using the Twitter instance chosen
 * by id. A progress dialog is shown before the request and closed when the result arrives. A null
 * user shows a common error toast. If the screen name differs from the stored one, the account is
 * re-added with the stored token and secret, and the stream is stopped. A FennoRiaBase context is
 * then restarted.
 */
package com.fennoria.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.UserStreamManager;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.MyTwitterAsyncTaskWithInstance;

import jp.quasatro.util.DebugLog;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

public class VerifyCredentialsTask extends MyTwitterAsyncTaskWithInstance<Void, Void, User> {

    public VerifyCredentialsTask(Context context, long twitterInstanceId) {
        super(context, twitterInstanceId);
    }

    @Override
    protected User doInBackgroundWithInstance(Twitter twitter, Void... params) throws TwitterException {
        return twitter.verifyCredentials();
    }

    @Override
    protected void onPostExecuteWithContext(User user, Context context) {
        // Closed first, so the dialog is dismissed on every result, including a null user.
        myCloseProgressDialog();

        if (user == null) {
            showCommonTwitterErrorMessageToast();
            return;
        }

        // 現在の screen_name と比較して違うなら更新する
        SharedPreferences pref = TPConfig.getSharedPreferences(context);
        // Defaults to an empty string, so with no stored name any returned name counts as a
        // change.
        String currentScreenName = pref.getString("TwitterScreenName", "");
        if (!currentScreenName.equals(user.getScreenName())) {
            DebugLog.logDebug("update credentials [" + currentScreenName + "] -> [" + user.getScreenName() + "]");
            // The stored tokens are reused as they are; only the id and screen name come from the
            // response.
            String token = pref.getString("TwitterToken", "");
            String tokenSecret = pref.getString("TwitterTokenSecret", "");
            AccountUtil.addNewAccount(
                    context,
                    user.getId(),
                    user.getScreenName(),
                    token,
                    tokenSecret
            );

            // Stopped before the restart below.
            UserStreamManager.stopAsync();

            if (context instanceof FennoRiaBase) {
                ((FennoRiaBase) context).doRestartFennoRiaActivity();
            }
        }

        // Shown both when data was updated and when the names already matched.
        Toast.makeText(context, "Account data updated", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Context context = mContextRef.get();
        myShowProgressDialog(context, "Loading...");
    }
}
