/*
 * Adds one checkbox, stored under EnableDebugDump and off by default. Its title and summary are
 * literal English strings rather than resources, and its icon is colored by
 * TPConfig.funcColorTwiccaDebug instead of the shared value.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import iconfont.EntypoIcon;
import com.fennoria.TPConfig;

public class ConfigSubFragment_DebugSettings extends ConfigFragmentBase {

    @Override
    protected void addPreferenceContents(Activity activity, PreferenceScreen root) {

        // Enable debug dump
        CheckBoxPreference pref = new CheckBoxPreference(activity);
        pref.setKey("EnableDebugDump");
        pref.setTitle("Dump JSON");
        pref.setSummary("Dump json data to external storage");
        mySetIcon(pref, EntypoIcon.EXPORT, TPConfig.funcColorTwiccaDebug);
        pref.setDefaultValue(false);
        root.addPreference(pref);
    }
}
