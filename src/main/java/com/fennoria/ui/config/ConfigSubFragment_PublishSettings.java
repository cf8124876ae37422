/*
 * Builds the posting options as rows in a preference group: list rows that store number or action
 * strings, and checkboxes that store booleans. addPreferenceContents hands its screen to
 * addPreferenceContentsSub, which accepts any PreferenceGroup, so the same rows can also be added
 * to a category or nested group. Each row persists only under its own key; unlike the notification
 * screen, no listener here copies values into a second store. Two list rows, font size and auto
 * save count, are passed to mySetListPreferenceSummaryAndChangeListener after they are attached,
 * while the others keep fixed summaries.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import iconfont.IconicIcon;
import com.fennoria.C;
import com.fennoria.R;

public class ConfigSubFragment_PublishSettings extends ConfigFragmentBase
{
    /**
     * Adds the rows straight to the top screen; other callers can choose the group through
     * addPreferenceContentsSub.
     */
    @Override
    protected void addPreferenceContents(Activity activity, PreferenceScreen preferenceScreen) {
        addPreferenceContentsSub(activity, preferenceScreen);
    }

    /**
     * Rows appear in the order they are added. Each row sets its default before addPreference,
     * because the default is applied when the row is attached and only if its key has no stored
     * value.
     */
    public void addPreferenceContentsSub(Activity activity, PreferenceGroup preferenceGroup) {
        // (1) image size
        ListPreference uploadImageSizePref = new ListPreference(activity);
        uploadImageSizePref.setKey("UploadImageSize");
        uploadImageSizePref.setTitle(R.string.config_upload_image_size_title);
        mySetIcon(uploadImageSizePref, iconfont.EntypoIcon.CAMERA, -15435521);
        // Entries and values are index-aligned. Here label and stored string are identical, so
        // choosing "2000" stores "2000".
        String[] longEdgeEntries = {
                "800",
                "1000",
                "2000",
                "4000",
        };
        String[] longEdgeValues = {
                "800",
                "1000",
                "2000",
                "4000",
        };
        uploadImageSizePref.setEntries(longEdgeEntries);
        uploadImageSizePref.setEntryValues(longEdgeValues);
        uploadImageSizePref.setDefaultValue("2000");// * default value *
        // A fixed summary text, so the row does not show which size is chosen.
        uploadImageSizePref.setSummary(R.string.config_upload_image_size_summary);
        preferenceGroup.addPreference(uploadImageSizePref);

        // (2) image quality
        ListPreference uploadImageQualityPref = new ListPreference(activity);
        uploadImageQualityPref.setKey("UploadImageQuality");
        uploadImageQualityPref.setTitle(R.string.config_upload_image_quality_title);
        mySetIcon(uploadImageQualityPref, iconfont.EntypoIcon.CAMERA, -15435521);
        // Labels map by position to stored strings: Good → "70", Better → "90", Best → "100". The
        // default "90" therefore shows Better as checked.
        String[] qualityEntries = {
                "Good",
                "Better",
                "Best",
        };
        String[] qualityValues = {
                "70",
                "90",
                "100",
        };
        uploadImageQualityPref.setEntries(qualityEntries);
        uploadImageQualityPref.setEntryValues(qualityValues);
        uploadImageQualityPref.setDefaultValue("90");// * default value *
        uploadImageQualityPref.setSummary(R.string.config_upload_image_quality_summary);
        preferenceGroup.addPreference(uploadImageQualityPref);

        // (3) ShowTweetConfirmDialog
        CheckBoxPreference showTweetConfirmDialogPreference = new CheckBoxPreference(activity);
        showTweetConfirmDialogPreference.setKey("ShowTweetConfirmDialog");
        showTweetConfirmDialogPreference.setTitle(R.string.config_show_tweet_confirm_dialog_title);
        showTweetConfirmDialogPreference.setSummary(R.string.config_show_tweet_confirm_dialog_summary);
        mySetIcon(showTweetConfirmDialogPreference, iconfont.EntypoIcon.PENCIL, -15435521);
        // Defaults to true, so the confirm dialog is on until the user clears the box.
        showTweetConfirmDialogPreference.setDefaultValue(true);// * default value *
        preferenceGroup.addPreference(showTweetConfirmDialogPreference);

        // (4) fontSize
        ListPreference fontSizePreference = new ListPreference(activity);
        fontSizePreference.setKey("TweetFontSize");
        fontSizePreference.setTitle(R.string.config_tweet_font_size);
        // The label keeps the percent sign and the stored value drops it: picking "120%" stores
        // "120", and the default "100" matches the "100%" entry.
        String[] fontSizeEntries = {
                "60%",
                "80%",
                "100%",
                "120%",
                "150%",
                "200%",
        };
        String[] fontSizeValues = {
                "60",
                "80",
                "100",
                "120",
                "150",
                "200",
        };
        fontSizePreference.setEntries(fontSizeEntries);
        fontSizePreference.setEntryValues(fontSizeValues);
        fontSizePreference.setDefaultValue("100");// * default value *
        mySetIcon(fontSizePreference, iconfont.FontAwesomeIcon.TEXT_WIDTH, -15435521);
        preferenceGroup.addPreference(fontSizePreference);
        // Called only after addPreference, once the row is attached with its stored or default
        // value.
        mySetListPreferenceSummaryAndChangeListener(fontSizePreference);

        // (5) refresh timeline after tweet
        CheckBoxPreference refreshTimelineAfterTweetPreference = new CheckBoxPreference(activity);
        refreshTimelineAfterTweetPreference.setKey("RefreshTimelineAfterTweet");
        refreshTimelineAfterTweetPreference.setTitle(R.string.config_refresh_timeline_after_tweet_title);
        refreshTimelineAfterTweetPreference.setSummary(R.string.config_refresh_timeline_after_tweet_summary);
        mySetIcon(refreshTimelineAfterTweetPreference, iconfont.FontAwesomeIcon.REFRESH, -15435521);
        refreshTimelineAfterTweetPreference.setDefaultValue(false);// * default value *
        preferenceGroup.addPreference(refreshTimelineAfterTweetPreference);

        // (6) live tweet mode
        CheckBoxPreference liveTweetModePreference = new CheckBoxPreference(activity);
        liveTweetModePreference.setKey("LiveTweetMode");
        liveTweetModePreference.setTitle(R.string.config_live_tweet_mode_title);
        liveTweetModePreference.setSummary(R.string.config_live_tweet_mode_summary);
        mySetIcon(liveTweetModePreference, IconicIcon.HASH, -15435521);
        liveTweetModePreference.setDefaultValue(false);// * default value *
        preferenceGroup.addPreference(liveTweetModePreference);

        // (7) mushroom button
        CheckBoxPreference showMushroomButtonPreference = new CheckBoxPreference(activity);
        showMushroomButtonPreference.setKey("ShowMushroomButton");
        showMushroomButtonPreference.setTitle(R.string.config_show_mushroom_button);
        showMushroomButtonPreference.setSummary(R.string.config_show_mushroom_button_summary);
        mySetIcon(showMushroomButtonPreference, iconfont.EntypoIcon.PICTURE, -15435521);
        showMushroomButtonPreference.setDefaultValue(true);// * default value *
        preferenceGroup.addPreference(showMushroomButtonPreference);

        // (8) screen_name completion
        CheckBoxPreference useScreenNameCompletionPreference = new CheckBoxPreference(activity);
        useScreenNameCompletionPreference.setKey("UseScreenNameCompletion");
        useScreenNameCompletionPreference.setTitle(R.string.config_use_screen_name_completion);
        useScreenNameCompletionPreference.setSummary(R.string.config_use_screen_name_completion_summary);
        mySetIcon(useScreenNameCompletionPreference, IconicIcon.AT, -15435521);
        useScreenNameCompletionPreference.setDefaultValue(true);// * default value *
        preferenceGroup.addPreference(useScreenNameCompletionPreference);

        // (9) ShowActionbarTweetButton
        CheckBoxPreference showActionbarTweetButtonPreference = new CheckBoxPreference(activity);
        showActionbarTweetButtonPreference.setKey("ShowActionbarTweetButton");
        showActionbarTweetButtonPreference.setTitle(R.string.config_show_actionbar_tweet_button);
        showActionbarTweetButtonPreference.setSummary(R.string.config_show_actionbar_tweet_button_summary);
        mySetIcon(showActionbarTweetButtonPreference, iconfont.EntypoIcon.PAPER_PLANE, -15435521);
        showActionbarTweetButtonPreference.setDefaultValue(false);// * default value *
        preferenceGroup.addPreference(showActionbarTweetButtonPreference);

        // (10) show "emoji" ime
        CheckBoxPreference showEmojiIMEPreference = new CheckBoxPreference(activity);
        showEmojiIMEPreference.setKey("ShowEmojiIME");
        showEmojiIMEPreference.setTitle(R.string.config_show_emoji_ime_title);
        showEmojiIMEPreference.setSummary(R.string.config_show_emoji_ime_summary);
        mySetIcon(showEmojiIMEPreference, iconfont.EntypoIcon.PICTURE, -15435521);
        showEmojiIMEPreference.setDefaultValue(false);// * default value *
        preferenceGroup.addPreference(showEmojiIMEPreference);

        // (11) show remain tweet length
        CheckBoxPreference showRemainTweetLengthPreference = new CheckBoxPreference(activity);
        showRemainTweetLengthPreference.setKey("ShowRemainTweetLength");
        showRemainTweetLengthPreference.setTitle(R.string.config_show_remain_tweet_length);
        showRemainTweetLengthPreference.setSummary(R.string.config_show_remain_tweet_length_summary);
        mySetIcon(showRemainTweetLengthPreference, iconfont.EntypoIcon.PROGRESS_2, -15435521);
        showRemainTweetLengthPreference.setDefaultValue(true);// * default value *
        preferenceGroup.addPreference(showRemainTweetLengthPreference);

        // (12) auto save count
        ListPreference autoImageSavePreference = new ListPreference(activity);
        autoImageSavePreference.setKey("AutoSaveCount");
        autoImageSavePreference.setTitle(R.string.config_auto_save_count);
        mySetIcon(autoImageSavePreference, iconfont.EntypoIcon.SAVE, -15435521);
        // The label "None" maps to the stored "0"; every other label stores its own number. The
        // default "3" is the third entry.
        String[] saveCountEntries = {
                "None",
                "1",
                "3",
                "5",
                "10",
        };
        String[] saveCountValues = {
                "0",
                "1",
                "3",
                "5",
                "10",
        };
        autoImageSavePreference.setEntries(saveCountEntries);
        autoImageSavePreference.setEntryValues(saveCountValues);
        autoImageSavePreference.setDefaultValue("3");// * default value *
        preferenceGroup.addPreference(autoImageSavePreference);
        // Called after the row is attached, like the font size row.
        mySetListPreferenceSummaryAndChangeListener(autoImageSavePreference);

        // (13) gallery action
        ListPreference galleryActionPreference = new ListPreference(activity);
        galleryActionPreference.setKey("GalleryAction");
        galleryActionPreference.setTitle(R.string.config_gallery_action);
        galleryActionPreference.setSummary(R.string.config_gallery_action_summary);
        mySetIcon(galleryActionPreference, iconfont.EntypoIcon.PICTURE, -15435521);
        // Labels come from a resource array and values from C.PREF_GALLERY_ACTIONS, so the two
        // must match in length and order.
        galleryActionPreference.setEntries(activity.getResources().getStringArray(R.array.config_gallery_actions));
        galleryActionPreference.setEntryValues(C.PREF_GALLERY_ACTIONS);
        // The default Intent.ACTION_PICK shows as checked only if it is one of the values in
        // C.PREF_GALLERY_ACTIONS; the row keeps its fixed summary either way.
        galleryActionPreference.setDefaultValue(Intent.ACTION_PICK);// * default value *
        preferenceGroup.addPreference(galleryActionPreference);
    }
}
