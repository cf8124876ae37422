/*
 * Builds the settings rows that choose the color of each kind of menu icon. There are six rows,
 * and each shows its icon in the current color. Tapping a row opens a dialog: the first entry
 * restores the default, and the other entries are the label colors from LabelColor.colorInfos. A
 * choice either writes the color to the app's shared preferences under the row's key or, for the
 * default, removes that key. The row's icon is then repainted at once with the resulting color.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.widget.ListAdapter;

import iconfont.EntypoIcon;
import iconfont.Icon;
import iconfont.IconicIcon;
import com.fennoria.LabelColor;
import com.fennoria.R;
import com.fennoria.TPConfig;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

public class ConfigSubFragment_MenuIconColor extends ConfigFragmentBase {

    /**
     * Shows the color picker for one row. prefKey and defaultColor come from the row that opened
     * it, and pref is that row, whose icon is repainted after a choice.
     */
    private void showMenuIconColorSettingDialog(final int titleId, final String prefKey, final int defaultColor, final Icon icon, final PreferenceScreen pref) {
        final FragmentActivity activity = getActivity();
        final SharedPreferences pref_ = TPConfig.getSharedPreferences(activity);
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);
        builder.setTitle(getString(titleId));

        // The order of this list fixes how a tapped position maps to a color: position 0 is the
        // default entry, and position k (k ≥ 1) is colorInfos[k - 1], so the first label color is
        // position 1.
        ArrayList<IconAlertDialogHelper.IconItem> itemList = new ArrayList<IconAlertDialogHelper.IconItem>();
        itemList.add(MenuItemFactory.createMenuItem(activity, R.string.default_color, EntypoIcon.BACK, defaultColor));
        for (int i = 0; i < LabelColor.colorInfos.length; ++i) {
            final LabelColor.ColorInfo colorInfo = LabelColor.colorInfos[i];
            // Each label color is shown as the STOP glyph drawn in that color, next to the label's
            // default name, so the preview matches the value that will be stored.
            itemList.add(MenuItemFactory.createMenuItem(activity, getString(colorInfo.defaultLabelNameId), IconicIcon.STOP, colorInfo.getDefaultColor()));
        }
        ListAdapter adapter = IconAlertDialogHelper.createAdapter(activity, itemList, null);
        
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Negative positions return here and leave the preference unchanged.
                if(which < 0 || which >= 2 + LabelColor.colorInfos.length) {
                    return;
                }

                SharedPreferences.Editor editor = pref_.edit();
                // Starting from defaultColor means that choosing the default entry repaints the
                // icon in the row's built-in color, even though nothing is written.
                int color = defaultColor;
                if(which == 0) {
                    // Removing the key leaves the preference unset instead of storing a copy of
                    // the default value.
                    editor.remove(prefKey);
                }else {
                    color = LabelColor.colorInfos[which - 1].getDefaultColor();
                    // Only exact opaque black is shifted: 0xFF000000 becomes 0xFF000001, which
                    // still renders as black. Every other color is stored unchanged.
                    if(color == 0xFF000000) {
                        color += 1; // 完全な黒を避ける
                    }
                    editor.putInt(prefKey, color);
                }
                // commit() writes synchronously, so the value is on disk before the icon is
                // repainted.
                editor.commit();
                
                // アイコンを更新
                mySetIcon(pref, icon, color);
            }
        });
        builder.create().show();
    }

    /**
     * Adds the six rows in display order. Each row gets its title, its glyph, the color TPConfig
     * currently holds for that icon, the preference key the picker writes, and the color the
     * default entry restores. For example, the reply row starts in TPConfig.funcColorTwitterAction
     * and resets to 0xFF7BB026.
     */
    @Override
    protected void addPreferenceContents(Activity activity, PreferenceScreen preferenceScreen) {

        // メニュー色設定
        preferenceScreen.addPreference(
                createMenuIconConfigPreferenceScreen(R.string.config_menu_icon_color_twact, EntypoIcon.REPLY,
                        TPConfig.funcColorTwitterAction, "FuncColorTwact", 0xFF7BB026
                ));
        preferenceScreen.addPreference(
                createMenuIconConfigPreferenceScreen(R.string.config_menu_icon_color_twact_delete, EntypoIcon.TRASH,
                        TPConfig.funcColorTwitterActionDelete, "FuncColorTwactDelete", 0xFFFF4444
                ));
        preferenceScreen.addPreference(
                createMenuIconConfigPreferenceScreen(R.string.config_menu_icon_color_view, EntypoIcon.PICTURE,
                        TPConfig.funcColorView, "FuncColorView", 0xFF1AB0D6
                ));
        preferenceScreen.addPreference(
                createMenuIconConfigPreferenceScreen(R.string.config_menu_icon_color_share, EntypoIcon.GLOBE,
                        TPConfig.funcColorShare, "FuncColorShare", 0xFFAA66CC
                ));
        preferenceScreen.addPreference(
                createMenuIconConfigPreferenceScreen(R.string.config_menu_icon_color_config, EntypoIcon.COG,
                        TPConfig.funcColorConfig, "FuncColorConfig", 0xFF1478FF
                ));
        preferenceScreen.addPreference(
                createMenuIconConfigPreferenceScreen(R.string.config_menu_icon_color_streaming, EntypoIcon.RSS,
                        TPConfig.funcColorStreaming, "FuncColorStreaming", 0xFFF27318
                ));
    }

    /**
     * Creates one row: a PreferenceScreen used only as a clickable item with a title and a colored
     * icon, because its click is handled here instead of opening a nested screen. iconColor sets
     * only the first painting; later paintings come from the picker.
     */
    protected Preference createMenuIconConfigPreferenceScreen(final int titleId, final Icon icon, int iconColor, final String prefKey, final int defaultColor) {
        final FragmentActivity activity = getActivity();

        final PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
        pref.setTitle(titleId);

        // アイコン追加
        mySetIcon(pref, icon, iconColor);

        // 押下イベント
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The row object itself is passed on so the picker repaints this row. Returning
                // true marks the click as handled.
                showMenuIconColorSettingDialog(titleId, prefKey, defaultColor, icon, pref);
                return true;
            }
        });
        return pref;
    }
}
