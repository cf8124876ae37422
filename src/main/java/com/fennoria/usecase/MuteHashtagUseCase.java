/*
 * Confirms and applies a hashtag mute from a timeline fragment: OK adds the tag to the shared word
 * mute list, saves the config and refreshes all tabs.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.fragments.TimelineFragment;

import jp.quasatro.ui.AlertDialogWrapper;

public class MuteHashtagUseCase {
    private final TimelineFragment fragment;

    public MuteHashtagUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    private void doHashtagMute(String hashtag) {
        // The tag is stored exactly as passed, with no prefix added, in the same list used for
        // muted words.
        TPConfig.muteWords.add(hashtag);
        TPConfig.save(fragment.getActivity());

        fragment.getFennoRiaActivity().updateAllTabs();
    }

    public void confirmHashtagMute(final String hashtag) {
        // The dialog title shows the hashtag; Cancel has no listener and leaves settings
        // untouched.
        new AlertDialogWrapper.BuilderWrapper(fragment.getActivity())
                .setTitle(hashtag)
                .setMessage(R.string.mute_hashtag_confirm_message)
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doHashtagMute(hashtag);
                            }
                        })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }
}
