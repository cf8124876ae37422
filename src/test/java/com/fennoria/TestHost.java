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

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.fennoria.db.MyDatabaseUtil;
import com.fennoria.db.sqlite.MyRawDataSQLite;
import com.fennoria.util.AccountUtil;

import twitterapi.TwitterApiStub;

/**
 * The host's part, for the tests and the start: the stand-in Twitter API on 127.0.0.1 with
 * twitter4j's settings pointed at it, the browser of the sign-in, and the main looper that runs
 * the app's results while its background work goes on.
 */
public class TestHost implements AutoCloseable {
    /** twitter4j keeps the URLs it read first (its root configuration, e.g. RequestToken's) for the JVM: each test's stand-in takes the same port. */
    private static int sPort;
    public final TwitterApiStub api = TwitterApiStub.start(sPort).useSystemProperties();

    /**
     * Each test is a new start of the app's process: what the app keeps in statics (caches, the
     * account list, database helpers opened on an earlier test's files) starts empty.
     */
    public TestHost() {
        sPort = api.port();
        App.clearAllCache();
        App.sFriendFollowerIdsManagersForAccountId.clear();
        App.sNoRetweetsIdsManagersForAccountId.clear();
        LabelColor.sLoaded = false;
        App.sHomeCount = 0;
        ReflectionHelpers.setStaticField(AccountConfig.class, "sAccountsCache", null);
        ReflectionHelpers.setStaticField(MyDatabaseUtil.DatabaseHelper.class, "sSingleton", null);
        ReflectionHelpers.setStaticField(MyRawDataSQLite.RawDataDatabaseHelper.class, "sSingleton", null);
    }

    @Override
    public void close() {
        // the app's background work of this test ends on this server, not in the next test (where
        // its results would land with that test's accounts)
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final long end = System.currentTimeMillis() + 5000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) settle(20);
        api.stop();
        TwitterApiStub.clearSystemProperties();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds (the app's AsyncTasks and Rx work run on real threads).
     * The looper's clock moves on with the time waited, so that the app's delayed posts come due.
     */
    public static void waitUntil(String what, Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 20000;
        long last = System.currentTimeMillis();
        try {
            while (true) {
                // the looper's clock (SystemClock) moves with the real one, so that delayed work runs
                final long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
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
