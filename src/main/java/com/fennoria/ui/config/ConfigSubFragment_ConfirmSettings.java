/*
 * Adds three checkbox toggles to the preference screen, for the retweet, favorite and image save
 * confirmation dialogs, in that order. Each toggle is enabled by default.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import iconfont.EntypoIcon;
import com.fennoria.R;
import com.fennoria.TPConfig;

public class ConfigSubFragment_ConfirmSettings extends ConfigFragmentBase {

    @Override
    protected void addPreferenceContents(Activity activity, PreferenceScreen root) {

        // ReTweet confirmation dialog
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            // The key is the name the checked state is stored under. Changing it leaves earlier
            // saved values unread.
            pref.setKey("ShowRtConfirmDialog");
            pref.setTitle(R.string.config_show_rt_confirm_dialog_title);
            // Every icon on this screen gets the same color value, -15435521.
            mySetIcon(pref, EntypoIcon.RETWEET, -15435521);
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }

        // Favorite confirmation dialog
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("ShowFavoriteConfirmDialog");
            // Unlike the other two entries, the title goes through TPConfig.favOrLike with the
            // resource id instead of passing the id straight to setTitle.
            pref.setTitle(TPConfig.favOrLike(R.string.menu_create_favorite_favorite));
            mySetIcon(pref, EntypoIcon.HEART, -15435521);
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }

        // Image Save confirmation dialog
        {
            CheckBoxPreference pref = new CheckBoxPreference(activity);
            pref.setKey("ShowImageSaveConfirmDialog");
            pref.setTitle(R.string.config_show_image_save_confirm_dialog_title);
            mySetIcon(pref, EntypoIcon.SAVE, -15435521);
            pref.setDefaultValue(true);
            root.addPreference(pref);
        }
    }
}
