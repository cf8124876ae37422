/*
 * Builds preference screens in code rather than XML. onCreate makes an empty PreferenceScreen, has
 * the subclass fill it through addPreferenceContents, then installs it. Helpers set tinted icons,
 * keep a ListPreference summary showing the label of its chosen value, and open an editor on the
 * "notification" preferences file.
 */
package com.fennoria.ui.config;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;

import iconfont.Icon;

import java.util.UnknownFormatConversionException;

import jp.quasatro.util.MenuItemFactory;

public abstract class ConfigFragmentBase extends com.github.machinarius.preferencefragment.PreferenceFragment {
    /**
     * アイコン色(システム設定)
     */
    protected static final int CA_ICON_COLOR_APP = 0xff1478ff;

    /**
     * アイコン色(デザイン設定)
     */
    protected static final int CA_ICON_COLOR_DESIGN = 0xffff4444;
    /**
     * アイコン色(広告設定)
     */
    protected static final int CA_ICON_COLOR_AD = 0xffff4444;
    /**
     * アイコン色(ストリーミング設定)
     */
    protected static final int CA_ICON_COLOR_STREAMING = 0xfff27318;

    /**
     * アイコン色(危険な設定)
     */
    protected static final int CA_ICON_COLOR_DANGER = 0xffff4444;

    /**
     * Called once per onCreate, before setPreferenceScreen, with the host activity.
     */
    protected abstract void addPreferenceContents(Activity activity, PreferenceScreen rootScreen);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentActivity activity = getActivity();

        final PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(activity);
        addPreferenceContents(activity, rootScreen);
        setPreferenceScreen(rootScreen);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void mySetIcon(Preference preference, Icon design, int color) {
        // Icons are set only on API 14 and above; older versions show none. The 32 is the size
        // passed to createIcon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            preference.setIcon(MenuItemFactory.createIcon(getActivity(), design, 32, color));
        }
    }

    /**
     * newValue must be non-null because equals is called on it. A linear search matches it against
     * entry values, and the entry label at that index becomes the summary; no match gives an empty
     * summary. For example, values ["0","1"] with entries ["Off","100%"] and newValue "1" gives
     * "100%".
     */
    protected static void mySetListPreferenceSummary(ListPreference pref, String newValue) {
        final CharSequence[] entryValues = pref.getEntryValues();
        final CharSequence[] entries = pref.getEntries();
        for (int i = 0; i < entryValues.length; i++) {
            if (!newValue.equals(entryValues[i])) {
                continue;
            }

            try {
                pref.setSummary(entries[i]);
                pref.getSummary();      // テスト的に呼び出してエラーにならないか確認
            } catch (UnknownFormatConversionException e) {
                // 「100%」などのエントリがあると例外が発生するので % をエスケープする
                pref.setSummary(entries[i].toString().replace("%", "%%"));
                // The escaped "%%" formats back to one "%", so "100%" is stored as "100%%" and
                // still shows as "100%".
                pref.getSummary();
            }
            return;
        }
        pref.setSummary("");
    }

    /**
     * Sets the summary from the current value, then keeps it updated on each change.
     */
    protected static void mySetListPreferenceSummaryAndChangeListener(final ListPreference pref) {
        mySetListPreferenceSummary(pref, pref.getValue());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mySetListPreferenceSummary(pref, (String) newValue);
                // Returning true lets the preference save the new value.
                return true;
            }
        });
    }

    @SuppressLint({"InlinedApi", "CommitPrefEdits"})
    @SuppressWarnings("deprecation")
    protected SharedPreferences.Editor createNotificationSharedPreferencesEditor() {
        // The returned editor is not committed here; the caller must commit or apply it.
        return getActivity().getSharedPreferences("notification", Context.MODE_MULTI_PROCESS).edit();
    }

}
