/*
 * Turns a TwitterException, or null, into a Result that tells the caller what text to show and
 * whether to use a dialog or a re-authorization prompt. convert tests four cases in a fixed order
 * (rate limit, network issue, resource not found, error message available), and only the first
 * match applies. Any case that leaves the message unset falls through to a generic failure text.
 * In the free edition it also starts a background reload of the temporary consumer key on a 401
 * with error code 32. The static helper makeTwitterExceptionReadableText adds the API error and
 * stack trace to the network and generic texts.
 */
package com.fennoria.util;

import android.content.Context;
import android.util.Log;

import com.fennoria.R;

import jp.quasatro.util.DebugLog;

import twitter4j.RateLimitStatus;
import twitter4j.TwitterException;

public class TwitterExceptionToMessageConverter {

    /**
     * Filled in by convert. message is null only when showReAuthorizeDialogMode is true, because
     * that path returns before the fallback.
     */
    public static class Result {
        public String message = null;
        /**
         * True for the generic and fallback texts, and false for the rate-limit, network and
         * not-found texts.
         */
        public boolean dialogMode = false;
        public boolean showReAuthorizeDialogMode = false;       //   true   再認証を促すダイアログを表示する
    }

    /**
     * Output begins with a newline so it can be appended straight after a localized heading, for
     * example "\n[msg]\n---\n" followed by the stack trace. A null error message appears as
     * "[null]" because StringBuilder appends null as that word.
     */
    public static String makeTwitterExceptionReadableText(TwitterException e) {
        // エラーメッセージ部分を作成する
        StringBuilder sb = new StringBuilder();
        {
            sb.append("\n");
            sb.append("[").append(e.getErrorMessage()).append("]");
            sb.append("\n---\n");
        }

        // スタックを文字列に変換
        String stackTrace = Log.getStackTraceString(e);
        sb.append(stackTrace);

        return sb.toString();
    }

    /**
     * Twitter の例外を表示用のメッセージに変換する
     *
     * @param context コンテキスト
     * @param e 例外(null 可)
     * @return 変換結果
     */
    public Result convert(final Context context, TwitterException e) {

        Result result = new Result();

        if (e != null) {
            DebugLog.logWarnWithMessage("showCommonTwitterErrorMessageToast", e);

            // 無料版の一時キーの場合はリロードを試みる
            if (TPUtil.isFennoRiaFreeEdition()) {
                //noinspection ConstantConditions
                if (e.getStatusCode() == 401 && e.getErrorCode() == 32) {
                    // Starts the reload and continues, so the user still gets a message built from
                    // this exception.
                    new TemporaryConsumerKeySecretLoadTask(context).parallelExecute(new Void[0]);
                }
            }

            // Tested first, so a rate-limited exception never gets the network or not-found text.
            if (e.exceededRateLimitation()) {
                // APIレート制限
                int resetSec = 60 * 60;         // 1時間(デフォルト値)
                int min;
                int sec;

                RateLimitStatus rateLimitStatus = e.getRateLimitStatus();
                if (rateLimitStatus != null) {
                    // Example: 125 seconds gives min 2 and sec 5. With no status the default 3600
                    // gives 60 and 0.
                    resetSec = rateLimitStatus.getSecondsUntilReset();
                    DebugLog.logDebug("showCommonTwitterErrorMessageToast, reset until[" + resetSec + "]");
                    min = resetSec / 60;
                    sec = resetSec % 60;
                } else {
                    min = resetSec / 60;
                    sec = 0;
                }

                result.message = context.getString(R.string.twitter_error_api_rate_limitation_with_reset_minutes, min, sec);

                // A negative value, such as -30, gives min 0 and sec -30 and adds the clock hint.
                if (rateLimitStatus != null && rateLimitStatus.getSecondsUntilReset() < 0) {
                    // 時刻がおかしい場合
                    result.message += "\nEnsure that the date and time set of your phone are correct.";
                }

            } else if (e.isCausedByNetworkIssue()) {
                // ネットワークエラー
                result.message = context.getString(R.string.twitter_error_network_issue);
                // Network failures get diagnostic detail but keep dialogMode false.
                result.message += makeTwitterExceptionReadableText(e);

            } else if (e.resourceNotFound()) {
                // 指定のユーザーを検索できなかった時など
                result.message = context.getString(R.string.twitter_error_resource_not_found);

            } else if (e.isErrorMessageAvailable()) {
                // 上記以外のエラーで、エラーメッセージも表示する場合

                // ダイレクトメッセージ取得時のメッセージのみ特別処理
                if (_treatDirectMessageNotAllowedMessage(result, e)) {
                    // Returns with message still null, which skips the fallback below.
                    return result;
                }

                // 汎用エラーメッセージ
                result.message = context.getString(R.string.common_failed_message) + makeTwitterExceptionReadableText(e);
                result.dialogMode = true;
            }
        }


        // Reached for a null exception, or one matching none of the branches above.
        if (result.message == null) {
            // 上記以外のエラー
            result.message = context.getString(R.string.common_failed_message);

            // Uses getMessage here with no stack trace, unlike the readable-text helper.
            String errorMessage = e != null ? e.getMessage() : null;
            if (errorMessage != null) {
                result.message += "\n---\n" + errorMessage;
            }

            result.dialogMode = true;
        }


        return result;
    }

    /**
     * An exact substring match on the API error text. It is only called after
     * isErrorMessageAvailable, and on a match it leaves message unset.
     */
    private boolean _treatDirectMessageNotAllowedMessage(Result result, TwitterException e) {
        // ダイレクトメッセージへのアクセスが許可されていないエラーの場合、再認証を促すダイアログを表示する
        if (e.getErrorMessage().contains("This application is not allowed to access or delete your direct messages.")) {
            result.showReAuthorizeDialogMode = true;
            return true;
        }
        return false;
    }
}
