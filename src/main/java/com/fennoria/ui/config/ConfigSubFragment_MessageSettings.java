/*
 * Adds one checkbox setting that controls whether new messages are shown at the bottom, stored in
 * shared preferences under the key ShowNewMessageFromBottom.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import iconfont.EntypoIcon;
import com.fennoria.R;

public class ConfigSubFragment_MessageSettings extends ConfigFragmentBase {

    @Override
    protected void addPreferenceContents(Activity activity, PreferenceScreen preferenceScreen) {
        {
            // 新しいメッセージを下部に表示する
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("ShowNewMessageFromBottom");
            pref.setTitle(R.string.config_show_new_message_from_bottom);
            pref.setSummary(R.string.config_show_new_message_from_bottom_summary);
            mySetIcon(pref, EntypoIcon.MAIL, 0xFF1478FF);
            // The box is checked until the user changes it; this default applies only while the
            // key has no stored value.
            pref.setDefaultValue(true);
            preferenceScreen.addPreference(pref);
        }
    }
}
