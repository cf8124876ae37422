/*
 * Base Application with a false-by-default Robolectric flag and an empty Twitter-connection hook.
 */
package com.fennoria;

import android.app.Application;

import twitter4j.Twitter;

public class AppDRBase extends Application {
    protected boolean mOnRobolectric = false;

    public static void onTwitterConnectionEstablished(Twitter twitter) {
    }
}
