/*
 * Builds the timeline display settings page and keeps a live preview in step with it. Font size
 * and line spacing are not stored preferences. They are clickable rows that open an up/down
 * dialog, and each step changes a TPConfig field, saves it, refreshes the preview and rewrites the
 * row summary. The checkbox and list items are stored by key. Their changes go through
 * onPreferenceChange, which after a delay reloads TPConfig and FontSize and asks the hosting
 * ConfigActivityBase to redraw the preview. The emoji size list also keeps its summary set to the
 * chosen entry.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import iconfont.FontAwesomeIcon;
import iconfont.EntypoIcon;
import com.fennoria.FontSize;
import com.fennoria.R;
import com.fennoria.TPConfig;

import jp.quasatro.util.DebugLog;

// タイムライン表示設定フラグメント
public class ConfigSubFragment_TimelineDisplaySettings extends ConfigFragmentBase
        implements Preference.OnPreferenceChangeListener {

    /**
     * Items are added in display order. Every stored item except the emoji list registers this
     * fragment as its change listener. The emoji list reaches the same handler through a wrapper,
     * so any change triggers the delayed preview refresh.
     */
    @Override
    protected void addPreferenceContents(Activity context, PreferenceScreen prefScreen) {
        // フォントサイズ
        {
            // This row has no key, so the preference framework stores nothing for it. The value
            // lives in TPConfig.fontSizeList and changes only through the dialog.
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(context);
            pref.setTitle(R.string.config_font_size);
            mySetIcon(pref, FontAwesomeIcon.TEXT_WIDTH, -15435521);
            pref.setOnPreferenceClickListener(preference -> {
                showFontSizeSettingDialog(pref);
                return true;
            });
            prefScreen.addPreference(pref);

            // This listener is set on the root screen, not on the font row. Whenever the root
            // screen reports a change, the font summary is rebuilt from TPConfig.
            prefScreen.setOnPreferenceChangeListener(
                    (preference, newValue) -> {
                        pref.setSummary(getFontSizeSummary());
                        return true;
                    }
            );
            pref.setSummary(getFontSizeSummary());  // 初期表示用
        }

        // 行間隔
        {
            PreferenceScreen pref = getPreferenceManager().createPreferenceScreen(context);
            pref.setTitle(R.string.config_line_spacing);
            mySetIcon(pref, FontAwesomeIcon.TEXT_HEIGHT, -15435521);
            pref.setOnPreferenceClickListener(preference -> {
                showLineSpacingSettingDialog(pref);
                return true;
            });
            prefScreen.addPreference(pref);
            pref.setSummary(getLineSpacingSummary());   // 初期表示用
        }

        // アイコンをかどまる
        CheckBoxPreference prefIconRound = new CheckBoxPreference(context);
        prefIconRound.setKey("UseRoundedThumbnail");
        prefIconRound.setTitle(R.string.config_use_rounded_thumbnail);
        prefIconRound.setSummary(R.string.config_use_rounded_thumbnail_summary);
        mySetIcon(prefIconRound, EntypoIcon.RECORD, -15435521);
        prefIconRound.setDefaultValue(true);
        prefScreen.addPreference(prefIconRound);
        prefIconRound.setOnPreferenceChangeListener(this);

        // アイコンサイズ
        ListPreference prefThumbSize = new ListPreference(context);
        prefThumbSize.setKey("ThumbSize");
        prefThumbSize.setTitle(R.string.config_thumb_size);
        prefThumbSize.setSummary(R.string.config_thumb_size_summary);
        // Labels and stored values pair by index. For example, "24 (HighQuality)" saves "2024" and
        // "48 (HighQuality)" saves "3048". The plain sizes save the number itself, and "48" is the
        // default.
        String[] items = {"24", "24 (HighQuality)",
                "36", "36 (HighQuality)",
                "48", "48 (HighQuality)",
                "60", "60 (HighQuality)"};
        String[] values = {"24", "2024",
                "36", "2036",
                "48", "3048",
                "60", "3060"};
        prefThumbSize.setEntries(items);
        prefThumbSize.setEntryValues(values);
        prefThumbSize.setDefaultValue("48");
        mySetIcon(prefThumbSize, EntypoIcon.VCARD, -15435521);
        prefScreen.addPreference(prefThumbSize);
        prefThumbSize.setOnPreferenceChangeListener(this);

        // 返信先ユーザのアイコンを表示する
        CheckBoxPreference prefShowOtherUserThumbnail = new CheckBoxPreference(context);
        prefShowOtherUserThumbnail.setKey("ShowReplyUserThumbnail");
        prefShowOtherUserThumbnail.setTitle(R.string.config_show_reply_user_thumbnail);
        prefShowOtherUserThumbnail.setSummary(R.string.config_show_reply_user_thumbnail_summary);
        mySetIcon(prefShowOtherUserThumbnail, EntypoIcon.VCARD, -15435521);
        prefShowOtherUserThumbnail.setDefaultValue(true);
        prefScreen.addPreference(prefShowOtherUserThumbnail);
        prefShowOtherUserThumbnail.setOnPreferenceChangeListener(this);

        // 名前表示（複数行に折り返す）
        {
            CheckBoxPreference pref = new CheckBoxPreference(context);
            pref.setKey("WrapNameLine");
            pref.setTitle(R.string.config_wrap_name_line);
            pref.setSummary(R.string.config_wrap_name_line_summary);
            mySetIcon(pref, EntypoIcon.LIST, -15435521);
            pref.setDefaultValue(true);
            prefScreen.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }

        // 写真表示サイズ
        ListPreference prefPhotoVisibility = new ListPreference(context);
        prefPhotoVisibility.setKey("PhotoSize");
        prefPhotoVisibility.setTitle(R.string.config_photo_size);
        prefPhotoVisibility.setSummary(R.string.config_photo_size_summary);
        // The first entry uses the localized hide label and stores "0". The others store the bare
        // number, so "30%" saves "30".
        String[] items2 = {
                getString(R.string.config_photo_size_hide),
                "20%",
                "30%",
                "40%",
                "50%"
        };
        String[] values2 = {"0", "20", "30", "40", "50"};
        prefPhotoVisibility.setEntries(items2);
        prefPhotoVisibility.setEntryValues(values2);
        prefPhotoVisibility.setDefaultValue("50");
        mySetIcon(prefPhotoVisibility, EntypoIcon.PICTURE, -15435521);
        prefScreen.addPreference(prefPhotoVisibility);
        prefPhotoVisibility.setOnPreferenceChangeListener(this);

        // フォロー・フォロワー数を表示
        {
            CheckBoxPreference pref = new CheckBoxPreference(context);
            pref.setKey("ShowFollowCountOnTL");
            pref.setTitle(R.string.config_show_follow_count_on_timeline);
            pref.setSummary(R.string.config_show_follow_count_on_timeline_summary);
            mySetIcon(pref, EntypoIcon.PROGRESS_2, -15435521);
            pref.setDefaultValue(false);
            prefScreen.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }

        // 投稿元アプリを表示
        CheckBoxPreference prefShowSourceApp = new CheckBoxPreference(context);
        prefShowSourceApp.setKey("ShowSourceApp");
        prefShowSourceApp.setTitle(R.string.config_show_source_app);
        prefShowSourceApp.setSummary(R.string.config_show_source_app_summary);
        mySetIcon(prefShowSourceApp, EntypoIcon.PROGRESS_2, -15435521);
        prefShowSourceApp.setDefaultValue(true);    // 表示する
        prefScreen.addPreference(prefShowSourceApp);
        prefShowSourceApp.setOnPreferenceChangeListener(this);

        // 画像URLを表示
        {
            CheckBoxPreference pref = new CheckBoxPreference(context);
            pref.setKey("ShowImageUrl");
            pref.setTitle(R.string.config_show_image_url);
            pref.setSummary(R.string.config_show_image_url_summary);
            mySetIcon(pref, EntypoIcon.PICTURE, -15435521);
            pref.setDefaultValue(false);
            prefScreen.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }

        // 相互フォローアイコン表示
        {
            CheckBoxPreference pref = new CheckBoxPreference(context);
            pref.setKey("ShowMutualIcon");
            pref.setTitle(R.string.config_show_mutual_mark);
            pref.setSummary(R.string.config_show_mutual_mark_summary);
            mySetIcon(pref, FontAwesomeIcon.REFRESH, -15435521);
            pref.setDefaultValue(false);
            prefScreen.addPreference(pref);
            pref.setOnPreferenceChangeListener(this);
        }

        // 絵文字サイズ
        ListPreference prefEmojiSize = new ListPreference(context);
        prefEmojiSize.setKey("EmojiSize");
        prefEmojiSize.setTitle(R.string.config_emoji_size);
        // These fixed words are what gets saved, matched by index to the resource labels. The
        // default "Medium" must be one of them.
        String[] emoji_entryValues = {"Device", "Small", "Medium", "Large"};
        prefEmojiSize.setEntries(R.array.config_emoji_size_entries);
        prefEmojiSize.setEntryValues(emoji_entryValues);
        prefEmojiSize.setDefaultValue("Medium");
        // Preference.setIcon is called only on Ice Cream Sandwich or later. On older systems the
        // emoji row shows no icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            prefEmojiSize.setIcon(R.drawable.twemoji_1f603);
        }
        prefScreen.addPreference(prefEmojiSize);
        // This is called after addPreference, because the list loads its stored or default value
        // only when it is attached, and the helper reads that value for the first summary.
        mySetListPreferenceSummaryAndPreview(prefEmojiSize);
    }

    /**
     * Shows the chosen entry as the summary now and after every change. The listener set here
     * replaces any earlier listener on pref, so it forwards to this fragment's onPreferenceChange
     * to keep the delayed preview refresh.
     */
    private void mySetListPreferenceSummaryAndPreview(final ListPreference pref) {
        // 最初に選択項目をサマリ表示
        mySetListPreferenceSummary(pref, pref.getValue());

        // 選択したらそれをサマリ表示
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ConfigSubFragment_TimelineDisplaySettings.this.onPreferenceChange(preference, newValue);
                // The summary uses newValue, not pref.getValue(), because the stored value is not
                // yet updated while the listener runs. For a ListPreference, newValue is the
                // selected entry value as a String.
                mySetListPreferenceSummary(pref, (String) newValue);
                return true;
            }
        });
    }

    /**
     * Returns the font size as a percentage, so a fontSizeList of 100 gives "100%".
     */
    private String getFontSizeSummary() {
        return TPConfig.fontSizeList + "%";
    }

    private String getLineSpacingSummary() {
        // A lineSpacing of 0 means the theme default and shows its localized label. Any other
        // value shows as a percentage, so 110 gives "110%".
        return (TPConfig.lineSpacing == 0) ? getString(R.string.theme_default) : (TPConfig.lineSpacing + "%");
    }

    /**
     * Opens the shared up/down dialog for font size. The callback's updateLegend returns the same
     * text as the row summary, read from TPConfig.
     */
    private void showFontSizeSettingDialog(final PreferenceScreen pref) {
        CommonUpDownDialog.show(
                getActivity(),
                R.string.config_font_size,
                new CommonUpDownDialog.Callback() {
                    @Override
                    public void onZoomIn() {
                        updateFontSize(true);
                    }

                    @Override
                    public void onZoomOut() {
                        updateFontSize(false);
                    }

                    @Override
                    public String updateLegend() {
                        return getFontSizeSummary();
                    }

                    // Moves one step through FontSize.getFontSizeList. Zoom in goes to the
                    // previous index and zoom out to the next, clamped at both ends. If the
                    // current size is not in the list, stepping starts from the middle index: with
                    // five entries that is index 2, and zoom in lands on index 1.
                    private void updateFontSize(boolean zoomIn) {
                        // インデックスを得る
                        int[] arr = FontSize.getFontSizeList();
                        int currentIndex = -1;
                        for (int i = 0; i < arr.length; ++i) {
                            if (arr[i] == TPConfig.fontSizeList) {
                                currentIndex = i;
                                break;
                            }
                        }
                        if (currentIndex == -1) {
                            // not found, use middle point
                            currentIndex = arr.length / 2;
                        }

                        // in/out で変更
                        currentIndex += (zoomIn ? -1 : 1);
                        // Clamping keeps repeated taps at either end inside the array. At index 0,
                        // zoom in stays at 0.
                        if (currentIndex < 0) {
                            currentIndex = 0;
                        }
                        if (currentIndex >= arr.length) {
                            currentIndex = arr.length - 1;
                        }

                        // 更新して保存
                        TPConfig.fontSizeList = arr[currentIndex];
                        // Saved before postUpdateSetting, which reloads TPConfig, so the reload
                        // picks up the new size.
                        TPConfig.save(getActivity());

                        // 設定更新（プレビュー）
                        postUpdateSetting();

                        // サマリを更新
                        pref.setSummary(getFontSizeSummary());
                    }
                }
        );
    }

    private void showLineSpacingSettingDialog(final PreferenceScreen pref) {
        CommonUpDownDialog.show(
                getActivity(),
                R.string.config_line_spacing,
                new CommonUpDownDialog.Callback() {
                    @Override
                    public void onZoomIn() {
                        updateLineSpacing(true);
                    }

                    @Override
                    public void onZoomOut() {
                        updateLineSpacing(false);
                    }

                    @Override
                    public String updateLegend() {
                        return getLineSpacingSummary();
                    }

                    private void updateLineSpacing(boolean zoomIn) {
                        // インデックスを得る
                        int[] entryValues = {80, 85, 90, 95, 0, 105, 110, 115, 120, 125, 130, 135, 140, 145, 150};
                        // Steps like font size, but here zoom in moves to the next, larger entry.
                        // The 0 entry stands for the theme default and sits between 95 and 105. An
                        // unknown stored value such as 100 starts at the index of 0 (index 4), and
                        // zoom in then gives 105. At 150, zoom in stays at 150.
                        int currentIndex = -1;
                        for (int i = 0; i < entryValues.length; ++i) {
                            if (entryValues[i] == TPConfig.lineSpacing) {
                                currentIndex = i;
                                break;
                            }
                        }
                        if (currentIndex == -1) {
                            // not found, use the index of 0
                            for (int i = 0; i < entryValues.length; ++i) {
                                if (entryValues[i] == 0) {
                                    currentIndex = i;
                                    break;
                                }
                            }

                            // This branch is reached only if the table above is edited so that it
                            // no longer contains 0, since the fallback depends on that entry.
                            if (currentIndex == -1) {
                                throw new IllegalStateException("entryValues に 0 がない");
                            }
                        }

                        // in/out で変更
                        currentIndex += (zoomIn ? 1 : -1);
                        if (currentIndex < 0) {
                            currentIndex = 0;
                        }
                        if (currentIndex >= entryValues.length) {
                            currentIndex = entryValues.length - 1;
                        }

                        // 更新して保存
                        TPConfig.lineSpacing = entryValues[currentIndex];
                        // Saved before postUpdateSetting for the same reason as font size, because
                        // that method reloads TPConfig.
                        TPConfig.save(getActivity());

                        // 設定更新（プレビュー）
                        postUpdateSetting();

                        // サマリを更新
                        pref.setSummary(getLineSpacingSummary());
                    }
                }
        );
    }

    /**
     * Returns true, so the framework accepts and stores the new value. The listener runs before
     * that store happens, so the refresh is posted to run 100 ms later on the current thread's
     * Handler instead of running immediately.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        DebugLog.logDebug("ConfigSubFragment_TimelineDisplaySettings.onPreferenceChange");

        // 少し遅らせて設定を反映する
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                postUpdateSetting();
            }
        }, 100);

        return true;
    }

    /**
     * Reloads TPConfig, passes its font size to FontSize.load, then redraws the preview. The
     * hosting activity must be a ConfigActivityBase, or the cast throws ClassCastException.
     */
    private void postUpdateSetting() {
        DebugLog.logDebug("ConfigSubFragment_TimelineDisplaySettings.postUpdateSetting");

        {
            // 設定再読み込み
            TPConfig.load(getActivity());

            FontSize.load(TPConfig.fontSizeList);
        }

        // プレビュー更新
        ConfigActivityBase activity = (ConfigActivityBase) getActivity();
        activity.updatePreviewUIForTimelineDisplaySettings();
    }
}
