package com.fennoria;

import android.content.Context;
import android.os.Bundle;

import com.fennoria.util.FirebaseAnalyticsCompat;
import com.fennoria.util.FirebaseAnalyticsCompatInstance;
import com.google.firebase.analytics.FirebaseAnalytics;

import jp.quasatro.util.config.AdFlags;

/**
 * The launcher activity. Every screen, home or sub-screen, is an instance of it made by
 * FennoRiaBase.createIntent. This edition has no billing and no ad services.
 */
public class FennoRia extends FennoRiaBase {

    public static FirebaseAnalyticsCompat getFirebaseAnalyticsInstance(Context context) {
        return new FirebaseAnalyticsCompatInstance(FirebaseAnalytics.getInstance(context));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mFirebaseAnalytics = getFirebaseAnalyticsInstance(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean hasSubscription() {
        return false;
    }

    @Override
    boolean isEnableAd() {
        return AdFlags.adEnabled;
    }

    @Override
    protected void mySetAdView() {
    }
}
