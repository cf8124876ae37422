/*
 * Builds the top-level settings menu as a list of preference entries, each opening a sub-settings
 * fragment through ConfigActivity.myChangeFragment, plus dialog-driven tools for color labels and
 * for launching external plugin settings screens. addPreferenceContents fills the root screen:
 * most entries go through addPreferenceScreenForFragment, which creates the target class by
 * reflection, and the rest use addPreferenceScreenForListener with their own click handler. The
 * color-label flow starts in showColorLabelConfig, which stores its dialog and item list in two
 * fields. The name, color-choice and color-picker dialogs then write preferences keyed by the
 * color id and patch that stored list in place, so the label list that is still open redraws.
 * Those follow-up dialogs therefore rely on showColorLabelConfig having run first.
 */
package com.fennoria.ui.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import iconfont.EntypoIcon;
import iconfont.Icon;
import iconfont.IconicIcon;
import com.fennoria.LabelColor;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;
import java.util.List;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.ui.AlertDialogWrapper.BuilderWrapper;
import jp.quasatro.util.DebugFlags;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;
import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Fills the preference root passed to addPreferenceContents and owns the dialogs reached from it;
 * the two protected fields carry state between those dialogs.
 */
public class ConfigMainFragmentBase extends ConfigFragmentBase {

    /**
     * Creates one clickable child screen with a title and a tinted icon and appends it to parent,
     * so entries appear in the order this is called; the child holds no preferences of its own and
     * only forwards its click to listener.
     */
    private void addPreferenceScreenForListener(
        PreferenceScreen parent,
        final int titleResId,
        Icon actionItemId, int iconColor,
        Preference.OnPreferenceClickListener listener) {

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        screen.setTitle(titleResId);
        mySetIcon(screen, actionItemId, iconColor);
        screen.setOnPreferenceClickListener(listener);
        parent.addPreference(screen);
    }

    /**
     * Opens an editor for the custom name of the label at position. That index selects from
     * LabelColor.colorInfos and also from mColorLabelDialogItems, because showColorLabelConfig
     * builds that list in the same order. The field starts with the stored name, with the default
     * name as its hint.
     */
    private void showColorNameSettingDialog(final int position) {
        final Activity context = getActivity();
        final SharedPreferences pref = TPConfig.getSharedPreferences(context);

        final LabelColor.ColorInfo ci = LabelColor.colorInfos[position];

        // Stored names use the key "LabelColorName" plus the color id; a missing key yields an
        // empty string, so the field shows the hint instead.
        final String currentLabelName = pref.getString("LabelColorName" + ci.colorId, "");

        final EditText editText = new EditText(context);
        TPUtil.setEditTextStyleCompat(editText);
        editText.setHint(getString(ci.defaultLabelNameId));
        editText.setText(currentLabelName);

        BuilderWrapper builder = new BuilderWrapper(context);
        builder.setTitle(getString(ci.defaultLabelNameId));
        builder.setIcon(MenuItemFactory.createIcon(context, IconicIcon.STOP, 32, ci.getColor()));
        builder.setView(editText);
        // The null listener here is superseded after show() by a click handler set on the button
        // itself, which saves the name and then dismisses the dialog explicitly.
        builder.setPositiveButton(R.string.common_ok, null);
        builder.setNegativeButton(R.string.common_cancel, null);
        // The neutral button opens the color choice for the same position, so the color can be
        // changed from the naming dialog.
        builder.setNeutralButton(R.string.change_color, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 色設定ダイアログ
                showColorSettingDialog(position);
            }
        });
        final AlertDialogWrapper dialog = builder.create();

        // IMEを常に表示させる
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the text field gains focus, the dialog window's soft-input mode is set to
                // always visible, so the keyboard opens without an extra tap.
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    );
                }
            }
        });
        // The dialog is shown before getButton is called, because an alert dialog's buttons are
        // created only once it is shown.
        dialog.show();

        // 設定ボタン押下で保存
        View b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("CommitPrefEdits")
            public void onClick(View v) {
                String name = editText.getText().toString();

                SharedPreferences.Editor editor = pref.edit();
                // An empty name removes the key instead of storing "", so the label falls back to
                // its default name. For example, clearing the field for a renamed label restores
                // the default text in both the preferences and the list.
                if (name.length() == 0) {
                    editor.remove("LabelColorName" + ci.colorId);
                } else {
                    editor.putString("LabelColorName" + ci.colorId, name);
                }
                TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);

                // Patches the matching item of the open label list and notifies its adapter, so
                // the new name appears without rebuilding the dialog; this reads the fields set by
                // showColorLabelConfig.
                ListView lv = mCurrentColorLabelDialog.getListView();
                if (lv != null) {
                    // ラベル一覧の表示名を更新する
                    if (name.length() == 0) {
                        mColorLabelDialogItems.get(position).label = getString(ci.defaultLabelNameId);
                    } else {
                        mColorLabelDialogItems.get(position).label = name;
                    }
                    @SuppressWarnings("unchecked") ArrayAdapter<IconAlertDialogHelper.IconItem> adapter
                            = (ArrayAdapter<IconAlertDialogHelper.IconItem>) lv.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Root entries appear in the order they are added here. Theme, timeline display and toolbar
     * construct their fragment directly and pass their own title, while the others go through
     * addPreferenceScreenForFragment, which passes the entry's title as the fragment title.
     */
    @Override
    protected void addPreferenceContents(Activity activity, PreferenceScreen root) {
        // テーマ
        addPreferenceScreenForListener(root, R.string.config_theme, EntypoIcon.BAG, -48060, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // テーマ設定Fragmentへ切り替える
                ConfigActivity activity = (ConfigActivity) getActivity();
                activity.myChangeFragment(new ThemeConfigFragment(), R.string.title_activity_theme_config);
                return true;
            }
        });

        // タイムライン表示設定
        addPreferenceScreenForListener(root, R.string.config_timeline_display_settings_category, EntypoIcon.PICTURE, -48060, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // タイムライン表示設定Fragmentへ切り替える
                ConfigActivity activity = (ConfigActivity) getActivity();
                activity.myChangeFragment(new DisplayConfigFragment(), R.string.config_timeline_display_settings_category);
                return true;
            }
        });

        //
        // 表示設定
        //
        addPreferenceScreenForFragment(root, R.string.config_display_settings_category,
                EntypoIcon.PICTURE, -15435521,
                ConfigSubFragment_DisplaySettings.class);

        //
        // ツールバー設定
        //
        addPreferenceScreenForListener(root, R.string.config_toolbar, EntypoIcon.PROGRESS_3, -15435521, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ConfigActivity activity = (ConfigActivity) getActivity();
                activity.myChangeFragment(new ToolbarConfigFragment(), R.string.title_activity_toolbar_config);
                return true;
            }
        });

        //
        // タイムライン設定
        //
        addPreferenceScreenForFragment(root, R.string.config_timeline_settings_category,
                EntypoIcon.LIST, -15435521,
                ConfigSubFragment_TimelineSettings.class);


        //
        // メッセージ設定
        //
        addPreferenceScreenForFragment(root, R.string.config_message_settings_category,
                EntypoIcon.MAIL, -15435521,
                ConfigSubFragment_MessageSettings.class);


        //
        // ツイート設定
        //
        addPreferenceScreenForFragment(root, R.string.config_post_category,
                EntypoIcon.PENCIL, -15435521,
                ConfigSubFragment_PublishSettings.class);


        //
        // 確認設定
        //
        addPreferenceScreenForFragment(root, R.string.config_confirm_settings_category,
                EntypoIcon.POPUP, -15435521,
                ConfigSubFragment_ConfirmSettings.class);


        //
        // ミュート設定
        //
        addPreferenceScreenForFragment(root, R.string.config_mute_settings_category,
                EntypoIcon.MUTE, -48060,
                ConfigSubFragment_MuteSettings.class);


        //
        // ユーザーストリーム設定
        //
        addPreferenceScreenForFragment(root, R.string.config_userstream_settings_category,
                EntypoIcon.LOOP, -888040,
                ConfigSubFragment_UserstreamSettings.class);


        //
        // 通知設定
        //
        addPreferenceScreenForFragment(root, R.string.config_notification_category,
                EntypoIcon.RSS, -888040,
                ConfigSubFragment_NotificationSettings.class);


        //
        // 検索設定
        //
        addPreferenceScreenForFragment(root, R.string.config_search_category,
                EntypoIcon.SEARCH, -15435521,
                ConfigSubFragment_SearchSettings.class);


        //
        // 画像ビューア設定
        //
        addPreferenceScreenForFragment(root, R.string.config_image_viewer_settings_category,
                EntypoIcon.PICTURE, -15435521,
                ConfigSubFragment_ImageViewerSettings.class);


        //
        // 動画再生設定
        //
        addPreferenceScreenForFragment(root, R.string.config_movie_player_settings_category,
                EntypoIcon.VIDEO, -15435521,
                ConfigSubFragment_MoviePlayerSettings.class);


        //
        // 詳細設定
        //
        addPreferenceScreenForFragment(root, R.string.config_advanced_settings_category,
                EntypoIcon.TOOLS, -15435521,
                ConfigSubFragment_AdvancedSettings.class);

        //
        // カラーラベル
        //
        addPreferenceScreenForListener(root, R.string.config_color_label, EntypoIcon.LAYOUT, -16737980, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showColorLabelConfig();
                return true;
            }
        });



        //
        // メニューアイコン色
        //
        addPreferenceScreenForFragment(root, R.string.config_menu_icon_color, EntypoIcon.NUMBERED_LIST, -48060,
                ConfigSubFragment_MenuIconColor.class);


        //
        // Twiccaプラグイン
        //
        addPreferenceScreenForListener(root, R.string.config_twicca_plugin, EntypoIcon.COG, TPConfig.funcColorTwiccaDebug, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showTwiccaPluginConfig();
                return true;
            }
        });



        // The debug entry is added only when DebugFlags.debugEnabled is set; otherwise the menu
        // ends with the plugin entry.
        if (DebugFlags.debugEnabled) {
            // デバッグ用設定
            addPreferenceScreenForFragment(root, R.string.config_debug_settings_category,
                    EntypoIcon.TOOLS, TPConfig.funcColorTwiccaDebug,
                    ConfigSubFragment_DebugSettings.class);
        }

        {
            // If the activity was started with the boolean extra RestartForThemeConfig set to
            // true, the theme fragment opens right after the menu is built; a missing extra
            // defaults to false and leaves the menu showing.
            Intent intent = activity.getIntent();
            boolean restart_for_theme_config = intent.getBooleanExtra("RestartForThemeConfig", false);

            if (restart_for_theme_config) {
                // テーマ設定のためのリスタートなのでテーマ変更画面を表示させる
                ConfigActivity smaActivity = (ConfigActivity) getActivity();
                smaActivity.myChangeFragment(new ThemeConfigFragment(), R.string.title_activity_theme_config);
            }
        }
    }

    /**
     * Adds an entry whose click creates targetFragment by reflection, so each class passed here
     * needs an accessible no-argument constructor. Instantiation errors are logged, the click is
     * still reported as handled, and the current screen stays as it is.
     */
    protected void addPreferenceScreenForFragment(
            PreferenceScreen parent,
            final int titleResId,
            Icon actionItemId, int iconColor,
            final Class<? extends ConfigFragmentBase> targetFragment) {

        addPreferenceScreenForListener(parent, titleResId, actionItemId, iconColor,
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        try {
                            ConfigActivity activity = (ConfigActivity) getActivity();
                            activity.myChangeFragment(targetFragment.newInstance(), titleResId);
                        } catch (java.lang.InstantiationException e) {
                            DebugLog.logErrorWithException(e);
                        } catch (IllegalAccessException e) {
                            DebugLog.logErrorWithException(e);
                        }
                        return true;
                    }
                });
    }

    /**
     * Label-list dialog last opened by showColorLabelConfig; the name and color handlers read its
     * ListView to refresh rows.
     */
    protected AlertDialogWrapper mCurrentColorLabelDialog;
    /**
     * Rows of that dialog, indexed like LabelColor.colorInfos; handlers replace an item's label or
     * icon here and then call notifyDataSetChanged on the list's adapter.
     */
    protected ArrayList<IconAlertDialogHelper.IconItem> mColorLabelDialogItems;

    /**
     * Lists every label color with its current name and a stop icon drawn in its color; tapping
     * row i opens the name editor for colorInfos[i].
     */
    protected void showColorLabelConfig() {
        final Activity context = getActivity();
        final SharedPreferences pref = TPConfig.getSharedPreferences(context);

        BuilderWrapper builder = new BuilderWrapper(context);
        builder.setTitle(R.string.config_color_label);

        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        for (int i = 0; i<LabelColor.colorInfos.length; ++i) {
            LabelColor.ColorInfo ci = LabelColor.colorInfos[i];
            items.add(MenuItemFactory.createMenuItem(
                    context,
                    ci.getColorName(context, pref),
                    IconicIcon.STOP,
                    ci.getColor()
            ));
        }

        // The same listener is passed to the adapter helper and to setAdapter; the position it
        // receives is the row index, which equals the colorInfos index.
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                // 設定ダイアログ
                showColorNameSettingDialog(position);
            }
        };
        builder.setPositiveButton(R.string.common_ok, null);
        ListAdapter listAdapter = IconAlertDialogHelper.createAdapter(context, items, listener);
        builder.setAdapter(listAdapter, listener);
        final AlertDialogWrapper dialog = builder.create();
        dialog.show();

        // カスタムラベル名変更の更新処理用に参照を保持する
        mCurrentColorLabelDialog = dialog;
        // Both references are kept after show() so later dialogs opened from this list can update
        // it; each call overwrites the previous pair.
        mColorLabelDialogItems = items;
    }

    /**
     * Opens a color picker seeded with the label's current color; only the OK callback writes a
     * preference, under "CustomLabelColor" plus the color id.
     */
    protected void showColorPicker(final LabelColor.ColorInfo ci, final int position) {
        final Activity context = getActivity();

        AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(context, ci.getColor(), new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                SharedPreferences.Editor editor = TPConfig.getSharedPreferences(context).edit();

                // 黒はサポートしない
                if (color == Color.BLACK) {
                    // Pure black is moved to the next int value: Color.BLACK is 0xFF000000, so it
                    // is stored as 0xFF000001, which differs only in the lowest blue bit and never
                    // equals Color.BLACK.
                    color += 1;
                }

                editor.putInt("CustomLabelColor" + ci.colorId, color);
                // commit() finishes the write before LabelColor.load rereads the colors, and the
                // row icon below is drawn from ci.getColor() only after that reload.
                editor.commit();
                LabelColor.load(context, true);

                // ラベル一覧のアイコンを更新する
                ListView lv = mCurrentColorLabelDialog.getListView();
                if (lv != null) {
                    mColorLabelDialogItems.get(position).icon = MenuItemFactory.createIcon(
                            context,
                            IconicIcon.STOP,
                            32,
                            ci.getColor());
                    @SuppressWarnings("unchecked") ArrayAdapter<IconAlertDialogHelper.IconItem> adapter
                            = (ArrayAdapter<IconAlertDialogHelper.IconItem>) lv.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // キャンセル時は何もしない
            }
        });
        // The picker is shown through its underlying dialog; nothing is written until its OK
        // callback runs, and cancel leaves the preferences untouched.
        colorPicker.getDialog().show();
    }

    /**
     * Offers color choices for the label at position in a fixed layout: row 0 opens the picker,
     * row 1 resets to the default, and each later row applies another label's default color.
     */
    protected void showColorSettingDialog(final int position) {
        final LabelColor.ColorInfo ci = LabelColor.colorInfos[position];
        final Activity context = getActivity();
        final SharedPreferences pref = TPConfig.getSharedPreferences(context);

        String current_color_label_name = ci.getColorName(context, pref);

        BuilderWrapper builder = new BuilderWrapper(context);
        builder.setTitle(getString(R.string.change_color) + " [" + current_color_label_name + "]");

        // Row 0 shows the label's current color and row 1 its default color, so the two icons
        // preview what those choices do.
        ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
        {
            items.add(MenuItemFactory.createMenuItem(
                    context,
                    R.string.other_color_with_color_picker,
                    EntypoIcon.FOLDER,
                    ci.getColor()
            ));
            items.add(MenuItemFactory.createMenuItem(
                    context,
                    R.string.default_color,
                    EntypoIcon.BACK,
                    ci.getDefaultColor()
            ));
        }

        // One row follows for each entry of LabelColor.colorInfos, shown with its default name and
        // default color; with N entries the list holds N + 2 rows.
        for (LabelColor.ColorInfo ci_sub : LabelColor.colorInfos) {
            items.add(MenuItemFactory.createMenuItem(
                    context,
                    getString(ci_sub.defaultLabelNameId),
                    IconicIcon.STOP,
                    ci_sub.getDefaultColor()
            ));
        }

        ListAdapter listAdapter = IconAlertDialogHelper.createAdapter(context, items, null);
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Indexes outside the N + 2 rows are rejected before use, which keeps
                // colorInfos[which - 2] below within range.
                int itemNum = LabelColor.colorInfos.length + 2;
                if (which < 0 || which >= itemNum) {
                    return;
                }

                // Rows map by index: 0 is the picker, 1 is the default, and which of 2 or more
                // picks colorInfos[which - 2], so which = 3 applies the default color of
                // colorInfos[1].
                if (which == 0) {
                    // カラーピッカーをひらく
                    showColorPicker(ci, position);
                } else {
                    SharedPreferences.Editor editor = pref.edit();
                    if (which == 1) { // デフォルトに戻す
                        // Removing the custom key, instead of writing the default value, lets the
                        // label follow its default color.
                        editor.remove("CustomLabelColor" + ci.colorId);
                    } else {
                        // 色設定
                        int defaultColor = LabelColor.colorInfos[which - 2].getDefaultColor();

                        // 黒はサポートしない
                        if (defaultColor == Color.BLACK) {
                            // Same black rule as the picker: 0xFF000000 is stored as 0xFF000001.
                            defaultColor += 1;
                        }

                        editor.putInt("CustomLabelColor" + ci.colorId, defaultColor);
                    }
                    editor.commit();
                    LabelColor.load(context, true);

                    // ラベル一覧のアイコンを更新する
                    ListView lv = mCurrentColorLabelDialog.getListView();
                    // Only the icon of the row at position in the open label list is replaced; the
                    // row's name stays as shown.
                    if (lv != null) {
                        mColorLabelDialogItems.get(position).icon = MenuItemFactory.createIcon(
                                context,
                                IconicIcon.STOP,
                                32,
                                ci.getColor());
                        @SuppressWarnings("unchecked") ArrayAdapter<IconAlertDialogHelper.IconItem> adapter
                                = (ArrayAdapter<IconAlertDialogHelper.IconItem>) lv.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        AlertDialogWrapper dialog = builder.create();
        dialog.show();
    }

    /**
     * Looks up activities that answer the plugin-settings action and lists them; when none match,
     * a short toast is shown instead of an empty dialog.
     */
    protected void showTwiccaPluginConfig() {
        Activity context = getActivity();
        PackageManager pm = context.getPackageManager();

        // Twiccaプラグイン一覧の取得
        Intent plugin_intent = new Intent("jp.r246.twicca.ACTION_PLUGIN_SETTINGS");
        // MATCH_DEFAULT_ONLY limits results to activities that declare the default category, the
        // set an implicit start of this intent could reach.
        final List<ResolveInfo> resolveInfo = pm.queryIntentActivities(plugin_intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo.size() == 0) {
            Toast.makeText(context, R.string.twicca_plugin_not_found, Toast.LENGTH_SHORT).show();
        } else {
            BuilderWrapper builder = new BuilderWrapper(context);

            ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<>();
            // The tapped index is used directly on resolveInfo, so the rows have to be added one
            // per entry and in the same order.
            TPUtil.addTwiccaPluginsToItems(context, resolveInfo, pm, items);

            ListAdapter listAdapter = IconAlertDialogHelper.createAdapter(context, items, null);
            builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //
                    // プラグインを呼び出す
                    //
                    ResolveInfo info = resolveInfo.get(which);
                    Intent intent_plugin = new Intent("jp.r246.twicca.ACTION_PLUGIN_SETTINGS");
                    ActivityInfo ai = info.activityInfo;
                    // An explicit component built from the chosen entry's package and activity
                    // name sends the intent to that one plugin, with no chooser.
                    ComponentName cn = new ComponentName(ai.applicationInfo.packageName, ai.name);
                    intent_plugin.setComponent(cn);
                    startActivity(intent_plugin);
                }
            });
            AlertDialogWrapper dialog = builder.create();
            dialog.show();
        }
    }
}
