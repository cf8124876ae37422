/*
 * Opens the conversation screen for a status after caching it by id, so the screen can find the
 * starting status in the cache.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.App;
import com.fennoria.FennoRia;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;

public class ShowConversationUseCase {
    private final TimelineFragment fragment;

    public ShowConversationUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public void showConversation(final Status status) {
        DebugLog.traceWithCaller("[" + status.getId() + "]");

        // キャッシュに元ステータスを入れる
        App.sStatusCache.put(status.getId(), status);

        // start conversations activity
        Intent intent = FennoRia.createIntent(fragment.getActivity(), 8, fragment.mPaneInfo.getAccountId());
        // The status id is passed as a string, and the result returns to the fragment with request
        // code 103.
        intent.putExtra("TARGET_DATA", String.valueOf(status.getId()));
        fragment.startActivityForResult(intent, 103);
    }
}
