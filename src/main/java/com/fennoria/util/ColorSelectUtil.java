/*
 * Shows colour choice dialogs and reports the chosen ARGB colour to a listener. The menu lists
 * each preset from C.SELECTABLE_COLORS with the name at the same index in color_names, marks the
 * current colour, and ends with a row that opens a free colour picker seeded with the current
 * colour. Cancelling either dialog reports nothing.
 */
package com.fennoria.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import iconfont.EntypoIcon;
import com.fennoria.C;
import com.fennoria.R;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper.BuilderWrapper;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.IconAlertDialogHelper.IconItem;
import jp.quasatro.util.MenuItemFactory;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ColorSelectUtil {

    public static void showColorPicker(Activity activity, int colorDefault, final OnColorSelectedListener l)
    {
        // 色選択
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(activity, colorDefault, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public final void onCancel(AmbilWarnaDialog dialog2) {
            }

            @Override
            public final void onOk(AmbilWarnaDialog dialog2, int color) {
                l.onColorSelected(color);
            }
        });
        dialog.getDialog().show();
    }

    public static void showColorSelectMenu(final Activity activity, final int current_color, int titleStringId, final OnColorSelectedListener l) {
        final BuilderWrapper dlg = new BuilderWrapper(activity);
        // A negative resource id means the menu has no title.
        if (titleStringId >= 0) {
            dlg.setTitle(titleStringId);
        }

        // 選択可能な色の一覧
        final ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<IconAlertDialogHelper.IconItem>();
        // The names array must have at least as many entries as SELECTABLE_COLORS, since it is
        // read at the same index.
        final String[] names = activity.getResources().getStringArray(R.array.color_names);
        for (int i=0;i<C.SELECTABLE_COLORS.length;++i) {
            int color = C.SELECTABLE_COLORS[i];
            String name = names[i];
            // Exact ARGB match; a current colour that is not among the presets marks no row.
            if (color == current_color) {
                // 現在の色を強調表示しておく
                name += " [CURRENT]";
            }
            IconAlertDialogHelper.IconItem item = MenuItemFactory.createMenuItem(activity, name, EntypoIcon.CHECK, color);
            // 黒の場合は値を1ずらす
            item.color = (color == 0xFF000000) ? color + 0x01 : color;

            items.add(item);
        }

        // カラーピッカー項目を追加
        IconItem addKey = MenuItemFactory.createMenuItem(activity, R.string.other_color_with_color_picker, EntypoIcon.FOLDER, current_color); // 現在の色で表示する
        // Appended last, so its index is SELECTABLE_COLORS.length.
        items.add(addKey);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which < 0 || which >= items.size()) {
                    return;
                }

                // e.g. with 10 presets, which 0 to 9 reports SELECTABLE_COLORS[which] and 10 opens
                // the picker.
                if (which == items.size() - 1) {
                    // 最後の項目 → ColorPickerを開く
                    showColorPicker(activity, current_color, l);
                } else {
                    // 色選択
                    final int selectedColor = C.SELECTABLE_COLORS[which];
                    l.onColorSelected(selectedColor);
                }
            }
        };
        // The adapter gets no click listener; clicks arrive only through the builder's listener.
        final ListAdapter adapter = IconAlertDialogHelper.createAdapter(activity, items, null);
        dlg.setAdapter(adapter, clickListener);

        dlg.create().show();
    }

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
