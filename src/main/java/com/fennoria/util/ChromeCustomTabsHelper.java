/*
 * The class holds no fields, so one instance can be shared and its four hooks called in any order.
 * None of them reads its arguments or starts an activity or service.
 */
package com.fennoria.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Chrome Custom Tabs Helper (all methods do nothing).
 */
public class ChromeCustomTabsHelper {

    public void lunchCustomTabs(Activity activity, String chromeCustomTabsUrl, int requestCodeCustomTabs) {
    }

    public void bindCustomTabsService(Context context) {
    }

    public void unbindCustomTabsService(Context context) {
    }

    public void onFinishChromeCustomTabs(Context context, int requestCodeCustomTabs, Intent data) {
    }
}
