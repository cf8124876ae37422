/*
 * Builds a screen for editing the colors of the current theme, with a live preview of sample
 * timeline rows. Each color button, the custom-background checkbox and the gradation dialog commit
 * one preference keyed by the setting name plus TPConfig.theme. After each commit the code runs
 * the same sequence: ThemeColor.load, then setupButtons to relabel everything, then
 * doReflectSettingsToView to rebuild the preview adapter. Changing the theme spinner instead
 * stores "Theme" and asks ConfigActivity to restart the fragment. An options popup can reset every
 * color or capture the screen and open the compose screen with a parameter string describing the
 * design.
 */
package com.fennoria.ui.config;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.fennoria.C;
import com.fennoria.FontSize;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.ui.MyImageGetterForRowAdapter;
import com.fennoria.ui.adapter.MyRowAdapterForTimeline;
import com.fennoria.ui.adapter.MyRowAdapterUtil;
import com.fennoria.ui.compose.TweetComposeActivity;
import com.fennoria.ui.fragments.data.ListData;
import com.fennoria.ui.fragments.data.StatusListData;
import com.fennoria.util.ColorSelectUtil;
import com.fennoria.util.TPUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.IoUtil;
import jp.quasatro.util.ImageLoader;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.Status;
import twitter4j.TwitterObjectFactory;

public class ThemeConfigFragment extends Fragment {

    /**
     * Sample statuses for the preview, filled once by setupPreviewList; every adapter built by
     * doReflectSettingsToView wraps this same list, so rebuilding the adapter keeps the rows.
     */
    private LinkedList<ListData> mStatusList = new LinkedList<>();
    /**
     * Replaced by a new adapter on every doReflectSettingsToView call; setupPreviewList calls
     * notifyDataSetChanged on whichever instance is current after it adds the statuses.
     */
    private MyRowAdapterForTimeline mAdapter;

    /**
     * カラーボタンクリック時処理
     */
    final View.OnClickListener onColorButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the color now in effect for the tapped button, together with the label for the
            // selection menu, so the menu can show the current value.
            int currentColor;
            int labelResId;

            switch (v.getId()) {
                case R.id.bg_button:
                    currentColor = ThemeColor.bgColor;
                    labelResId = R.string.theme_change_bg;
                    break;

                case R.id.bg_mention_button:
                    currentColor = ThemeColor.bgMentionColor;
                    labelResId = R.string.theme_bg_reply_for_me;
                    break;

                case R.id.bg_rt_button:
                    currentColor = ThemeColor.bgRtColor;
                    labelResId = R.string.theme_bg_rt;
                    break;

                case R.id.title_button:
                    currentColor = ThemeColor.titleTextColor;
                    labelResId = R.string.theme_title;
                    break;

                case R.id.date_button:
                    currentColor = ThemeColor.dateTextColor;
                    labelResId = R.string.theme_date_rt;
                    break;

                case R.id.body_button:
                    currentColor = ThemeColor.bodyTextColor;
                    labelResId = R.string.theme_body;
                    break;

                case R.id.mention_button:
                    currentColor = ThemeColor.mentionTextColor;
                    labelResId = R.string.theme_body_reply_for_me;
                    break;

                case R.id.mytweet_button:
                    currentColor = ThemeColor.mytweetTextColor;  // ステータスの文字色（自分のツイート用）
                    labelResId = R.string.theme_body_my_tweet;
                    break;

                case R.id.read_button:
                    currentColor = ThemeColor.readTextColor;  // ステータスの文字色（既読用）
                    labelResId = R.string.theme_body_read;
                    break;

                case R.id.url_button:
                    currentColor = ThemeColor.urlColor;
                    labelResId = R.string.theme_name_url_hashtag;
                    break;

                case R.id.tab_button:
                    currentColor = ThemeColor.tabColor;
                    labelResId = R.string.theme_tab;
                    break;

                case R.id.actionbar_button:
                    currentColor = ThemeColor.actionBarColor;
                    labelResId = R.string.theme_actionbar;
                    break;

                case R.id.statusbar_button:
                    currentColor = ThemeColor.statusBarColor;
                    labelResId = R.string.theme_statusbar;
                    break;

                // Any view id not listed here only logs and shows no menu, so a new color button
                // needs a case here and one in getColorPreferenceKeyFromButtonId.
                default:
                    DebugLog.logError("id不明 : " + v.getId());
                    return;
            }

            showColorSelectMenu(v, currentColor, labelResId);
        }
    };

    /**
     * カラーボタンのロングクリック時処理
     */
    final View.OnLongClickListener onColorButtonLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // 個別に戻す
            showRestoreDefaultConfirmDialog(v.getId());
            // Returning true consumes the long press, so the ordinary click listener does not also
            // open the color menu.
            return true;
        }
    };

    /**
     * Maps a color button id to its preference key by appending the current theme value, e.g.
     * bg_button with theme 1 gives "bgColor1", so each theme keeps its own colors. An id not
     * listed falls through every case and yields null.
     */
    private String getColorPreferenceKeyFromButtonId(int id) {
        String key = null;
        int currentTheme = TPConfig.theme;

        switch (id) {
            case R.id.bg_button:
                key = "bgColor" + currentTheme;
                break;

            case R.id.bg_mention_button:
                key = "bgMentionColor" + currentTheme;
                break;

            case R.id.bg_rt_button:
                key = "bgRtColor" + currentTheme;
                break;

            case R.id.title_button:
                key = "titleTextColor" + currentTheme;
                break;

            case R.id.date_button:
                key = "dateTextColor" + currentTheme;
                break;

            case R.id.body_button:
                key = "bodyTextColor" + currentTheme;
                break;

            case R.id.mention_button:
                key = "mentionTextColor" + currentTheme;
                break;

            case R.id.mytweet_button:
                key = "mytweetTextColor" + currentTheme;
                break;

            case R.id.read_button:
                key = "readTextColor" + currentTheme;
                break;

            case R.id.url_button:
                key = "urlColor" + currentTheme;
                break;

            case R.id.tab_button:
                key = "tabColor" + currentTheme;
                break;

            case R.id.actionbar_button:
                key = "actionBarColor" + currentTheme;
                break;

            case R.id.statusbar_button:
                key = "statusBarColor" + currentTheme;
                break;
        }
        return key;
    }

    /**
     * 色選択メニューを表示する。
     */
    protected void showColorSelectMenu(final View anchor, int currentColor, int labelResId) {
        // The chosen color reaches selectColor together with the anchor view, whose id is later
        // used to pick the preference key.
        ColorSelectUtil.showColorSelectMenu(getActivity(), currentColor, labelResId, new ColorSelectUtil.OnColorSelectedListener() {
            public void onColorSelected(int selectedColor) {
                selectColor(anchor, selectedColor);
            }
        });
    }

    /**
     * Saves the chosen color as text under the key for the anchor button, then reloads ThemeColor
     * before relabeling the buttons and rebuilding the preview, since both read the static
     * ThemeColor fields. If no preferences object is returned, nothing is saved or redrawn.
     */
    private void selectColor(View anchor, int selectedColor) {
        String key = getColorPreferenceKeyFromButtonId(anchor.getId());
        SharedPreferences pref = TPConfig.getSharedPreferences(getActivity());
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, ThemeColor.color2text(selectedColor));
            editor.commit();

            // テーマカラーを再読み込み
            ThemeColor.load(getActivity(), TPConfig.theme);

            // ボタン全書き換え
            setupButtons(getView());

            // プレビューに反映
            doReflectSettingsToView(getView());
        }
    }

    /**
     * Loads application config and the current theme's colors before super.onCreate, so ThemeColor
     * is filled by the time onCreateView builds the buttons and the preview.
     */
    public void onCreate(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();
        TPUtil.myInitApplicationConfigForAllView(activity);
        ThemeColor.load(activity, TPConfig.theme);
        TPUtil.mySetTheme(activity);

        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logDebug("ThemeConfigFragment.onCreateView");

        View view = inflater.inflate(R.layout.fragment_theme_config, container, false);

        // Order matters: setupButtons reads the colors loaded in onCreate, and setupPreviewList
        // both creates the first adapter and then adds the sample statuses to it.
        setupToolbar(view);
        setupSpinners(view);
        setupButtons(view);
        setupPreviewList(view);

        return view;
    }

    /**
     * Each call replaces mAdapter with a new adapter over the same mStatusList and sets it on the
     * list, so every preview row is bound again with the colors ThemeColor holds now.
     */
    private void doReflectSettingsToView(View rootView) {
        // プレビュー反映
        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.preview_list);

        MyRowAdapterForTimeline.Config config = new MyRowAdapterForTimeline.Config();
        config.onRowClickListener = null;
        config.myUserId = 1565770557;
        config.disableMute = false;
        mAdapter = new MyRowAdapterForTimeline(getActivity(), null, -1, mStatusList, config);
        config.mImageGetter = new MyImageGetterForRowAdapter(getActivity(), mAdapter);  // 生成された rowAdapter を使うので最後に設定

        TPUtil.setupRecyclerView(listView, getActivity());
        listView.setAdapter(mAdapter);
    }

    /**
     * Fills the theme spinner from C.PREF_THEME_ENTRIES and moves it to the saved theme. Selecting
     * another entry saves it as the "Theme" string and restarts this fragment through
     * ConfigActivity.
     */
    private void setupSpinners(View rootView) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (String text : C.PREF_THEME_ENTRIES) {
            adapter.add(text);
        }

        final Spinner spinnerTheme = (Spinner) rootView.findViewById(R.id.theme_spinner);
        spinnerTheme.setAdapter(adapter);
        spinnerTheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Starts true so the first onItemSelected callback, which the spinner delivers while
            // it is first set up, is skipped and does not save or restart.
            private boolean mInitializingSpinners = true;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mInitializingSpinners) {
                    // 最初の生成時は不要なので忘れる
                    DebugLog.logDebug("skip by initializing");
                    mInitializingSpinners = false;
                } else {
                    SharedPreferences pref = TPConfig.getSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = pref.edit();
                    // Stores the entry text, not its index, which is also how the saved value is
                    // matched back to a position below.
                    editor.putString("Theme", C.PREF_THEME_ENTRIES[position]);
                    editor.commit();


                    // アプリ再コンフィグを実行
                    ((ConfigActivity) getActivity()).restartThemeConfigFragment();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // 設定に従ってスピナー位置を調整
        SharedPreferences prefs = TPConfig.getSharedPreferences(getActivity());
        // With no saved theme the default "Light" is looked up; a saved value that matches no
        // entry leaves the spinner at its first item.
        String themeVal = prefs.getString("Theme", "Light");
        for (int i = 0; i < C.PREF_THEME_ENTRIES.length; i++) {
            if (C.PREF_THEME_ENTRIES[i].equals(themeVal)) {
                spinnerTheme.setSelection(i);
                break;
            }
        }

    }

    private void setupPreviewList(View rootView) {
        // Runs before the statuses are added, so mAdapter exists when notifyDataSetChanged is
        // called at the end of this method.
        doReflectSettingsToView(rootView);

        // ステータス追加
        try {
            // Each raw resource is read as a JSON string and parsed by Twitter4J into a Status.
            // Any failure is logged and stops the loading, so statuses added before it stay in the
            // list.
            Resources res = getResources();
            Status status =
                    TwitterObjectFactory.createStatus(IoUtil.readAsString(res.openRawResource(R.raw.sample_status1_mention)));
            mStatusList.add(new StatusListData(status));
            status =
                    TwitterObjectFactory.createStatus(IoUtil.readAsString(res.openRawResource(R.raw.sample_status2_fennoria_with_rt)));
            mStatusList.add(new StatusListData(status));
            status =
                    TwitterObjectFactory.createStatus(IoUtil.readAsString(res.openRawResource(R.raw.sample_status3_hashtag)));
            mStatusList.add(new StatusListData(status));
            status =
                    TwitterObjectFactory.createStatus(IoUtil.readAsString(res.openRawResource(R.raw.sample_status4_image)));
            mStatusList.add(new StatusListData(status));

            // アダプターにステータスリストの更新を通知する
            mAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }
    }

    /**
     * Sizes the toolbar from the configured height in dip, picks a light or dark overflow icon,
     * and wires the overflow and OK buttons.
     */
    private void setupToolbar(View rootView) {
        // ツールバーを設定に従って伸ばす
        {
            LinearLayout toolbar = (LinearLayout) rootView.findViewById(R.id.toolbar);
            ViewGroup.LayoutParams layoutParams = toolbar.getLayoutParams();
            // TPConfig.toolbarHeight is taken as dip and converted to pixels for this device's
            // density.
            layoutParams.height = AndroidUtil.dipToPixelsInt(getActivity(), TPConfig.toolbarHeight);
            toolbar.setLayoutParams(layoutParams);
        }
        // テーマに応じたオーバーフローメニューアイコンを設定
        {
            ImageButton menuButton = (ImageButton) rootView.findViewById(R.id.menu_button);
            // The same isLightTheme check also picks the OK text color, black on light themes and
            // white otherwise, so icon and text contrast with the background.
            menuButton.setImageResource(
                    ThemeColor.isLightTheme(TPConfig.theme)
                            ? R.drawable.ic_menu_moreoverflow_normal_holo_light
                            : R.drawable.ic_menu_moreoverflow_normal_holo_dark);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMyOptionsMenu(v);
                }
            });
        }
        // OKボタンを設定
        {
            Button okButton = (Button) rootView.findViewById(R.id.ok_button);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 設定画面から抜ける
                    doSaveAndFinish();
                }
            });
            okButton.setTextColor(
                    ThemeColor.isLightTheme(TPConfig.theme)
                            ? Color.BLACK
                            : Color.WHITE);
        }
    }

    /**
     * カラーボタンのセットアップ
     */
    private void setupColorButton(View rootView, int resId, int color) {

        // Labels a color button with its color text and marks it as default when no preference
        // under its key exists, e.g. a button for an unset key reads the color text followed by "
        // (" plus the default label and ")".
        Button colorButton = (Button) rootView.findViewById(resId);

        String colorText = ThemeColor.color2text(color);
        String key = getColorPreferenceKeyFromButtonId(resId);

        // 色表示テキストの設定
        colorButton.setText(
                TPConfig.getSharedPreferences(getActivity()).contains(key)
                        ? colorText
                        : colorText + " (" + getString(R.string.theme_default) + ")");

        // カラーアイコンの設定
        colorButton.setCompoundDrawablesWithIntrinsicBounds(
                MenuItemFactory.createIcon(
                        getActivity()
                        , iconfont.EntypoIcon.STOP
                        , 32
                        , color)
                , null, null, null);
        // The same two listeners serve every color button; they dispatch on the view id passed to
        // them.
        colorButton.setOnClickListener(onColorButtonClickListener);
        colorButton.setOnLongClickListener(onColorButtonLongClickListener);
    }

    /**
     * 各色設定ボタンの内部状態をセットアップする。
     */
    private void setupButtons(View rootView) {

        // タブサンプル
        TextView sampleTab = (TextView) rootView.findViewById(R.id.tab_preview);
        // The sample tab text is 2 sp larger than the list title size, and its background shows
        // the current tab color.
        sampleTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSize.listTitleSize + 2f);
        sampleTab.setBackgroundColor(ThemeColor.tabColor);

        String title = getString(R.string.theme_timeline);

        // アイコンを混ぜる
        SpannableStringBuilder ssb = new SpannableStringBuilder(" " + title + "  ");
        // The string is " " + title + "  ", so indices 1 to 1 + title.length() cover exactly the
        // title; for an 8-character title the white span runs from 1 up to 9 and leaves the
        // padding spaces uncolored.
        ssb.setSpan(new ForegroundColorSpan(Color.WHITE), 1, 1 + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TPUtil.setViewPagerIcon(getActivity(), ssb, iconfont.EntypoIcon.LIST);
        sampleTab.setText(ssb);

        // ActionBar の背景色を設定する
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The action bar and status bar of the hosting activity are recolored directly, so those
        // two settings are visible outside the preview list.
        bar.setBackgroundDrawable(new ColorDrawable(ThemeColor.actionBarColor));

        // StatusBar の背景色を設定する
        TPUtil.setStatusBarColor(getActivity().getWindow(), ThemeColor.statusBarColor);

        // 背景画像使用時の背景色をセットアップする
        final CheckBox check = (CheckBox) rootView.findViewById(R.id.custom_bg_check);
        // The checkbox stores its state per theme as "customBg" plus the theme value and then
        // reruns the same reload, relabel and preview sequence as a color change.
        check.setChecked(ThemeColor.customBg);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = TPConfig.getSharedPreferences(getActivity()).edit();
                editor.putBoolean("customBg" + TPConfig.theme, check.isChecked());
                editor.commit();

                // テーマカラーを再読み込み
                ThemeColor.load(getActivity(), TPConfig.theme);

                // ボタン全書き換え
                setupButtons(getView());

                // プレビューに反映
                doReflectSettingsToView(getView());
            }
        });

        // 背景色設定ボタンの設定
        setupColorButton(rootView, R.id.bg_button, ThemeColor.bgColor);
        setupColorButton(rootView, R.id.bg_mention_button, ThemeColor.bgMentionColor);
        setupColorButton(rootView, R.id.bg_rt_button, ThemeColor.bgRtColor);
        // The three background colors and the gradation controls are enabled only while a custom
        // background is on; their labels are disabled with them.
        rootView.findViewById(R.id.bg_button).setEnabled(ThemeColor.customBg);
        rootView.findViewById(R.id.bg_mention_text).setEnabled(ThemeColor.customBg);
        rootView.findViewById(R.id.bg_mention_button).setEnabled(ThemeColor.customBg);
        rootView.findViewById(R.id.bg_rt_text).setEnabled(ThemeColor.customBg);
        rootView.findViewById(R.id.bg_rt_button).setEnabled(ThemeColor.customBg);

        // 背景グラデーション色ボタン
        {
            rootView.findViewById(R.id.bggrad_text).setEnabled(ThemeColor.customBg);
            final Button button = (Button) rootView.findViewById(R.id.bggrad_button);
            button.setEnabled(ThemeColor.customBg);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showGradColorSelectMenu();
                }
            });

            // すべて大文字表示を取りやめる
            try {
                // Called by reflection so that a platform without setAllCaps only logs the
                // exception instead of failing the setup.
                Button.class.getMethod("setAllCaps", boolean.class).invoke(button, false);
            } catch (Exception e) {
                DebugLog.logErrorWithException(e);
            }

            // 設定済みの名前があれば明示的に表示する
            boolean foundColorName = false;
            // No break, so if several levels in C.SELECTABLE_GRAD_DIFF_LEVELS equal the current
            // level, the last matching name is the one shown.
            for (int i = 0; i < C.SELECTABLE_GRAD_DIFF_LEVELS.length; i++) {
                int color = C.SELECTABLE_GRAD_DIFF_LEVELS[i];
                if (ThemeColor.bgGradDiffLevel == color) {
                    // 色名を表示する
                    button.setText(C.SELECTABLE_GRAD_COLOR_NAMES[i]);
                    foundColorName = true;
                }
            }
            // Levels not in the named list are shown as text: 256 is shown as "None", any other
            // value as a signed two-digit hex magnitude, e.g. -16 gives "-10" and 5 gives "05".
            if (!foundColorName) {
                if (ThemeColor.bgGradDiffLevel == 256) {
                    button.setText("None");
                } else {
                    button.setText((ThemeColor.bgGradDiffLevel < 0 ? "-" : "") + String.format("%02x", Math.abs(ThemeColor.bgGradDiffLevel)));
                }
            }
        }

        // 文字色設定ボタンの設定
        setupColorButton(rootView, R.id.title_button, ThemeColor.titleTextColor);
        // Buttons are set up in the same order as the cases in the click listener; each reads its
        // value from ThemeColor, so ThemeColor.load must come first.
        setupColorButton(rootView, R.id.date_button, ThemeColor.dateTextColor);
        setupColorButton(rootView, R.id.body_button, ThemeColor.bodyTextColor);
        setupColorButton(rootView, R.id.mention_button, ThemeColor.mentionTextColor);
        setupColorButton(rootView, R.id.mytweet_button, ThemeColor.mytweetTextColor);  // ステータスの文字色（自分のツイート用）
        setupColorButton(rootView, R.id.read_button, ThemeColor.readTextColor);  // ステータスの文字色（既読用）
        setupColorButton(rootView, R.id.url_button, ThemeColor.urlColor);
        setupColorButton(rootView, R.id.tab_button, ThemeColor.tabColor);
        setupColorButton(rootView, R.id.actionbar_button, ThemeColor.actionBarColor);
        setupColorButton(rootView, R.id.statusbar_button, ThemeColor.statusBarColor);
    }

    /**
     * 全色を初期値にもどす
     */
    protected void doRestoreDefaultAll() {
        // Lists all 13 color button ids; removing the key for each one makes every button get the
        // default label when setupButtons runs again.
        int[] colorResIds = {
                R.id.bg_button,
                R.id.bg_mention_button,
                R.id.bg_rt_button,
                R.id.title_button,
                R.id.date_button,
                R.id.read_button,
                R.id.body_button,
                R.id.mention_button,
                R.id.mytweet_button,
                R.id.url_button,
                R.id.tab_button,
                R.id.actionbar_button,
                R.id.statusbar_button
        };
        SharedPreferences.Editor editor = TPConfig.getSharedPreferences(getActivity()).edit();
        for (int resId : colorResIds) {
            editor.remove(getColorPreferenceKeyFromButtonId(resId));
        }
        // 現在のテーマの背景グラデーション設定もリセットする
        editor.remove("bgGradDiffLevel" + TPConfig.theme);
        // The gradation level for this theme is removed in the same commit, so all resets land
        // together before ThemeColor is reloaded.
        editor.commit();

        // テーマカラーを再読み込み
        ThemeColor.load(getActivity(), TPConfig.theme);

        // ボタン全書き換え
        setupButtons(getView());

        // プレビューに反映
        doReflectSettingsToView(getView());
    }

    /**
     * 個別色を初期値にもどす
     */
    protected void doRestoreDefault(int resId) {
        // Removes only the key for one button id; a long press on an id that
        // getColorPreferenceKeyFromButtonId does not know would pass a null key here.
        SharedPreferences.Editor editor = TPConfig.getSharedPreferences(getActivity()).edit();
        editor.remove(getColorPreferenceKeyFromButtonId(resId));
        editor.commit();

        // テーマカラーを再読み込み
        ThemeColor.load(getActivity(), TPConfig.theme);

        // ボタン全書き換え
        setupButtons(getView());

        // プレビューに反映
        doReflectSettingsToView(getView());
    }

    /**
     * Every change on this screen is already committed when it is made, so leaving only needs the
     * activity's back handling.
     */
    protected void doSaveAndFinish() {
        // バックキーを偽装して抜ける
        getActivity().onBackPressed();
    }

    /**
     * デザインをツイート
     */
    public void shareDesignByTweet() {
        // パラメータ文字列を生成
        String result;
        {
            // The parameter string starts with the saved theme name, defaulting to "Light", and
            // then lists the colors as hex through TPUtil.hex.
            result = " http://design-share.example/d/?" + "theme=" + TPConfig.getSharedPreferences(getActivity()).getString("Theme", "Light") + "&";
            // With no custom background, only "bg=0" is written and the three background colors
            // are left out.
            if (ThemeColor.customBg) {
                result += "bg=" + TPUtil.hex(ThemeColor.bgColor);
                result += "&mentionbg=" + TPUtil.hex(ThemeColor.bgMentionColor);
                result += "&rtbg=" + TPUtil.hex(ThemeColor.bgRtColor);
            } else {
                result += "bg=0";
            }
            // The gradation is left out when it is 256 and otherwise written in the same signed
            // hex form as the button label, e.g. -32 gives "&grad=-20".
            if (ThemeColor.bgGradDiffLevel != 256) {
                result += "&grad=" + (ThemeColor.bgGradDiffLevel < 0 ? "-" : "") + String.format("%02x", Math.abs(ThemeColor.bgGradDiffLevel));
            }
            result += "&title=" + TPUtil.hex(ThemeColor.titleTextColor);
            result += "&date=" + TPUtil.hex(ThemeColor.dateTextColor);
            result += "&body=" + TPUtil.hex(ThemeColor.bodyTextColor);
            result += "&mention=" + TPUtil.hex(ThemeColor.mentionTextColor);
            result += "&mytweet=" + TPUtil.hex(ThemeColor.mytweetTextColor);
            result += "&read=" + TPUtil.hex(ThemeColor.readTextColor);
            result += "&url=" + TPUtil.hex(ThemeColor.urlColor);
            result += "&tab=" + TPUtil.hex(ThemeColor.tabColor);
            result += "&actionbar=" + TPUtil.hex(ThemeColor.actionBarColor);
            result += "&statusbar=" + TPUtil.hex(ThemeColor.statusBarColor);
        }

        // The string is built before this check, but without a root view nothing is captured or
        // shared.
        View rootView = getView();
        if (rootView == null) {
            return;
        }

        // キャプチャ対象のビュー
        final View layoutRoot = getActivity().findViewById(R.id.root);

        // パラメータ文字列を使ってTweet画面をだす
        final String finalBody = result;


        // キャプチャに不要なビューを隠す
        final View[] hideViews;
        // Kept so the action bar title can be put back after the capture by
        // restoreActionBarForDesignTweetCapture.
        final CharSequence oldTitle;
        {
            View sv = rootView.findViewById(R.id.fragment_theme_config_scroll_view);
            View tp = rootView.findViewById(R.id.text_preview);
            View myListDivider = rootView.findViewById(R.id.my_list_divider);
            View toolbar = rootView.findViewById(R.id.toolbar);
            // The scroll view, text preview, divider and toolbar are hidden so the capture shows
            // only the preview rows and the action bar.
            hideViews = new View[] {sv, tp, myListDivider, toolbar};

            for (View v : hideViews) {
                v.setVisibility(View.GONE);
            }

            // 撮像用の簡易ActionBar表示
            // => タイトルを変更
            ConfigActivity activity = (ConfigActivity) getActivity();
            // Switches the activity to a simple action bar for the capture and returns the old
            // title for later restore.
            oldTitle = activity.showSimpleActionBarForDesignTweetCapture();
        }

        // スクショ撮って、投稿画面へ
        Handler handler = new Handler();

        // The capture runs 10 ms later instead of at once, which gives the hidden views and the
        // changed action bar a chance to be laid out first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Turning the drawing cache off and then on again drops any earlier cache, so
                // getDrawingCache draws the current layout.
                layoutRoot.setDrawingCacheEnabled(false);
                layoutRoot.setDrawingCacheEnabled(true);
                Bitmap bitmap = Bitmap.createBitmap(layoutRoot.getDrawingCache());

                String path = ImageLoader.dumpBitmap("capture.png", bitmap, getActivity());
                // If the image cannot be written, a toast is shown and the hidden views and action
                // bar are restored at once, and no compose screen is opened.
                if (path == null) {
                    Toast.makeText(getActivity(), "cannot make path of image", Toast.LENGTH_SHORT).show();

                    // 表示を元に戻す
                    for (View v : hideViews) {
                        v.setVisibility(View.VISIBLE);
                    }
                    ((ConfigActivity) getActivity()).restoreActionBarForDesignTweetCapture(oldTitle, ThemeConfigFragment.this);
                } else {
                    Uri uri = Uri.fromFile(new File(path));

                    // Opens the compose screen with the parameter string as the body, the image
                    // file as the attachment, and the cursor placed at offset 0.
                    Intent intent = TweetComposeActivity.createIntent(getActivity(), -1);
                    intent.putExtra("BODY", finalBody);
                    intent.putExtra("URI", uri);
                    intent.putExtra("INIT_CURSOR_START", 0);
                    intent.putExtra("INIT_CURSOR_END", 0);
                    startActivity(intent);

                    // 表示を元に戻す
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This restore runs 1000 ms after the compose screen is started, so
                            // the hidden views come back only after the capture has been handed
                            // off.
                            for (View v : hideViews) {
                                v.setVisibility(View.VISIBLE);
                            }
                            ConfigActivity activity = (ConfigActivity) getActivity();
                            activity.restoreActionBarForDesignTweetCapture(oldTitle, ThemeConfigFragment.this);
                        }
                    }, 1000);
                }
            }
        }, 10);
    }

    /**
     * Lists each selectable gradation level with an icon drawn in the bottom gradient color it
     * would give over the current background color; the current level gets a check icon.
     */
    protected void showGradColorSelectMenu() {
        FragmentActivity context = getActivity();
        AlertDialogWrapper.BuilderWrapper alertDialogBuilder = new AlertDialogWrapper.BuilderWrapper(context);
        alertDialogBuilder.setTitle(R.string.theme_gradation);

        final ArrayList items = new ArrayList<>();
        for (int i = 0; i < C.SELECTABLE_GRAD_DIFF_LEVELS.length; i++) {
            int color = C.SELECTABLE_GRAD_DIFF_LEVELS[i];
            // The icon color is derived from ThemeColor.bgColor, so the swatches change whenever
            // the background color changes.
            int bottomGradColor = MyRowAdapterUtil.makeBottomGradColor(ThemeColor.bgColor, color);
            items.add(MenuItemFactory.createMenuItem(context,
                    C.SELECTABLE_GRAD_COLOR_NAMES[i]
                    , ThemeColor.bgGradDiffLevel == color ? iconfont.EntypoIcon.CHECK : iconfont.IconicIcon.STOP
                    , bottomGradColor));
        }
        alertDialogBuilder.setAdapter(IconAlertDialogHelper.createAdapter(context, items, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index is checked against the list size before C.SELECTABLE_GRAD_DIFF_LEVELS
                // is read, so an out-of-range position saves nothing.
                if (which >= 0 && which < items.size()) {
                    // local settings
                    String key = "bgGradDiffLevel" + TPConfig.theme;
                    SharedPreferences.Editor editor = TPConfig.getSharedPreferences(getActivity()).edit();
                    // Saved as an int under "bgGradDiffLevel" plus the theme, the same key
                    // doRestoreDefaultAll removes.
                    editor.putInt(key, C.SELECTABLE_GRAD_DIFF_LEVELS[which]);
                    editor.commit();

                    // テーマカラーを再読み込み
                    ThemeColor.load(getActivity(), TPConfig.theme);

                    // ボタン全書き換え
                    setupButtons(getView());

                    // プレビューに反映
                    doReflectSettingsToView(getView());
                }
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Shows a popup at the overflow button with two actions, sharing the design and resetting all
     * colors.
     */
    protected void showMyOptionsMenu(View anchorView) {
        final quickaction.ActionPopup qa = new quickaction.ActionPopup(anchorView);

        // デザインをシェア
        TPUtil.addQuickActionItem(qa, getString(R.string.menu_share_design),
                MenuItemFactory.createIcon(getActivity(), iconfont.EntypoIcon.SHARE, 32, TPConfig.funcColorShare),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed before the action runs, so it is gone before the
                        // capture or the confirmation dialog appears.
                        qa.dismiss();

                        shareDesignByTweet();
                    }
                }
        );


        // すべて初期化
        TPUtil.addQuickActionItem(qa, getString(R.string.menu_restore_default),
                MenuItemFactory.createIcon(getActivity(), iconfont.EntypoIcon.BACK, 32, TPConfig.funcColorConfig),
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        qa.dismiss();

                        showRestoreDefaultAllConfirmDialog();
                    }
                }
        );


        qa.animationAlignment = 5;
        qa.setLayout(quickaction.ResourceIds.LayoutIds.popup);
        qa.showAtAnchor();
    }

    /**
     * Asks for confirmation before doRestoreDefaultAll; the "no" button has no listener and only
     * closes the dialog.
     */
    protected void showRestoreDefaultAllConfirmDialog() {
        // 確認ダイアログ
        AlertDialogWrapper.BuilderWrapper dialog = new AlertDialogWrapper.BuilderWrapper(getActivity());
        dialog.setTitle(R.string.menu_restore_default);
        dialog.setMessage(R.string.restore_default_confirm);
        dialog.setPositiveButton(R.string.common_yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doRestoreDefaultAll();
                    }
                }
        );
        dialog.setNegativeButton(R.string.common_no, null);
        dialog.create().show();
    }

    /**
     * Keeps the long-pressed view id for the "yes" handler, which resets only that button's color
     * through doRestoreDefault.
     */
    protected void showRestoreDefaultConfirmDialog(final int id) {
        // 確認ダイアログ
        AlertDialogWrapper.BuilderWrapper dialog = new AlertDialogWrapper.BuilderWrapper(getActivity());
        dialog.setTitle(R.string.menu_restore_default);
        dialog.setMessage(R.string.restore_default_confirm);
        dialog.setPositiveButton(R.string.common_yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doRestoreDefault(id);
                    }
                }
        );
        dialog.setNegativeButton(R.string.common_no, null);
        dialog.create().show();
    }

}
