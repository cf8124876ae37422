/*
 * Base for background tasks that run against a Twitter account and report back through a Context
 * held only weakly, so a finished task does not keep a closed screen alive. The constructor
 * snapshots the saved account id, so subclasses can ask isTwitterUserIdChanged whether the user
 * switched accounts during the run. Subclasses implement onPostExecuteWithContext, which the final
 * onPostExecute calls at most once and only while the Context still exists, followed by a toolbar
 * rebuild when that Context is a FennoRiaBase. Background code keeps any TwitterException in
 * mTwitterException, and the show helpers turn it into a dialog, message or toast on the UI side.
 */
package com.fennoria.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.Toast;

import com.fennoria.MenuAction;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRiaBase;
import com.fennoria.rx.TPRxUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DialogAsyncTask;
import jp.quasatro.util.DebugLog;
import jp.quasatro.ui.AlertDialogWrapper;

import twitter4j.TwitterException;

/**
 * AsyncTask.
 * <p/>
 * 対応するContextを持つ拡張版
 */
public abstract class MyTwitterAsyncTask<Params, Progress, Result>
        extends DialogAsyncTask<Params, Progress, Result> {

    /**
     * Weak, so a task that outlives its screen does not pin it; every use re-reads get() and has
     * to handle null.
     */
    protected final WeakReference<Context> mContextRef;

    /**
     * Falls back to -1 when preferences are unavailable; isTwitterUserIdChanged compares it with
     * the current preference value.
     */
    protected final long mTwitterUserId;    // 起動時のTwitterアカウントID

    // バックグラウンド処理で発生したTwitterException
    protected TwitterException mTwitterException = null;

    /**
     * Lets onPostExecute return early on a second call, before the Context is touched or the
     * subclass hook runs again.
     */
    private boolean alreadyCalledOnPostExecute = false;

    /**
     * コンストラクタ.
     *
     * @param context Context
     */
    protected MyTwitterAsyncTask(Context context) {
        mContextRef = new WeakReference<>(context);

        // Twitterのユーザ切り替え対応
        SharedPreferences pref = TPConfig.getSharedPreferences(context);
        if (pref != null) {
            // -1 is the default when no account id has been saved yet, so the snapshot and a later
            // read agree while none exists.
            mTwitterUserId = pref.getLong("TwitterUserId", -1);
        } else {
            mTwitterUserId = -1;
        }
    }

    /**
     * Offers re-login when the Context is FennoRiaBase; any other Context only gets a toast with
     * the instruction.
     */
    private void _showDirectMessageNotAllowedMessageDialog(final Context context) {
        // Yes starts re-authorization; Cancel only closes the dialog, because its listener is
        // null.
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(context);
        builder.setMessage(R.string.dm_not_allowed_and_re_authorize_confirm_message);
        builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only FennoRiaBase offers startOAuthWithExternalBrowser; any other Context falls
                // back to a long toast telling the user to log in again.
                if (context instanceof FennoRiaBase) {
                    ((FennoRiaBase) context).startOAuthWithExternalBrowser(true);
                } else {
                    Toast.makeText(context, "アカウントの追加からご利用のアカウントにて再度ログインしてください", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.common_cancel, null);

        // Showing can throw BadTokenException when the Context's window is gone, or run out of
        // memory; both are logged and the dialog is dropped.
        try {
            builder.create().show();
        } catch (WindowManager.BadTokenException e) {
            // eat.
            DebugLog.logErrorWithException(e);
        } catch (OutOfMemoryError e) {
            // eat.
            DebugLog.logErrorWithException(e);
        }
    }

    /**
     * The converter result chooses between the re-authorization dialog and the generic error
     * display; a null Context only logs a warning.
     */
    private void showErrorMessage(Context context, TwitterExceptionToMessageConverter.Result result) {
        if (context == null) {
            DebugLog.logWarn("mContext is null");
        } else {
            if (result.showReAuthorizeDialogMode) {
                _showDirectMessageNotAllowedMessageDialog(context);
            } else {
                TPUtil.showErrorMessage(context, result.message, result.dialogMode);
            }
        }
    }

    /**
     * True when the account id now saved in preferences differs from the one captured at
     * construction, or when preferences cannot be read; false when the Context is gone. Example:
     * built with id 10, user then switches to 20, result true.
     */
    public boolean isTwitterUserIdChanged() {

        boolean answer = false;

        Context context = mContextRef.get();
        if (context == null) {
            DebugLog.traceWithCaller("no context");
        } else {

            SharedPreferences pref = TPConfig.getSharedPreferences(context);
            if (pref != null) {
                answer = (mTwitterUserId != pref.getLong("TwitterUserId", -1));
                DebugLog.traceWithCaller((answer ? "CHANGED" : "NOT CHANGED"));
            } else {
                DebugLog.traceWithCaller("null");
                // Unreadable preferences are reported as a change.
                answer = true;
            }
        }

        return answer;
    }

    @Override
    protected final void onPostExecute(Result result) {
        // 二重に呼ばれた場合は無視する
        if (alreadyCalledOnPostExecute) {
            return;
        }
        // Set before the Context check, so even a call made after the Context has vanished uses up
        // the one allowed run.
        alreadyCalledOnPostExecute = true;

        Context context = mContextRef.get();
        if (context == null) {
            // Neither the parent's handling nor the subclass hook runs here, which is why
            // subclasses may treat their Context as non-null.
            return;
        }

        // The parent's handling runs before the subclass hook and the toolbar rebuild.
        super.onPostExecute(result);

        onPostExecuteWithContext(result, context);

        // ツールバー再構築
        if (context instanceof FennoRiaBase) {
            ((FennoRiaBase) context).myUpdateToolbars();
        }
    }

    /**
     * 非同期処理後の処理.
     *
     * @param result  処理結果
     * @param context Context。null でないことを確認済み。
     */
    protected abstract void onPostExecuteWithContext(Result result, Context context);

    @Override
    protected void onPreExecute() {
        // Without a Context, both the toolbar rebuild and super.onPreExecute are skipped.
        if (mContextRef.get() == null) {
            return;
        }

        // 少し遅らせてツールバーを再構築する
        if (mContextRef.get() instanceof FennoRiaBase) {
            try {
                // Posted 10 ms later, so the rebuild runs after this method has returned; the
                // Runnable re-checks the weak reference because the Context may be gone by then.
                // new Handler() throws a RuntimeException on a thread without a Looper, which the
                // catch logs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mContextRef.get() == null) {
                            return;
                        }
                        ((FennoRiaBase) mContextRef.get()).myUpdateToolbars();
                    }
                }, 10);
            } catch (RuntimeException e) {
                DebugLog.logErrorWithException(e);
            }
        }

        super.onPreExecute();
    }

    /**
     * Reads mTwitterException as the background step left it and hands display to
     * showErrorMessage; a vanished Context only logs.
     */
    protected void showCommonTwitterErrorMessageToast() {
        if (mContextRef.get() == null) {
            DebugLog.traceWithCaller("mContext is null");
        } else {
            TwitterExceptionToMessageConverter.Result result = (new TwitterExceptionToMessageConverter()).convert(mContextRef.get(), mTwitterException);
            showErrorMessage(mContextRef.get(), result);
        }
    }

    /**
     * Unlike the other helpers, this one does not check the Context itself; the returned flag
     * comes straight from TPUtil.
     */
    public boolean showDuplicateRetweetFavoriteErrorMessageIf403(MenuAction menuItem, boolean isSuccess) {
        return TPUtil.showDuplicateRetweetFavoriteErrorMessageIf403(mContextRef.get(), mTwitterException, menuItem, isSuccess);
    }

    /**
     * Returns false without showing anything when the Context is gone; otherwise returns
     * TPRxUtil's result.
     */
    protected boolean showPrivateAccountTimelineWarningToast() {
        if (mContextRef.get() == null) {
            DebugLog.traceWithCaller("mContext is null");
        } else {
            return TPRxUtil.showPrivateAccountTimelineWarningToast(mContextRef.get(), mTwitterException);
        }
        return false;
    }
}
