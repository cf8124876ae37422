/*
 * Opens a tweet's web URL in an external browser through the fragment's FennoRiaBase activity;
 * Twitter4JUtil.makeStatusUrl builds the URL from the status and its author.
 */
package com.fennoria.usecase;

import com.fennoria.FennoRiaBase;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.Twitter4JUtil;

import twitter4j.Status;

public class BrowserUseCase {
    private final TimelineFragment f;

    public BrowserUseCase(TimelineFragment f) {
        this.f = f;
    }

    /**
     * Does nothing when no status URL can be built or getFennoRiaActivity returns null.
     */
    public void openStatusByBrowser(Status status) {
        // status must not be null, because getUser is called on it before any check.
        final String url = Twitter4JUtil.makeStatusUrl(status, status.getUser());
        if (url != null) {
            final FennoRiaBase tp = f.getFennoRiaActivity();
            if (tp != null) {
                tp.openExternalBrowser(url);
            }
        }
    }
}
