/*
 * Wires the seven configurable function buttons and the menu button of the main screen's bottom
 * bar to their actions. setupToolbar sizes the bar, gives each button its background and its click
 * and long-click handlers, and then calls doUpdateToolbarImageDescription to draw icons and hide
 * unused slots. A click carries the function number its slot had at setup time into
 * onClickFunction. For the search and reply functions, the current tab is asked first through
 * MyToolbarListener and the activity acts only when the tab declines. Refresh and scrolling go
 * only to the tab, while the other functions go straight to the activity. Functions and colours
 * are read from BottomToolbarUtil by index, so each array position must stay in step with
 * BottomToolbarUtil.buttons.
 */
package com.fennoria;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.fennoria.presenter.ShowMainOptionMenuPresenter;
import com.fennoria.ui.compose.TweetComposeActivity;
import com.fennoria.ui.config.ToolbarConfigFragment;

import iconfont.Icon;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.MenuItemFactory;

/**
 * The bottom toolbar of the main screen (R.id.bottom_toolbar_wrapper): the function buttons
 * R.id.button1..7 inside R.id.toolbar, each in its own slot with the "new" mark R.id.button1new..7new,
 * and the menu button. Function numbers as in ToolbarConfigFragment; a button the current tab
 * implements (MyToolbarListener) goes to the tab first.
 */
public class BottomToolbarHelper {

    /**
     * These are the values a slot's function setting can hold. A slot set to 6 is hidden by
     * doUpdateToolbarImageDescription, and a value outside 1..12 falls to the default branch of
     * onClickFunction, which does nothing.
     */
    private static final int FUNC_NEW_TWEET = 1;
    private static final int FUNC_SEARCH = 2;
    private static final int FUNC_HOME = 3;
    private static final int FUNC_REPLY = 4;
    private static final int FUNC_REFRESH = 5;
    private static final int FUNC_HIDDEN = 6;
    private static final int FUNC_LISTS = 7;
    private static final int FUNC_SCROLL_TO_TOP = 8;
    private static final int FUNC_SCROLL_TO_BOTTOM = 9;
    private static final int FUNC_IMAGE_ONLY = 10;
    private static final int FUNC_TREND = 11;
    private static final int FUNC_DM = 12;

    /**
     * Every view lookup and navigation call goes through this activity, so its content view must
     * already contain R.id.toolbar and the button ids before any method here runs.
     */
    private final FennoRiaBase mActivity;

    public BottomToolbarHelper(FennoRiaBase activity) {
        mActivity = activity;
    }

    /**
     * Call this only after the layout is inflated, because every findViewById result is used or
     * cast without a null check.
     */
    public void setupToolbar() {
        final View toolbar = mActivity.findViewById(R.id.toolbar);
        final ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        // The height setting is in dp and is converted to pixels here; for example, 48 dp at
        // density 2.0 becomes 96 px.
        params.height = AndroidUtil.dipToPixelsInt(mActivity, TPConfig.toolbarHeight);
        toolbar.setLayoutParams(params);
        // With a transparent bar, the divider is removed and the transparent button background is
        // used on all buttons, including the menu button.
        mActivity.findViewById(R.id.my_list_divider).setVisibility(TPConfig.transparentToolbar ? View.GONE : View.VISIBLE);
        final int background = TPConfig.transparentToolbar ? R.drawable.toolbar_button_bg_transparent : R.drawable.toolbar_button_bg;

        // The function numbers are read once, here. Each listener keeps its own slot's number, so
        // after the setting changes, clicks follow the new setting only after setupToolbar runs
        // again, even though doUpdateToolbarImageDescription redraws the icons.
        final int[] functions = BottomToolbarUtil.getFunctionButtons();
        for (int i = 0; i < BottomToolbarUtil.buttons.length; ++i) {
            final int function = functions[i];
            final ImageButton button = (ImageButton) mActivity.findViewById(BottomToolbarUtil.buttons[i]);
            button.setBackgroundResource(background);
            // function is a fresh final copy on each pass, so each lambda keeps the value of its
            // own slot rather than the last one.
            button.setOnClickListener(v -> onClickFunction(function));
            button.setOnLongClickListener(v -> onLongClickFunction(function));
        }

        final ImageButton menuButton = (ImageButton) mActivity.findViewById(R.id.menu_button);
        menuButton.setBackgroundResource(background);
        menuButton.setImageResource(ThemeColor.isLightTheme(TPConfig.theme)
                ? R.drawable.ic_menu_moreoverflow_normal_holo_light
                : R.drawable.ic_menu_moreoverflow_normal_holo_dark);
        // Each tap builds a new presenter that anchors the main option menu to the tapped view.
        menuButton.setOnClickListener(v -> new ShowMainOptionMenuPresenter(mActivity).show(v));

        // Icons, descriptions and visibility are set last, through the same path used whenever the
        // settings change.
        doUpdateToolbarImageDescription();
    }

    /**
     * Redraws each button's icon and description from its function; hidden ones leave the bar.
     */
    public void doUpdateToolbarImageDescription() {
        final int[] functions = BottomToolbarUtil.getFunctionButtons();
        final int[] colors = BottomToolbarUtil.getColors();
        for (int i = 0; i < BottomToolbarUtil.buttons.length; ++i) {
            // The button's parent is the slot that also holds its new mark, so hiding the parent
            // removes the whole slot and lets the other slots take its space.
            final ImageButton button = (ImageButton) mActivity.findViewById(BottomToolbarUtil.buttons[i]);
            ((View) button.getParent()).setVisibility(functions[i] == FUNC_HIDDEN ? View.GONE : View.VISIBLE);
            // colors[i] belongs to the same slot as functions[i] and buttons[i].
            ToolbarConfigFragment.setButtonImageDescription(mActivity, functions[i], button, colors[i]);
        }
        // the refresh button shows whether the current tab is loading
        mActivity.myUpdateToolbars();
    }

    /**
     * Replaces the icon only on slots whose function is refresh and leaves the others as drawn. No
     * such slot means nothing changes, and several such slots are all updated. Each icon keeps its
     * slot's colour.
     */
    public void mySetReloadButtonImageDrawable(Icon icon) {
        final int[] functions = BottomToolbarUtil.getFunctionButtons();
        final int[] colors = BottomToolbarUtil.getColors();
        for (int i = 0; i < BottomToolbarUtil.buttons.length; ++i) {
            if (functions[i] == FUNC_REFRESH) {
                final ImageButton button = (ImageButton) mActivity.findViewById(BottomToolbarUtil.buttons[i]);
                button.setImageDrawable(MenuItemFactory.createIcon(mActivity, icon, 32, colors[i]));
            }
        }
    }

    /**
     * The reply tab reloads itself; elsewhere it moves to the reply tab or opens the replies screen.
     */
    public void onClickToolbarReplyButton() {
        final MyToolbarListener listener = getListener();
        // A true result from the tab means the tap was handled. A false result, or no listener at
        // all, falls back to the activity.
        if (listener == null || !listener.onClickToolbarReplyButton()) {
            mActivity.moveToReplyTab();
        }
    }

    /**
     * Returns null when the current page is not a MyToolbarListener, and every caller treats null
     * as meaning no tab handler.
     */
    private MyToolbarListener getListener() {
        return mActivity.getCurrentFragmentAs(MyToolbarListener.class);
    }

    private void onClickFunction(int function) {
        // The listener is looked up at click time rather than at setup, so it always belongs to
        // whichever tab is current.
        final MyToolbarListener listener = getListener();
        switch (function) {
            case FUNC_NEW_TWEET:
                // The composer opens for the current pane's account, and its result comes back to
                // the activity under REQUEST_TWEET.
                mActivity.startActivityForResult(TweetComposeActivity.createIntent(mActivity,
                        mActivity.getCurrentPaneAccountId()), FennoRiaBase.REQUEST_TWEET);
                break;
            case FUNC_SEARCH:
                if (listener == null || !listener.onClickToolbarSearchButton()) {
                    mActivity.moveToSearchPage(null);
                }
                break;
            case FUNC_HOME:
                // The second argument is the screen type opened when no matching tab exists. Here
                // it is 0 for the timeline.
                moveToPageOrOpen(PaneInfo.PaneType.TIMELINE, 0);
                break;
            case FUNC_REPLY:
                onClickToolbarReplyButton();
                break;
            case FUNC_REFRESH:
                // Refresh and the two scroll functions have no fallback, so without a listening
                // tab the tap is ignored.
                if (listener != null) {
                    listener.onClickToolbarUpdateButton();
                }
                break;
            case FUNC_LISTS:
                moveToPageOrOpen(PaneInfo.PaneType.LISTS, 17);
                break;
            case FUNC_SCROLL_TO_TOP:
                if (listener != null) {
                    listener.onClickToolbarScrollToTopButton();
                }
                break;
            case FUNC_SCROLL_TO_BOTTOM:
                if (listener != null) {
                    listener.onClickToolbarScrollToBottomButton();
                }
                break;
            case FUNC_IMAGE_ONLY:
                mActivity.switchImageOnlyMode();
                break;
            case FUNC_TREND:
                moveToPageOrOpen(PaneInfo.PaneType.TREND, 15);
                break;
            case FUNC_DM:
                mActivity.moveToDMTab();
                break;
            // Unknown numbers land here, and so does 6, whose slot is hidden anyway.
            default:
                break;
        }
    }

    /**
     * Only search and refresh have long presses (MyToolbarListener); unhandled, the press stays a click.
     */
    private boolean onLongClickFunction(int function) {
        final MyToolbarListener listener = getListener();
        // Without a tab listener no long press is consumed for any function.
        if (listener == null) {
            return false;
        }
        switch (function) {
            case FUNC_SEARCH:
                return listener.onLongClickToolbarSearchButton();
            case FUNC_REFRESH:
                return listener.onLongClickToolbarUpdateButton();
            default:
                return false;
        }
    }

    /**
     * Moves to the tab of that type for the default account, or opens the screen of that FennoRia type.
     */
    private void moveToPageOrOpen(PaneInfo.PaneType paneType, int fennoRiaType) {
        // moveToPage returns false when the pager has no such tab, and only then is a new screen
        // started. For example, FUNC_LISTS with no lists tab opens screen type 17 for the current
        // pane's account.
        if (!mActivity.moveToPage(paneType, -1)) {
            mActivity.startActivity(FennoRia.createIntent(mActivity, fennoRiaType, mActivity.getCurrentPaneAccountId()));
        }
    }
}
