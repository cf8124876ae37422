package com.fennoria;

import android.content.Intent;

/**
 * Constant tables shared by the settings screens. Each array pairs by index with the resource array
 * or list named beside it.
 */
public final class C {

    /** Cached files in the app's storage folders that the cache cleaners may delete. */
    public static final String[] AUTO_CACHE_DELETE_FILE_PREFIXES = {"icon_", "edit.", "upload_temp_image"};

    /** Values of the "GalleryAction" pref, in the order of R.array.config_gallery_actions. */
    public static final String[] PREF_GALLERY_ACTIONS = {Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT};

    /** Values of the "locale" pref, in the order of R.array.config_locale_names; "" is the system default. */
    public static final String[] PREF_LOCALE_VALUES = {"", "ja_JP", "en_US"};

    /** Values of the "Theme" pref, as ThemeColor.themeStringToThemeCode reads them. */
    public static final String[] PREF_THEME_ENTRIES = {"Light", "Paris", "Green", "Char", "Sakura", "Black"};

    /** In the order of R.array.color_names, the same colours as LabelColor.colorInfos. */
    public static final int[] SELECTABLE_COLORS = {
            0xFFE60011, 0xFFF27318, 0xFFFDCE10, 0xFF7BB026, 0xFF009944, 0xFF1AB0D6,
            0xFF1478FF, 0xFF9644CE, 0xFFF2AAB2, 0xFFE60058, 0xFFFFFFFF, 0xFFA0A0A0,
            0xFF000000, 0xFF202020, 0xFFCDDC39, 0xFF3F51B5, 0xFFFF5722, 0xFF795548,
    };

    /** Background gradation levels (ThemeColor.bgGradDiffLevel); 256 means none. */
    public static final int[] SELECTABLE_GRAD_DIFF_LEVELS = {256, 48, 32, 16, -16, -32, -48};
    public static final String[] SELECTABLE_GRAD_COLOR_NAMES = {
            "None", "Lighter 3", "Lighter 2", "Lighter 1", "Darker 1", "Darker 2", "Darker 3"};
}
