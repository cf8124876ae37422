/*
 * Builds the search settings page: a list preference for the search language and four checkboxes,
 * each stored under its own key with its own default. addPreferenceContents only forwards the root
 * screen to addPreferenceContentsSub. Because addPreferenceContentsSub takes any PreferenceGroup,
 * the same items can also be placed into another group. Each item gets its icon through mySetIcon
 * with the same color argument.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import iconfont.EntypoIcon;
import com.fennoria.R;

public class ConfigSubFragment_SearchSettings extends ConfigFragmentBase {
    @Override
    protected void addPreferenceContents(Activity activity, PreferenceScreen rootPrefScreen) {
        addPreferenceContentsSub(activity, rootPrefScreen);
    }

    /**
     * Each call creates new preference objects, so the group receives a fresh set in display
     * order: language list, retweet exclusion, keyboard option, follow counts, trend search.
     */
    public void addPreferenceContentsSub(Activity context, PreferenceGroup prefScreen) {

        ListPreference searchLangPref = new ListPreference(context);
        searchLangPref.setKey("SearchLang");
        searchLangPref.setTitle(R.string.config_search_lang);
        String[] items = context.getResources().getStringArray(R.array.config_search_lang_entries);
        // The stored values match the resource labels by index. The first label stores "all",
        // which is also the default. This order must follow config_search_lang_entries, or the
        // shown label and the saved code will disagree.
        String[] values = {
                "all", "en", "ja", "ko", "am",
                "ar", "bg", "bn", "bo", "chr",
                "da", "de", "dv", "el", "es",
                "fa", "fi", "fr", "gu", "iw",
                "hi", "hu", "hy", "in", "is",
                "it", "iu", "ka", "km", "kn",
                "lo", "lt", "ml", "my", "ne",
                "nl", "no", "or", "pa", "pl",
                "pt", "ru", "si", "sv", "ta",
                "te", "th", "tl", "tr", "ur",
                "vi", "zh"
        };
        searchLangPref.setEntries(items);
        searchLangPref.setEntryValues(values);
        searchLangPref.setDefaultValue("all");
        // The color argument passed to mySetIcon is the same on every item here and on the
        // timeline display page.
        mySetIcon(searchLangPref, EntypoIcon.SEARCH, -15435521);
        prefScreen.addPreference(searchLangPref);
        mySetListPreferenceSummaryAndChangeListener(searchLangPref);

        // The default is set before addPreference, because the framework writes a default only
        // when the preference is attached and its key has no stored value. Retweets are excluded
        // from search until the user unchecks this.
        CheckBoxPreference excludeRTPref = new CheckBoxPreference(context);
        excludeRTPref.setKey("ExcludeRTFromSearch");
        excludeRTPref.setTitle(R.string.config_exclude_rt);
        excludeRTPref.setSummary(R.string.config_exclude_rt_summary);
        mySetIcon(excludeRTPref, EntypoIcon.RETWEET, -15435521);
        excludeRTPref.setDefaultValue(true);
        prefScreen.addPreference(excludeRTPref);

        CheckBoxPreference useVoiceToTextPref = new CheckBoxPreference(context);
        useVoiceToTextPref.setKey("showSoftKeyboardActivatedPlainSearchTab");
        useVoiceToTextPref.setTitle(R.string.config_show_soft_keyboard_activated_plain_search_tab);
        useVoiceToTextPref.setSummary(R.string.config_show_soft_keyboard_activated_plain_search_tab_summary);
        mySetIcon(useVoiceToTextPref, EntypoIcon.KEYBOARD, -15435521);
        useVoiceToTextPref.setDefaultValue(true);
        prefScreen.addPreference(useVoiceToTextPref);

        CheckBoxPreference useFollowCountPref = new CheckBoxPreference(context);
        useFollowCountPref.setKey("ShowFollowCountOnSearchResult");
        useFollowCountPref.setTitle(R.string.config_show_follow_count_on_search_result);
        useFollowCountPref.setSummary(R.string.config_show_follow_count_on_search_result_summary);
        mySetIcon(useFollowCountPref, EntypoIcon.PROGRESS_2, -15435521);
        // Both this item and the trend search item below start unchecked. The other checkboxes on
        // this page start checked.
        useFollowCountPref.setDefaultValue(false);
        prefScreen.addPreference(useFollowCountPref);

        CheckBoxPreference openNewActivityPref = new CheckBoxPreference(context);
        openNewActivityPref.setKey("OpenNewActivityForTrendSearch");
        openNewActivityPref.setTitle(R.string.config_open_new_activity_for_trend_search);
        openNewActivityPref.setSummary(R.string.config_open_new_activity_for_trend_search_summary);
        mySetIcon(openNewActivityPref, EntypoIcon.POPUP, -15435521);
        openNewActivityPref.setDefaultValue(false);
        prefScreen.addPreference(openNewActivityPref);
    }
}
