/*
 * Sends the base class's hooks to Firebase Analytics as standard events. Login carries its method,
 * tutorial begin and complete carry no parameters, and content selection is tagged as url type
 * with the path as the item id. Every call logs through the single FirebaseAnalytics instance
 * passed to the constructor.
 */
package com.fennoria.util;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fennoria.db.DBConfig;

public final class FirebaseAnalyticsCompatInstance extends FirebaseAnalyticsCompat {

    private final FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAnalyticsCompatInstance(
        final FirebaseAnalytics mFirebaseAnalytics
    ) {
        super();
        this.mFirebaseAnalytics = mFirebaseAnalytics;
    }

    @Override
    final public void login(final String method) {
        Bundle bundle = new Bundle();
        // The method name goes under the sign-up method parameter even though the event logged is
        // LOGIN.
        bundle.putString(
            FirebaseAnalytics.Param.SIGN_UP_METHOD,
            method
        );
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    @Override
    public final void tutorialBegin() {
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, params);
    }

    @Override
    public final void tutorialComplete() {
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_COMPLETE, params);
    }

    @Override
    public final void selectContent(String path) {
        Bundle bundle = new Bundle();
        bundle.putString(
            FirebaseAnalytics.Param.CONTENT_TYPE,
            "url"
        );
        bundle.putString(
            FirebaseAnalytics.Param.ITEM_ID,
            path
        );
        // This custom parameter records which raw data store is configured, reading DBConfig on
        // every call.
        bundle.putString(
            "RawDataType",
            DBConfig.useRawDataStoreRealm ? "Realm" : "SQLite"
        );
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

}
