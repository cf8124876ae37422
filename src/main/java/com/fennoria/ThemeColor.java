/*
 * Holds the app's current color palette in public static fields and fills them for one theme code.
 * load gets a cached Theme record through prepareTheme and copies its background, tab and bar
 * colors. It then sets text and accent colors from fixed per-code defaults and adjusts a few
 * colors by light/dark and API level. Last, it lets SharedPreferences entries keyed by name plus
 * theme code override most of these values. Theme records are built lazily and cached, and an
 * unknown code falls back to the Theme_Light record. The static fields keep whatever the most
 * recent load call set.
 */
package com.fennoria;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.util.SparseArray;

import jp.quasatro.util.DebugLog;

/**
 * 色情報を保持するクラス
 *
 */
public class ThemeColor {

    public static final int BG_COLOR_FOR_SELECTION = 0xff83D1ED;

    /**
     * Cache of Theme records keyed by theme code, filled only by prepareTheme, so each accepted
     * code's record is built at most once.
     */
    private static final SparseArray<Theme> themeMap = new SparseArray<Theme>();

    public static final int DEFAULT_BG_COLOR_FOR_WHITE = 0xFFFCFCFC;
    public static final int DEFAULT_BG_COLOR_FOR_BLACK = 0xFF303030;

    /**
     * Fixed color set for one theme code. The constructor accepts only Theme_Light, Theme_Black,
     * 100, 110, 120 and 200 and throws IllegalArgumentException for any other code, which
     * createTheme turns into null.
     */
    private static class Theme {
        public final int bgColor;
        public final int tabColor;
        public final int actionBarColor;
        public final int statusBarColor;
        public final boolean isLightTheme;

        public Theme(int theme) {

            switch (theme) {
                case android.R.style.Theme_Light:
                    isLightTheme = true;
                    // スマートフォン用デフォルトカラーテーマ
                    bgColor = DEFAULT_BG_COLOR_FOR_WHITE;    // default 全体背景色
                    tabColor = 0xFF33B5E5;
                    actionBarColor = 0xFFE6E6E6; // default アクションバー背景色
                    statusBarColor = 0xFF333333;
                    break;

                case android.R.style.Theme_Black:
                    isLightTheme = false;
                    // スマートフォン用デフォルトカラーテーマ
                    bgColor = DEFAULT_BG_COLOR_FOR_BLACK;    // default 全体背景色
                    tabColor = 0xFF33B5E5;
                    actionBarColor = 0xFF333333; // default アクションバー背景色
                    statusBarColor = 0xFF333333;
                    break;

                // The numeric codes are the ones themeStringToThemeCode returns: "Paris" is 100,
                // "Green" is 110, "Char" is 120 and "Sakura" is 200.
                case 100:
                    isLightTheme = false;
                    bgColor = 0xFF303030;
                    tabColor = 0xFF1F446A;
                    actionBarColor = 0xFF1F446A;
                    statusBarColor = 0xFF1F446A;
                    break;

                case 110:
                    isLightTheme = false;
                    bgColor = 0xFF263838;
                    tabColor = 0xFF1C908B;
                    actionBarColor = 0xFF1C908B;
                    statusBarColor = 0xFF1C908B;
                    break;

                case 120:
                    isLightTheme = false;
                    bgColor = 0xFF202020;
                    tabColor = 0xFF771818;
                    actionBarColor = 0xFFFF4444;
                    statusBarColor = 0xFFFF4444;
                    break;

                case 200:
                    isLightTheme = true;
                    bgColor = 0xFFFFF0F7;
                    tabColor = 0xFFE5A0BC;
                    actionBarColor = 0xFFFFD4D9;
                    statusBarColor = 0xFFFFD4D9;
                    break;

                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Working palette. The initial values hold only until load runs, and load assigns every one of
     * these fields.
     */
    public static int titleTextColor = 0xFF000000;
    public static int dateTextColor = 0xFF888888;
    public static int readTextColor = 0xFF888888;

    public static int bodyTextColor = 0xFF000000;
    public static int mentionTextColor = 0xFF009944;
    public static int mytweetTextColor = 0xFF009944;
    public static boolean customBg = false;

    public static int bgColor = Color.rgb(10, 12, 13)   ;
    public static int bgMentionColor = Color.rgb(10, 12, 13);
    public static int bgRtColor = Color.rgb(10, 12, 13);

    public static int listDividerColor = 0xFFCCCCCC;

    public static int urlColor = Color.rgb(36, 119, 179);

    public static int statusBarColor = 0xFF33B5E5;
    public static int actionBarColor = 0xFF33B5E5;
    public static int tabColor = 0xFF33B5E5;

    public static int mySelectDialogItemRightIconColor = 0xFF202020;
    public static int writeViewPreviewDialogTextColor = 0xFF202020;

    /**
     * Set to 256 for the light themes and Theme_Black and to -16 for codes 100, 110 and 120, then
     * possibly overridden by the int preference "bgGradDiffLevel" plus the code.
     */
    public static int bgGradDiffLevel = -16;

    /**
     * Stays null until load runs. load derives it from the final urlColor, so a stored urlColor
     * preference is reflected here too.
     */
    public static String urlColorCss;

    /**
     * 指定したテーマに応じて設定をロードする。
     *
     * @param activity Activity
     * @param theme テーマ
     */
    public static void load(Activity activity, int theme) {
        // prepareTheme never returns null, so these four fields are always set. The original code,
        // not the fallback, still goes to loadDefaultThemeColors and the preference keys. For
        // example, code 999 gets Theme_Light's bar colors, the default-branch text colors and keys
        // such as "titleTextColor999".
        Theme themeObject = prepareTheme(theme);
        bgColor = themeObject.bgColor;
        tabColor = themeObject.tabColor;
        statusBarColor = themeObject.statusBarColor;
        actionBarColor = themeObject.actionBarColor;

        // デフォルトテーマごとに色を読み込む
        loadDefaultThemeColors(theme);
        // デフォルトカラーの微調整
        if (themeObject.isLightTheme) {
            listDividerColor = Color.rgb(204, 204, 204);
            mySelectDialogItemRightIconColor = 0xFF303030;
        } else {
            listDividerColor = Color.rgb(51, 51, 51);
            // On dark themes, API level 10 and below keeps the dark icon color that light themes
            // use.
            if (Build.VERSION.SDK_INT <= 10) {
                mySelectDialogItemRightIconColor = 0xFF303030;
            } else {
                mySelectDialogItemRightIconColor = 0xFFA0A0A0;
            }
        }

        // プレビューダイアログのテキスト色
        if (themeObject.isLightTheme && Build.VERSION.SDK_INT > 10) {
            writeViewPreviewDialogTextColor = 0xFF202020;
        } else {
            writeViewPreviewDialogTextColor = Color.WHITE;
        }

        // プリファレンスから読込み
        final SharedPreferences sp = TPConfig.getSharedPreferences(activity);

        // 階調量
        bgGradDiffLevel = sp.getInt("bgGradDiffLevel" + theme, bgGradDiffLevel);

        // Each read passes the current field as its default, which is why loadDefaultThemeColors
        // must run first. A missing, non-string or unparsable entry therefore leaves the theme
        // default in place, e.g. key "titleTextColor100" falling back to 0xFFDECFA6.
        titleTextColor = getColorFromSettings(sp, "titleTextColor" + theme, titleTextColor);
        dateTextColor = getColorFromSettings(sp, "dateTextColor" + theme, dateTextColor);
        bodyTextColor = getColorFromSettings(sp, "bodyTextColor" + theme, bodyTextColor);
        mentionTextColor = getColorFromSettings(sp, "mentionTextColor" + theme, mentionTextColor);
        mytweetTextColor = getColorFromSettings(sp, "mytweetTextColor" + theme, mytweetTextColor);
        readTextColor = getColorFromSettings(sp, "readTextColor" + theme, readTextColor);
        urlColor = getColorFromSettings(sp, "urlColor" + theme, urlColor);

        // This can replace the background that was just copied from the Theme record.
        bgColor = getColorFromSettings(sp, "bgColor" + theme, bgColor);
        bgMentionColor = getColorFromSettings(sp, "bgMentionColor" + theme, bgMentionColor);
        bgRtColor = getColorFromSettings(sp, "bgRtColor" + theme, bgRtColor);

        tabColor = getColorFromSettings(sp, "tabColor" + theme, tabColor);
        actionBarColor = getColorFromSettings(sp, "actionBarColor" + theme, actionBarColor);
        statusBarColor = getColorFromSettings(sp, "statusBarColor" + theme, statusBarColor);

        // Defaults to true when the key is absent, not to the field's initial false.
        customBg = sp.getBoolean("customBg" + theme, true);

        //========================================================================
        // WebViewスタイル用のcss色情報
        //========================================================================
        urlColorCss = color2text(urlColor);
    }

    /**
     * Sets text, accent, gradient and secondary background colors for a code. The default branch
     * serves Theme_Light and any code no case matches.
     */
    private static void loadDefaultThemeColors(int theme) {
        switch (theme) {
            case 100:
                // いちご・パリ
                bgGradDiffLevel = -16;
                bgMentionColor = 0xFF343440;
                bgRtColor = 0xFF343440;
                titleTextColor = 0xFFDECFA6;
                dateTextColor = 0xFF14A589;
                bodyTextColor = 0xFFDECFA6;
                mentionTextColor = 0xFFF94B06;
                mytweetTextColor = 0xFFF94B06;
                readTextColor = 0xFFBAAE8C;
                urlColor = 0xFF14A589;
                break;

            case 110:
                // きわどいスーパーグリーン
                bgGradDiffLevel = -16;
                bgMentionColor = 0xFF263838;
                bgRtColor = 0xFF263838;
                titleTextColor = 0xFF177975;
                dateTextColor = 0xFFB9B9B9;
                bodyTextColor = 0xFFDFDFDF;
                mentionTextColor = 0xFF7BB026;
                mytweetTextColor = 0xFF7BB026;
                readTextColor = 0xFFE3E3E3;
                urlColor = 0xFF419190;
                break;

            case 120:
                bgGradDiffLevel = -16;
                bgMentionColor = 0xFF202020;
                bgRtColor = 0xFF202020;
                titleTextColor = 0xFFA0A0A0;
                dateTextColor = 0xFFA0A0A0;
                bodyTextColor = 0xFFFFFFFF;
                mentionTextColor = 0xFFFF4444;
                mytweetTextColor = 0xFFFF4444;
                readTextColor = 0xFFA0A0A0;
                urlColor = 0xFFF2AAB2;
                break;

            case 200:
                // 暖色系・ピンク桃
                bgGradDiffLevel = 256;
                bgMentionColor = 0xFFFFF8F8;
                bgRtColor = 0xFFF0F0FF;
                titleTextColor = 0xFF66665E;
                dateTextColor = 0xFF9CA274;
                bodyTextColor = 0xFF944855;
                mentionTextColor = 0xFFF27318;
                mytweetTextColor = 0xFFF27318;
                readTextColor = 0xFF9CA274;
                urlColor = 0xFF2477B3;
                break;

            case android.R.style.Theme_Black:
                // ブラック
                bgGradDiffLevel = 256;
                bgMentionColor = 0xFF343440;
                bgRtColor = 0xFF343440;
                titleTextColor = 0xFFFFFFFF;
                dateTextColor = 0xFFA0A0A0;
                bodyTextColor = 0xFFFFFFFF;
                mentionTextColor = 0xFF9bc88c;
                mytweetTextColor = 0xFF9bc88c;
                readTextColor = 0xFFB0B0B0;
                urlColor = 0xFF4187AA;
                break;

            default:
                // 白銀
                bgGradDiffLevel = 256;
                bgMentionColor = 0xFFF8F0F0;
                bgRtColor = 0xFFF0F0FF;

                titleTextColor = 0xFF000000;
                dateTextColor = 0xFF888888;
                bodyTextColor = 0xFF000000;
                mentionTextColor = 0xFF009944;
                mytweetTextColor = 0xFF009944;
                readTextColor = Color.rgb(80, 80, 80);
                urlColor = Color.rgb(36, 119, 179);
                break;
        }
    }

    //============================================================================================
    // プリファレンスからの色読み込み
    //============================================================================================
    public static int getColorFromSettings(SharedPreferences sp, String name, int defaultValue) {
        // #RRGGBB 形式の文字列が保存されていれば色に変換し、なければ初期値を返す
        int color = defaultValue;

        try {
            // getString throws ClassCastException when the key holds a non-string value, and that
            // case is caught below.
            String value = sp.getString(name, null);

            if (null != value) {
                // Color.parseColor accepts "#RRGGBB" and "#AARRGGBB"; for example, "#944855"
                // yields 0xFF944855. Any failure is logged, and the default is returned unchanged.
                color = Color.parseColor(value);
            }
        } catch (IllegalArgumentException e) {
            // #付けなかった場合や数桁の場合に発生
            DebugLog.logErrorWithException(e);
        } catch (ClassCastException e) {
            // 文字列以外で保存されている場合に発生
            DebugLog.logErrorWithException(e);
        }

        return color;
    }

    /**
     * Converts the constructor's rejection of an unknown code into a null result for prepareTheme.
     */
    private static Theme createTheme(int theme) {
        Theme themeObject = null;
        try {
            themeObject = new Theme(theme);
        } catch (IllegalArgumentException ignored) {
        }

        return themeObject;
    }

    /**
     * Matching is exact and case-sensitive. Any unmatched name, such as "light", maps to
     * Theme_Light, and a null argument throws NullPointerException from equals.
     */
    public static int themeStringToThemeCode(String theme) {
        if (theme.equals("Light")) {
            return android.R.style.Theme_Light;
        } else if (theme.equals("Paris")) {
            return 100;
        } else if (theme.equals("Green")) {
            return 110;
        } else if (theme.equals("Char")) {
            return 120;
        } else if (theme.equals("Sakura")) {
            return 200;
        } else if (theme.equals("Black")) {
            return android.R.style.Theme_Black;
        }

        return android.R.style.Theme_Light;
    }

    /**
     * Loops at most twice. The first pass tries the requested code, and if it is unknown, the
     * second pass uses Theme_Light, which the constructor always accepts. Rejected codes are never
     * cached. For example, 999 misses the cache, createTheme returns null, and the next pass
     * returns the cached or newly built Theme_Light record.
     */
    private static Theme prepareTheme(int theme) {
        while (true) {
            Theme themeObject = themeMap.get(theme);
            if (themeObject != null) {
                return themeObject;
            }

            themeObject = createTheme(theme);
            if (themeObject != null) {
                themeMap.put(theme, themeObject);
                return themeObject;
            }

            // theme に失敗したらデフォルトの theme をテストする
            theme = android.R.style.Theme_Light;
        }
    }

    /**
     * Reads a theme's colors without loading it into the static fields. Like the other accessors,
     * it falls back to the Theme_Light record for an unknown code.
     */
    public static int getBackgroundColorForTheme(int theme) {
        Theme themeObject = prepareTheme(theme);
        return themeObject.bgColor;
    }

    public static int getActionBarColorForTheme(int theme) {
        Theme themeObject = prepareTheme(theme);
        return themeObject.actionBarColor;
    }

    public static int getTabColorForTheme(int theme) {
        Theme themeObject = prepareTheme(theme);
        return themeObject.tabColor;
    }

    public static boolean isLightTheme(int theme) {
        Theme themeObject = prepareTheme(theme);
        return themeObject.isLightTheme;
    }

    /**
     * Drops the alpha byte and keeps the red, green and blue bytes. For example, 0xFF2477B3 gives
     * rr=0x24, gg=0x77 and bb=0xB3.
     */
    public static String color2text(int color) {
        int rr = (color & 0x00FF0000) >> 16;
        int gg = (color & 0x0000FF00) >> 8;
        int bb = (color & 0x000000FF);

        // %02x pads each byte to two lowercase hex digits, so the example gives "#2477b3", and
        // 0xFF000000 gives "#000000".
        return String.format("#%02x%02x%02x", rr, gg, bb);
    }
}
