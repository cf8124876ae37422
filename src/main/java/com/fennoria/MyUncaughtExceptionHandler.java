/*
 * Wraps the previous default uncaught-exception handler. It logs the failure, and for two known
 * message patterns it sets a persistent flag in the TPConfig preferences for the next launch. It
 * then passes the exception on to the wrapped handler.
 */
package com.fennoria;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * A weak reference, so the handler does not keep the context alive. If the context is
     * collected, the flags are skipped but the exception is still forwarded.
     */
    private final WeakReference<Context> mContextWeakReference;

    public MyUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler, Context context) {
        mDefaultHandler = defaultHandler;
        mContextWeakReference = new WeakReference<>(context);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // 未処理の例外をログに書き出す
            DebugLog.logErrorWithCallerMessage(t.getName(), e);

            // EGL_BAD_ALLOC の場合は次回からハードウェアレイヤーを無効にする
            if (e instanceof RuntimeException && e.getMessage() != null && e.getMessage().contains("createWindowSurface failed EGL_BAD_ALLOC")) {
                Context context = mContextWeakReference.get();
                if (context != null) {
                    SharedPreferences prefs = TPConfig.getSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("DisableHardwareLayer", true);
                    editor.apply();
                }
            }

            // An IllegalStateException containing "Cannot use ImplicitTransaction" sets
            // RealmOOMDetected for later launches.
            if (e instanceof IllegalStateException && e.getMessage() != null && e.getMessage().contains("Cannot use ImplicitTransaction")) {
                Context context = mContextWeakReference.get();
                if (context != null) {
                    SharedPreferences prefs = TPConfig.getSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("RealmOOMDetected", true);
                    editor.apply();
                }
            }

        } finally {
            // デフォルトハンドラに指示を戻す
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(t, e);
            }
        }
    }
}
