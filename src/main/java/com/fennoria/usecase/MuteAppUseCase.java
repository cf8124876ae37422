/*
 * Asks the user to confirm muting tweets from a given client source. On approval, the source is
 * added to the saved client mute list and every tab is refreshed. A fixed set of source names, and
 * any source containing "fennoria" regardless of case, are refused with an OK-only message instead
 * of a confirmation.
 */
package com.fennoria.usecase;

import android.content.DialogInterface;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.fragments.TimelineFragment;

import java.util.Locale;

import jp.quasatro.ui.AlertDialogWrapper;

public class MuteAppUseCase {
    private final TimelineFragment fragment;

    public MuteAppUseCase(TimelineFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Runs only from the confirm dialog's OK button: it adds the source, persists the config, then
     * redraws all tabs so the mute applies in every pane at once.
     */
    private void doAppMute(String source) {
        TPConfig.muteClients.add(source);
        TPConfig.save(fragment.getActivity());

        fragment.getFennoRiaActivity().updateAllTabs();
    }

    public void confirmAppMute(final String source) {
        String[] sourceArray = {"Twitter for iPhone",
                "Twitter for Android",
                "Twitter Web Client",
                "Keitai Web",
                "Twitter for iPad",
                "Twitter for Websites",
                "Twitter for Windows",
                "Twitter for Mac"};
        // Matching is exact and case-sensitive, so a source differing from a listed name only in
        // case falls through to the later checks.
        for (int i = 0; i < sourceArray.length; i++) {
            if (sourceArray[i].equals(source)) {
                // 公式アプリはミュートできない
                String message = fragment.getString(R.string.cannot_mute_official_app)+"\n("+source+")";
                new AlertDialogWrapper.BuilderWrapper(fragment.getActivity())
                        .setMessage(message)
                        .setPositiveButton(R.string.common_ok, null)
                        .show();
                // Returning here skips the confirmation, so nothing is muted.
                return;
            }
        }
        // Any client containing "fennoria", ignoring case, is refused. A null source passes both
        // checks and reaches the confirm dialog.
        if (source != null && source.toLowerCase(Locale.US).contains("fennoria")) {
            // TwitPane自身はミュートできない
            String message = fragment.getString(R.string.cannot_mute_official_app)+"\n("+source+")";
            new AlertDialogWrapper.BuilderWrapper(fragment.getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.common_ok, null)
                    .show();
            return;
        }


        // source is final so the click listener can capture it; the mute happens only on OK, and
        // Cancel has no listener, so it changes nothing.
        new AlertDialogWrapper.BuilderWrapper(fragment.getActivity())
                .setTitle(source)
                .setMessage(R.string.mute_app_confirm_message)
                .setPositiveButton(R.string.common_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doAppMute(source);
                            }
                        })
                .setNegativeButton(R.string.common_cancel, null)
                .show();
    }
}
