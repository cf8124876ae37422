/*
 * Copies the fragment's timeline rows into TweetSelectActivity's static list and marks as selected
 * only the row whose id matches the given status. It then reads the list's first visible position
 * and pixel offset and starts the selection screen for a result with request code 109. The static
 * list is filled before the launch because it is shared with TweetSelectActivity.
 */
package com.fennoria.usecase;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;

import com.fennoria.ui.TweetSelectActivity;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.data.ListData;

import jp.quasatro.util.DebugLog;

import twitter4j.Status;

public class ShowMultiSelectActivity {
    private final TimelineFragment fragment;

    public ShowMultiSelectActivity(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    public void showMultiSelectActivity(Status status) {
        TweetSelectActivity.sStatusList.clear();
        for (ListData listData : fragment.mStatusList) {
            // Every row's flag is overwritten, so a selection left from an earlier call never
            // carries over, and only rows whose id matches end up true.
            listData.selected = (status.getId() == listData.getId());
            TweetSelectActivity.sStatusList.add(listData);
        }
        int position = ((LinearLayoutManager) fragment.mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int offset  = 0;
        if (fragment.mRecyclerView.getChildCount() > 0) {
            // The first attached child's top is its pixel offset inside the RecyclerView, which is
            // negative when the row is partly scrolled out of view; the offset stays 0 when no
            // child is attached.
            offset = fragment.mRecyclerView.getChildAt(0).getTop();
        }
        // This check runs after the static list has been filled, so a null adapter leaves that
        // list populated while no screen is started.
        if (fragment.mAdapter == null) {
            DebugLog.errorWithCaller("mAdapter is null");
            return;
        }
        Intent intent = TweetSelectActivity.createIntent(fragment.getActivity(), position, offset, fragment.mAdapter.renderer.config.showFollowCount);
        fragment.startActivityForResult(intent, 109);
    }
}
