/*
 * Applies a shared design link to the theme and colour preferences, then restarts the activity.
 * showImportDesignConfirm(Status) looks for a link in the tweet text by regex. Failing that, it
 * takes the first expanded URL entity under the share-site prefix. It hands the link to the String
 * overload, which asks before calling doImportDesign. doImportDesign picks a theme from the link's
 * host, or from its theme parameter for share-site links, saves it and reloads TPConfig. It then
 * writes background, gradient and text colours under keys suffixed with the now-current theme
 * value, commits, and relaunches the activity.
 */
package com.fennoria.usecase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fennoria.C;
import com.fennoria.R;
import com.fennoria.TPConfig;

import java.util.HashMap;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.TextUtil;

import twitter4j.Status;
import twitter4j.URLEntity;

public class ImportDesignUseCase {

    private Activity mActivity;

    public ImportDesignUseCase(Activity activity) {
        mActivity = activity;
    }

    /**
     * Accepts exactly six lowercase hex digits. For example, "ff8800" gives "#ff8800", while
     * "FF8800", "fff" and null all give null.
     */
    private String decodeDesignColorNumber(String number) {
        if (number != null && number.matches("^[0-9a-f]{6}$")) {
            return '#' + number;
        }
        return null;
    }

    /**
     * The preference is written only for a valid colour, so an absent or malformed parameter
     * leaves the existing value untouched.
     */
    private void putDesignColorFromParam(SharedPreferences.Editor editor, String number, String prefKeyName) {
        String colorString = decodeDesignColorNumber(number);
        if (colorString != null) {
            editor.putString(prefKeyName, colorString);
        }
    }

    @SuppressLint("CommitPrefEdits")
    protected void doImportDesign(String url) {
        String host = Uri.parse(url).getHost();
        HashMap<String, String> params = AndroidUtil.parseQueryParams(url);

        DebugLog.logDebug("doImportDesign[" + host + "][" + url + "]");
        for (String key : params.keySet()) {
            DebugLog.logDebug(" [" + key + "=" + params.get(key) + "]");
        }

        // A share-site link's host is the site itself, so the theme name is taken from its theme
        // query parameter instead.
        if (url.startsWith("http://design-share.example/d/")) {
            host = params.get("theme");
        }

        Activity activity = mActivity;

        // テーマ変更
        for (String entry : C.PREF_THEME_ENTRIES) {
            // The match is exact and case-sensitive. If nothing matches, including a null host,
            // the theme is left as it was and the settings below apply to the current theme.
            if (entry.equals(host)) {
                // 対応しているテーマなので適用する
                SharedPreferences.Editor preferences = TPConfig.getSharedPreferences(activity).edit();
                // The commit and reload come before TPConfig.theme is read below. Without them,
                // the colours would be stored under the previous theme's keys.
                preferences.putString("Theme", host);
                preferences.commit();
                TPConfig.load(activity);

                break;
            }
        }

        // 背景色設定
        int theme = TPConfig.theme;
        SharedPreferences.Editor preferences = TPConfig.getSharedPreferences(activity).edit();

        String bgParam = params.get("bg");
        if (bgParam != null) {
            // bg=0 only turns the custom background off and leaves the stored colours. Any other
            // value turns it on. A non-colour value such as "1" enables it without changing
            // bgColor. The mention and retweet backgrounds are read only in this branch.
            if (bgParam.equals("0")) {
                preferences.putBoolean("customBg" + theme, false);
            } else {
                preferences.putBoolean("customBg" + theme, true);
                putDesignColorFromParam(preferences, bgParam, "bgColor" + theme);

                putDesignColorFromParam(preferences, params.get("mentionbg"), "bgMentionColor" + theme);
                putDesignColorFromParam(preferences, params.get("rtbg"), "bgRtColor" + theme);
            }
        }

        // g(rad)=16進数のグラデーション差分
        String gradDef;
        // "g" wins over "grad" whenever the key is present, even if its value is empty.
        if (params.containsKey("g")) {
            gradDef = params.get("g");
        } else {
            gradDef = params.get("grad");
        }
        if (gradDef != null) {
            // データちぇっく
            int gradLevel;
            try {
                // The value is parsed as hex, so "1a" gives 26 and "-ff" gives -255. "100" gives
                // 256, which is out of range, so the key is removed instead.
                gradLevel = Integer.parseInt(gradDef, 16);
            } catch (NumberFormatException e) {
                // 不正な値は範囲外として扱う
                gradLevel = Integer.MAX_VALUE;
            }
            if (-255 <= gradLevel && gradLevel <= 255) {
                preferences.putInt("bgGradDiffLevel" + theme, gradLevel);
            } else {
                preferences.remove("bgGradDiffLevel" + theme);
            }
        } else {
            // 削除
            preferences.remove("bgGradDiffLevel" + theme);
        }

        // Long and short names write the same key, and the later call wins when both are valid. So
        // "t" overrides "title", and for mention colour "r" overrides "reply", which overrides
        // "mention".
        putDesignColorFromParam(preferences, params.get("title"), "titleTextColor" + theme);
        putDesignColorFromParam(preferences, params.get("t"), "titleTextColor" + theme);

        putDesignColorFromParam(preferences, params.get("date"), "dateTextColor" + theme);
        putDesignColorFromParam(preferences, params.get("d"), "dateTextColor" + theme);

        putDesignColorFromParam(preferences, params.get("body"), "bodyTextColor" + theme);
        putDesignColorFromParam(preferences, params.get("b"), "bodyTextColor" + theme);

        putDesignColorFromParam(preferences, params.get("mention"), "mentionTextColor" + theme);
        putDesignColorFromParam(preferences, params.get("reply"), "mentionTextColor" + theme);
        putDesignColorFromParam(preferences, params.get("r"), "mentionTextColor" + theme);

        putDesignColorFromParam(preferences, params.get("mytweet"), "mytweetTextColor" + theme);
        putDesignColorFromParam(preferences, params.get("my"), "mytweetTextColor" + theme);
        putDesignColorFromParam(preferences, params.get("m"), "mytweetTextColor" + theme);

        putDesignColorFromParam(preferences, params.get("read"), "readTextColor" + theme);
        putDesignColorFromParam(preferences, params.get("re"), "readTextColor" + theme);

        putDesignColorFromParam(preferences, params.get("url"), "urlColor" + theme);
        putDesignColorFromParam(preferences, params.get("u"), "urlColor" + theme);

        // タブ背景色
        putDesignColorFromParam(preferences, params.get("tab"), "tabColor" + theme);

        // アクションバー色
        putDesignColorFromParam(preferences, params.get("actionbar"), "actionBarColor" + theme);

        // ステータスバー色
        putDesignColorFromParam(preferences, params.get("statusbar"), "statusBarColor" + theme);

        // commit writes synchronously, so the values are stored before the activity is relaunched
        // below.
        preferences.commit();

        // app restart
        Intent intent = new Intent();
        // Starting a new instance of the same activity class and finishing this one makes the new
        // theme and colours take effect.
        intent.setClass(activity, activity.getClass());
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    public void showImportDesignConfirm(final String finalUrl) {
        DebugLog.logDebug("showImportDesignConfirm: url[" + finalUrl + "]");

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(mActivity);
        builder.setMessage(R.string.import_confirm_message).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int which) {
                doImportDesign(finalUrl);
            }
        }).setNegativeButton(R.string.common_cancel, null);
        builder.show();
    }

    public void showImportDesignConfirm(Status status) {
        // インポート
        String url = TextUtil.findFirstGroup("(twitpane://\\S+)", status.getText(), null);
        if (url == null) {
            URLEntity[] urls = status.getURLEntities();
        // Only the first entity under the share-site prefix is used; the labelled break stops the
        // scan there.
        L: for (URLEntity u : urls) {
                String expandedUrl = u.getExpandedURL();

                if (expandedUrl.startsWith("http://design-share.example/d/")) {
                    // 期待しているインポートURL
                    url = expandedUrl;
                    break L;
                }
            }
            // If neither source yields a link, the method logs and returns without showing any
            // dialog.
            if (url == null) {
                // 期待しているインポートURLがない
                DebugLog.logError("showImportDesignConfirm: url not found");
                return;
            }
        }

        showImportDesignConfirm(url);
    }

}
