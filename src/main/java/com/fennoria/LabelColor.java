/*
 * Keeps user color labels in static memory. Each of the 18 ColorInfo entries pairs a label id from
 * 1 to 18 with a display color and the set of user ids carrying that label. load fills the colors
 * and id sets from shared preferences once per process unless forced, and save writes only the id
 * sets back. setUserColor and remove edit the sets in between. Before load, lookups see empty sets
 * and find no label.
 */
package com.fennoria;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.fennoria.util.JSONLongArrayTokener;
import com.fennoria.util.TPUtil;

import java.util.HashSet;

import jp.quasatro.util.DebugLog;

import org.json.JSONArray;

public class LabelColor {
    public static final int COLOR_ID_NONE = 0;

    /**
     * Set by load. A later load call without force does nothing while this is true.
     */
    public static boolean sLoaded = false;

    /**
     * One label. colorId is the preference key suffix, color is the active color and stays 0 until
     * load sets it, and users holds the labelled user ids.
     */
    public static class ColorInfo {
        private final int defaultColor;
        public final int colorId;
        public final int defaultLabelNameId;
        public int color;
        public final HashSet<Long> users = new HashSet<Long>();

        public ColorInfo(int colorId, int defaultColor, int defaultLabelNameId) {
            this.defaultLabelNameId = defaultLabelNameId;
            this.colorId = colorId;
            this.defaultColor = defaultColor;
        }

        public int getColor() {
            return color;
        }

        public String getColorName(Context context, SharedPreferences pref) {
            // Falls back to the string resource when nothing is stored under LabelColorName plus
            // the id, for example LabelColorName3.
            return pref.getString("LabelColorName" + colorId, context.getString(defaultLabelNameId));
        }

        public int getDefaultColor() {
            return defaultColor;
        }
    }

    public static final ColorInfo[] colorInfos = {
            new ColorInfo(1, 0xFFE60011, R.string.color_name_red),
            new ColorInfo(2, 0xFFF27318, R.string.color_name_orange),
            new ColorInfo(3, 0xFFFDCE10, R.string.color_name_yellow),
            new ColorInfo(4, 0xFF7BB026, R.string.color_name_lightgreen),
            new ColorInfo(5, 0xFF009944, R.string.color_name_green),
            new ColorInfo(6, 0xFF1AB0D6, R.string.color_name_skyblue),
            new ColorInfo(7, 0xFF1478FF, R.string.color_name_blue),
            new ColorInfo(8, 0xFF9644CE, R.string.color_name_purple),
            new ColorInfo(9, 0xFFF2AAB2, R.string.color_name_pink),
            new ColorInfo(10, 0xFFE60058, R.string.color_name_deeppink),
            new ColorInfo(11, 0xFFFFFFFF, R.string.color_name_white1),
            new ColorInfo(12, 0xFFA0A0A0, R.string.color_name_white2),
            new ColorInfo(13, 0xFF000001, R.string.color_name_black1),
            new ColorInfo(14, 0xFF202020, R.string.color_name_black2),
            new ColorInfo(15, 0xFFCDDC39, R.string.color_name_lime),
            new ColorInfo(16, 0xFF3F51B5, R.string.color_name_indigo),
            new ColorInfo(17, 0xFFFF5722, R.string.color_name_deeporange),
            new ColorInfo(18, 0xFF795548, R.string.color_name_brown),
    };

    public static int getUserColor(long userId) {
        // Scans in array order, so if loaded data puts one id in several sets, the earliest entry
        // wins. 0xFF000000 means no label.
        for (ColorInfo info : colorInfos) {
            if (info.users.contains(userId)) {
                return info.getColor();
            }
        }
        return 0xFF000000;
    }

    public static int getUserColorOrDefaultMenuColor(long userId) {
        final int color = getUserColor(userId);
        // Maps the no-label value to 0xFF909090. A labelled user keeps the label color.
        return color == 0xFF000000 ? 0xFF909090 : color;
    }

    public static int getUserColorOrDefaultMenuColor(long userId, int defaultColor) {
        final int color = getUserColor(userId);
        return color == 0xFF000000 ? defaultColor : color;
    }

    public static boolean load(Context context, boolean force) {
        if ((!sLoaded) || force) {
            long start = System.currentTimeMillis();
            int count = 0;
            // Config から読み込む
            final SharedPreferences pref = TPConfig.getSharedPreferences(context);

            for (ColorInfo info : colorInfos) {
                // count is the total number of ids read for all labels and is used only in the log
                // line.
                count += loadColor(pref, info.colorId, info.users);

                // カラーが取得できなかった場合はデフォルトカラーにする
                {
                    // A color stored under CustomLabelColor plus the id overrides the default. For
                    // id 1 with nothing stored, the color stays 0xFFE60011.
                    info.color = pref.getInt("CustomLabelColor" + info.colorId, info.defaultColor);
                }
            }
            DebugLog.logDebugElapsed("LabelColor.load: load prefs. [{elapsed}ms], count=[" + count + "]", start);
            sLoaded = true;
        } else {
            DebugLog.logDebug("LabelColor.load: already loaded.");
        }
        return true;
    }

    private static int loadColor(SharedPreferences pref, int colorIdx, HashSet<Long> userIds) {
        final long defaultValue = -1;
        // Clearing first means a forced load replaces in-memory changes that were not saved.
        userIds.clear();
        int counter = 0;
        String serializedColorLabels = pref.getString("LabelColor" + colorIdx, null);

        if (serializedColorLabels != null) {
            try {
                JSONLongArrayTokener tokener = new JSONLongArrayTokener(serializedColorLabels);
                long id;
                // Reads ids until the tokener yields -1. That value ends the list and is not
                // added.
                while ((id = tokener.nextLong()) != defaultValue) {
                    userIds.add(id);
                }
                return userIds.size();
            } catch (Exception e) {
                // On a parse error, ids added before it stay in the set and the method returns 0.
                DebugLog.logErrorWithException(e);
            }
        }
        return counter;
    }

    public static void remove(long userId) {
        for (ColorInfo info : colorInfos) {
            info.users.remove(userId);
        }
    }

    /**
     * カラーラベル設定をSharedPreferenceに保存する
     */
    @SuppressLint("CommitPrefEdits")
    public static boolean save(Context context) {
        // Config に保存する
        final SharedPreferences pref = TPConfig.getSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();

        for (ColorInfo info : colorInfos) {
            // Each set is written as a JSON array string such as [12,34]. Colors and names are not
            // written here.
            saveColor(editor, info.colorId, info.users);
        }

        TPUtil.doSharedPreferencesEditorApplyOrCommit(editor);

        return true;
    }

    private static void saveColor(SharedPreferences.Editor editor, int colorIdx, HashSet<Long> id_set) {
        JSONArray ja = new JSONArray(id_set);
        editor.putString("LabelColor" + colorIdx, ja.toString());
    }

    public static void setUserColor(long userId, int colorId) {

        // 一旦全て削除する
        remove(userId);

        // 該当するカラーに追加する
        for (ColorInfo info : colorInfos) {
            if (colorId == info.colorId) {
                // Through this method a user ends up in at most one set. A colorId with no entry,
                // such as COLOR_ID_NONE, leaves the user with no label after the removal.
                info.users.add(userId);
                return;
            }
        }
    }
}
