/*
 * Shows a dialog for giving a user one color label or none, and lets each label open a list of its
 * users. Row 0 is no label and row i+1 is LabelColor.colorInfos[i]. A row tap updates LabelColor,
 * saves it and refreshes every tab; a right-icon tap opens the label's user list. The dialog is
 * stored as the current dialog so that it can be closed after a choice.
 */
package com.fennoria.usecase;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;

import iconfont.EntypoIcon;
import iconfont.IconicIcon;
import com.fennoria.LabelColor;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.FennoRia;
import com.fennoria.FennoRiaBase;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.User;

public class ShowColorLabelSettingUseCase {
    private final FennoRiaBase fennoRia;

    public ShowColorLabelSettingUseCase(FennoRiaBase fennoRia) {
        this.fennoRia = fennoRia;
    }

    /**
     * which counts dialog rows, so 0 removes the label and any other value picks colorInfos[which
     * - 1]; for example, which 3 picks colorInfos[2].
     */
    private void onColorLabelUserSelected(int which, User user, Activity context) {
        DebugLog.traceWithCaller("which[" + which + "] user[@" + user.getScreenName() + "]");

        if (which == 0) {
            // "ラベルなし"
            // ラベルを削除する
            LabelColor.remove(user.getId());
        } else {
            // 各色ラベル
            int colorSetIndex = which - 1;
            int colorId = LabelColor.colorInfos[colorSetIndex].colorId;
            LabelColor.setUserColor(user.getId(), colorId);
        }

        // 保存
        LabelColor.save(context);

        // 全タブを更新
        fennoRia.updateAllTabs();
    }

    private void showColorLabelUsers(long colorId, String colorName) {
        // Opens the screen that lists a label's users, passing -1 as the account id.
        Intent intent = FennoRia.createIntent(fennoRia, 21, -1L);
        intent.putExtra("COLOR_ID", colorId);
        intent.putExtra("COLOR_NAME", colorName);
        fennoRia.startActivity(intent);
    }

    public void showColorLabelSetting(final User user) {
        final Activity context = fennoRia;

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(context);
        builder.setTitle("@" + user.getScreenName());

        ArrayList<IconAlertDialogHelper.IconItem> actionList = new ArrayList<>();

        // 「ラベルなし」
        actionList.add(MenuItemFactory.createMenuItem(context,
                R.string.no_color_label, IconicIcon.STOP, 0));

        final SharedPreferences pref = TPConfig.getSharedPreferences(context);
        // A single listener serves every color row, so right-icon positions are shifted by one,
        // just like row taps.
        IconAlertDialogHelper.IconItem.OnIconItemClickListener listener = new IconAlertDialogHelper.IconItem.OnIconItemClickListener() {
            @Override
            public void onClickRightIcon(int which) {
                // 該当ラベルのユーザー一覧
                LabelColor.ColorInfo colorInfo = LabelColor.colorInfos[which - 1];
                showColorLabelUsers(colorInfo.colorId, colorInfo.getColorName(context, pref));
            }

            @Override
            public void onClickText(int position) {
                DebugLog.traceWithCaller("position[" + position + "]");

                // A text tap applies the same change as a row tap and then closes the dialog.
                onColorLabelUserSelected(position, user, context);

                // ダイアログを閉じる
                fennoRia.safeCloseCurrentDialog();
            }
        };

        // Each color adds one row after the no-label row, which keeps row index i+1 matched to
        // colorInfos[i].
        for (int i=0;i<LabelColor.colorInfos.length;++i) {
            LabelColor.ColorInfo colorInfo = LabelColor.colorInfos[i];

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(colorInfo.getColorName(context, pref));

            final int pos = ssb.length();
            // The user count is drawn at 0.8 size after the color name, for example name (3).
            ssb.append(" (" + colorInfo.users.size() + ")");
            ssb.setSpan(new RelativeSizeSpan(0.8f), pos, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A check icon marks labels that already contain this user, and a stop icon marks the
            // others.
            IconicIcon icon = colorInfo.users.contains(user.getId()) ? IconicIcon.OK : IconicIcon.STOP;
            int color = colorInfo.getColor();
            // Rows for labels with no users get a null icon-item listener.
            IconAlertDialogHelper.IconItem.OnIconItemClickListener noListener = colorInfo.users.size() == 0 ? null : listener;
            IconAlertDialogHelper.IconItem item =
                    new IconAlertDialogHelper.IconItem(ssb, MenuItemFactory.createIcon(context, icon, 32, color), noListener,
                            EntypoIcon.NUMBERED_LIST);
            item.color = color;
            actionList.add(item);
        }

        DialogInterface.OnClickListener menuListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DebugLog.traceWithCaller("which[" + which + "]");

                onColorLabelUserSelected(which, user, context);

                fennoRia.safeCloseCurrentDialog();
            }
        };

        // The same click listener is given both to the adapter and to the builder.
        builder.setAdapter(IconAlertDialogHelper.createAdapter(context, actionList, menuListener), menuListener);
        AlertDialogWrapper dialog = builder.create();
        dialog.show();
        // Saved on the activity so that safeCloseCurrentDialog can close it after a choice.
        fennoRia.mCurrentDialog = dialog;
    }
}
