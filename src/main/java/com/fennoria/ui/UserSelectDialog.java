/*
 * Shows a pick-one-user dialog in which each row carries a user's name, screen name, label color
 * and profile image, and passes the tapped user to a listener. show builds the rows with
 * addUserMenuItem in list order, so a row index equals the index into users, and keeps the created
 * dialog in a static field that the click handler uses to dismiss it.
 */
package com.fennoria.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.fennoria.LabelColor;
import com.fennoria.TPConfig;
import com.fennoria.util.ProfileImageUtil;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;

import twitter4j.User;

public class UserSelectDialog {

    public interface OnSelectListener {
        void onSelected(User user);
    }

    public static void addUserMenuItem(User user, ArrayList<IconAlertDialogHelper.IconItem> menuItems) {
        String itemTitle = user.getName() + " @" + user.getScreenName();

        IconAlertDialogHelper.IconItem item = new IconAlertDialogHelper.IconItem(itemTitle, null);

        item.labelColor = LabelColor.getUserColor(user.getId());

        // 画像urlの選択
        item.imageUrl = ProfileImageUtil.getProfileImageUrlByQualitySetting(user);

        item.rounded = TPConfig.useRoundedThumbnail;

        menuItems.add(item);
    }

    // 現在表示中のダイアログを終了するためだけのフィールド
    private static AlertDialogWrapper mCurrentDialog = null;

    public static void show(final Activity activity, final ArrayList<User> users, OnSelectListener selectListener) {
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);

        ArrayList<IconAlertDialogHelper.IconItem> menuItems = new ArrayList<>();
        for (final User user : users) {
            UserSelectDialog.addUserMenuItem(user, menuItems);
        }

        // The same listener is given to the adapter and to the builder; the range check ignores
        // indexes outside users, for example which 3 with three users, but the dialog is still
        // dismissed.
        DialogInterface.OnClickListener onclick = (dialog, which) -> {
            if (0 <= which && which < users.size()) {
                final User selected = users.get(which);
                selectListener.onSelected(selected);
            }
            if (mCurrentDialog != null) {
                mCurrentDialog.dismiss();
            }
        };
        builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, menuItems, onclick), onclick);

        // ダイアログ表示
        final AlertDialogWrapper dialog = builder.create();
        try {
            dialog.show();
        } catch (final WindowManager.BadTokenException e) {
            DebugLog.logErrorWithException(e);
        }
        // Assigned even when show threw BadTokenException; the field is static and overwritten on
        // every call, so it refers to the dialog from the most recent show.
        mCurrentDialog = dialog;
    }
}
