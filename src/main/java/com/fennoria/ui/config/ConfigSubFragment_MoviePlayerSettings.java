/*
 * Adds one checkbox setting for repeat playback in the movie player, kept under the preference key
 * MoviePlayerRepeating.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import iconfont.EntypoIcon;
import com.fennoria.R;

public class ConfigSubFragment_MoviePlayerSettings extends ConfigFragmentBase {

    @Override
    protected void addPreferenceContents(Activity activity, PreferenceScreen preferenceScreen) {
        {
            // リピート再生設定
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("MoviePlayerRepeating");
            pref.setTitle(R.string.config_movie_player_repeating);
            mySetIcon(pref, EntypoIcon.LOOP, 0xFF1478FF);
            // Repeat playback starts on; this default applies only while no value has been stored
            // for the key.
            pref.setDefaultValue(true);
            preferenceScreen.addPreference(pref);
        }
    }
}
