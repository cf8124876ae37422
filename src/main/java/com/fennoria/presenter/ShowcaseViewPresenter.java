/*
 * Runs a portrait-only first-launch tutorial as a chain of five ShowcaseView overlays. show()
 * measures the display, builds one shared ConfigOptions and calls guideStart. Each step's button
 * click hides its own overlay and calls the next step with the same width, height and options, in
 * the order start, swipe, tweet, menu, sidebar. Only the sidebar step ends the chain: it clears
 * the host's mEnableShowcaseView flag, which show() set, and logs tutorial completion. The swipe
 * and sidebar steps also move the host's ViewPager or side menu through delayed posts on the
 * host's mHandler, and those posts run on their own timers regardless of later clicks.
 */
package com.fennoria.presenter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.targets.ViewTarget;
import com.fennoria.R;
import com.fennoria.FennoRiaBase;
import com.fennoria.ui.ShowcaseViewUtil;

import jp.quasatro.util.DebugLog;

/**
 * 初回起動時のShowcaseViewシーケンス
 *
 * ・ようこそ（画面中央）
 * ・フリック（画面中央）
 * ・つぶやく（Compose起動ボタン）
 * ・メニュー（3点ボタン）
 * ・サイドメニュー（画面左）⇒隠す
 */
public class ShowcaseViewPresenter {

    /**
     * Host activity that supplies the overlay context, the handler, the pager, side menu control
     * and the flag the tutorial sets and clears.
     */
    private FennoRiaBase mFennoRiaBase;

    public ShowcaseViewPresenter(FennoRiaBase base) {
        this.mFennoRiaBase = base;
    }

    /**
     * サイドメニューの説明
     */
    private void guideSidebar(final int w, final int h, final ShowcaseView.ConfigOptions co) {
        // The showcase point is the left edge at half the screen height, e.g. (0, 960) on a
        // 1080x1920 display.
        final ShowcaseView sc = ShowcaseView.insertShowcaseView(0, h / 2, mFennoRiaBase, R.string.showcase_sidebar_title, R.string.showcase_sidebar_summary, co);
        sc.setScaleMultiplier(0.3f);
        // Animates a horizontal hand gesture, since both y values are 0.
        sc.animateGesture(-50.0f, 0.0f, 500.0f, 0.0f);
        // Final step: closing the side menu here also covers the case where the demo below left it
        // open.
        sc.overrideButtonClick(new ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            @Override
            public void onNonRepeatedClick(View view) {
                sc.hide();
                mFennoRiaBase.closeSideMenu();
                mFennoRiaBase.mEnableShowcaseView = false;
                mFennoRiaBase.getFirebaseAnalytics().tutorialComplete();
            }
        });

        /* デモ表示 */
        mFennoRiaBase.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sc.getVisibility() == View.VISIBLE) {
                    // まだ表示中ならデモ表示

                    // サイドメニューを開く
                    mFennoRiaBase.showTabListDrawer();

                    // 自動的に閉じる
                    mFennoRiaBase.mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 閉じる
                            mFennoRiaBase.closeSideMenu();
                        }
                    }, 5000);
                }
            }
        }, 2000);


    }

    /**
     * ３点ボタンの説明
     */
    private void guideMenu(final int w, final int h, final ShowcaseView.ConfigOptions co) {
        // The target is the view with id menu_button, found in the host; "4/5" marks the fourth of
        // five steps.
        final ShowcaseView sc = ShowcaseView.insertShowcaseView(new ViewTarget(R.id.menu_button, mFennoRiaBase), mFennoRiaBase, R.string.showcase_menu_title, R.string.showcase_menu_summary, co);
        sc.setScaleMultiplier(0.3f);
        sc.setButtonText("Next (4/5)");
        sc.overrideButtonClick(new ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            @Override
            public void onNonRepeatedClick(View view) {
                sc.hide();
                guideSidebar(w, h, co);
            }
        });
    }

    /**
     * つぶやくの説明
     */
    private void guideTweet(final int w, final int h, final ShowcaseView.ConfigOptions co) {
        // Same pattern as the menu step, aimed at the button1 view; its click leads to guideMenu.
        final ShowcaseView sc = ShowcaseView.insertShowcaseView(new ViewTarget(R.id.button1, mFennoRiaBase), mFennoRiaBase, R.string.showcase_tweet_title, R.string.showcase_tweet_summary, co);
        sc.setScaleMultiplier(0.3f);
        sc.setButtonText("Next (3/5)");
        sc.overrideButtonClick(new ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            @Override
            public void onNonRepeatedClick(View view) {
                sc.hide();
                guideMenu(w, h, co);
            }
        });
    }

    /**
     * フリックの説明
     */
    private void guideSwipe(final int w, final int h, final ShowcaseView.ConfigOptions co) {
        // Centre point at half width and three fifths height, e.g. (540, 1152) on a 1080x1920
        // display.
        final ShowcaseView sc = ShowcaseView.insertShowcaseView(w / 2, h * 3 / 5, mFennoRiaBase, R.string.showcase_center1_title, R.string.showcase_center1_summary, co);
        sc.setScaleMultiplier(0.5f);
        sc.animateGesture(-50.0f, 0.0f, 500.0f, 0.0f);
        sc.overrideButtonClick(new ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            @Override
            public void onNonRepeatedClick(View view) {
                sc.hide();
                // フリックでページを送る
                int index = mFennoRiaBase.mViewPager.getCurrentItem();
                mFennoRiaBase.mViewPager.setCurrentItem(index + 1);
                guideTweet(w, h, co);
            }
        });
        sc.setButtonText("Next (2/5)");

        // Two seconds after the overlay appears, the pager steps back one page. The click's +1
        // then returns it to that earlier page; if the user clicks first, the two moves happen in
        // reverse order.
        mFennoRiaBase.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 1つ前のページに戻す
                int index = mFennoRiaBase.mViewPager.getCurrentItem();
                mFennoRiaBase.mViewPager.setCurrentItem(index - 1);
            }
        }, 2000);
    }

    /**
     * ようこそ（1ページめ、開始）
     */
    private void guideStart(final int w, final int h, final ShowcaseView.ConfigOptions co) {
        // First overlay at the same centre point as the swipe step but with no gesture; its click
        // starts guideSwipe.
        final ShowcaseView sc = ShowcaseView.insertShowcaseView(w / 2, h * 3 / 5, mFennoRiaBase, R.string.showcase_start_title, R.string.showcase_start_summary, co);
        sc.setScaleMultiplier(0.5f);
        sc.overrideButtonClick(new ShowcaseViewUtil.IgnoringChatteringOnClickListener() {
            @Override
            public void onNonRepeatedClick(View view) {
                sc.hide();
                guideSwipe(w, h, co);
            }
        });
        sc.setButtonText("Next (1/5)");
    }

    /**
     * 表示
     */
    public void show() {
        // Landscape なら抜ける
        if (mFennoRiaBase.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Returning here skips the whole tutorial, so the flag is not set and the begin event
            // is not logged.
            DebugLog.errorWithCaller("Landscapeなのでガイド表示しない");
            return;
        }

        // フラグON
        mFennoRiaBase.mEnableShowcaseView = true;
        // The flag stays set from here until the sidebar step's click clears it.
        mFennoRiaBase.getFirebaseAnalytics().tutorialBegin();

        // 画面幅
        //noinspection deprecation
        Display display = ((WindowManager) mFennoRiaBase.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        //noinspection deprecation
        final int w = display.getWidth(), h = display.getHeight();

        // One options object shared by all five steps.
        ShowcaseView.ConfigOptions co = ShowcaseViewUtil.createConfigOptions();

        guideStart(w, h, co);
    }
}
