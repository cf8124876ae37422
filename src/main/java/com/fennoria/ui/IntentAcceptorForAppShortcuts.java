package com.fennoria.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fennoria.FennoRia;
import com.fennoria.ui.compose.TweetComposeActivity;

import jp.quasatro.util.DebugLog;

public class IntentAcceptorForAppShortcuts extends Activity {

    private static final int REQUEST_CODE = 0;

    private void doNewTweet() {
        startActivityForResult(
                TweetComposeActivity.createIntent(this, -1L),
                REQUEST_CODE
        );
    }

    private void doSearch() {
        startActivityForResult(
                FennoRia.createIntent(this, 9, -1L),
                REQUEST_CODE
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Finishes whatever the request or result code, so closing the launched screen also ends
        // the shortcut's hidden step.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Uri uri = getIntent().getData();
            if (uri == null) {
                DebugLog.logError("no data");
                finish();
                return;
            } else {
                // The whole URI string is compared, so a URI with a query or an extra path matches
                // neither case and nothing is started.
                switch (uri.toString()) {
                    case "fennoria://tweet":
                        doNewTweet();
                        break;
                    case "fennoria://search":
                        doSearch();
                        break;
                }
            }
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
            finish();
        }
    }
}
