/*
 * Opens MessageComposeActivity for a direct message to a recipient. The sendability check is
 * skipped only when the recipient's screen name equals the tab account's own screen name. For any
 * other recipient, DirectMessageSendableCheckTask runs first and starts the composer through its
 * Runnable.
 */
package com.fennoria.usecase;

import android.content.Intent;

import com.fennoria.ui.compose.MessageComposeActivity;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.ui.fragments.task.DirectMessageSendableCheckTask;

public class ComposeMessageUseCase {
    private final TimelineFragment f;

    public ComposeMessageUseCase(TimelineFragment f) {
        this.f = f;
    }

    public void sendMessage(final String screenName, final long recipientId) {
        // Uses case-sensitive String.equals on screenName, which must not be null.
        if (screenName.equals(f.getTabAccountScreenName())) {
            startMessageComposeActivity(screenName, recipientId);
        } else {
            // 自身宛て以外は送信可能かチェックしてから開く
            new DirectMessageSendableCheckTask(f, screenName, new Runnable() {
                @Override
                public void run() {
                    startMessageComposeActivity(screenName, recipientId);
                }
            }).parallelExecute();
        }
    }

    /**
     * Request code 110 tags the result in the fragment's onActivityResult, and -1L is passed as
     * the last createIntent argument. doCancelTask is called after the launch.
     */
    public void startMessageComposeActivity(String screenName, long recipientId) {
        final Intent intent = MessageComposeActivity.createIntent(f.getActivity(), f.getPaneAccountId(), screenName, recipientId, -1L);
        f.startActivityForResult(intent, 110);
        f.doCancelTask();
    }
}
