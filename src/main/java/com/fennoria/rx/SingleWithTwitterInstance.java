package com.fennoria.rx;

import android.content.Context;

import com.fennoria.debug.Stats;
import com.fennoria.util.AccountUtil;

import io.a.l;
import io.a.m;
import io.a.o;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;

import twitter4j.TwitterException;
import twitter4j.ar;

public class SingleWithTwitterInstance {

    /**
     * The context is held weakly, so a pending subscription does not keep it alive.
     */
    protected final WeakReference<Context> mContextRef;

    public SingleWithTwitterInstance(Context context) {
        mContextRef = new WeakReference<>(context);
    }

    private <T> void handleWithTwitterInstance(m<T> e, Context context, long accountId, SingleHandlerWithTwitterInstance<T> handler) throws Throwable {
        DebugLog.traceWithCaller("start");

        // When the context is gone, this returns without passing anything to e.
        if (context == null) {
            DebugLog.warnWithCaller("context is null");
            return;
        }

        final ar twitter = AccountUtil.getTwitterInstance(context, accountId);
        // A missing instance is reported as an error and is not counted as a network connection.
        if (twitter == null) {
            handleError(e, new IllegalArgumentException("cannot get twitter instance"));
            return;
        }
        try {
            // Every increment here is matched by the close count in finally, even when handle
            // throws.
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

    public <T> l<T> create(final long accountId, final SingleHandlerWithTwitterInstance<T> handler) {
        return l.a(new o<T>() {
            @Override
            public void subscribe(m<T> e) throws Throwable {
                // The context is looked up when subscribed, not when create is called.
                handleWithTwitterInstance(e, mContextRef.get(), accountId, handler);
            }
        });
    }

    protected <T> void handleError(m<T> e, Throwable ex) {
        // Errors reach e only while the context is still referenced.
        if (mContextRef.get() == null) {
            DebugLog.warnWithCaller("context is null");
            return;
        }
        e.a(ex);
    }
}
