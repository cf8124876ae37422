package com.fennoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.util.AccountUtil;

import twitterapi.TwitterApiStub;

/**
 * The host's part, for the tests and the start: the stand-in Twitter API on 127.0.0.1 with
 * twitter4j's settings pointed at it, the browser of the sign-in, and the main looper that runs
 * the app's results while its background work goes on.
 */
public class TestHost implements AutoCloseable {
    public final TwitterApiStub api = TwitterApiStub.start().useSystemProperties();

    {
        // Each test is a fresh process: the app's singleton must not carry the last test's database over.
        try {
            final Field db = MyDatabaseUtil.DatabaseHelper.class.getDeclaredField("sSingleton");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        api.stop();
        // The app's background work still under way ends in this test, not in the next one (where
        // its results would land with this test's accounts); the server being gone, it ends soon.
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final long end = System.currentTimeMillis() + 5000;
        do {
            settle(50);
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        TwitterApiStub.clearSystemProperties();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks and Rx work run on real threads). */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) return;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper for a while, so that work the app starts without a visible end is done. */
    public static void settle(long millis) {
        final long end = System.currentTimeMillis() + millis;
        waitUntil("settle", () -> System.currentTimeMillis() >= end);
    }

    /** The browser: opens the authorization page on the stand-in and returns the callback it redirects to. */
    public static Uri browse(Uri url) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        final String location = c.getHeaderField("Location");
        c.disconnect();
        return Uri.parse(location);
    }

    /** The activity the app asked to start last, as the host would start it (null when none). */
    public static Intent nextStarted(Activity from) {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts an activity as the host does: created, started, resumed, shown and given the window focus. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
    }

    /**
     * First start with no account: FennoRia sends the user to OAuthActivity, the browser signs in
     * on the stand-in and hands the callback back, and OAuthActivity stores the account. Returns the
     * intent of the home screen that OAuthActivity then starts.
     */
    public Intent signInFromFirstStart() throws Exception {
        final ActivityController<FennoRia> first = launch(FennoRia.class, null);
        final Intent[] started = new Intent[1];
        waitUntil("the OAuth screen", () -> (started[0] = nextStarted(first.get())) != null);
        final ActivityController<?> oauth = launch(
                Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]);
        waitUntil("the browser", () -> (started[0] = nextStarted(oauth.get())) != null
                && Intent.ACTION_VIEW.equals(started[0].getAction()));
        oauth.newIntent(new Intent(Intent.ACTION_VIEW, browse(started[0].getData())));
        waitUntil("the home screen", () -> (started[0] = nextStarted(oauth.get())) != null
                && FennoRia.class.getName().equals(started[0].getComponent().getClassName()));
        first.pause().stop().destroy();
        return started[0];
    }

    /** Adds a signed-in account the way OAuthActivity does once it holds the access token. */
    public long addAccount(String screenName) {
        final long userId = api.createUser(screenName, screenName);
        final String[] token = api.accessToken(screenName);
        AccountUtil.addNewAccount(context(), userId, screenName, token[0], token[1]);
        return userId;
    }

    /** Every text shown under the view, in order. */
    public static List<String> texts(View view) {
        final List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            final CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
