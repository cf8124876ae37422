/*
 * Shows one or more images full screen in a swipeable pager with a page indicator and a footer of
 * rotate, save and menu buttons. Callers build the intent with createIntent, which re-enables the
 * activity component and passes the URL array and the start index. onCreate takes the URLs from
 * saved state or the intent, falls back to the intent's data URI, and ends with a toast when no
 * URL or an out-of-range index arrives. The adapter creates one ImageViewerFragment per URL and
 * records each page's fragment tag, so the buttons, the menu and focus changes can reach the
 * fragment on screen.
 */
package com.fennoria.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import iconfont.EntypoIcon;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ui.view.MyViewPager;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterImageUrlUtil;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;
import jp.quasatro.util.TextUtil;

import twitter4j.MediaEntity;

/**
 * 画像拡大Activity
 */
public class ImageViewerActivity extends AppCompatActivity {

    /**
     * Passed through the class rather than the intent. The array overload of createIntent sets it,
     * the single-URL overload leaves it unchanged, and onDestroy clears it.
     */
    public static MediaEntity[] sMediaEntities = null;

    /**
     * Wraps one URL into a one-element URLS array opened at index 0.
     */
    public static Intent createIntent(Context context, String urls) {
        enableImageViewerActivity(context);

        DebugLog.logDebug("ImageViewerActivity.createIntent: urls[" + urls + "]");

        final Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("URLS", new String[]{urls});
        intent.putExtra("SELECTED_INDEX", 0);
        return intent;
    }

    public static Intent createIntent(Context context, String[] urls, int index, MediaEntity[] mediaEntities) {
        enableImageViewerActivity(context);

        DebugLog.logDebug("ImageViewerActivity.createIntent: urls[" + (urls == null ? "null" : "" + urls.length) + "], index[" + index + "]");

        final Intent intent = new Intent(context, ImageViewerActivity.class);
        intent.putExtra("URLS", urls);
        intent.putExtra("SELECTED_INDEX", index);
        // Either branch leaves sMediaEntities equal to mediaEntities, null included.
        if (mediaEntities != null) {
            sMediaEntities = mediaEntities;
        } else {
            sMediaEntities = null;
        }
        return intent;
    }

    /**
     * Restores the manifest default state, which both createIntent overloads rely on because the
     * component may have been disabled through setImageViewerActivityEnabledState.
     */
    private static void enableImageViewerActivity(Context context) {
        setImageViewerActivityEnabledState(context, true);
    }

    private MySectionsPagerAdapter mSectionsPagerAdapter;
    private MyViewPager mViewPager;
    /**
     * URLs backing the pager; getCount, the menu actions and getImageCount all index into it.
     */
    private String[] mImageUrls = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme
        TPUtil.mySetThemeWithToolbar(this);

        // The theme is applied above, before super.onCreate and setContentView, so the inflated
        // layout uses it.
        super.onCreate(savedInstanceState);

        DebugLog.infoWithCaller("[" + Process.myPid() + "]");

        TPUtil.myInitApplicationConfigForAllView(this);

        setRequestedOrientation(TPConfig.screenOrientation);
        setContentView(R.layout.activity_image_viewer);

        final Intent intent = getIntent();

        int currentItemIndex;

        //savedInstanceStateが空じゃなければ前回閉じたときの状態を復元してみる
        if (savedInstanceState != null) {
            DebugLog.traceWithCaller("\u30c7\u30fc\u30bf\u5fa9\u5143");

            // Restoring uses the keys written by onSaveInstanceState, which differ from the intent
            // extra names.
            mImageUrls = savedInstanceState.getStringArray("IMAGE_URLS");
            currentItemIndex = savedInstanceState.getInt("VISIBLE_IMAGE_INDEX");
        } else {
            DebugLog.traceWithCaller("\u30c7\u30fc\u30bf\u53d6\u5f97");

            mImageUrls = intent.getStringArrayExtra("URLS");
            // Without the extra, the first image is shown.
            currentItemIndex = intent.getIntExtra("SELECTED_INDEX", 0);
        }

        // When neither source has URLs, the intent's data URI becomes a single page; with no URI
        // either, the activity ends.
        if (mImageUrls == null) {
            // フォールバック(Intent のデータURIから取得する)
            final Uri uri = intent.getData();
            if (uri == null) {
                DebugLog.errorWithCaller("Invalid images: no urls");
                Toast.makeText(this, "Invalid images", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            mImageUrls = new String[]{uri.toString()};
        }

        // 要求された画像urlが範囲外かどうかを判定する
        if (currentItemIndex >= mImageUrls.length) {
            // With three URLs, an index of 3 or more ends the activity here.
            DebugLog.errorWithCaller("Invalid image index: index[" + currentItemIndex + "], length[" + mImageUrls.length + "]");
            Toast.makeText(this, "Invalid image index", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // 実画像数
        final int realImageCount = mImageUrls.length;
        mSectionsPagerAdapter = new MySectionsPagerAdapter(getSupportFragmentManager());

        // ViewPagerの編集
        mViewPager = (MyViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps up to five pages on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(5);
        mViewPager.setPageMargin(AndroidUtil.dipToPixelsInt(this, 1));

        // CirclePageIndicator の編集
        final CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        pageIndicator.setViewPager(mViewPager);
        // The listener is given to the indicator because, once setViewPager is called, the
        // indicator takes the pager's page-change callbacks and forwards them here.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                final int currentPage = mViewPager.getCurrentItem();
                // Acts once per settle onto a page other than the last one remembered. If that
                // page's fragment is not small in the screen, swiping is turned off; this listener
                // never turns it back on.
                if (state == ViewPager.SCROLL_STATE_SETTLING && currentPage != mLastCurrentPage) {
                    mLastCurrentPage = currentPage;

                    DebugLog.traceWithCaller("tab changed[" + currentPage + "], swipe[" + isSwipeEnabled() + "]");

                    // スワイプ禁止
                    final ImageViewerFragment currentFragment = getCurrentFragment();
                    if (currentFragment != null && !currentFragment.isSmallInScreen()) {
                        DebugLog.traceWithCaller(" swipe disabled");
                        setSwipeEnabled(false);
                    }
                }
            }

            // Starts at -1 so the first settle counts as a change; onPageSelected also updates it.
            private int mLastCurrentPage = -1;

            @Override
            public void onPageSelected(int position) {
                mLastCurrentPage = position;
            }
        });


        // 実画像が１枚の場合はインジケータを隠す
        if (realImageCount <= 1) {
            // A single image needs no indicator; realImageCount is also the pager's page count.
            findViewById(R.id.indicator).setVisibility(View.GONE);
        }

        // Set after the adapter is attached, since the pager has no pages before that.
        mViewPager.setCurrentItem(currentItemIndex);

        {
            final ImageButton turnLeftButton = (ImageButton) findViewById(R.id.turnLeftButton);
            turnLeftButton.setImageDrawable(MenuItemFactory.createIcon(this, EntypoIcon.CCW, 32));
            turnLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rotation acts on the fragment on screen; nothing happens if its page has not
                    // been instantiated yet.
                    final ImageViewerFragment currentFragment = getCurrentFragment();
                    if (currentFragment != null) {
                        currentFragment.doRotateLeft();
                    }
                }
            });
        }

        {
            final ImageButton turnRightButton = (ImageButton) findViewById(R.id.turnRightButton);
            turnRightButton.setImageDrawable(MenuItemFactory.createIcon(this, EntypoIcon.CW, 32));
            turnRightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ImageViewerFragment currentFragment = getCurrentFragment();
                    if (currentFragment != null) {
                        currentFragment.doRotateRight();
                    }
                }
            });
        }

        {
            final ImageButton saveButton = (ImageButton) findViewById(R.id.saveButton);
            saveButton.setImageDrawable(MenuItemFactory.createIcon(this, EntypoIcon.SAVE, 32));
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ImageViewerFragment currentFragment = getCurrentFragment();
                    if (currentFragment != null) {
                        // Goes through ImageViewerFragmentPermissionsDispatcher rather than
                        // calling the fragment directly, so the save confirmation follows a
                        // permission check.
                        ImageViewerFragmentPermissionsDispatcher.showImageDumpConfirmDialogWithPermissionCheck(currentFragment);
                    }
                }
            });
        }

        {
            final ImageButton menuButton = (ImageButton) findViewById(R.id.menu_button);
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMyOptionsMenu(v);
                }
            });
        }
    }

    /**
     * Builds a two-item dialog for the current image. The title is set only when the fragment
     * reports a positive original size, e.g. photo.jpg (1200x800), taken from the URL's last path
     * segment.
     */
    private void showMyOptionsMenu(View view) {
        // create popup menu

        final AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
        final ArrayList items = new ArrayList<>();

        // title
        final ImageViewerFragment fragment = getCurrentFragment();
        if (fragment != null && fragment.mOriginalWidth > 0 && fragment.mOriginalHeight > 0) {
            builder.setTitle(Uri.parse(fragment.getImageUrl()).getLastPathSegment() + " (" + fragment.mOriginalWidth + "x" + fragment.mOriginalHeight + ")");
        }

        // items
        items.add(MenuItemFactory.createMenuItem(this, R.string.browser_open_browser_button, EntypoIcon.GLOBE, TPConfig.funcColorShare));
        // The order of these adds fixes the which values: 0 opens the browser and 1 runs the image
        // search.
        items.add(MenuItemFactory.createMenuItem(this, "Google Image Search", EntypoIcon.SEARCH, TPConfig.funcColorView));

        // show popup menu
        builder.setAdapter(IconAlertDialogHelper.createAdapter(this, items, null), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which values outside the item list are ignored.
                if (0 <= which && which < items.size()) {
                    switch (which) {
                        case 0:
                            showExternalBrowser();
                            break;
                        case 1:
                            doGoogleImageSearch();
                            break;
                    }
                }
            }
        });
        builder.create().show();
    }

    /**
     * Takes the current page's URL; when TwitterImageUrlUtil.isTwitter3rdImageUrl accepts it, the
     * result of getTwitter3rdActualImageUrl is used instead. That URL is URL-encoded into the
     * image_url parameter and opened in the external browser.
     */
    private void doGoogleImageSearch() {
        final int index = getCurrentFragmentIndex();

        if (0 <= index && index < mImageUrls.length) {
            final String url = mImageUrls[index];
            String imageUrl = url;
            if (TwitterImageUrlUtil.isTwitter3rdImageUrl(url)) {
                imageUrl = TwitterImageUrlUtil.getTwitter3rdActualImageUrl(url, true);
            }
            final String googleSearchUrl = "https://www.google.com/searchbyimage?safe=off&site=search&image_url=" + TextUtil.urlEncode(imageUrl);
            TPUtil.openExternalBrowser(this, googleSearchUrl);
        }
    }

    /**
     * Opens the current page's URL as is in the external browser; nothing happens for an index
     * outside mImageUrls.
     */
    private void showExternalBrowser() {
        final int index = getCurrentFragmentIndex();

        if (0 <= index && index < mImageUrls.length) {
            TPUtil.openExternalBrowser(this, mImageUrls[index]);
        }
    }

    /**
     * Finds the live fragment for the current page through the adapter's tag map. Returns null
     * when the pager is not set up or that page has not been instantiated, and every caller checks
     * for that.
     */
    private ImageViewerFragment getCurrentFragment() {
        ImageViewerFragment fragment = null;
        if (mViewPager != null && mSectionsPagerAdapter != null) {
            final int currentItem = mViewPager.getCurrentItem();
            fragment = mSectionsPagerAdapter.getFragment(currentItem);
        }
        return fragment;
    }

    /**
     * Focus changes are forwarded only to the fragment on screen.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        final ImageViewerFragment currentFragment = getCurrentFragment();
        if (currentFragment != null) {
            currentFragment.onWindowFocusChangedByActivity(hasFocus);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugLog.traceWithCaller("\u30c7\u30fc\u30bf\u4fdd\u5b58");

        // Saves the URLs and the current page under the keys onCreate reads on restore.
        outState.putStringArray("IMAGE_URLS", mImageUrls);
        outState.putInt("VISIBLE_IMAGE_INDEX", mViewPager.getCurrentItem());
    }

    /**
     * Reads mImageUrls of the enclosing activity, so its pages follow that array.
     */
    public class MySectionsPagerAdapter extends FragmentPagerAdapter {

        private final FragmentManager mFragmentManager;

        public MySectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            mFragmentManager = fm;

            // Position-to-tag map, filled by instantiateItem and read by getFragment.
            mFragmentTags = new SparseArray<>();
        }

        @Override
        public Fragment getItem(int viewPagerPosition) {
            DebugLog.logDebug("MySectionsPagerAdapter.getItem[" + viewPagerPosition + "] of [" + mImageUrls.length + "]");

            final ImageViewerFragment fragment = new ImageViewerFragment();
            // Past the end of mImageUrls the fragment gets index 0 and a null URL; getCount equals
            // the array length.
            if (viewPagerPosition >= mImageUrls.length) {
                // フォールバック
                fragment.setFragmentInfo(0, null);
            } else {
                fragment.setFragmentInfo(viewPagerPosition, mImageUrls[viewPagerPosition]);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return mImageUrls.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "[" + position + "]";
        }

        // 位置ごとの Fragment タグ
        private final SparseArray<String> mFragmentTags;

        /**
         * FragmentPagerAdapter can hand back a fragment the FragmentManager already holds, for
         * example after the activity is recreated, without calling getItem. The tag is therefore
         * recorded here on every call rather than in getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof Fragment) {
                final String tag = ((Fragment) fragment).getTag();
                mFragmentTags.put(position, tag);
            }
            return fragment;
        }

        /**
         * Null until instantiateItem has run for the position; otherwise the FragmentManager is
         * asked for the fragment with the recorded tag.
         */
        public ImageViewerFragment getFragment(int position) {
            final String tag = mFragmentTags.get(position);
            if (tag == null) {
                return null;
            }
            return (ImageViewerFragment) mFragmentManager.findFragmentByTag(tag);
        }

    }

    /**
     * Enabling restores the manifest default state and disabling turns the component off;
     * DONT_KILL_APP keeps the running process alive through the change.
     */
    public static void setImageViewerActivityEnabledState(Context context, boolean enabled) {
        DebugLog.traceWithCaller("[" + enabled + "]");
        final PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(
                new ComponentName(context.getPackageName(), "com.fennoria.ui.ImageViewerActivity"),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }


    @Override
    public void onLowMemory() {
        DebugLog.traceWithCaller("");
        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        DebugLog.infoWithCaller("[" + Process.myPid() + "]");
        // Clears the shared media entities so they do not outlive the viewer.
        sMediaEntities = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.infoWithCaller("[" + Process.myPid() + "]");
    }

    /**
     * Fades out the footer, and the indicator if it is shown, only when the footer is visible, so
     * repeated calls start no new animation.
     */
    public void hideButton() {

        // Footer Toolbar を隠す
        final View footerToolbar = findViewById(R.id.footerToolbar);
        if (footerToolbar.getVisibility() == View.VISIBLE) {
            footerToolbar.startAnimation(ImageViewerFragment.makeFadeOutAnimation(footerToolbar));
            final View indicator = findViewById(R.id.indicator);
            if (indicator.getVisibility() == View.VISIBLE) {
                indicator.startAnimation(ImageViewerFragment.makeFadeOutAnimation(indicator));
            }
        }
    }

    /**
     * Unlike hideButton, both views are made visible without checking their current state.
     */
    public void showButton() {

        // Footer Toolbar を表示する
        findViewById(R.id.footerToolbar).setVisibility(View.VISIBLE);

        // インジケータを表示する
        findViewById(R.id.indicator).setVisibility(View.VISIBLE);
    }

    /**
     * The current pager position, used by the menu actions as the index into mImageUrls.
     */
    public int getCurrentFragmentIndex() {
        return mViewPager.getCurrentItem();
    }

    public void setSwipeEnabled(boolean enabled) {
        if (mViewPager != null) {
            mViewPager.setSwipeEnabled(enabled);
        }
    }

    /**
     * False when the pager has not been set up.
     */
    public boolean isSwipeEnabled() {
        if (mViewPager != null) {
            return mViewPager.isSwipeEnabled();
        }

        return false;
    }

    public int getImageCount() {
        return mImageUrls.length;
    }
}
