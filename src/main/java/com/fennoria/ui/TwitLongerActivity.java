/*
 * Handles a viewed link by checking that it is a tl.gd short link, fetching the long post from the
 * TwitLonger API on a background task, and showing the author, text and post time in a dialog.
 * onCreate hands the intent's data URI to setup, which either starts TwitLongerDialogTask through
 * showTwitLongerStatus or shows a toast and finishes. The task shows a progress dialog, fetches in
 * doInBackground, and back on the UI thread either shows the result dialog or opens the URL in an
 * external browser. The browser path and each button or cancel of the result dialog end by
 * finishing the activity.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.util.TwitLongerUtil;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.HttpUtil;
import jp.quasatro.util.TextUtil;

import okhttp3.Request;
import okhttp3.RequestBody;

public class TwitLongerActivity extends Activity {

    private void setup(final Uri uri) {
        if (uri == null) {
            DebugLog.logError("data is null");
            return;
        }
        final String urlString = uri.toString();
        DebugLog.logDebug("TwitLongerActivity [" + urlString + "]");

        if (TextUtil.findFirstGroup("https?://tl.gd/([^/]+)", urlString, null) != null) {
            // 対応している
            showTwitLongerStatus(urlString);
        } else {
            // 未対応なら終了
            Toast.makeText(this, "not supported yet...", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // handle intent
        final Intent intent = getIntent();
        if (intent == null) {
            DebugLog.logError("intent is null");
        } else {
            // getData may return null; setup logs that case and returns without starting a task.
            setup(intent.getData());
        }
    }

    protected void showTwitLongerStatus(final String url) {
        // 外部ブラウザ起動用Runnable
        Runnable openBrowserRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    DebugLog.logDebug("openExternalBrowser[" + url + "]");

                    // This runnable is shared by the browser button and the failed-fetch path; it
                    // finishes the activity after starting the ACTION_VIEW intent, and also in the
                    // catch, so a failed launch such as no app handling the URI still closes the
                    // activity.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                    finish();
                } catch (Exception e) {
                    DebugLog.logErrorWithException(e);
                    finish();
                }
            }
        };
        // The last argument is the finish runnable, run by the OK button and by cancelling the
        // result dialog.
        TwitLongerDialogTask task = new TwitLongerDialogTask(TwitLongerActivity.this, url, openBrowserRunnable, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
        task.parallelExecute();
    }

    /**
     * Static nested class that holds the activity only as a Context plus the two runnables, so
     * onPostExecute can build dialogs on that context and hand exits back to the activity.
     */
    public static class TwitLongerDialogTask extends DialogAsyncTask<Void, Void, TwitLongerUtil.TwitLongerResponse> {
        private final String mUrl;
        private final Context mContext;
        private final Runnable mOnFinishRunnable;
        private final Runnable mOpenExternalBrowserRunnable;
        
        public TwitLongerDialogTask(final Context context, final String url, final Runnable openExternalBrowserRunnable, final Runnable onFinishRunnable) {
            this.mContext = context;
            this.mUrl = url;
            this.mOpenExternalBrowserRunnable = openExternalBrowserRunnable;
            this.mOnFinishRunnable = onFinishRunnable;
        }
        
        private void showTwitLongerResponse(final TwitLongerUtil.TwitLongerResponse result) {
            // The title is @screenName, and the message is the content, a blank line, then the
            // post time.
            AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
            builder.setTitle("@" + result.screenName);
            builder.setMessage(result.content + "\n\n" + result.postTime);
            builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The finish runnable is null-checked here and in the cancel listener, but the
                    // browser runnable is run unchecked here and in onPostExecute, so the
                    // constructor needs a non-null browser runnable.
                    if (TwitLongerDialogTask.this.mOnFinishRunnable != null) {
                        TwitLongerDialogTask.this.mOnFinishRunnable.run();
                    }
                }
            });
            builder.setNegativeButton(R.string.browser_open_browser_button,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    TwitLongerDialogTask.this.mOpenExternalBrowserRunnable.run();
                }
            });
            // Cancelling the dialog, for example with the back key, ends the same way as OK.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface arg0) {
                    if (TwitLongerDialogTask.this.mOnFinishRunnable != null) {
                        TwitLongerDialogTask.this.mOnFinishRunnable.run();
                    }
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        protected TwitLongerUtil.TwitLongerResponse doInBackground(final Void... nouse) {
            final String postId = TextUtil.findFirstGroup("https?://tl.gd/([^/]+)", this.mUrl, null);
            if (postId != null) {
                // 取得する
                final Request request = new Request.Builder()
                        .url("http://api.twitlonger.com/2/posts/" + postId)
                        .method("GET", (RequestBody) null)
                        .addHeader("X-API-KEY", "YOUR_TWITLONGER_API_KEY")
                        .build();

                // API 実行
                return TwitLongerUtil.getTwitLongerRequest(HttpUtil.getHttpClient().newCall(request));
            } else {
                return null;
            }
        }
        
        @Override
        protected void onPostExecute(final TwitLongerUtil.TwitLongerResponse result) {
            // The progress dialog opened in onPreExecute is closed before either branch, so it
            // never stays over the result dialog or the browser; a null result, from no id or a
            // null fetch result, falls back to the browser.
            myCloseProgressDialog();
            if (result == null) {
                // 取得失敗したので外部ブラウザで開く
                this.mOpenExternalBrowserRunnable.run();
            } else {
                showTwitLongerResponse(result);
            }
        }

        @Override
        protected void onPreExecute() {
            myShowProgressDialog(this.mContext, "Loading...");
        }
    }
}
