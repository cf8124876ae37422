/*
 * Builds RxJava Singles whose subscribe step looks up a twitter4j client for an account and hands
 * it, along with the emitter, to a caller-supplied handler. The context is held weakly. If it has
 * been collected by subscribe time, the Single emits neither a value nor an error. A missing
 * client and the four caught exception types go through handleError, which can drop them and which
 * subclasses override to add their own checks.
 */
package com.fennoria.rx;

import android.content.Context;

import com.fennoria.debug.Stats;
import com.fennoria.util.AccountUtil;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;

import twitter4j.TwitterException;
import twitter4j.Twitter;

public class SingleWithTwitterInstance {

    protected final WeakReference<Context> mContextRef;

    public SingleWithTwitterInstance(Context context) {
        mContextRef = new WeakReference<>(context);
    }

    /**
     * Runs on the subscribing thread. Exceptions other than the four caught types leave subscribe,
     * and Single.create passes them straight to onError without going through handleError.
     */
    private <T> void handleWithTwitterInstance(SingleEmitter<T> e, Context context, long accountId, SingleHandlerWithTwitterInstance<T> handler) throws Exception {
        DebugLog.traceWithCaller("start");

        if (context == null) {
            DebugLog.warnWithCaller("context is null");
            return;
        }

        final Twitter twitter = AccountUtil.getTwitterInstance(context, accountId);
        if (twitter == null) {
            handleError(e, new IllegalArgumentException("cannot get twitter instance"));
            return;
        }
        try {
            // The open counter is raised only once a client exists, and the finally block raises
            // the closed counter, so each attempt bumps both even when the handler fails.
            Stats.sNetworkConnections++;
            handler.handle(e, twitter);
        } catch (NullPointerException ex) {
            DebugLog.logErrorWithException(ex);
            handleError(e, ex);
        } catch (OutOfMemoryError ex) {
            DebugLog.logErrorWithException(ex);
            handleError(e, ex);
        } catch (IllegalStateException ex) {
            DebugLog.logWarnWithException(ex);
            handleError(e, ex);
        } catch (TwitterException ex) {
            DebugLog.logErrorWithException(ex);
            handleError(e, ex);
        } finally {
            Stats.incClosedNetworkConnections();
        }
    }

    public <T> Single<T> create(final long accountId, final SingleHandlerWithTwitterInstance<T> handler) {
        return Single.create(new SingleOnSubscribe<T>() {
            @Override
            public void subscribe(SingleEmitter<T> e) throws Exception {
                // The weak reference is read at subscribe time, not when create is called.
                handleWithTwitterInstance(e, mContextRef.get(), accountId, handler);
            }
        });
    }

    protected <T> void handleError(SingleEmitter<T> e, Throwable ex) {
        // With the context gone, the error is dropped and the Single never terminates.
        if (mContextRef.get() == null) {
            DebugLog.warnWithCaller("context is null");
            return;
        }
        e.onError(ex);
    }
}
