/*
 * Drives the trends tab from a location fix to a trend search. The test gives the device a
 * location permission and a last known network position. It then passes the location screen's
 * result back to the home activity by hand, because the test runner only records started
 * activities and does not run them. Bob's tweets, with #ramen twice and #sushi once, supply the
 * trends the tab is expected to list.
 */
package com.fennoria;

import static com.fennoria.Timelines.*;
import static com.fennoria.UiSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.fennoria.ui.LocationActivity;
import com.fennoria.ui.fragments.TrendListFragment;

import java.net.URL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** J19: trends. */
@RunWith(RobolectricTestRunner.class)
public class TrendsTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void trendTabFindsThePlaceShowsItsTrendsAndATapSearchesOne() throws Exception {
        final long me = host.addAccount("alice");
        host.api.createUser("bob", "Bob");
        // Sets bob's location through the server's admin endpoint. Opening the stream performs the
        // request, and closing it releases the connection.
        new URL(host.api.baseUrl() + "admin/user?screen_name=bob&location=Tokyo").openStream().close();
        host.api.tweet("bob", "#sushi");
        host.api.tweet("bob", "#ramen lunch");
        host.api.tweet("bob", "more #ramen");
        // the device: location allowed, and the network provider knows the place (Tokyo)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final LocationManager lm = (LocationManager) TestHost.context().getSystemService(Context.LOCATION_SERVICE);
        final Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(35.7);
        here.setLongitude(139.7);
        here.setTime(System.currentTimeMillis());
        // Both the provider being enabled and a last known location are needed for the app to find
        // a position without waiting for updates.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        final FennoRia home = open(0, me, null);
        home.onClickSideMenu(0); // the trends tab
        // The trends tab asks for a place through an activity started for a result. Here that
        // request is taken, the location screen is run with the same intent, and its result code
        // and intent are handed back to the home activity.
        final ShadowActivity.IntentForResult ask = waitForResultRequest(home);
        final ActivityController<LocationActivity> where = TestHost.launch(LocationActivity.class, ask.intent);
        shadowOf(home).receiveResult(ask.intent, shadowOf(where.get()).getResultCode(), shadowOf(where.get()).getResultIntent());

        final TrendListFragment trends = home.getCurrentFragmentAs(TrendListFragment.class);
        TestHost.waitUntil("the trends", () -> TestHost.texts(trends.getView()).contains("#sushi"));
        final String shown = TestHost.texts(trends.getView()).toString();
        // The place name must come first, then #ramen, tweeted twice, then #sushi, tweeted once.
        // Each string is found by its first index in the joined texts.
        assertTrue(shown, shown.indexOf("Tokyo") < shown.indexOf("#ramen") && shown.indexOf("#ramen") < shown.indexOf("#sushi"));
        // The place the location screen picked is stored under this key and is compared with the
        // expected place id.
        assertEquals(1118370, PreferenceManager.getDefaultSharedPreferences(TestHost.context()).getInt("SelectedLocationWoeid", -1));

        // A tap on adapter position 0 is expected to search #ramen. The search pane lists the two
        // #ramen tweets newest first.
        trends.getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        waitRows(home, java.util.Arrays.asList("more #ramen", "#ramen lunch"));
        assertEquals(PaneInfo.PaneType.SEARCH, home.getCurrentPaneType());
    }

    /**
     * Polls until the home activity has asked for a result. Each call to
     * getNextStartedActivityForResult takes the next recorded request off the queue. The
     * one-element array carries the request out of the lambda, which cannot assign to a local
     * variable.
     */
    private static ShadowActivity.IntentForResult waitForResultRequest(FennoRia a) {
        final ShadowActivity.IntentForResult[] r = new ShadowActivity.IntentForResult[1];
        TestHost.waitUntil("the location screen", () -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return r[0];
    }
}
