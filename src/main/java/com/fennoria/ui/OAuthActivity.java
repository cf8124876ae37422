package com.fennoria.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.fennoria.CF;
import com.fennoria.FennoRia;
import com.fennoria.util.AccountUtil;
import com.fennoria.util.MyTwitterAsyncTask;
import com.fennoria.util.OAuthUtil;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;

import lombok.val;

import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class OAuthActivity extends Activity {

    /**
     * OAuth client built by prepareOAuth from the current consumer key and secret; it is not saved
     * in instance state, so the restore path in onCreate rebuilds it.
     */
    private OAuthAuthorization mOauth = null;

    /**
     * Request token from the first leg; kept across instance state so the verifier can still be
     * exchanged after the activity is recreated while the browser is open.
     */
    private RequestToken mRequestToken = null;

    /**
     * Request code for the browser launch; onActivityResult only logs it.
     */
    private int REQUEST_BROWSER = 0;
    /**
     * Read from the FORCE_LOGIN extra; when true, force_login=1 is added to the authorization URL.
     */
    private boolean mForceLogin = false;

    private State mState = State.BeforeRequest;

    /**
     * Progress is BeforeRequest, then Requested once the browser is opened, then NewIntentReceived
     * on any new intent, and Finished when the activity ends itself.
     */
    private enum State {
        BeforeRequest,

        Requested,

        NewIntentReceived,

        Finished
    }

    /**
     * The flag is read back in onCreate under the same FORCE_LOGIN key, defaulting to false when
     * absent.
     */
    public static Intent createIntent(Context context, boolean forceLogin) {
        val intent = new Intent(context, OAuthActivity.class);
        intent.putExtra("FORCE_LOGIN", forceLogin);
        return intent;
    }

    /**
     * The key is chosen by OAuthUtil at call time and the secret is looked up for that key, so a
     * call made after the free-edition key download uses the refreshed key; each call replaces
     * mOauth.
     */
    private void prepareOAuth() {
        // Configuration 情報の生成
        val cb = new ConfigurationBuilder();
        val currentConsumerKey = OAuthUtil.getCurrentConsumerKey(getApplicationContext());
        cb.setOAuthConsumerKey(currentConsumerKey);
        cb.setOAuthConsumerSecret(CF.getConsumerSecret(this, currentConsumerKey));

        val conf = cb.build();
        mOauth = new OAuthAuthorization(conf);
    }

    /**
     * Network work runs off the main thread; the task later continues on the main thread with the
     * URL.
     */
    private void startOAuthWithExternalBrowser() {

        val task = new GetRequestTokenTask(this);
        task.parallelExecute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebug("OAuthActivity.onActivityResult[" + requestCode + "][" + mState + "]");

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.logInfo("OAuthActivity.onCreate[" + (savedInstanceState == null) + "]");

        // 復帰チェック
        if (savedInstanceState != null) {
            // The keys match those written in onSaveInstanceState; both must be present to resume.
            val savedToken = savedInstanceState.getString("RequestToken");
            val savedTokenSecret = savedInstanceState.getString("RequestTokenSecret");
            if (savedToken != null && savedTokenSecret != null) {
                // 復帰する
                DebugLog.logDebug("OAuthActivity.onCreate: restore oauth");
                // Returning here skips a new token request, so the pending browser authorization
                // can still be completed with the restored token.
                mRequestToken = new RequestToken(savedToken, savedTokenSecret);

                prepareOAuth();
                return;
            }
        }

        // 通常の処理
        DebugLog.logDebug("OAuthActivity.onCreate: no saved oauth");

        // FORCE_LOGIN の取得
        val intent = getIntent();
        if (intent != null) {
            mForceLogin = intent.getBooleanExtra("FORCE_LOGIN", false);
            DebugLog.logInfo("OAuthActivity.onCreate: FORCE_LOGIN[" + mForceLogin + "]");
        }

        DebugLog.logDebug(" OAuthActivity: startOAuthWithExternalBrowser");
        startOAuthWithExternalBrowser(); // コールバックへ
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        val uri = intent.getData();
        DebugLog.logInfo("OAuthActivity.onNewIntent, uri[" + uri + "]");

        mState = State.NewIntentReceived;

        // 一時トークンからアクセストークンへ変換
        if (uri != null && uri.toString().startsWith("fennoriaclassic://callback")) {
            String verifier = uri.getQueryParameter("oauth_verifier");

            // A callback without an oauth_verifier parameter is treated as a cancel.
            if (verifier == null) {
                // キャンセル
                DebugLog.logWarn("OAuthActivity.onNewIntent: canceled");
                finish();
                mState = State.Finished;
            } else {
                // The exchange needs mOauth and mRequestToken, which either GetRequestTokenTask or
                // the restore path in onCreate has already set.
                val task = new GetAccessTokenTask(this, verifier);
                task.parallelExecute();
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        DebugLog.logInfo("OAuthActivity.onRestoreInstanceState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.logInfo("OAuthActivity.onResume: [" + mState + "]");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.logInfo("OAuthActivity.onSaveInstanceState");

        // 認証用のトークンを保存しておく
        if (mRequestToken != null) {
            // Stored as plain strings and read back with getString in onCreate.
            outState.putSerializable("RequestToken", mRequestToken.getToken());
            outState.putSerializable("RequestTokenSecret", mRequestToken.getTokenSecret());
        }
    }

    /**
     * 認証用トークンの取得
     */
    private class GetRequestTokenTask extends MyTwitterAsyncTask<Void, Void, RequestToken> {

        protected GetRequestTokenTask(Context contextl) {
            super(contextl);
        }

        /**
         * Runs on a background thread. The temporary key download must finish before prepareOAuth
         * so the client uses the refreshed key. A TwitterException is kept in mTwitterException
         * and turned into a null result.
         */
        @Override
        protected RequestToken doInBackground(Void... args) {
            DebugLog.logDebug("OAuthActivity, GetRequestTokenTask.doInBackground");

            // fennoria-free の場合は、一時キーの一覧を最新にする
            if (TPUtil.isFennoRiaFreeEdition()) {
                OAuthUtil.downloadTemporaryConsumerKeySecret(getApplicationContext());   // ブロック
            }

            // 一時キーを元に OAuth 準備
            prepareOAuth();

            RequestToken token = null;
            try {
                // Must match the prefix checked in onNewIntent, or the callback is ignored.
                String callbackUrl = "fennoriaclassic://callback";

                // 外部ブラウザ方式
                token = mOauth.getOAuthRequestToken(callbackUrl);

            } catch (final TwitterException e) {
                mTwitterException = e;
                DebugLog.logErrorWithException(e);
                token = null;
            }

            return token;
        }

        /**
         * A null token means the request failed: an error toast is shown and the activity finishes
         * without opening a browser.
         */
        @Override
        protected void onPostExecuteWithContext(RequestToken result, Context context) {
            // URLの生成
            String authUrl;
            if (result != null) {
                authUrl = result.getAuthorizationURL();
            } else {
                authUrl = null;
            }

            // 強制ログインの場合は force_login=1 を付加
            if (mForceLogin && authUrl != null) {
                // Joined with & because the authorization URL already carries the oauth_token
                // query parameter, as in ...?oauth_token=abc&force_login=1.
                authUrl = authUrl + "&force_login=1";
            }

            DebugLog.logDebug("OAuthActivity, GetRequestTokenTask.onPostExecute: authUrl[" + authUrl + "]");

            if (authUrl == null) {
                DebugLog.logWarn("OAuthActivity, cannot get auth url");
                showCommonTwitterErrorMessageToast();

                finish();
                mState = State.Finished;
            } else {
                // 登録
                mRequestToken = result;

                mState = State.Requested;

                try {
                    val intent = new Intent(Intent.ACTION_VIEW, Uri.parse(authUrl));
                    startActivityForResult(intent, REQUEST_BROWSER);

                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Please install browser first...", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Second leg: trades the stored request token and the verifier from the callback for an access
     * token. Failures are kept in mTwitterException and returned as null.
     */
    class GetAccessTokenTask extends MyTwitterAsyncTask<Void, Void, AccessToken> {
        private final String mVerifier;

        protected GetAccessTokenTask(Context context, String verifier) {
            super(context);
            mVerifier = verifier;
        }

        @Override
        protected AccessToken doInBackground(Void... args) {
            AccessToken accessToken = null;
            try {
                // アクセストークンの生成
                DebugLog.logDebug("OAuthActivity.onNewIntent, GetAccessTokenTask: getOAuthAccessToken");
                accessToken = mOauth.getOAuthAccessToken(mRequestToken, mVerifier);
            } catch (TwitterException e) {
                mTwitterException = e;
                DebugLog.logErrorWithException(e);
                accessToken = null;
            }
            return accessToken;
        }

        /**
         * On failure, shows the error toast and finishes. On success, saves the token pair under
         * the user id and screen name, records a browser login event, starts the main screen and
         * finishes this activity.
         */
        @Override
        protected void onPostExecuteWithContext(AccessToken accessToken, Context context) {
            if (accessToken == null) {
                DebugLog.logWarn("OAuthActivity.onNewIntent, GetAccessTokenTask: cannot get access token");
                showCommonTwitterErrorMessageToast();

                finish();
                mState = State.Finished;
                return;
            }

            // accessToken の保存
            long userId = accessToken.getUserId();
            String screenId = accessToken.getScreenName();
            String oauthToken = accessToken.getToken();
            String oauthTokenSecret = accessToken.getTokenSecret();
            DebugLog.logInfo("OAuthActivity.onNewIntent, GetAccessTokenTask.onPostExecute, userId[" + userId + "], screenName[" + screenId + "]");

            // アカウント情報の追加
            AccountUtil.addNewAccount(getApplicationContext(), userId, screenId, oauthToken, oauthTokenSecret);

            // ref: FirebaseAnalytics
            FennoRia.getFirebaseAnalyticsInstance(context).login("browser");

            // TwitPaneの起動
            DebugLog.logDebug("OAuthActivity.onNewIntent, GetAccessTokenTask: FennoRia start");
            val intent = FennoRia.createIntent(getApplicationContext(), 0, -1L);
            startActivity(intent);
            finish();

            mState = State.Finished;
        }
    }
}
