/*
 * Shows an editor for a seven-slot bottom toolbar: a live preview strip plus controls for button
 * function, button color, height, transparency and two auto-hide flags. All settings live in
 * static TPConfig fields and its SharedPreferences, not in this fragment. Some edits change the
 * static fields and call TPConfig.save; the color and function dialogs instead write one
 * preference key and call TPConfig.load, so both sides stay in step. After every change
 * setupToolbar redraws the whole preview from TPConfig. Tapping a preview button opens the
 * function chooser, long-pressing it opens the color chooser, and the two chevron buttons rotate
 * all seven slots one step with a short slide animation.
 */
package com.fennoria.ui.config;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import iconfont.EntypoIcon;
import iconfont.FontAwesomeIcon;
import iconfont.Icon;
import iconfont.IconicIcon;
import com.fennoria.BottomToolbarUtil;
import com.fennoria.C;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.util.TPUtil;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

/**
 * Keeps no instance fields; each handler reads TPConfig afresh, so the preview shows whatever
 * values TPConfig holds at the moment of each redraw.
 */
public class ToolbarConfigFragment extends Fragment {

    //--------------------------------------------------------------------------------------------
    // ライフサイクルイベント
    //--------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The app configuration is initialised before ThemeColor.load because that call reads
        // TPConfig.theme, and the theme is set before super.onCreate so TPConfig is filled in
        // before onCreateView reads it.
        FragmentActivity activity = getActivity();
        TPUtil.myInitApplicationConfigForAllView(activity);
        ThemeColor.load(activity, TPConfig.theme);
        TPUtil.mySetTheme(activity);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logDebug("ProfileFragment.onCreateView");

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View v = inflater.inflate(R.layout.fragment_toolbar_config, container, false);

        // Draws the preview first from the current settings; setupButtons then wires the controls,
        // whose handlers call setupToolbar again after each change.
        setupToolbar(v);

        setupButtons(v);

        return v;
    }

    //--------------------------------------------------------------------------------------------
    // 個別処理
    //--------------------------------------------------------------------------------------------

    ///////////////////////////////////////////////////////////////////////////////////////
    // ボタンの回転アニメーションを実行する
    //
    private void doRotateToolbarButtons(final View v, final boolean isLeft) {
        // While the toolbar still has an animation attached, taps are ignored, so a second
        // rotation cannot begin before the first one's settings shift has been applied in
        // onAnimationEnd.
        final LinearLayout toolbar = (LinearLayout) v.findViewById(R.id.toolbar);
        if (toolbar.getAnimation() != null) {
            DebugLog.logDebug("アニメーション中なので何もしない");
            return;
        }

        // アニメーションを実行する
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, isLeft ? -1/7.0f : +1/7.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        // The strip slides one seventh of its own width, exactly one of the seven button slots,
        // leftward for isLeft and rightward otherwise. With fillAfter false it snaps back when the
        // 200 ms end, and by then the redraw has already put each button's new content in place.
        anim.setFillAfter(false);
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            // Clearing the animation here is what lets the guard at the top of this method accept
            // the next rotation. The toolbar is hidden while the settings shift and redraw run,
            // and shown again at the end.
            public void onAnimationEnd(Animation animation) {
                toolbar.setAnimation(null);
                toolbar.setVisibility(View.INVISIBLE);

                // ボタン設定をローテート移動する
                if (isLeft) {
                    // 表示ボタン設定のローテート移動
                    int temp = TPConfig.toolbarFunctionButton1;
                    // Left rotation: each slot takes its right neighbour's function and slot 7
                    // takes slot 1's old one. Example: functions [1,2,3,4,5,6,7] become
                    // [2,3,4,5,6,7,1].
                    TPConfig.toolbarFunctionButton1 = TPConfig.toolbarFunctionButton2;
                    TPConfig.toolbarFunctionButton2 = TPConfig.toolbarFunctionButton3;
                    TPConfig.toolbarFunctionButton3 = TPConfig.toolbarFunctionButton4;
                    TPConfig.toolbarFunctionButton4 = TPConfig.toolbarFunctionButton5;
                    TPConfig.toolbarFunctionButton5 = TPConfig.toolbarFunctionButton6;
                    TPConfig.toolbarFunctionButton6 = TPConfig.toolbarFunctionButton7;
                    TPConfig.toolbarFunctionButton7 = temp;

                    // 表示色設定のローテート移動
                    temp = TPConfig.toolbarColorButton1;
                    // Colors rotate by the same step, so each function keeps the color it had
                    // before the move.
                    TPConfig.toolbarColorButton1 = TPConfig.toolbarColorButton2;
                    TPConfig.toolbarColorButton2 = TPConfig.toolbarColorButton3;
                    TPConfig.toolbarColorButton3 = TPConfig.toolbarColorButton4;
                    TPConfig.toolbarColorButton4 = TPConfig.toolbarColorButton5;
                    TPConfig.toolbarColorButton5 = TPConfig.toolbarColorButton6;
                    TPConfig.toolbarColorButton6 = TPConfig.toolbarColorButton7;
                    TPConfig.toolbarColorButton7 = temp;
                } else {
                    // 表示ボタン設定のローテート移動
                    int temp = TPConfig.toolbarFunctionButton7;
                    // Right rotation is the mirror image: slot 1 takes slot 7's old value.
                    // Example: [1,2,3,4,5,6,7] becomes [7,1,2,3,4,5,6]. These rotations change
                    // only the static fields, so the TPConfig.save that follows is what persists
                    // them.
                    TPConfig.toolbarFunctionButton7 = TPConfig.toolbarFunctionButton6;
                    TPConfig.toolbarFunctionButton6 = TPConfig.toolbarFunctionButton5;
                    TPConfig.toolbarFunctionButton5 = TPConfig.toolbarFunctionButton4;
                    TPConfig.toolbarFunctionButton4 = TPConfig.toolbarFunctionButton3;
                    TPConfig.toolbarFunctionButton3 = TPConfig.toolbarFunctionButton2;
                    TPConfig.toolbarFunctionButton2 = TPConfig.toolbarFunctionButton1;
                    TPConfig.toolbarFunctionButton1 = temp;

                    // 色設定のローテート移動
                    temp = TPConfig.toolbarColorButton7;
                    TPConfig.toolbarColorButton7 = TPConfig.toolbarColorButton6;
                    TPConfig.toolbarColorButton6 = TPConfig.toolbarColorButton5;
                    TPConfig.toolbarColorButton5 = TPConfig.toolbarColorButton4;
                    TPConfig.toolbarColorButton4 = TPConfig.toolbarColorButton3;
                    TPConfig.toolbarColorButton3 = TPConfig.toolbarColorButton2;
                    TPConfig.toolbarColorButton2 = TPConfig.toolbarColorButton1;
                    TPConfig.toolbarColorButton1 = temp;
                }

                // 設定値の保存
                TPConfig.save(getActivity());

                // 表示一新
                setupToolbar(getView());

                toolbar.setVisibility(View.VISIBLE);
            }
        });
        toolbar.startAnimation(anim);
    }

    /**
     * Maps a function number from 1 to 12 to its icon. The numbering is shared with
     * setButtonImageDescription and the row-to-number switch in doChangeToolbarButtonFunction, so
     * adding a function means updating all three. Any other number gets the home icon, the same as
     * function 3.
     */
    private static Icon getIconByFunction(int iFunction) {
        final Icon iconResId;
        switch (iFunction) {
            case 1:
                iconResId = EntypoIcon.PENCIL;
                break;

            case 2:
                iconResId = EntypoIcon.SEARCH;
                break;

            case 3:
                iconResId = EntypoIcon.HOME;
                break;

            case 4:
                iconResId = IconicIcon.AT;
                break;

            case 5:
                iconResId = FontAwesomeIcon.REFRESH;
                break;

            case 6:
                iconResId = FontAwesomeIcon.CHECK_EMPTY;
                break;

            case 7:
                iconResId = EntypoIcon.NUMBERED_LIST;
                break;

            case 8:
                iconResId = EntypoIcon.UP;
                break;

            case 9:
                iconResId = EntypoIcon.DOWN;
                break;

            case 10:
                iconResId = EntypoIcon.PICTURE;
                break;

            case 11:
                iconResId = EntypoIcon.LINE_GRAPH;
                break;

            case 12:
                iconResId = EntypoIcon.MAIL;
                break;

            default:
                // まず起こりえないが、エラーチェックのために定義
                iconResId = EntypoIcon.HOME;
                break;
        }
        return iconResId;
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // ボタンに機能に応じたアイコン画像を設定する
    //
    public static void setButtonImageDescription(
            Context context, int iFunction, ImageButton imageButton, int color) {

        // The icon is drawn at size 32 in the slot's color. The switch below then picks the
        // accessibility description by the same function number. It has no default case, so an
        // unknown number keeps whatever description the button had before.
        final Icon iconResId = getIconByFunction(iFunction);

        imageButton.setImageDrawable(MenuItemFactory.createIcon(
                context, iconResId, 32, color));
        // set content description
        switch (iFunction) {
            // Function 6 has a square outline icon in getIconByFunction and the hidden-button
            // description here.
            case 1:
                imageButton.setContentDescription(
                        context.getString(R.string.menu_new));
                break;

            case 2:
                imageButton.setContentDescription(
                        context.getString(R.string.menu_search));
                break;

            case 3:
                imageButton.setContentDescription(
                        context.getString(R.string.menu_home));
                break;

            case 4:
                imageButton.setContentDescription(
                        context.getString(R.string.reply_button));
                break;

            case 5:
                imageButton.setContentDescription(
                        context.getString(R.string.menu_refresh));
                break;

            case 6:
                imageButton.setContentDescription(
                        context.getString(R.string.menu_hidden_button));
                break;

            case 7:
                // リスト一覧
                imageButton.setContentDescription(
                        context.getString(R.string.pane_name_lists));
                break;

            case 8:
                // スクロールアップ
                imageButton.setContentDescription(
                        context.getString(R.string.menu_scroll_to_top));
                break;

            case 9:
                // スクロールダウン
                imageButton.setContentDescription(
                        context.getString(R.string.menu_scroll_to_bottom));
                break;

            case 10:
                // 画像一覧画面
                imageButton.setContentDescription(
                        context.getString(R.string.menu_show_image_only));
                break;

            case 11:
                // トレンドタブ
                imageButton.setContentDescription(
                        context.getString(R.string.pane_name_trend));
                break;

            case 12:
                // ダイレクトメッセージ一覧
                imageButton.setContentDescription(
                        context.getString(R.string.pane_name_dm));
                break;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////
    // ボタン系の初期化
    //
    private void setupButtons(final View v) {
        // Each checkbox below starts from its TPConfig flag. Each click copies the checked state
        // back and saves it at once, so there is no separate confirm step.
        final FragmentActivity context = this.getActivity();

        {
            // Only this option redraws the preview, because it controls the divider and the button
            // backgrounds. The two auto-hide options change nothing in the preview, so they only
            // save.
            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.transparent_toolbar_check);
            checkBox.setChecked(TPConfig.transparentToolbar);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TPConfig.transparentToolbar = checkBox.isChecked();
                    TPConfig.save(getActivity());

                    // ツールバーの再設定
                    setupToolbar(getView());
                }
            });
        }
        {
            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.bottom_toolbar_auto_hide_check);
            checkBox.setChecked(TPConfig.autoHideBottomToolbar);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TPConfig.autoHideBottomToolbar = checkBox.isChecked();
                    DebugLog.logDebug("toolbar auto config: [" + TPConfig.autoHideBottomToolbar + "], direction down[" + TPConfig.autoHideBottomToolbarWhenScrollingDown + "]");
                    TPConfig.save(getActivity());
                }
            });
        }
        {
            final CheckBox checkBox = (CheckBox) v.findViewById(R.id.bottom_toolbar_auto_hide_when_scrolling_down);
            checkBox.setChecked(TPConfig.autoHideBottomToolbarWhenScrollingDown);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TPConfig.autoHideBottomToolbarWhenScrollingDown = checkBox.isChecked();
                    DebugLog.logDebug("toolbar auto config: [" + TPConfig.autoHideBottomToolbar + "], direction down[" + TPConfig.autoHideBottomToolbarWhenScrollingDown + "]");
                    TPConfig.save(getActivity());
                }
            });
        }

        ((Button)v.findViewById(R.id.toolbar_height_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The height choice is applied inside the dialog's click handler, not here.
                showToolbarHeightSettingDialog();
            }
        });

        {
            // The chevrons use a fixed green, independent of the theme and the slot colors. The
            // root view v captured from onCreateView is passed on, and doRotateToolbarButtons
            // finds the toolbar within it.
            ImageButton imageButton = (ImageButton) v.findViewById(R.id.rotateLeftButton);
            imageButton.setImageDrawable(MenuItemFactory.createIcon(
                    context, EntypoIcon.CHEVRON_LEFT, 32, 0xFF009944));
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ボタンを左にローテートする
                    doRotateToolbarButtons(v, true);
                }
            });
        }
        {
            ImageButton imageButton = (ImageButton) v.findViewById(R.id.rotateRightButton);
            imageButton.setImageDrawable(MenuItemFactory.createIcon(
                    context, EntypoIcon.CHEVRON_RIGHT, 32, 0xFF009944));
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // ボタンを右にローテートする
                    doRotateToolbarButtons(v, false);
                }
            });
        }
    }

    /**
     * Rebuilds the preview fully from TPConfig rather than patching single views, so any handler
     * can call it after changing any setting. The stored height is in dip and AndroidUtil converts
     * it to pixels before setting it on the layout params.
     */
    private void setupToolbar(View v) {
        final FragmentActivity context = getActivity();

        // ツールバーの高さ設定
        final LinearLayout toolbar = (LinearLayout) v.findViewById(R.id.toolbar);
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        params.height = AndroidUtil.dipToPixelsInt(context, TPConfig.toolbarHeight);
        toolbar.setLayoutParams(params);

        // 区切り線の表示設定
        if (TPConfig.transparentToolbar) {
            // A transparent toolbar hides the divider line with GONE; otherwise the line is shown.
            v.findViewById(R.id.my_list_divider).setVisibility(View.GONE);
        } else {
            v.findViewById(R.id.my_list_divider).setVisibility(View.VISIBLE);
        }

        // ボタンの表示状態をリフレッシュする
        final int[] functionButtons = BottomToolbarUtil.getFunctionButtons();
        final int[] colors = BottomToolbarUtil.getColors();
        // BottomToolbarUtil.buttons holds the seven view ids. Slot i receives the i-th entries of
        // the function and color arrays, so all three arrays are read in the same order.
        for (int i = 0; i < BottomToolbarUtil.buttons.length; ++i) {
            setupToolbarButton(v, BottomToolbarUtil.buttons[i], functionButtons[i], colors[i]);
        }
    }

    /**
     * Called for every slot on every redraw. setOnClickListener and setOnLongClickListener replace
     * the listeners from the previous pass instead of adding more.
     */
    private void setupToolbarButton(final View v, final int buttonId, int iFunction, int color) {
        final ImageButton button = (ImageButton) v.findViewById(buttonId);

        // The background follows the transparency flag here, and the divider follows it in
        // setupToolbar.
        if (TPConfig.transparentToolbar) {
            button.setBackgroundResource(R.drawable.toolbar_button_bg_transparent);
        } else {
            button.setBackgroundResource(R.drawable.toolbar_button_bg);
        }

        // 通常ボタンの表示内容更新
        setButtonImageDescription(getActivity(), iFunction, button, color);

        // イベントハンドラの設定
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ボタン機能の変更
                doChangeToolbarButtonFunction(buttonId);
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // ボタン色の変更
                doChangeToolbarButtonColor(buttonId);
                // Returning true consumes the long press, so the plain click handler does not also
                // open the function chooser.
                return true;
            }
        });
    }

    /**
     * Offers five fixed heights in dip and marks the current one with a leading ">". Example:
     * toolbarHeight 42 matches index 2, so the rows read 32, 38, >42, 48, 52. A stored height that
     * is not in the list, such as 40, leaves every row unmarked.
     */
    private void showToolbarHeightSettingDialog() {
        final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(getActivity());

        final String[] values = {"32", "38", "42", "48", "52"};
        final int[] sizeList = {32, 38, 42, 48, 52};
        int found = -1;
        // The bound 5 matches the length of both arrays; labels and sizeList must stay in the same
        // order because a tapped row index is used directly as a sizeList index.
        for (int i=0; i<5; ++i) {
            if (TPConfig.toolbarHeight == sizeList[i]) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            values[found] = ">" + values[found];
        }

        builder.setItems(values, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Indices outside the list are ignored, so no height is changed.
                if (which < 0 || which >= sizeList.length) {
                    return;
                }

                // Only the height changes, and setupToolbar reapplies the layout params at the new
                // size.
                TPConfig.toolbarHeight = sizeList[which];
                TPConfig.save(getActivity());

                // ツールバーの高さの再設定
                setupToolbar(getView());
            }
        });
        builder.show();
    }

    /**
     * Translates the pressed view id into that slot's color preference key and its current
     * function. An unknown id falls back to the button1 key and function 3, the home icon. The
     * static fields pick up the new color only through the TPConfig.load call after the write.
     */
    protected void doChangeToolbarButtonColor(final int buttonId) {
        final String key;
        switch (buttonId) {
            case R.id.button1:
                key = "ToolbarColorButton1";
                break;

            case R.id.button2:
                key = "ToolbarColorButton2";
                break;

            case R.id.button3:
                key = "ToolbarColorButton3";
                break;

            case R.id.button4:
                key = "ToolbarColorButton4";
                break;

            case R.id.button5:
                key = "ToolbarColorButton5";
                break;

            case R.id.button6:
                key = "ToolbarColorButton6";
                break;

            case R.id.button7:
                key = "ToolbarColorButton7";
                break;

            default:
                // set default
                key = "ToolbarColorButton1";
                break;
        }

        final int iFunction;
        switch (buttonId) {
            case R.id.button1:
                iFunction = TPConfig.toolbarFunctionButton1;
                break;

            case R.id.button2:
                iFunction = TPConfig.toolbarFunctionButton2;
                break;

            case R.id.button3:
                iFunction = TPConfig.toolbarFunctionButton3;
                break;

            case R.id.button4:
                iFunction = TPConfig.toolbarFunctionButton4;
                break;

            case R.id.button5:
                iFunction = TPConfig.toolbarFunctionButton5;
                break;

            case R.id.button6:
                iFunction = TPConfig.toolbarFunctionButton6;
                break;

            case R.id.button7:
                iFunction = TPConfig.toolbarFunctionButton7;
                break;

            default:
                // set default
                iFunction = 3;
                break;
        }

        // The current color comes straight from preferences, with 0xFF909090 when the key is
        // absent. Every row uses this slot's own function icon, so each row previews the button in
        // that color.
        final SharedPreferences pref = TPConfig.getSharedPreferences(getActivity());

        // ボタン機能に応じたアイコン
        final Icon iconResId = getIconByFunction(iFunction);

        // 初期状態の選択色を取得
        final int currentColor = pref.getInt(key, 0xFF909090);

        // ダイアログの構築
        final Activity activity = getActivity();

        final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(activity);

        final ArrayList<IconAlertDialogHelper.IconItem> items = new ArrayList<IconAlertDialogHelper.IconItem>();
        // Color names and C.SELECTABLE_COLORS are read by the same index, so the name array needs
        // at least as many entries as there are colors. A row whose color equals the stored one
        // gets " [CURRENT]"; the trailing default row is never checked for this.
        final String[] colorNames = getResources().getStringArray(R.array.color_names);
        for (int i=0; i< C.SELECTABLE_COLORS.length; ++i) {
            final int iColor = C.SELECTABLE_COLORS[i];
            String name = colorNames[i];

            if (iColor == currentColor) {
                name += " [CURRENT]";
            }

            items.add(MenuItemFactory.createMenuItem(activity, name, iconResId, iColor));
        }
        // The default gray row is appended last, so its position equals
        // C.SELECTABLE_COLORS.length.
        items.add(MenuItemFactory.createMenuItem(activity, R.string.default_color, iconResId, 0xFF909090));

        builder.setAdapter(IconAlertDialogHelper.createAdapter(activity, items, null),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which < 0 || which >= items.size()) {
                            return;
                        }

                        int iColor;
                        // Rows were added in the same order as C.SELECTABLE_COLORS, so a row index
                        // below the last is also the color's index. Example: with N colors, rows 0
                        // to N-1 pick those colors and row N picks gray.
                        if (which == items.size() - 1) {
                            // デフォルト色
                            iColor = 0xFF909090;
                        } else {
                            // カスタマイズカラー
                            iColor = C.SELECTABLE_COLORS[which];
                        }

                        // 保存
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putInt(key, iColor);
                        // commit writes synchronously. TPConfig.load then refreshes the static
                        // fields from preferences, so the redraw below reads the new color.
                        editor.commit();
                        TPConfig.load(activity);

                        // ボタンの表示状態をリフレッシュする
                        setupToolbar(getView());
                    }
                });

        builder.create().show();
    }

    /**
     * Lists the twelve functions in menu order, not in function-number order: the hidden button,
     * number 6, is the last row. Row colors come from the TPConfig category colors and do not use
     * the slot's color.
     */
    protected void doChangeToolbarButtonFunction(final int buttonId) {
        // ダイアログの表示

        final FragmentActivity context = getActivity();

        final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(context);
        builder.setTitle(R.string.change_function);

        final ArrayList<IconAlertDialogHelper.IconItem> list = new ArrayList<IconAlertDialogHelper.IconItem>();
        list.add(MenuItemFactory.createMenuItem(context, R.string.menu_new, EntypoIcon.PENCIL, TPConfig.funcColorTwitterAction));
        list.add(MenuItemFactory.createMenuItem(context, R.string.menu_search, EntypoIcon.SEARCH, TPConfig.funcColorConfig));
        list.add(MenuItemFactory.createMenuItem(context, R.string.menu_home, EntypoIcon.HOME, TPConfig.funcColorConfig));
        list.add(MenuItemFactory.createMenuItem(context, R.string.reply_button, IconicIcon.AT, TPConfig.funcColorConfig));
        list.add(MenuItemFactory.createMenuItem(context, R.string.menu_refresh, FontAwesomeIcon.REFRESH, TPConfig.funcColorTwitterAction));
        list.add(MenuItemFactory.createMenuItem(context, R.string.pane_name_lists, EntypoIcon.NUMBERED_LIST, TPConfig.funcColorConfig));

        list.add(MenuItemFactory.createMenuItem(context, R.string.menu_scroll_to_top, EntypoIcon.UP, TPConfig.funcColorConfig));
        list.add(MenuItemFactory.createMenuItem(context, R.string.menu_scroll_to_bottom, EntypoIcon.DOWN, TPConfig.funcColorConfig));
        list.add(MenuItemFactory.createMenuItem(context, R.string.menu_show_image_only, EntypoIcon.PICTURE, TPConfig.funcColorView));

        list.add(MenuItemFactory.createMenuItem(context, R.string.pane_name_trend, EntypoIcon.LINE_GRAPH, TPConfig.funcColorView));

        list.add(MenuItemFactory.createMenuItem(context, R.string.pane_name_dm, EntypoIcon.MAIL, TPConfig.funcColorConfig));

        list.add(MenuItemFactory.createMenuItem(context, R.string.menu_hidden_button, FontAwesomeIcon.CHECK_EMPTY, TPConfig.funcColorConfig));

        builder.setAdapter(IconAlertDialogHelper.createAdapter(context, list, null),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // メニュー位置から機能番号へ変換
                        int value;
                        // Rows 0 to 4 map to functions 1 to 5 and rows 5 to 10 map to functions 7
                        // to 12. Row 11, and any other index, maps to 6. Example: the lists row at
                        // index 5 stores 7, which getIconByFunction draws as the numbered list
                        // icon.
                        switch (which) {
                            case 0:
                                value = 1;
                                break;

                            case 1:
                                value = 2;
                                break;

                            case 2:
                                value = 3;
                                break;

                            case 3:
                                value = 4;
                                break;

                            case 4:
                                value = 5;
                                break;

                            case 5:
                                value = 7;
                                break;

                            case 6:
                                value = 8;
                                break;

                            case 7:
                                value = 9;
                                break;

                            case 8:
                                value = 10;
                                break;

                            case 9:
                                value = 11;
                                break;

                            case 10:
                                value = 12;
                                break;

                            case 11:
                            default:
                                value = 6;
                                break;
                        }

                        final String key;
                        // Uses the same id-to-slot mapping as the color dialog, with an unknown id
                        // again falling back to button1.
                        switch (buttonId) {
                            case R.id.button1:
                                key = "ToolbarFunctionButton1";
                                break;

                            case R.id.button2:
                                key = "ToolbarFunctionButton2";
                                break;

                            case R.id.button3:
                                key = "ToolbarFunctionButton3";
                                break;

                            case R.id.button4:
                                key = "ToolbarFunctionButton4";
                                break;

                            case R.id.button5:
                                key = "ToolbarFunctionButton5";
                                break;

                            case R.id.button6:
                                key = "ToolbarFunctionButton6";
                                break;

                            case R.id.button7:
                                key = "ToolbarFunctionButton7";
                                break;

                            default:
                                // set default
                                key = "ToolbarFunctionButton1";
                                break;
                        }

                        // 保存
                        SharedPreferences.Editor editor = TPConfig.getSharedPreferences(getActivity()).edit();
                        // Same write, load and redraw order as the color dialog, so the static
                        // function field is updated before setupToolbar reads it.
                        editor.putInt(key, value);
                        editor.commit();
                        TPConfig.load(getActivity());

                        // ボタンの表示状態をリフレッシュする
                        setupToolbar(getView());
                    }
                });
        // The only button carries the cancel label and a null listener, so pressing it closes the
        // dialog without any change.
        builder.setPositiveButton(R.string.common_cancel, null);
        builder.show();
    }
}
