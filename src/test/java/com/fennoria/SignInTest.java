/*
 * Runs the full first-start sign-in through TestHost and checks what it leaves behind. The
 * resulting home intent opens tab type 0, and the default preferences hold the signed-in screen
 * name plus an account list naming it. A twitter4j client built from the app's stored OAuth
 * configuration is then recognised by the API server as that same user.
 */
package com.fennoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennoria.util.OAuthUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;

/** J1: log in with OAuth and add an account. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private final TestHost host = new TestHost();

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void firstStartSignsInThroughTheBrowserAndStoresTheAccount() throws Exception {
        final Intent home = host.signInFromFirstStart();

        // The -1 default makes a missing extra fail the assertion rather than pass it.
        assertEquals(0, home.getIntExtra("FENNORIA_TYPE", -1));
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TestHost.context());
        assertEquals("stub_user", pref.getString("TwitterScreenName", null));
        // the stored token is the account's own: the stand-in answers it with that user
        final Twitter twitter = new TwitterFactory(OAuthUtil.getTwitterConfigurationBuilder(TestHost.context()).build()).getInstance();
        assertEquals("stub_user", twitter.verifyCredentials().getScreenName());
        assertTrue(pref.getString("AccountList", "").contains("stub_user"));
    }
}
