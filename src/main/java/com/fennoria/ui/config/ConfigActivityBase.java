/*
 * Hosts the settings screens in one content container and keeps a custom action-bar view, a title
 * TextView and a share button, in step with the fragment shown. onCreate installs the toolbar and
 * that custom view. setupMainFragment then picks the root fragment from the "ConfigMode" extra,
 * and myChangeFragment pushes sub-screens onto the back stack after saving the current title in
 * mOldTitle. onBackPressed puts that title back, hides the Up and share buttons, then pops.
 * Ringtone picker results come in through onActivityResult and go to the current fragment if it
 * implements the callback interface.
 */
package com.fennoria.ui.config;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.MenuItemFactory;

public class ConfigActivityBase extends AppCompatActivity {

    /**
     * Holds one saved title only: a second myChangeFragment overwrites it, and onBackPressed
     * clears it after restoring, so null means there is nothing to put back.
     */
    private CharSequence mOldTitle = null;

    /**
     * Saves ActionBar.getTitle(), not the text in the custom title view. With no action bar it
     * returns without saving or changing anything.
     */
    private void setActionBarTitle(int titleResourceId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }

        // 各画面のタイトルを保存して表示
        mOldTitle = actionBar.getTitle();
        setRawTitle(getText(titleResourceId));
    }

    /**
     * Writes only into the custom view's alternativeTitle TextView, so it depends on onCreate
     * having installed that view.
     */
    private void setRawTitle(CharSequence title) {
        final View actionBarView = getSupportActionBar().getCustomView();
        final TextView textViewTitle = (TextView) actionBarView.findViewById(R.id.alternativeTitle);
        textViewTitle.setText(title);
    }

    private void showUpButton(boolean enabled) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
        }
    }

    /**
     * Shows the share button only for a ThemeConfigFragment and hides it (GONE, taking no space)
     * for null or any other fragment.
     */
    private void updateShareActionBarButton(final Fragment fragment) {
        final ActionBar actionBar = getSupportActionBar();
        // 共有ボタンを配置
        final ImageButton shareButton = (ImageButton) actionBar.getCustomView().findViewById(R.id.shareButton);

        if (fragment == null || !(fragment instanceof ThemeConfigFragment)) {
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.VISIBLE);
            shareButton.setImageDrawable(MenuItemFactory.createIcon(this, iconfont.EntypoIcon.SHARE, 32));
            shareButton.setContentDescription(getString(R.string.menu_share));
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment is looked up again at tap time rather than captured, so sharing
                    // happens only if a ThemeConfigFragment is still in mainContent when tapped.
                    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainContent);
                    if (fragment != null && fragment instanceof ThemeConfigFragment) {
                        final ThemeConfigFragment themeConfigFragment = (ThemeConfigFragment) fragment;
                        themeConfigFragment.shareDesignByTweet();
                    }
                }
            });
        }
    }

    /**
     * ConfigMode defaults to 1. Value 2 opens publish settings and 3 opens search settings, each
     * with its own title. Any other value instantiates mainFragmentClass by reflection, which
     * needs a public no-arg constructor. For example, 3 gives title config_search_category and
     * ConfigSubFragment_SearchSettings. Any exception is logged and swallowed.
     */
    protected void setupMainFragment(Class<? extends ConfigMainFragmentBase> mainFragmentClass) {
        try {
            Fragment configFragment = null;
            switch (getIntent().getIntExtra("ConfigMode", 1)) {
                case 2:
                    setActionBarTitle(R.string.config_post_category);
                    configFragment = new ConfigSubFragment_PublishSettings();
                    break;
                case 3:
                    setActionBarTitle(R.string.config_search_category);
                    configFragment = new ConfigSubFragment_SearchSettings();
                    break;
                default:
                    configFragment = mainFragmentClass.newInstance();
                    break;
            }
            // Not added to the back stack, so this is the root screen and Back from it finishes
            // the activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.mainContent, configFragment).commit();

            // アクションバーのボタン処理
            updateShareActionBarButton(configFragment);
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // テーマ設定
        TPUtil.myInitApplicationConfigForAllView(this);
        // Theme and orientation are applied before super.onCreate and setContentView so the
        // inflated layout uses the chosen theme.
        TPUtil.mySetThemeWithToolbar(this);
        int orientation = TPConfig.screenOrientation;
        setRequestedOrientation(orientation);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config);

        // アクションバーはタイトル文字列のみを書き換える
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar1);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        final ActionBar.LayoutParams lp =
                new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        final ActionBar actionBar = getSupportActionBar();
        final LinearLayout kaiMenuRootView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.actionbar_custom_item_config_activity, null);
        // The custom view fills the bar in both directions. setDisplayShowCustomEnabled is what
        // makes it visible.
        actionBar.setCustomView(kaiMenuRootView, lp);
        actionBar.setDisplayShowCustomEnabled(true);

        // ステータスバーの色を手動設定
        TPUtil.setStatusBarColor(getWindow(), ThemeColor.statusBarColor);

        actionBar.setBackgroundDrawable(new ColorDrawable(ThemeColor.actionBarColor));

        final TextView textViewTitle = (TextView) kaiMenuRootView.findViewById(R.id.alternativeTitle);
        textViewTitle.setText(this.getTitle());
        // This second write replaces the activity title set just above, so the screen opens
        // showing title_activity_config.
        setRawTitle(getString(R.string.title_activity_config));

        final int elevation = getResources().getDimensionPixelSize(R.dimen.elevation);
        // The dimension is already converted to pixels and is passed on as a float.
        actionBar.setElevation((float) elevation);
    }

    /**
     * Up is routed through onBackPressed so it restores the title and buttons the same way
     * hardware Back does. Other items fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;

                onBackPressed();
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logDebug("ConfigActivityBase.onActivityResult: request[" + requestCode + "] result[" + resultCode + "] data[" + data + "]");
        // With null data or no extras nothing is forwarded. Each extra is checked on its own, so
        // an Intent holding both calls handleRingtone twice, once per URI.
        if (data != null && data.getExtras() != null) {
            if (data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
                handleRingtone(requestCode, resultCode, data, RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            }
            if (data.hasExtra("android.intent.extra.ringtone.CUSTOM_RINGTONE_URI")) {
                handleRingtone(requestCode, resultCode, data, "android.intent.extra.ringtone.CUSTOM_RINGTONE_URI");
            }
        }
    }

    /**
     * The URI is passed on as read and may be null if the extra holds null. If the current
     * fragment does not implement the callback, the result is dropped.
     */
    public void handleRingtone(final int requestCode, final int resultCode, final Intent data, final String extraName) {
        DebugLog.traceWithCaller("has ringtone extra[" + extraName + "]");
        final Uri uri = data.getParcelableExtra(extraName);
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainContent);
        if (fragment instanceof PreferenceActivityRingtoneCallback) {
            final PreferenceActivityRingtoneCallback callback = (PreferenceActivityRingtoneCallback) fragment;
            callback.onRingtoneResult(requestCode, resultCode, data, uri);
        }
    }

    interface PreferenceActivityRingtoneCallback {
        public void onRingtoneResult(int requestCode, int resultCode, Intent data, Uri ringtoneUri);
    }

    /**
     * menuId is used as a string resource for the title. The title is saved before the replace,
     * and the null-named back stack entry lets Back pop to the previous screen. The share button
     * is judged from the passed fragment, not a lookup, because commit runs later.
     */
    public void myChangeFragment(android.support.v4.app.Fragment fragment, int menuId) {
        setActionBarTitle(menuId);
        showUpButton(true);
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.mainContent, fragment).addToBackStack(null).commit();
        updateShareActionBarButton(fragment);
    }

    @Override
    public void onBackPressed() {
        // バックキーでメニュー画面へ戻ったらタイトル復帰
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // Only a sub-screen pop reaches here. At the root (count 0), super.onBackPressed
            // finishes the activity without touching the bar.
            if (mOldTitle != null) {
                setRawTitle(mOldTitle);
                mOldTitle = null;
            }
            showUpButton(false);
            updateShareActionBarButton(null);
        }
        super.onBackPressed();
    }

    /**
     * Does nothing unless a DisplayConfigFragment is current.
     */
    public void updatePreviewUIForTimelineDisplaySettings() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.mainContent);
        if (fragment != null && fragment instanceof DisplayConfigFragment) {
            final DisplayConfigFragment displayConfigFragment = (DisplayConfigFragment) fragment;
            displayConfigFragment.updatePreviewUI();
        }
    }

    /**
     * Takes the title returned by showSimpleActionBarForDesignTweetCapture, turns Up back on, and
     * re-evaluates the share button for the given fragment.
     */
    public void restoreActionBarForDesignTweetCapture(CharSequence oldTitle, Fragment fragment) {
        setRawTitle(oldTitle);
        showUpButton(true);
        updateShareActionBarButton(fragment);
    }

    /**
     * Returns the title shown before the capture for
     * restoreActionBarForDesignTweetCapture to put back after the capture.
     */
    public CharSequence showSimpleActionBarForDesignTweetCapture() {
        // Reads the text actually shown in the custom view, not ActionBar.getTitle(), so the exact
        // visible title is returned.
        final CharSequence currentTitle = ((TextView) getSupportActionBar().getCustomView().findViewById(R.id.alternativeTitle)).getText();
        setRawTitle(getString(R.string.title_activity_twit_pane));
        showUpButton(false);
        updateShareActionBarButton(null);
        return currentTitle;
    }

    /**
     * Starts a fresh ConfigActivity flagged RestartForThemeConfig and finishes this one, so the
     * new instance runs onCreate and applies the theme again.
     */
    public void restartThemeConfigFragment() {
        Intent intent = new Intent(this, ConfigActivity.class);
        intent.putExtra("RestartForThemeConfig", true);
        startActivity(intent);
        finish();
    }

    /**
     * Results are told apart by requestCode, so these three values must stay distinct.
     */
    public static final int REQUEST_OPEN_DOCUMENT = 1;
    public static final int REQUEST_CREATE_DOCUMENT = 2;
    public static final int REQUEST_EXTERNAL_STORAGE_PERMISSION = 3;
}
