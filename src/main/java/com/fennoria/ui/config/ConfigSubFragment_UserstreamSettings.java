/*
 * Builds the user stream settings page by appending five checkboxes and one list preference to
 * root in display order. Each is bound to its own SharedPreferences key with a default value and
 * an icon tinted 0xfff27318.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import iconfont.EntypoIcon;
import com.fennoria.R;

public class ConfigSubFragment_UserstreamSettings extends ConfigFragmentBase {
    @Override
    protected void addPreferenceContents(final Activity activity, PreferenceScreen root) {
        { // アプリ起動時に自動的にUserstreamを開始する
            // Defaults to false, so the stream does not start automatically until the user checks
            // this box.
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("UserStreamAutoStart");
            pref.setTitle(R.string.config_userstream_auto_start);
            pref.setSummary(R.string.config_userstream_auto_start_summary);
            mySetIcon(pref, EntypoIcon.HOME, 0xfff27318);
            pref.setDefaultValue(false);

            root.addPreference(pref);
        }

        { // スクロールの自動切り替え
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // Defaults to true, so automatic scroll switching is on until the user turns it off.
            pref.setKey("UserStreamAutoSwitchScrolling");
            pref.setTitle(R.string.config_auto_switch_scrolling);
            pref.setSummary(R.string.config_auto_switch_scrolling_summary);
            mySetIcon(pref, EntypoIcon.UPLOAD, 0xfff27318);
            pref.setDefaultValue(true);

            root.addPreference(pref);
        }

        { // 新着到着時に自動的にスクロールする
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // Defaults to false, while the related "ShowUserStreamAutoScrollButton" below defaults
            // to true.
            pref.setKey("UserStreamAutoScrollOnNewStatus");
            pref.setTitle(R.string.config_auto_scroll_on_new_status);
            pref.setSummary(R.string.config_auto_scroll_on_new_status_summary);
            mySetIcon(pref, EntypoIcon.TRIANGLE_DOWN, 0xfff27318);
            pref.setDefaultValue(false);

            root.addPreference(pref);
        }

        { // 自動スクロールボタンを表示
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("ShowUserStreamAutoScrollButton");
            pref.setTitle(R.string.config_show_auto_scroll_button);
            pref.setSummary(R.string.config_show_auto_scroll_button_summary);
            mySetIcon(pref, EntypoIcon.TRIANGLE_DOWN, 0xfff27318);
            pref.setDefaultValue(true);

            root.addPreference(pref);
        }

        { // 新着到着時のアニメーション
            // Labels come from the array resource config_userstream_animation_type_entries, while
            // the values are the fixed strings "Default" and "None". They pair by index, so the
            // array needs two items in that order.
            ListPreference pref = new ListPreference(activity);
            pref.setKey("UserStreamAnimationType");
            pref.setTitle(R.string.config_userstream_animation_type);

            final String[] entryValues = new String[] {"Default", "None"};
            pref.setEntries(R.array.config_userstream_animation_type_entries);
            pref.setEntryValues(entryValues);
            // When nothing is stored, "Default" selects the first label.
            pref.setDefaultValue("Default");

            mySetIcon(pref, EntypoIcon.DOWN, 0xfff27318);

            root.addPreference(pref);
        }

        { // 画面を常時点灯させる
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // Defaults to true, so this checkbox starts checked.
            pref.setKey("UserStreamKeepScreenOn");
            pref.setTitle(R.string.config_userstream_keep_screen_on);
            pref.setSummary(R.string.config_userstream_keep_screen_on_summary);
            mySetIcon(pref, EntypoIcon.MOBILE, 0xfff27318);
            pref.setDefaultValue(true);

            root.addPreference(pref);
        }
    }
}
