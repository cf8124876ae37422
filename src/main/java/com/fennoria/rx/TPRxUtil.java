/*
 * Static helpers for Rx callbacks: a liveness check for the fragment awaiting a result, conversion
 * of Twitter errors into user messages, and a refresh of the host toolbar.
 */
package com.fennoria.rx;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.MyFragment;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterExceptionToMessageConverter;

import jp.quasatro.util.DebugLog;

import twitter4j.TwitterException;

public class TPRxUtil {
    public static boolean checkAlive(MyFragment fragment) {
        // A null fragment, or one whose current job is not running, counts as cancelled, so
        // callers drop the result.
        if (fragment == null || !fragment.isCurrentJobRunning()) {
            DebugLog.infoWithCaller("task canceled");
            return false;
        }
        return true;
    }

    public static void showCommonTwitterErrorMessageToast(Context context, Throwable ex) {
        // A throwable that is not a TwitterException reaches the converter as null, so it gets
        // whatever message convert produces for null.
        TwitterExceptionToMessageConverter.Result dialogInfo = new TwitterExceptionToMessageConverter().convert(context, (ex instanceof TwitterException) ? (TwitterException) ex : null);
        TPUtil.showErrorMessage(context, dialogInfo.message, dialogInfo.dialogMode);
    }

    /**
     * 非公開アカウントのTLが見られない場合のToast表示
     *
     * @return true=表示した
     */
    public static boolean showPrivateAccountTimelineWarningToast(Context context, TwitterException ex) {
        String message = (ex != null) ? ex.getMessage() : null;
        DebugLog.logWarn("error message[" + message + "]");

        boolean handled = false;
        // Matches only when the message contains both "401" and "Authentication credentials". A
        // null exception or any other error returns false without a toast, so the caller can show
        // its own error instead.
        if (message != null
                && message.contains("401")
                && message.contains("Authentication credentials")
        ) {
            // private の TL は見れなくて当然なので無視する
            DebugLog.logInfo("private のTLは見れなくて当然なので無視する");
            Toast.makeText(context, R.string.cannot_view_private_account_timeline, Toast.LENGTH_LONG).show();
            handled = true;
        }
        return handled;
    }

    public static void updateMainToolbar(MyFragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        // Anything that is not a FennoRiaBase, including a null activity, is skipped.
        if (activity instanceof FennoRiaBase) {
            ((FennoRiaBase) activity).myUpdateToolbars();
        }
    }
}
