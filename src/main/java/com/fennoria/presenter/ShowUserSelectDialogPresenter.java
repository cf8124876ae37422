/*
 * Opens a ScreenNameSelectDialog, and when a name is chosen, opens that user's profile through
 * TPUtil.showUser for the given account. A single leading '@' is stripped first. Empty input, or
 * input that is only "@", opens nothing.
 */
package com.fennoria.presenter;

import android.content.Context;

import com.fennoria.ui.ScreenNameSelectDialog;
import com.fennoria.util.TPUtil;

/**
 * ユーザー指定ダイアログを開く
 */
public final class ShowUserSelectDialogPresenter {

    /**
     * ユーザー指定ダイアログを開く
     *
     * @param context 呼び出し元コンテキスト
     * @param currentPaneAccountId SNUから引いたユーザーの結果を表示するアカウントID
     */
    public final void show(final Context context, final long currentPaneAccountId) {
        final ScreenNameSelectDialog dialog = new ScreenNameSelectDialog(
            context, new ScreenNameSelectDialog.OnFinishListener() {
            @Override
            public final void onSelected(String screenName) {

                // screenName start with @?
                if (((CharSequence) screenName).length() != 0) {
                    final String correctedScreenName;
                    if (screenName.charAt(0) == '@') {
                        correctedScreenName = (screenName).substring(1);
                        if (((CharSequence) correctedScreenName).length() == 0) {
                            return;
                        }
                    } else {
                        correctedScreenName = screenName;
                    }

                    // The account id passed here decides which account's pane shows the looked-up
                    // user.
                    TPUtil.showUser(context, currentPaneAccountId, correctedScreenName, true);
                }
            }
        }
        );
        dialog.show();
    }
}
