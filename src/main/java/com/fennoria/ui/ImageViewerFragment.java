/*
 * Shows one image of the pager of images hosted by ImageViewerActivity. It marks videos, animated
 * GIFs and third-party movie links with a play icon, then either shows a cached bitmap at once or
 * starts a background load whose callbacks hide the wait bar, fit the image and show its pixel
 * size in a title that fades out. Touch callbacks from MyImageView toggle the indicators or close
 * the activity, show the zoom percent, and decide whether the ViewPager may take swipes. mImageUrl
 * and mPositionInViewPager come from setFragmentInfo or from saved state, and must be set before
 * onActivityCreated runs loadImage. Storage permission dialogs lead into saving the image.
 */
package com.fennoria.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fennoria.ImageCache;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.ThemeColor;
import com.fennoria.util.TPUtil;
import com.fennoria.util.TwitterImageUrlUtil;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.ui.MyImageView;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.MenuItemFactory;

import twitter4j.MediaEntity;

public class ImageViewerFragment extends Fragment {

    // permission
    protected static final int REQUEST_APPLICATION_DETAILS_SETTINGS = 101;

    /**
     * Image being shown. It is the key for the cache lookup and for matching media entities, and
     * it is the view tag. When it is null, loadImage shows a toast and returns false.
     */
    private String mImageUrl = null;
    /**
     * Stays -1 until a load reports the original size. It is saved and restored with the instance
     * state.
     */
    public int mOriginalWidth = -1;
    public int mOriginalHeight = -1;
    /**
     * Index of this page in the pager. It is compared with the activity's current index to choose
     * the load delay, and with 0 and the last index to decide edge swipes in isGoThrough.
     */
    private int mPositionInViewPager = -1;

    /**
     * Set when a cached bitmap is shown directly. onWindowFocusChangedByActivity then runs
     * afterLoadedLogic once and clears it.
     */
    private boolean mDoFitAndCenteringAtNextVisibleTime = false;

    /**
     * Bound to the looper of the thread that builds the fragment. onBeforeDownload posts
     * beforeDownloadLogic here, so the wait bar change runs on that looper and not inside the
     * loader's call.
     */
    private Handler mHandler = new Handler();

    /**
     * Set to true on the cached path, or to the loader's imageLoaded flag. afterLoadedLogic reads
     * it to decide whether to show the failure toast.
     */
    protected boolean mImageLoadSucceeded = false;

    /**
     * Shows the wait bar when a real download begins. It does nothing once the fragment has lost
     * its view.
     */
    protected Runnable beforeDownloadLogic = new Runnable() {
        @Override
        public void run() {
            View view = getView();
            if (view == null) {
                DebugLog.logWarn("view is null");
                return;
            }

            ProgressBar progress = (ProgressBar) view.findViewById(R.id.waitBar);
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Second stage for third-party image URLs. It runs when the first load did not come from the
     * original local cache: it hides the bar, fits what is shown, then loads again with the flag
     * to download the original. The result of that load goes to afterLoadedLogic.
     */
    final Runnable afterLoadedLogicForTwitter3rdImage = new Runnable() {
        @Override
        public void run() {
            View view = getView();
            if (view == null) {
                DebugLog.logWarn("view is null");
                return;
            }

            MyImageView iv = (MyImageView) view.findViewById(R.id.myImageView);
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.waitBar);
            progress.setVisibility(View.GONE);
            iv.fitToWindow();

            try {
                // The last argument is the delay, 0 here, so the original-image load starts at
                // once whether or not this page is current.
                ImageLoadTaskForImageViewer task = new ImageLoadTaskForImageViewer(getActivity(), iv, mImageUrl, 0, 0);
                task.setPerfLogEventTitle("ImageLoadTask ImageViewer[" + mImageUrl + "] original");

                task.delegate.setOnImageLoadListener(new ImageLoadTaskDelegate.OnImageLoadListener() {
                    @Override
                    public void onBeforeDownload() {
                        mHandler.post(beforeDownloadLogic);
                    }

                    @Override
                    public void onAfterLoaded(boolean imageLoaded, int originalWidth, int originalHeight) {
                        mImageLoadSucceeded = imageLoaded;
                        afterLoadedLogic.onLoaded(imageLoaded, originalWidth, originalHeight);
                    }
                });

                // for twitter 3rd party images
                task.delegate.mDownloadOriginalImageFromTwitter3rdProviders = true;

                // A failure here is only logged. The bar is already hidden and the first image
                // stays on screen.
                task.parallelExecute();
            } catch (Throwable e) {
                DebugLog.logErrorWithException(e);
            }
        }
    };

    /**
     * Shared end-of-load step. It hides the wait bar, fits the image, and reads the size from the
     * drawable rather than from the arguments. On a failure it shows a toast; with no usable size
     * it either closes the viewer or fades the title. Otherwise the title shows the size and fades
     * after one second.
     */
    final AfterLoadedLogic afterLoadedLogic = new AfterLoadedLogic() {
        @Override
        public void onLoaded(boolean imageLoaded, int originalWidth, int originalHeight) {

            View view = getView();
            if (view == null) {
                DebugLog.logWarn("view is null");
                return;
            }

            MyImageView iv = (MyImageView) view.findViewById(R.id.myImageView);
            final ProgressBar progress = (ProgressBar) view.findViewById(R.id.waitBar);
            progress.setVisibility(View.GONE);
            iv.fitToWindow();

            Drawable d = iv.getDrawable();
            int width = -1;
            int height = -1;
            if (d != null) {
                // no drawable when loading failed
                width = d.getIntrinsicWidth();
                height = d.getIntrinsicHeight();
            }

            // Example: the loader reports imageLoaded false but a 640x480 drawable is present, so
            // the toast shows and the title still reads 640x480. With no drawable, width stays -1,
            // so the toast shows and the method stops here.
            if (width <= 0 || height <= 0 || !mImageLoadSucceeded) {
                Toast.makeText(getActivity(), R.string.failed_to_load_image_and_try_again, Toast.LENGTH_SHORT).show();

                if (width <= 0 || height <= 0) {
                    ImageViewerActivity activity = getImageViewerActivity();
                    // A single-image viewer has nothing else to show, so it closes. With several
                    // images the user may swipe on, so only the title is faded.
                    if (activity != null && activity.getImageCount() == 1) {
                        activity.finish();
                    } else {
                        hideTitle();
                    }
                    return;
                }
            }

            String title = width + "x" + height;
            if (originalWidth > 0 && originalHeight > 0) {
                // Both dimensions must differ for the prefix to appear. Example: original
                // 4000x3000 shown as 2048x1536 gives "4000x3000 => 2048x1536", but 2048x3000
                // against 2048x1536 shows only "2048x1536". Calls with -1 sizes never get a
                // prefix.
                if (originalWidth != width && originalHeight != height) {
                    title = originalWidth + "x" + originalHeight + " => " + title;
                }
            }

            // Also stores -1 when called from onWindowFocusChangedByActivity, which passes -1 for
            // both.
            mOriginalWidth = originalWidth;
            mOriginalHeight = originalHeight;

            TextView tv = (TextView) view.findViewById(R.id.titleText);
            tv.setText(title);

            // Fades the title 1000 ms after it is set, through a handler on the current thread's
            // looper.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideTitle();
                }
            }, 1000);
        }
    };


    /**
     * Returns 0 ms for the page currently shown and 1000 ms for any other page, so a neighbouring
     * page's load begins a second after the visible one's.
     */
    private int getDelayMsec() {

        boolean isCurrent = isCurrentFragment();
        DebugLog.logDebug("ImageViewerFragment: [" + mImageUrl + "][" + (isCurrent ? "current" : "not current") + "]");

        int delayMsec;
        if (isCurrent) {
            DebugLog.logDebug("ImageViewerFragment: [" + mImageUrl + "] start (no delay)");
            delayMsec = 0;
        } else {
            DebugLog.logDebug("ImageViewerFragment: [" + mImageUrl + "] start (delaying...)");
            delayMsec = 1000;
        }
        return delayMsec;
    }

    private ImageViewerActivity getImageViewerActivity() {
        return (ImageViewerActivity)getActivity();
    }

    private boolean isCurrentFragment() {
        ImageViewerActivity activity = getImageViewerActivity();
        // False while the fragment has no activity, so such a page gets the 1000 ms delay.
        return activity != null && mPositionInViewPager == activity.getCurrentFragmentIndex();
    }

    /**
     * Sets up the play mark and then shows the image. It returns true when the image is shown from
     * cache or a load was started, even if starting the task threw. It returns false for a null
     * URL, a missing view, or an official old GIF, whose image view is hidden; the caller then
     * hides the "Loading..." title.
     */
    private boolean loadImage() {
        DebugLog.traceWithCaller("loadImage[" + mImageUrl + "]");

        if (mImageUrl == null) {
            DebugLog.errorWithCaller("url is null");
            Toast.makeText(getActivity(), "Invalid image url", Toast.LENGTH_LONG).show();
            return false;
        }

        View view = getView();
        if (view == null) {
            return false;
        }

        Bitmap cachedImage = null;
        final Activity activity = getActivity();

        final ImageView videoMark = (ImageView)view.findViewById(R.id.video_mark);
        final Drawable markDrawable;
        TwitterImageUrlUtil.Twitter3rdMovieUrlType type;
        // A matching animated_gif or video media entity decides the type without inspecting the
        // URL. Only URLs with no such entity go through the URL classification.
        if (getMediaEntityIfAnimatedGifOrVideo() != null) {
            type = TwitterImageUrlUtil.Twitter3rdMovieUrlType.ANIMATED_GIF_OR_VIDEO;
        } else {
            // 3rdprovs, 公式旧GIF(gifv：)からチェック (ネットワークブロックしない)
            type = TwitterImageUrlUtil.getTwitter3rdMovieUrlType_NonBlocking(mImageUrl);
        }

        switch (type) {
            case EX_BROWSER:
            case MOVIE_INTERNAL_BROWSER:
            case MOVIE_INTERNAL_PLAYER:
                // Blue play mark for links opened in a browser or the movie player. Its click goes
                // to onVideoMarkClick.
                markDrawable = MenuItemFactory.createIcon(activity, iconfont.FontAwesomeIcon.PLAY_CIRCLE, 32, 0xff1ab0d6);  // 再生マーク
                break;
            case UNKNOWN:
                // For an unknown type a background URL check runs, but only when the activity
                // holds two or more images. Its result shows a blue mark that opens the internal
                // browser when a movie URL was found, and hides the mark otherwise. With a single
                // image the mark simply stays hidden.
                if (getImageViewerActivity().getImageCount() >= 2) {
                    TwitterImageUrlUtil.startTwitter3rdMovieUrlCheckTask(getActivity(), mImageUrl,
                            new TwitterImageUrlUtil.Twitter3rdMovieUrlCheckResultInterface() {
                                @Override
                                public void onResult(final String movieUrl, TwitterImageUrlUtil.Twitter3rdMovieUrlType type, String detailForType) {
                                    if (movieUrl != null) {
                                        videoMark.setVisibility(View.VISIBLE);
                                        Drawable icon = MenuItemFactory.createIcon(activity, iconfont.FontAwesomeIcon.PLAY_CIRCLE, 32, 0xff1ab0d6);  // 再生マーク
                                        videoMark.setImageDrawable(icon);
                                        videoMark.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                openInternalBrowser(movieUrl);
                                            }
                                        });
                                    } else {
                                        videoMark.setVisibility(View.GONE);
                                    }
                                }
                            }
                    );
                }
                // Null here hides the mark for now; the check's callback above may show it later.
                markDrawable = null;
                break;
            case ANIMATED_GIF_OR_VIDEO:
            case OFFICIAL_OLD_GIF:
                // Green mark for animated GIF or video entities and for official old GIFs. Its
                // click plays them through onVideoMarkClick.
                markDrawable = MenuItemFactory.createIcon(activity, iconfont.FontAwesomeIcon.PLAY_CIRCLE, 32, 0xff009944);  // 動画マーク
                break;
            default:
                markDrawable = null;
                break;
        }
        if (markDrawable != null) {
            videoMark.setVisibility(View.VISIBLE);
            videoMark.setImageDrawable(markDrawable);
            videoMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 動画マーククリック
                    onVideoMarkClick();
                }
            });
        } else {
            videoMark.setVisibility(View.GONE);
        }

        boolean isTwitter3rdImageUrl = TwitterImageUrlUtil.isTwitter3rdImageUrl(mImageUrl);
        // Third-party image URLs skip the memory cache lookup and always go through the loader,
        // which can prefer its own original local copy.
        if (!isTwitter3rdImageUrl) {
            // ここではリモートアクセスしない (ネットワークブロックしない)
            cachedImage = ImageCache.getImage(mImageUrl);
        }

        final MyImageView iv = (MyImageView) view.findViewById(R.id.myImageView);
        iv.setTag(mImageUrl);

        switch (type) {
            // The image view is hidden and control falls to return false. The user reaches the GIF
            // through the green play mark.
            case OFFICIAL_OLD_GIF: // 公式旧GIF
                iv.setVisibility(View.GONE);
                break;

            default:
                if (cachedImage != null) {
                    DebugLog.traceWithCaller("キャッシュを採用する");
                    iv.setImageBitmap(cachedImage);

                    // anime
                    Animation anime = new AlphaAnimation(0.1f, 1.0f);
                    anime.setDuration(500);
                    iv.setAnimation(anime);

                    // show immediately
                    iv.setVisibility(View.VISIBLE);

                    // onWindowFocusChangedByActivity() でフィットさせる
                    mDoFitAndCenteringAtNextVisibleTime = true;

                    mImageLoadSucceeded = true;

                } else {
                    DebugLog.traceWithCaller("存在しないのでロード中表示にする");
                    // INVISIBLE keeps the view's place in the layout while the old bitmap is
                    // cleared. The loader fills the view and the callbacks make it visible.
                    iv.setVisibility(View.INVISIBLE);
                    iv.setImageBitmap(null);

                    try {
                        int delayMsec = getDelayMsec();

                        final ImageLoadTaskForImageViewer task = new ImageLoadTaskForImageViewer(getActivity(), iv, mImageUrl, 0, delayMsec);
                        task.setPerfLogEventTitle("ImageLoadTask ImageViewer[" + mImageUrl + "]");

                        if (isTwitter3rdImageUrl) {
                            // Asks the loader to prefer a locally stored original. If that was
                            // what loaded, the normal end step runs; otherwise the second stage
                            // fetches the original from the provider.
                            task.delegate.mPreferOriginalLocalCacheImageForTwitter3rdProviders = true;
                            task.delegate.setOnImageLoadListener(new ImageLoadTaskDelegate.OnImageLoadListener() {
                                @Override
                                public void onBeforeDownload() {
                                    mHandler.post(beforeDownloadLogic);
                                }

                                @Override
                                public void onAfterLoaded(boolean imageLoaded, int originalWidth, int originalHeight) {
                                    mImageLoadSucceeded = imageLoaded;

                                    if (task.delegate.mOriginalLocalCacheImageLoaded) {
                                        afterLoadedLogic.onLoaded(imageLoaded, originalWidth, originalHeight);
                                    } else {
                                        afterLoadedLogicForTwitter3rdImage.run();
                                    }
                                }
                            });
                        } else {
                            task.delegate.setOnImageLoadListener(new ImageLoadTaskDelegate.OnImageLoadListener() {
                                @Override
                                public void onBeforeDownload() {
                                    mHandler.post(beforeDownloadLogic);
                                }

                                @Override
                                public void onAfterLoaded(boolean imageLoaded, int originalWidth, int originalHeight) {
                                    mImageLoadSucceeded = imageLoaded;
                                    afterLoadedLogic.onLoaded(imageLoaded, originalWidth, originalHeight);
                                }
                            });
                        }
                        // Starts the load after the callbacks are attached. From here the listener
                        // drives the wait bar and the title.
                        task.parallelExecute();

                    } catch (Throwable e) {
                        DebugLog.logErrorWithException(e);
                    }
                }
                return true;
        }
        return false;
    }

    /**
     * アニメGIF または 動画の MediaEntity を返す
     * @return 該当なかったらnull
     */
    private MediaEntity getMediaEntityIfAnimatedGifOrVideo() {
        // Static list on the activity; null means there are no entities. It returns the first
        // entity whose media URL equals mImageUrl and whose type is "animated_gif" or "video". An
        // entity with the same URL but another type is skipped and the search goes on.
        if (ImageViewerActivity.sMediaEntities != null) {
            for (MediaEntity mediaEntity : ImageViewerActivity.sMediaEntities) {
                if (mImageUrl.equals(TwitterImageUrlUtil.getTwitterMediaURLOrHttps(mediaEntity))) {
                    if ("animated_gif".equals(mediaEntity.getType()) || "video".equals(mediaEntity.getType())) {
                        return mediaEntity;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Fades a view out over 300 ms. At the end the view is set to INVISIBLE only if it is still
     * VISIBLE, so a view made GONE in the meantime stays GONE.
     */
    static AlphaAnimation makeFadeOutAnimation(final View targetView) {
        AlphaAnimation fadeout = new AlphaAnimation(1f, 0f);
        fadeout.setDuration(300);
        fadeout.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                if (targetView.getVisibility() == View.VISIBLE) {
                    targetView.setVisibility(View.INVISIBLE);
                }
            }
        });
        return fadeout;
    }

    /**
     * With a matching entity it opens the highest-bitrate variant in the player or browser. The
     * third-party URL check below is then started in every case, and its result picks the opener
     * by type.
     */
    private void onVideoMarkClick() {
        // アニメGIF または 動画 MP4

        MediaEntity mediaEntity = getMediaEntityIfAnimatedGifOrVideo();
        if (mediaEntity != null) {
            MediaEntity.Variant max = TwitterImageUrlUtil.getMaxBitrateVideoVariant(mediaEntity);
            TPUtil.openMoviePlayerOrBrowserForMP4(getActivity(), mediaEntity.getExpandedURL(), max.getUrl(), null);
        }

        TwitterImageUrlUtil.startTwitter3rdMovieUrlCheckTask(getActivity(), mImageUrl, new TwitterImageUrlUtil.Twitter3rdMovieUrlCheckResultInterface() {
            @Override
            public void onResult(String movieUrl, TwitterImageUrlUtil.Twitter3rdMovieUrlType type, String detailForType) {
                // Player and official old GIF types open the player with mImageUrl as the page
                // URL. Browser, unknown and image types open the internal browser only when a
                // movie URL came back. EX_BROWSER opens the external browser, and any other type
                // does nothing.
                switch (type) {
                    case MOVIE_INTERNAL_PLAYER: // MP4のURL => ビルトインプレーヤ
                        TPUtil.openMoviePlayerOrBrowserForMP4(getActivity(), mImageUrl, movieUrl, detailForType);
                        break;

                    case MOVIE_INTERNAL_BROWSER: // => ビルトインブラウザ
                    case UNKNOWN:
                    case IMAGE:
                        if (movieUrl != null) {
                            openInternalBrowser(movieUrl);
                        }
                        break;

                    case OFFICIAL_OLD_GIF: // 公式旧GIF => プレーヤー
                        TPUtil.openMoviePlayerOrBrowserForMP4(getActivity(), mImageUrl, movieUrl, detailForType);
                        break;

                    case EX_BROWSER:
                        // リンク先を外部ブラウザで表示
                        TPUtil.openExternalBrowser(getActivity(), movieUrl);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    private void openInternalBrowser(String movieUrl) {
        startActivity(BrowserActivity.createIntent(getActivity(), movieUrl));
    }

    /**
     * Uses the activity's footer toolbar visibility as the current state. When visible, the title
     * fades and the buttons hide; otherwise the title appears at once, without animation, and the
     * buttons show.
     */
    private void toggleIndicators() {
        View view = getView();
        if (view == null) {
            return;
        }

        TextView titleText = (TextView)view.findViewById(R.id.titleText);

        View toolbar = getImageViewerActivity().findViewById(R.id.footerToolbar);
        if (toolbar.getVisibility() == View.VISIBLE) {
            // hide
            hideTitle();
            getImageViewerActivity().hideButton();
        } else {
            // show
            titleText.setVisibility(View.VISIBLE);
            getImageViewerActivity().showButton();
        }
    }

    /**
     * Steps the rotation back by a quarter turn on a cycle: 0 to 270, 90 to 0, 180 to 90, 270 to
     * 180. It then refits the image for the new orientation.
     */
    public void doRotateLeft() {
        View view = getView();
        if (view == null) {
            return;
        }
        MyImageView iv = (MyImageView) view.findViewById(R.id.myImageView);

        switch (iv.rotation) {
            case Rotation_0:
                iv.rotation = MyImageView.Rotation.Rotation_270;
                break;
            case Rotation_90:
                iv.rotation = MyImageView.Rotation.Rotation_0;
                break;
            case Rotation_180:
                iv.rotation = MyImageView.Rotation.Rotation_90;
                break;
            case Rotation_270:
                iv.rotation = MyImageView.Rotation.Rotation_180;
                break;
        }

        DebugLog.logDebug("rotation[" + iv.rotation + "]");

        iv.fitToWindow();
    }

    /**
     * Steps the rotation forward by a quarter turn: 0 to 90, 90 to 180, 180 to 270, 270 to 0. It
     * then refits.
     */
    public void doRotateRight() {
        View view = getView();
        if (view == null) {
            return;
        }
        MyImageView iv = (MyImageView) view.findViewById(R.id.myImageView);

        switch (iv.rotation) {
            case Rotation_0:
                iv.rotation = MyImageView.Rotation.Rotation_90;
                break;
            case Rotation_90:
                iv.rotation = MyImageView.Rotation.Rotation_180;
                break;
            case Rotation_180:
                iv.rotation = MyImageView.Rotation.Rotation_270;
                break;
            case Rotation_270:
                iv.rotation = MyImageView.Rotation.Rotation_0;
                break;
        }

        DebugLog.logDebug("rotation[" + iv.rotation + "]");

        iv.fitToWindow();
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Fades the title only when it is visible, leaving it INVISIBLE. Repeated calls on a hidden
     * title do nothing.
     */
    private void hideTitle() {
        View view = getView();
        if (view == null) {
            DebugLog.warnWithCaller("view is null");
            return;
        }

        TextView tv = (TextView)view.findViewById(R.id.titleText);
        if (tv.getVisibility() == View.VISIBLE) {
            Animation anime = makeFadeOutAnimation(tv);
            tv.startAnimation(anime);
        }
    }

    /**
     * Fades the zoom percent out over 200 ms, but ends in GONE rather than INVISIBLE, unlike the
     * title.
     */
    protected void hideScaleText() {
        View view = getView();
        if (view == null) {
            DebugLog.logWarn("view is null");
            return;
        }
        final TextView scaleText = (TextView) view.findViewById(R.id.scaleText);
        if (scaleText.getVisibility() == View.VISIBLE) {
            AlphaAnimation anime = new AlphaAnimation(1.0f, 0.0f);
            anime.setDuration(200);
            anime.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (scaleText.getVisibility() == View.VISIBLE) {
                        scaleText.setVisibility(View.GONE);
                    }
                }
            });
            scaleText.startAnimation(anime);
        }
    }

    /**
     * Reports MyImageView's fit-scale state, and false when there is no view.
     */
    public boolean isSmallInScreen() {
        View view = getView();
        if (view == null) {
            return false;
        }
        MyImageView iv = (MyImageView)view.findViewById(R.id.myImageView);

        return iv.isFitScale();
    }

    /**
     * Decides whether a drag that stopped at an image edge should pass to the ViewPager. That is
     * true only when a page exists on that side. Example: page 0 at its left edge with dx 5 gives
     * false; with 3 images, page 1 at its right edge with dx -3 gives true, but page 2 gives
     * false. When both edges fit and dx is 0, the left case wins. No fitted edge gives false, as
     * does a missing activity.
     */
    private boolean isGoThrough(boolean isFitToLeft, boolean isFitToRight, float dx) {
        boolean result = false;
        ImageViewerActivity activity = getImageViewerActivity();
        if (activity != null) {
            boolean touchLeft = isFitToLeft && dx >= 0;
            boolean touchRight = isFitToRight && dx <= 0;
            if (touchLeft) {
                // to right
                // activity.PagerAdapter index = 0 の場合はViewPagerに戻す
                int index = mPositionInViewPager;
                result = index > 0;
            } else if (touchRight) {
                // to left
                // activity.PagerAdapter index = count-1 の場合はViewPagerに戻す
                boolean indexLast = mPositionInViewPager == activity.getImageCount() - 1;
                result = !indexLast;
            }
        }
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DebugLog.traceWithCaller("start");

        if (savedInstanceState != null) {
            DebugLog.traceWithCaller("データ復元");

            // These keys match onSaveInstanceState. Without saved state the fields keep the values
            // from setFragmentInfo.
            mImageUrl = savedInstanceState.getString("IMAGE_URL");
            mPositionInViewPager = savedInstanceState.getInt("mPositionInViewPager");
            mOriginalWidth = savedInstanceState.getInt("ORIGINAL_WIDTH");
            mOriginalHeight = savedInstanceState.getInt("ORIGINAL_HEIGHT");
        }

        // On failure the "Loading..." title set in onCreateView is removed.
        if (!loadImage()) {
            View view = getView();
            if (view != null) {
                TextView tv = (TextView) view.findViewById(R.id.titleText);
                tv.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the app details settings screen is handled. The storage permission
        // is checked again: when granted the save dialog shows, otherwise nothing happens. The
        // super call follows for every code.
        switch (requestCode) {
            case REQUEST_APPLICATION_DETAILS_SETTINGS:
                // permission check again
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    showImageDumpConfirmDialog();
                } else {
                    // 設定画面から戻るも権限がないので続行不可、なにもしない
                    DebugLog.warnWithCaller("設定画面から戻るも権限がないので続行不可");
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        final View rootView = getView();
        if (rootView == null) {
            DebugLog.logWarn("view is null");
            return;
        }

        // A one-shot listener: after the first layout in the new configuration it resets rotation
        // to 0 and refits. It then removes itself so later layouts leave the user's rotation and
        // zoom alone.
        final View imageView = rootView.findViewById(R.id.myImageView);
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        MyImageView iv2 = (MyImageView) rootView.findViewById(R.id.myImageView);
                        iv2.rotation = MyImageView.Rotation.Rotation_0;
                        iv2.fitToWindow();

                        // この処理は最初の一度のみで十分なのでリスナを削除
                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
        );

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.traceWithCaller("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_image_viewer, null);

        // Loading... 表示
        final TextView titleText = (TextView) view.findViewById(R.id.titleText);
        // Stays until afterLoadedLogic replaces it with the size, or until a failed load hides it.
        titleText.setText("Loading...");
        titleText.setVisibility(View.VISIBLE);

        final MyImageView imageView = (MyImageView)view.findViewById(R.id.myImageView);

        {
            // タップ
            imageView.setOnClickWithPointListener(new MyImageView.OnClickWithPointListener() {
                @Override
                public void onClick(MotionEvent e) {
                    // プリファレンスでアクティビティを閉じる設定になってた場合はアクティビティを閉じる
                    SharedPreferences pref = TPConfig.getSharedPreferences(getActivity());
                    // With "ImageViewerBackOnTap" false, every tap toggles the indicators. With it
                    // true or absent, a tap in the top 20% toggles and any other tap closes the
                    // viewer. Example: height 1000 and y 150 gives 0.15, a toggle; y 500 closes. A
                    // height of 0 skips the check and closes.
                    if (pref != null && !pref.getBoolean("ImageViewerBackOnTap", true)) {
                        toggleIndicators();
                    } else {
                        int imageHeight = imageView.getHeight();
                        float touchY = e.getY();
                        if (imageHeight != 0) {
                            DebugLog.traceWithCaller("point, y[" + touchY + "] height[" + imageHeight + "] p[" + (int) (touchY / imageHeight * 100.0) + "]");

                            if (touchY / imageHeight < 0.2f) {
                                toggleIndicators();
                                return;
                            }
                        }

                        // タップされたらViewPagerに戻す
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }
            });
            {
                // 拡大縮小中
                imageView.setOnScaleListener(new MyImageView.OnScaleListener() {
                    @Override
                    public void onScale(float scale) {
                        TextView scaleText = (TextView) view.findViewById(R.id.scaleText);
                        if (scaleText.getVisibility() != View.VISIBLE) {
                            scaleText.setVisibility(View.VISIBLE);
                        }
                        // Truncates the scale to a whole percent: 1.5 shows "150%" and 0.999 shows
                        // "99%".
                        scaleText.setText("" + (int)(scale * 100.0) + "%");
                    }

                    @Override
                    public void onScaleEnd(boolean isFullScale) {
                        DebugLog.logDebug("ImageViewerFragment: onScaleEnd[" + isFullScale + "]");
                        // Pager swipes are allowed only when MyImageView reports full scale, so a
                        // zoomed image takes drags itself until a move reaches an edge.
                        getImageViewerActivity().setSwipeEnabled(isFullScale);
                        hideScaleText();
                    }
                });
                // 移動中
                imageView.setOnMoveListener(new MyImageView.OnMoveListener() {
                    @Override
                    public void onMoveEnd(boolean isFitToLeft, boolean isFitToRight, float dx, boolean inScreen) {
                        ImageViewerActivity activity = getImageViewerActivity();
                        // Fling movement inside the screen only logs; swipe state changes only for
                        // moves that leave the image at its bounds.
                        if (inScreen) {
                            // フリック慣性でスクロールし、フリック慣性移動終了時にここに来る
                            DebugLog.logDebug("ImageViewerFragment: onMoveEnd(in screen), isFitToLeft[" + isFitToLeft + "], isFitToRight[" + isFitToRight + "], dx[" + dx + "]");

                        } else {
                            boolean swipeEnabled = activity.isSwipeEnabled();
                            DebugLog.logDebug("ImageViewerFragment: onMoveEnd, swipeEnabled[" + swipeEnabled + "], fitToLeft[" + isFitToLeft + "], fitToRight[" + isFitToRight + "], dx[" + dx + "]");
                            // Swipe off with an edge hand-over turns swipes on. Swipe on without a
                            // hand-over turns them off. Other cases leave the state unchanged.
                            boolean goThrough = isGoThrough(isFitToLeft, isFitToRight, dx);
                            if (!swipeEnabled) {
                                // ViewPager操作無効状態 -> このFragmentで操作中
                                if (goThrough) {
                                    DebugLog.logDebug(" ImageViewerFragment: swipe enabled");
                                    activity.setSwipeEnabled(true);
                                }

                            } else {
                                // ViewPager操作有効状態 -> このFragment以外で操作中
                                if (!goThrough) {
                                    DebugLog.logDebug(" ImageViewerFragment: swipe disabled");
                                    activity.setSwipeEnabled(false);
                                }
                            }
                        }
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onDestroy() {
        DebugLog.logInfo("ImageViewerFragment.onDestroy[" + android.os.Process.myPid() + "]");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        DebugLog.logDebug("ImageViewerFragment.onLowMemory()");

        super.onLowMemory();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results to ImageViewerFragmentPermissionsDispatcher after the base
        // handling.
        ImageViewerFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logInfo("ImageViewerFragment.onResume() start[" + android.os.Process.myPid() + "]");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        DebugLog.traceWithCaller("save[" + mImageUrl + "]");
        // These keys are read back in onActivityCreated.
        outState.putString("IMAGE_URL", mImageUrl);
        outState.putInt("mPositionInViewPager", mPositionInViewPager);
        outState.putInt("ORIGINAL_WIDTH", mOriginalWidth);
        outState.putInt("ORIGINAL_HEIGHT", mOriginalHeight);
    }

    /**
     * Called by the activity on focus changes. After a cached image was shown, the first focus
     * gain fits it and shows its size through afterLoadedLogic, then clears the flag so it runs
     * once.
     */
    public void onWindowFocusChangedByActivity(boolean hasFocus) {
        if (hasFocus && mDoFitAndCenteringAtNextVisibleTime) {
            afterLoadedLogic.onLoaded(mImageLoadSucceeded, -1, -1);
            mDoFitAndCenteringAtNextVisibleTime = false;
        }
    }

    /**
     * Must be called before onActivityCreated for a new fragment, because loadImage reads both
     * values there.
     */
    public void setFragmentInfo(int position, String imageUrl) {
        mPositionInViewPager = position;
        mImageUrl = imageUrl;
    }

    public void showDeniedForExternalStorage() {
        DebugLog.warnWithCaller("External storage permission denied");
    }

    /**
     * The "ShowImageSaveConfirmDialog" preference, true by default, decides whether to ask first.
     * The dialog takes the light or dark style from TPConfig.theme; yes starts the save task and
     * no does nothing. When the preference is off, saving starts directly.
     */
    public void showImageDumpConfirmDialog() {

        boolean showDialog = TPConfig.getSharedPreferences(getActivity()).getBoolean("ShowImageSaveConfirmDialog", true);
        if (showDialog) {
            AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(new ContextThemeWrapper(getActivity(),
                    ThemeColor.isLightTheme(TPConfig.theme) ? R.style.MyAppTheme_Light : R.style.MyAppTheme_Black));
            builder.setTitle(R.string.browser_save_image_confirm_title);
            builder.setMessage(R.string.browser_save_image_confirm_message);
            builder.setNegativeButton(R.string.common_no, null);
            builder.setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 保存開始、非同期処理
                    MediaDownloadSaveTask.startImageLoadDumpTask(getActivity(), mImageUrl);
                }
            });
            builder.show();

        } else {
            // 保存開始、非同期処理
            MediaDownloadSaveTask.startImageLoadDumpTask(getActivity(), mImageUrl);
        }
    }

    /**
     * Non-cancelable, so OK is the only way out. It opens the app details settings with the
     * request code that onActivityResult checks on return.
     */
    public void showNeverAskForExternalStorage() {
        DebugLog.warnWithCaller("External storage permission denied (never ask)");

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(getActivity());
        builder.setMessage(R.string.request_to_grant_storage_permission_on_settings);
        builder.setNotCancelable();
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityForResult(TPUtil.createApplicationDetailsSettingsOpenIntent(getActivity()), REQUEST_APPLICATION_DETAILS_SETTINGS);
            }
        });
        builder.show();
    }

    /**
     * OK lets the pending permission request go ahead; cancel ends it.
     */
    public void showRationaleForExternalStorage(final permissions.dispatcher.PermissionRequest request) {
        DebugLog.infoWithCaller("rationale storage permission");

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(getActivity());
        builder.setMessage(R.string.require_storage_permission);
        builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.proceed();
            }
        });
        builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.cancel();
            }
        });
        builder.show();
    }

    /**
     * Callback for the end of a load. The sizes are the original dimensions, and -1 or 0 means
     * unknown, so no prefix is shown.
     */
    interface AfterLoadedLogic {
        void onLoaded(boolean imageLoaded, int originalWidth, int originalHeight);
    }
}
