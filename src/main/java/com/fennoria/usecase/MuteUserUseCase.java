/*
 * Toggles a user mute after confirmation: if the screen name is already muted, the dialog offers
 * to unmute it, otherwise to mute it. The muteUsers list and muteUsersSet both hold the name with
 * an "@" prefix and are changed together, after which the config is saved and every tab refreshed.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.fragments.MyFragment;

import jp.quasatro.ui.AlertDialogWrapper;

public class MuteUserUseCase {
    private final MyFragment fragment;

    public MuteUserUseCase(MyFragment fragment) {
        this.fragment = fragment;
    }

    private void doCancelUserMute(final String screenName) {
        // Both collections must lose the entry, because the membership check in confirmUserMute
        // reads only the set.
        TPConfig.muteUsers.remove("@"+screenName);
        TPConfig.muteUsersSet.remove("@"+screenName);
        TPConfig.save(fragment.getActivity());
        fragment.getFennoRiaActivity().updateAllTabs();
    }

    public void confirmUserMute(final String screenName) {
        // Callers pass the bare screen name and "@" is prepended here, so a name that already
        // starts with "@" is looked up as "@@name".
        if (TPConfig.muteUsersSet.contains("@"+screenName)) {

            // 登録済み（解除）

            new AlertDialogWrapper.BuilderWrapper(fragment.getActivity())
                    .setTitle("@" + screenName)
                    .setMessage(R.string.cancel_mute_user_confirm_message)
                    .setPositiveButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doCancelUserMute(screenName);
                                }
                            })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();

        } else {
            new AlertDialogWrapper.BuilderWrapper(fragment.getActivity())
                    .setTitle("@"+screenName)
                    .setMessage(R.string.mute_user_confirm_message)
                    .setPositiveButton(R.string.common_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doUserMute(screenName);
                                }
                            })
                    .setNegativeButton(R.string.common_cancel, null)
                    .show();
        }
    }
    protected void doUserMute(String screenName) {
        // Adding to both collections keeps the list and the set in step, which the unmute path
        // relies on.
        TPConfig.muteUsers.add("@" + screenName);
        TPConfig.muteUsersSet.add("@" + screenName);
        TPConfig.save(fragment.getActivity());

        fragment.getFennoRiaActivity().updateAllTabs();
    }
}
