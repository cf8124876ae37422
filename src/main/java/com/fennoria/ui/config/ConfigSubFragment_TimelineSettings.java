/*
 * Builds the timeline settings page. addPreferenceContents creates one preference per block and
 * appends it to root in display order. Each list or checkbox is bound to a SharedPreferences key,
 * with a default value and an icon set through mySetIcon. The four tap-action rows have no key of
 * their own: clicking one calls showTapExDialog, which reads the current int for the given key,
 * shows the choices built by the two createTapExItem overloads with the current one marked, and
 * writes the chosen action code back as an int.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;

import iconfont.FontAwesomeIcon;
import iconfont.Icon;
import iconfont.EntypoIcon;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

public class ConfigSubFragment_TimelineSettings extends ConfigFragmentBase {
    @Override
    protected void addPreferenceContents(final Activity activity, PreferenceScreen root) {
        { // ツイート取得件数上限
            // The chosen entry is stored as a string under "TweetGetCount". The default "30" is
            // one of entryValues, so that item shows as checked before anything has been saved.
            ListPreference pref = new ListPreference(activity);
            pref.setKey("TweetGetCount");
            pref.setTitle(R.string.config_tweet_get_limit_title);

            // Labels and stored values are identical, so the number the user sees is exactly the
            // string that is persisted; picking "150" stores "150".
            final String[] entries = new String[] {"10", "20", "30", "40", "50", "100", "150", "200"};
            final String[] entryValues = new String[] {"10", "20", "30", "40", "50", "100", "150", "200"};
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            pref.setDefaultValue("30");
            pref.setSummary(R.string.config_tweet_get_limit_summary);

            // Every row on this page uses the ARGB tint 0xff1478ff. The user stream page uses a
            // different tint.
            mySetIcon(pref, EntypoIcon.DOWNLOAD, 0xff1478ff);

            root.addPreference(pref);
        }

        { // 起動時に自動的にタイムラインを開く
            // A CheckBoxPreference persists a boolean under its key; the default true means the
            // box starts checked.
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("AutoLoadAtStartup");
            pref.setTitle(R.string.config_auto_load_at_startup);
            pref.setSummary(R.string.config_auto_load_at_startup_summary);
            mySetIcon(pref, EntypoIcon.LIST, 0xff1478ff);
            pref.setDefaultValue(true);

            root.addPreference(pref);
        }

        { // オートページャ
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("UseAutoPager");
            pref.setTitle(R.string.config_auto_pager);
            pref.setSummary(R.string.config_auto_pager_summary);
            mySetIcon(pref, FontAwesomeIcon.REFRESH, 0xff1478ff);
            pref.setDefaultValue(true);

            root.addPreference(pref);
        }

        { // 新着を取得した後のスクロール位置（先頭）
            // Entries and entryValues pair by index: the first label (top) stores "1" and the
            // second (bottom) stores "2". The default "2" therefore selects the bottom label.
            ListPreference pref = new ListPreference(activity);
            pref.setKey("ScrollPosAfterAcquiredNewTweet");
            pref.setTitle(R.string.config_scroll_pos_after_acquired_new_tweet);
            pref.setSummary(R.string.config_scroll_pos_after_acquired_new_tweet_summary);

            final String[] entries = new String[] {
                    getString(R.string.config_scroll_pos_after_acquired_new_tweet_top),
                    getString(R.string.config_scroll_pos_after_acquired_new_tweet_bottom),
            };
            final String[] entryValues = new String[] {"1", "2"};
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            pref.setDefaultValue("2");

            mySetIcon(pref, EntypoIcon.LIST, 0xff1478ff);

            root.addPreference(pref);
        }

        { // 新着を取得した後のスクロール位置（空白）
            // Same pairing as the block above, under a separate key: "1" is the top label, "2" the
            // bottom, and the default is "2".
            ListPreference pref = new ListPreference(activity);
            pref.setKey("ScrollPosAfterAcquiredGap");
            pref.setTitle(R.string.config_scroll_pos_after_acquired_gap);
            pref.setSummary(R.string.config_scroll_pos_after_acquired_gap_summary);

            final String[] entries = new String[] {
                    getString(R.string.config_scroll_pos_after_acquired_gap_top),
                    getString(R.string.config_scroll_pos_after_acquired_gap_bottom),
            };
            final String[] entryValues = new String[] {"1", "2"};
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            pref.setDefaultValue("2");

            mySetIcon(pref, EntypoIcon.LIST, 0xff1478ff);

            root.addPreference(pref);
        }

        { // 音量キー：↑
            // Labels map to values by position: volume → "-1", scroll up → "11", scroll down →
            // "10", next account → "0", user stream → "1", previous tab → "21", next tab → "20".
            // The default "-1" therefore selects the volume entry. Reordering one array without
            // the other changes what each label stores.
            ListPreference pref = new ListPreference(activity);
            pref.setKey("VolumeKeyUpFunction");
            pref.setTitle(R.string.config_volume_key_up_function);

            final String[] entries = new String[] {
                    getString(R.string.config_volume_key_volume),
                    getString(R.string.config_volume_key_scrollup),
                    getString(R.string.config_volume_key_scrolldown),
                    getString(R.string.config_volume_key_nextaccount),
                    getString(R.string.config_volume_key_userstream),
                    getString(R.string.config_volume_key_prevtab),
                    getString(R.string.config_volume_key_nexttab),
            };
            final String[] entryValues = new String[] {"-1", "11", "10", "0", "1", "21", "20"};
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            pref.setDefaultValue("-1");

            mySetIcon(pref, EntypoIcon.CHEVRON_UP, 0xff1478ff);

            root.addPreference(pref);
            // Called after addPreference. Only the three list preferences that get no fixed
            // summary resource here receive this call.
            mySetListPreferenceSummaryAndChangeListener(pref);
        }

        { // 音量キー：↓
            // Same labels, value pairing and default as the up key; only the key, title and icon
            // differ.
            ListPreference pref = new ListPreference(activity);
            pref.setKey("VolumeKeyDownFunction");
            pref.setTitle(R.string.config_volume_key_down_function);

            final String[] entries = new String[] {
                    getString(R.string.config_volume_key_volume),
                    getString(R.string.config_volume_key_scrollup),
                    getString(R.string.config_volume_key_scrolldown),
                    getString(R.string.config_volume_key_nextaccount),
                    getString(R.string.config_volume_key_userstream),
                    getString(R.string.config_volume_key_prevtab),
                    getString(R.string.config_volume_key_nexttab),
            };
            final String[] entryValues = new String[] {"-1", "11", "10", "0", "1", "21", "20"};
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            pref.setDefaultValue("-1");

            mySetIcon(pref, EntypoIcon.CHEVRON_DOWN, 0xff1478ff);

            root.addPreference(pref);
            mySetListPreferenceSummaryAndChangeListener(pref);
        }

        { // リンクを直接開く
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("OpenLinkByTap");
            pref.setTitle(R.string.config_open_link_by_tap);
            pref.setSummary(R.string.config_open_link_by_tap_summary);
            mySetIcon(pref, EntypoIcon.BROWSER, 0xff1478ff);
            pref.setDefaultValue(true);

            root.addPreference(pref);
        }

        // This row is added only when TPUtil.isApiLevelModern() returns true. Otherwise it is
        // missing from the page and this screen never writes "UseChromeCustomTabs".
        if (TPUtil.isApiLevelModern()) { // アプリ内ブラウザ（CustomTabs）
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("UseChromeCustomTabs");
            pref.setTitle(R.string.config_open_link_with_internal_browser);
            pref.setSummary(R.string.config_open_link_with_internal_browser_summary);
            mySetIcon(pref, EntypoIcon.BROWSER, 0xff1478ff);
            pref.setDefaultValue(true);

            root.addPreference(pref);
        }

        { // タップ動作（左）
            // The tap-action rows are keyless screens, so the framework persists nothing for them.
            // The value is written only by showTapExDialog, under the key passed from the click
            // listener, and it is an int, unlike the string values of the list preferences.
            // Returning true reports the click as handled.
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_tap_ex_action_left);
            pref.setSummary(R.string.config_tap_ex_action_left_summary);
            mySetIcon(pref, EntypoIcon.POPUP, 0xff1478ff);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTapExDialog("TapExActionLeft", R.string.config_tap_ex_action_left);
                    return true;
                }
            });

            root.addPreference(pref);
        }

        { // タップ動作（右）
            // Same pattern as the left tap row, but reads and writes "TapExActionRight".
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_tap_ex_action_right);
            pref.setSummary(R.string.config_tap_ex_action_right_summary);
            mySetIcon(pref, EntypoIcon.POPUP, 0xff1478ff);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTapExDialog("TapExActionRight", R.string.config_tap_ex_action_right);
                    return true;
                }
            });

            root.addPreference(pref);
        }

        { // ロングタップ動作（左）
            // Same pattern, for the long-tap key "TapExActionLeftLong".
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_tap_ex_action_left_long);
            pref.setSummary(R.string.config_tap_ex_action_left_long_summary);
            mySetIcon(pref, EntypoIcon.POPUP, 0xff1478ff);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTapExDialog("TapExActionLeftLong", R.string.config_tap_ex_action_left_long);
                    return true;
                }
            });

            root.addPreference(pref);
        }

        { // ロングタップ動作（右）
            // Same pattern, for the long-tap key "TapExActionRightLong".
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(activity);
            pref.setTitle(R.string.config_tap_ex_action_right_long);
            pref.setSummary(R.string.config_tap_ex_action_right_long_summary);
            mySetIcon(pref, EntypoIcon.POPUP, 0xff1478ff);
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showTapExDialog("TapExActionRightLong", R.string.config_tap_ex_action_right_long);
                    return true;
                }
            });

            root.addPreference(pref);
        }

        { // 表示時に自動的に既読処理をする
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("SetReadAfterShown");
            pref.setTitle(R.string.config_set_read_after_shown);
            pref.setSummary(R.string.config_set_read_after_shown_summary);
            mySetIcon(pref, EntypoIcon.NEWSPAPER, 0xff1478ff);
            // Unlike most checkboxes on this page, this one defaults to false, so automatic read
            // marking is off until the user enables it.
            pref.setDefaultValue(false);

            root.addPreference(pref);
        }

        { // 引用RTの種類
            // The stored values are the strings "QuoteTweet" and "UnofficialRT", paired by index
            // with the with-comment and unofficial-RT labels. The default "QuoteTweet" selects the
            // first one.
            ListPreference pref = new ListPreference(activity);
            pref.setKey("QuoteTweetType");
            pref.setTitle(R.string.menu_quote_tweet);

            final String[] entries = new String[] {
                    getString(R.string.menu_tweet_with_comment),
                    getString(R.string.menu_unofficial_retweet),
            };
            final String[] entryValues = new String[] {"QuoteTweet", "UnofficialRT"};
            pref.setEntries(entries);
            pref.setEntryValues(entryValues);
            pref.setDefaultValue("QuoteTweet");

            mySetIcon(pref, EntypoIcon.RETWEET, 0xff1478ff);

            root.addPreference(pref);
            mySetListPreferenceSummaryAndChangeListener(pref);
        }
    }

    /**
     * Shows a single-choice dialog for one tap-action key. itemList and actions are parallel
     * lists: the row at dialog position i stands for actions.get(i), so the stored code comes from
     * actions and not from the position. For example, the seventh row (show timeline) stores 7,
     * while the eighth row (color label) stores 6. No row stores 10.
     */
    private void showTapExDialog(final String prefKey, int titleResId) {
        final FragmentActivity activity = getActivity();
        // The current value is read from, and the new one written to, this same prefs object.
        final SharedPreferences prefs = TPConfig.getSharedPreferences(activity);
        AlertDialogWrapper.BuilderWrapper builderWrapper = new AlertDialogWrapper.BuilderWrapper(activity);
        builderWrapper.setTitle(titleResId);
        final ArrayList<IconAlertDialogHelper.IconItem> itemList = new ArrayList<>();
        final ArrayList<Integer> actions = new ArrayList<>();

        // A missing key reads as 0, which marks the "no action" row. A stored code that matches no
        // row, such as 10, leaves every row unmarked.
        int selectedAction = prefs.getInt(prefKey, 0);

        // Each isSelected test compares against the same code that is pushed into actions right
        // after it, so the marked row and the row that stores that code stay in step.
        itemList.add(createTapExItem(R.string.menu_no_tap_ex_action, selectedAction == 0, EntypoIcon.POPUP, TPConfig.funcColorConfig));
        actions.add(0);

        itemList.add(createTapExItem(R.string.menu_reply, selectedAction == 1, EntypoIcon.REPLY, TPConfig.funcColorTwitterAction));
        actions.add(1);

        itemList.add(createTapExItem(R.string.menu_rt, selectedAction == 2, EntypoIcon.RETWEET, TPConfig.funcColorTwitterAction));
        actions.add(2);

        itemList.add(createTapExItem(R.string.menu_quote_tweet, selectedAction == 3, EntypoIcon.RETWEET, TPConfig.funcColorTwitterAction));
        actions.add(3);

        // The title and icon for this row come from TPConfig helpers instead of a fixed resource
        // and icon, so they follow whatever TPConfig returns.
        itemList.add(createTapExItem(TPConfig.favOrLike(R.string.menu_create_favorite_favorite), selectedAction == 4, TPConfig.getLikeIcon(), TPConfig.getLikeIconColor(TPConfig.funcColorTwitterAction, true)));
        actions.add(4);

        itemList.add(createTapExItem(R.string.menu_show_profile, selectedAction == 5, EntypoIcon.USER, TPConfig.funcColorView));
        actions.add(5);

        // The code 7 is listed before 6, so the dialog order differs from numeric order; the
        // actions list keeps the mapping correct.
        itemList.add(createTapExItem(R.string.menu_show_timeline, selectedAction == 7, EntypoIcon.LIST, TPConfig.funcColorView));
        actions.add(7);

        itemList.add(createTapExItem(R.string.menu_set_color_label_short, selectedAction == 6, EntypoIcon.LAYOUT, 0xff009944));
        actions.add(6);

        itemList.add(createTapExItem(R.string.menu_share_tweet, selectedAction == 8, EntypoIcon.SHARE, TPConfig.funcColorShare));
        actions.add(8);

        itemList.add(createTapExItem(R.string.menu_show_conversation, selectedAction == 9, EntypoIcon.CHAT, TPConfig.funcColorView));
        actions.add(9);

        itemList.add(createTapExItem(R.string.browser_url_confirm_copy, selectedAction == 11, FontAwesomeIcon.COPY, TPConfig.funcColorConfig));
        actions.add(11);

        // The only row that uses the drawable-resource overload, so no tint colour is passed for
        // it.
        itemList.add(createTapExItem(R.string.menu_translate, selectedAction == 12, R.drawable.ic_g_translate_4285f4_36dp));
        actions.add(12);

        // Cancel has no listener: it only closes the dialog and leaves the saved value unchanged.
        builderWrapper.setNegativeButton(R.string.common_cancel, null);


        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // i is the position of the tapped row, and actions turns it into the stored code.
                // apply() updates prefs in memory at once and writes to disk in the background.
                int action = actions.get(i);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(prefKey, action);
                editor.apply();
            }
        };
        builderWrapper.setAdapter(IconAlertDialogHelper.createAdapter(activity, itemList, null), listener);
        builderWrapper.show();
    }

    /**
     * Overload for rows whose icon is a drawable resource. On the selected row, "[SELECTED]" is
     * appended to the title and item.color is set to 0xfff27318; other rows keep the colour the
     * item was created with.
     */
    private IconAlertDialogHelper.IconItem createTapExItem(int titleResId, boolean isSelected, int iconResId) {
        final int SELECTED_COLOR = 0xfff27318;
        String title = getString(titleResId) + (isSelected ? "[SELECTED]" : "");
        IconAlertDialogHelper.IconItem item = new IconAlertDialogHelper.IconItem(title, iconResId);
        if (isSelected) {
            item.color = SELECTED_COLOR;
        }
        return item;
    }

    /**
     * Overload for icon-font rows built by MenuItemFactory with the given tint. item.color is
     * assigned after the factory call, so on the selected row that field always ends as
     * SELECTED_COLOR, whatever iconColor was.
     */
    private IconAlertDialogHelper.IconItem createTapExItem(int titleResId, boolean isSelected, Icon iconResource, int iconColor) {
        final int SELECTED_COLOR = 0xfff27318;
        String title = getString(titleResId) + (isSelected ? "[SELECTED]" : "");
        IconAlertDialogHelper.IconItem item = MenuItemFactory.createMenuItem(getActivity(), title, iconResource, iconColor);
        if (isSelected) {
            item.color = SELECTED_COLOR;
        }
        return item;
    }
}
