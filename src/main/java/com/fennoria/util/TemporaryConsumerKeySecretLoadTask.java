/*
 * Runs OAuthUtil.downloadTemporaryConsumerKeySecret off the main thread. Its effect is the stored
 * preferences, and the Boolean result is only logged.
 */
package com.fennoria.util;

import android.content.Context;

import jp.quasatro.util.DebugLog;

/**
 * Free edition: reloads the temporary consumer key and secret in the background.
 */
public class TemporaryConsumerKeySecretLoadTask extends MyTwitterAsyncTask<Void, Void, Boolean> {

    public TemporaryConsumerKeySecretLoadTask(Context context) {
        super(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // When the context is gone, returns false without making any request.
        final Context context = mContextRef.get();
        return context != null && OAuthUtil.downloadTemporaryConsumerKeySecret(context);
    }

    @Override
    protected void onPostExecuteWithContext(Boolean result, Context context) {
        DebugLog.logInfo("TemporaryConsumerKeySecretLoadTask: result[" + result + "]");
    }
}
