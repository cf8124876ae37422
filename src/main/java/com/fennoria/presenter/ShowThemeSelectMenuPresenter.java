/*
 * Shows a theme picker with one row per entry of C.PREF_THEME_ENTRIES, each tinted with that
 * theme's action bar color and the saved theme marked as current. Row order equals array order, so
 * the tapped index is the index of the theme name. Choosing a row saves it under the "Theme"
 * preference and restarts the host activity.
 */
package com.fennoria.presenter;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;

import iconfont.EntypoIcon;
import com.fennoria.C;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.FennoRiaBase;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

public class ShowThemeSelectMenuPresenter {

    public static void showThemeSelectMenu(final FennoRiaBase activity) {
        AlertDialogWrapper.BuilderWrapper dlg = new AlertDialogWrapper.BuilderWrapper(activity);
        dlg.setTitle(R.string.theme);

        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();

        // 各テーマをそのアクションバー色で彩色する
        SharedPreferences pref = TPConfig.getSharedPreferences(activity);
        // Falls back to "Light" when no theme has been saved.
        String themeFromPreferences = pref.getString("Theme", "Light");

        for (String theme : C.PREF_THEME_ENTRIES) {
            EntypoIcon icon = EntypoIcon.STOP;
            String label = theme;
            // The current theme gets a " [CURRENT]" suffix and a check icon; every other row uses
            // the stop icon.
            if (theme.equals(themeFromPreferences)) {
                label += " [CURRENT]";
                icon = EntypoIcon.CHECK;
            }

            int themeCode = ThemeColor.themeStringToThemeCode(theme);
            int defaultActionBarColor = ThemeColor.getActionBarColorForTheme(themeCode);
            // Uses the color saved under "actionBarColor" plus the theme code, or the theme's
            // default action bar color if none is saved.
            int actionBarColor = ThemeColor.getColorFromSettings(pref, "actionBarColor" + themeCode, defaultActionBarColor);

            IconAlertDialogHelper.IconItem item = MenuItemFactory.createMenuItem(activity, label, icon, actionBarColor);
            // 黒の場合は 1 を足して黒からわずかにずらす
            item.color = actionBarColor == Color.BLACK ? actionBarColor + 1 : actionBarColor;
            items.add(item);
        }

        dlg.setAdapter(IconAlertDialogHelper.createAdapter(activity, items, null),
                new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("CommitPrefEdits")
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which < 0 || which >= items.size()) {
                            return;
                        }
                        if (which >= 0 && which < C.PREF_THEME_ENTRIES.length) {
                            // pref 保存
                            SharedPreferences.Editor editor = TPConfig.getSharedPreferences(activity).edit();
                            editor.putString("Theme", C.PREF_THEME_ENTRIES[which]);
                            // commit writes synchronously, so the new theme is stored before the
                            // restart begins.
                            editor.commit();

                            // activity 再起動
                            activity.doRestartFennoRiaActivity();
                        }
                    }
                });
        dlg.create().show();
    }
}
