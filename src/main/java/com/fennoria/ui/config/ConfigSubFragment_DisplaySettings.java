/*
 * Fills the display settings screen with toggles for tab icons, title contents, the toolbar,
 * scrolling, image loading, pull-to-refresh, pinch zoom and favorites. It also adds one list that
 * chooses the swipe-refresh distance. Each preference is built, given a stored key, a title, an
 * optional summary, an icon and a default, then appended to root, so the order of the blocks is
 * the order shown. Every icon uses the same color value, -15435521.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import iconfont.FontAwesomeIcon;
import iconfont.EntypoIcon;
import com.fennoria.R;

public class ConfigSubFragment_DisplaySettings extends ConfigFragmentBase {

    /**
     * Override of the base hook. It builds each preference with the given activity as context and
     * appends it to root.
     */
    @Override
    protected void addPreferenceContents(Activity activity, PreferenceScreen root) {

        // Show tab icon in pager tab
        {
            // Each block is scoped in braces so the local name pref can be reused for the next
            // preference.
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("ShowTabIcon");
            pref.setTitle(R.string.config_tab_icon);
            pref.setSummary(R.string.config_tab_icon_summary);
            mySetIcon(pref, EntypoIcon.INFO, -15435521);
            // A default only applies while nothing is stored under the key yet. A value the user
            // has already saved wins.
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }

        // Hide tab bar on landscape
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("HideTabBarOnLandscape");
            pref.setTitle(R.string.config_hide_tab_bar_on_landscape);
            mySetIcon(pref, EntypoIcon.LANDSCAPE_DOC, -15435521);
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }

        // Show accountName on Title
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("ShowAccountOnTitle");
            pref.setTitle(R.string.config_account_on_title);
            pref.setSummary(R.string.config_account_on_title_summary);
            mySetIcon(pref, EntypoIcon.INFO, -15435521);
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }

        // Show accountDisplayName on Title
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // Stored separately from ShowAccountOnTitle, so the two title options can be on
            // together. This one starts off while that one starts on.
            pref.setKey("ShowAccountNameOnTitle");
            pref.setTitle(R.string.config_account_name_on_title);
            pref.setSummary(R.string.config_account_name_on_title_summary);
            mySetIcon(pref, EntypoIcon.INFO, -15435521);
            pref.setDefaultValue(false);
            root.addPreference(pref);
        }

        // Show Unread Count on Right of Title
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("ShowUnreadCountOnRightOfTitle");
            pref.setTitle(R.string.config_unread_count_on_right_of_title);
            pref.setSummary(R.string.config_unread_count_on_right_of_title_summary);
            mySetIcon(pref, EntypoIcon.COMMENT, -15435521);
            pref.setDefaultValue(false);
            root.addPreference(pref);
        }

        // Auto-hide Toolbar
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("EnableAutoHideToolbar");
            pref.setTitle(R.string.config_auto_hide_toolbar);
            pref.setSummary(R.string.config_auto_hide_toolbar_summary);
            mySetIcon(pref, EntypoIcon.INFO, -15435521);
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }

        // Image Alpha Animation
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // Off by default, as are the fast scroll, rate limit, unread count and favorite
            // toggles.
            pref.setKey("UseImageAlphaAnimation");
            pref.setTitle(R.string.config_image_animation);
            pref.setSummary(R.string.config_image_animation_summary);
            mySetIcon(pref, EntypoIcon.PICTURE, -15435521);
            pref.setDefaultValue(false);
            root.addPreference(pref);
        }

        // Enable FastScroll
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("EnableFastScroll");
            pref.setTitle(R.string.config_enable_fast_scroll);
            pref.setSummary(R.string.config_enable_fast_scroll_summary);
            pref.setDefaultValue(false);
            mySetIcon(pref, EntypoIcon.ARROW_COMBO, -15435521);
            root.addPreference(pref);
        }

        // Show RateLimit on Title
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("ShowRateLimitOnTitle");
            pref.setTitle(R.string.config_show_rate_limit_on_title);
            pref.setSummary(R.string.config_show_rate_limit_on_title_summary);
            pref.setDefaultValue(false);
            mySetIcon(pref, EntypoIcon.HOURGLASS, -15435521);
            root.addPreference(pref);
        }

        // UseTwitterMediaURLHttps
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // Starts on, with the same picture icon as the image alpha animation toggle.
            pref.setKey("UseTwitterMediaURLHttps");
            pref.setTitle(R.string.config_use_twitter_media_url_https);
            pref.setSummary(R.string.config_use_twitter_media_url_https_summary);
            mySetIcon(pref, EntypoIcon.PICTURE, -15435521);
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }

        // Enable PullToRefresh
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // This toggle and the distance list below share the same refresh icon.
            pref.setKey("EnablePullToRefresh");
            pref.setTitle(R.string.config_enable_pull_to_refresh);
            pref.setSummary(R.string.config_enable_pull_to_refresh_summary);
            mySetIcon(pref, FontAwesomeIcon.REFRESH, -15435521);
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }

        // Swipe-Refresh Distance
        {
            ListPreference pref = new ListPreference(activity);
            // Unlike the other entries this is a ListPreference, so the stored value is one of
            // entryValues rather than a boolean.
            pref.setKey("SwipeRefreshTriggerDistanceDip");
            pref.setTitle(R.string.config_swipe_refresh_trigger_distance);
            pref.setSummary(R.string.config_swipe_refresh_trigger_distance_summary);
            // Labels and stored values are parallel arrays matched by index. For example, picking
            // the fourth label, 64dp, stores the string 64.
            final String[] items =          new String[]{"24dp",    "32dp",    "48dp",    "64dp",    "96dp",    "128dp",   "256dp"};
            // Values are stored as strings without the dp suffix. Adding a distance means adding a
            // label and a value at the same index in both arrays.
            final String[] entryValues =    new String[]{"24",      "32",      "48",      "64",      "96",      "128",     "256"};
            pref.setEntries(items);
            pref.setEntryValues(entryValues);
            // The default must match one of the entry values, or no item would appear selected.
            // Here 32 is the second entry, labelled 32dp.
            pref.setDefaultValue("32");
            mySetIcon(pref, FontAwesomeIcon.REFRESH, -15435521);
            root.addPreference(pref);
        }

        // Enable Pinch Zoom
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("EnablePinchZoom");
            pref.setTitle(R.string.config_enable_pinch_zoom);
            pref.setSummary(R.string.config_enable_pinch_zoom_summary);
            mySetIcon(pref, EntypoIcon.RESIZE_FULL, -15435521);
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }

        // Use Favorite
        {
            // This is the last block, so this toggle is appended last.
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("UseFavorite");
            pref.setTitle(R.string.config_use_favorite);
            pref.setSummary(R.string.config_use_favorite_summary);
            mySetIcon(pref, EntypoIcon.STAR, -15435521);
            pref.setDefaultValue(false);
            root.addPreference(pref);
        }
    }
}
