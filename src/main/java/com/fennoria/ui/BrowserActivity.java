/*
 * Shows web pages inside the app in one WebView, with toolbar buttons to go back, jump to the top
 * or bottom, reload, and open the page in another app. The start URL comes from the LOCATION extra
 * or the intent data. Any URL with a file scheme is refused, both at start and during navigation,
 * and the first load is posted to mHandler after a short delay. A long press on an image offers to
 * save it. A long press on a link asks the WebView for the link's URL and title, and the menu
 * opens when that reply comes back through mHandler. A short hardware back press steps back in
 * history; holding it opens a history list. Saved state includes the scroll offset, which is
 * applied again after the next page finishes loading.
 */
package com.fennoria.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.Toast;

import iconfont.EntypoIcon;
import iconfont.FontAwesomeIcon;
import com.fennoria.ImageCache;
import com.fennoria.R;
import com.fennoria.TPConfig;
import com.fennoria.util.TPUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;

import jp.quasatro.ui.AlertDialogWrapper;
import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;
import jp.quasatro.util.IconAlertDialogHelper;
import jp.quasatro.util.MenuItemFactory;

/**
 * The WebView is looked up by R.id.web_view in each method instead of being kept in a field, so
 * every method works on the one view from activity_browser.
 */
public class BrowserActivity extends AppCompatActivity {

    /**
     * Static, so all instances share it: set true in onCreate and false at the end of onDestroy.
     */
    public static boolean isAlive = false;

    private static final int SHOW_EXTERNAL_BROWSER = 3;
    private static final int SHOW_FILECHOOSER = 4;

    /**
     * The what-code of the message passed to requestFocusNodeHref on a link long press;
     * handleHandlerMessage switches on it.
     */
    private static final int LONG_CLICK_FOCUS_NODE_HREF = 101;

    /**
     * Puts the URL under LOCATION, which onCreate reads and refuses if its scheme is file.
     */
    public static Intent createIntent (Context activity, String url) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra("LOCATION", url);
        return intent;
    }

    /**
     * BROWSER_URL is the address the toolbar's external-browser action opens in preference to the
     * page currently shown.
     */
    public static Intent createIntent (Context activity, String url, String browserUrl) {
        Intent intent = new Intent(activity, BrowserActivity.class);
        intent.putExtra("LOCATION", url);
        intent.putExtra("BROWSER_URL", browserUrl);
        return intent;
    }

    /**
     * Shared by the delayed first load, the scroll restore, the delayed WebView teardown and link
     * long-press replies.
     */
    protected final Handler mHandler = new MyHandler(this);

    /**
     * Holds the activity only through a WeakReference, so queued or delayed messages do not keep a
     * finished activity reachable.
     */
    private static class MyHandler extends Handler {
        final WeakReference<BrowserActivity> mRefContext;

        public MyHandler(BrowserActivity activity) {
            mRefContext = new WeakReference<BrowserActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && mRefContext != null) {
                // get() returns null once the activity has been collected, and the message is then
                // dropped.
                BrowserActivity activity = mRefContext.get();
                if (activity != null) {
                    activity.handleHandlerMessage(msg);
                }
            }
        }
    }

    /**
     * Set from the extras, the intent data or saved state; the posted load reads it only when it
     * runs.
     */
    private String mLocation = "";

    // webブラウザボタン用のURL
    private String mBrowserUrl = "";

    /**
     * Kept from the TITLE extra so onSaveInstanceState can store it, while page titles later
     * replace what is shown.
     */
    private String mOriginalTitle = null;

    /**
     * True from onPageStarted to onPageFinished.
     */
    protected boolean loadingWebView = false;

    protected int mLastInternalWebViewPosY = -1;

    /**
     * One-shot reservation: reserveRestoreScrollPosAtNextLoaded sets it, and the first
     * onPageFinished after that uses the values and clears it.
     */
    private boolean mRestoreScrollPosAtNextLoaded = false;
    private int mRestoreScrollPosX = 0;
    private int mRestoreScrollPosY = 0;
    /**
     * Replaced by the delay passed to reserveRestoreScrollPosAtNextLoaded; onRestoreInstanceState
     * passes 500.
     */
    private int mRestoreScrollPosDelayTime = 300;	// [msec]

    /**
     * The page's upload callback, held from openFileChooser until onActivityResult answers it;
     * null while no upload is pending.
     */
    private ValueCallback<Uri> mUploadMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //----------------------------------------------------------------
        // init topmost
        //----------------------------------------------------------------
        TPUtil.myInitApplicationConfigForAllView(this);

        // The theme and both window features are set before super.onCreate and setContentView,
        // because the framework throws if a window feature is requested after content has been
        // added.
        TPUtil.mySetTheme(this);

        //----------------------------------------------------------------
        // common
        //----------------------------------------------------------------
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        DebugLog.logInfo("BrowserActivity#onCreate[" + android.os.Process.myPid() + "]");

        TPUtil.dumpMemoryUsageLog("xgc");

        setContentView(R.layout.activity_browser);

        isAlive = true;

        // Has to follow setContentView because it looks up web_view in the layout.
        initWebView();

        // Each toolbar button gets a click action, an accessibility description and a 32-size icon
        // built by MenuItemFactory.
        ImageButton backImageButton = (ImageButton) findViewById(R.id.back_image_button);

        backImageButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        myGoBack();
                    }
                }
        );

        // A long press on the toolbar back button opens history as an ordinary cancelable dialog,
        // unlike a long hold of the hardware back key.
        backImageButton.setLongClickable(true);
        backImageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                myShowBrowserHistory(false);
                return true;
            }
        });
        backImageButton.setContentDescription(getString(R.string.browser_back_button));
        backImageButton.setImageDrawable(MenuItemFactory.createIcon(this, EntypoIcon.BACK, 32));

        ImageButton scrollToTopButton = (ImageButton) findViewById(R.id.scroll_to_top_button);

        scrollToTopButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        moveToTopOfWebView();
                    }
                }
        );

        scrollToTopButton.setContentDescription(getString(R.string.browser_scroll_to_top_button));
        scrollToTopButton.setImageDrawable(MenuItemFactory.createIcon(this, EntypoIcon.UP, 32));

        ImageButton scrollToBottomButton = (ImageButton) findViewById(R.id.scroll_to_bottom_button);

        scrollToBottomButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        moveToBottomOfWebView();
                    }
                }
        );

        scrollToBottomButton.setContentDescription(getString(R.string.browser_scroll_to_bottom_button));
        scrollToBottomButton.setImageDrawable(MenuItemFactory.createIcon(this, EntypoIcon.DOWN, 32));

        ImageButton reloadButton = (ImageButton) findViewById(R.id.reload_button);

        reloadButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        doReload();
                    }
                }
        );

        reloadButton.setContentDescription(getString(R.string.browser_reload_button));
        reloadButton.setImageDrawable(MenuItemFactory.createIcon(this, FontAwesomeIcon.REFRESH, 32));

        ImageButton openBrowserButton = (ImageButton) findViewById(R.id.open_browser_button);

        openBrowserButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        doShareByBrowserForToolbar();
                    }
                }
        );

        openBrowserButton.setContentDescription(getString(R.string.browser_open_browser_button));
        openBrowserButton.setImageDrawable(MenuItemFactory.createIcon(this, EntypoIcon.FORWARD, 32));

        setTitle("");

        Bundle extras = getIntent().getExtras();

        // Kept only when the intent has no extras; otherwise the LOCATION extra overwrites it
        // below.
        mLocation = "http://www.twitter.com";

        if (extras != null) {
            mLocation = extras.getString("LOCATION");
            // A URL whose scheme is file ends the activity before anything is loaded.
            if (isInvalidFileSchemeUrl(mLocation)) {
                DebugLog.logError("refuse invalid url[" + mLocation + "]");
                finish();
                return;
            }
            DebugLog.logDebug("url[" + mLocation + "]");

            mBrowserUrl = extras.getString("BROWSER_URL");
            DebugLog.logDebug("browserUrl[" + mBrowserUrl + "]");

            String title = extras.getString("TITLE");
            mOriginalTitle = title;
            DebugLog.logDebug("original title: "+title);

            // Stays on screen until onReceivedTitle replaces it with the page's title.
            setTitle(title);	// 先にセットしておく
            // Only on a fresh start; after recreation, onRestoreInstanceState brings the WebView
            // back instead of loading mLocation again.
            if (savedInstanceState == null) {
                // The runnable reads mLocation when it runs, not when it is posted, so a later
                // assignment from the intent data is what gets loaded.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInitialPageFromResponseTextOrUrl();
                    }
                }, 100);
            }
        }

        if (savedInstanceState == null) {
            // The data URI overrides the LOCATION extra and goes through the same file-scheme
            // check.
            Uri uri = getIntent().getData();
            if (uri != null) {
                mLocation = uri.toString();
                if (isInvalidFileSchemeUrl(mLocation)) {
                    DebugLog.logError("refuse invalid url[" + mLocation + "]");
                    finish();
                    return;
                }
                DebugLog.logDebug("url[" + mLocation + "]");

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInitialDataFromIntent();
                    }
                }, 10);
            }
            else if (extras == null) {
                // With neither extras nor data, the default URL set above is loaded.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadInitialPageFromResponseTextOrUrl();
                    }
                }, 100);
            }
        }
    }

    /**
     * Allows the cache to be cleared at most once a week. Times are Unix seconds, stored as int
     * under WebviewLastCacheCleared. The first call only records the time and returns false. Later
     * calls return true and record the new time once more than 604800 seconds (7 days) have
     * passed. Example: last 1000000 and now 1604801 differ by 604801, so the result is true.
     */
    private boolean isElapsedWebViewCacheDaysLimit() {
        SharedPreferences prefs = TPConfig.getSharedPreferences(this);
        int lastCacheCleared = prefs.getInt("WebviewLastCacheCleared", 0);
        long now = System.currentTimeMillis()/1000;
        DebugLog.logDebug("isElapsedWebViewCacheDaysLimit: now["+now+"], last["+lastCacheCleared+"]");
        // 0 is the getInt default and means no time has been saved yet.
        if (lastCacheCleared == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("WebviewLastCacheCleared", (int)now);
            editor.commit();
            DebugLog.logInfo("isElapsedWebViewCacheDaysLimit: first, saved.");
            return false;
        }
        else if (now - lastCacheCleared > 60*60*24*7) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("WebviewLastCacheCleared", (int)now);
            editor.commit();
            DebugLog.logInfo("isElapsedWebViewCacheDaysLimit: elapsed, saved.");
            return true;
        }
        else {
            DebugLog.logInfo("isElapsedWebViewCacheDaysLimit: not elapsed.");
            return false;
        }
    }

    /**
     * Sets up the page view: weekly cache clearing, JavaScript, geolocation, a fixed user agent,
     * the page and chrome clients, downloads, zoom and long-press handling.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        final WebView webView = (WebView) findViewById(R.id.web_view);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        if (isElapsedWebViewCacheDaysLimit()) {
            webView.clearCache(true);
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // for GPS
        if (Build.VERSION.SDK_INT >= 5) {
            try {
                // Looked up by reflection so the call does not need the method at compile time;
                // any failure is only logged, and geolocation keeps its default.
                Method method = WebSettings.class.getMethod("setGeolocationEnabled", boolean.class);
                method.invoke(settings, true);
            } catch (Exception e) {
                DebugLog.logErrorWithException(e);
            }
        }

        // user-agent のセット
        String userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.153 Safari/537.36";
        // Replaces the WebView's own user agent, so every request sends the fixed string above.
        settings.setUserAgentString(userAgent);


        webView.setWebViewClient(new MyWebViewClient());
        // The geolocation client extends MyWebChromeClient with the permission prompt, and both
        // share progress, title and file-chooser handling.
        if (Build.VERSION.SDK_INT >= 5) {
            webView.setWebChromeClient(new MyWebChromeClientWithGeolocationSupport());
        }
        else {
            webView.setWebChromeClient(new MyWebChromeClient());
        }

        // Downloads are handed to another app as ACTION_VIEW with the URL and MIME type; if no app
        // can take them, the failure is only logged.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");

                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    DebugLog.logErrorWithException(e);
                }
            }
        });

        // Zoom コントロール有効
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        // 長押しを許可
        webView.setLongClickable(true);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Uses the hit test of the last touch: a plain image offers saving, any link type
                // asks for the link's URL and title asynchronously, and all other types are only
                // logged.
                WebView.HitTestResult result = webView.getHitTestResult();
                switch (result.getType()) {
                    case WebView.HitTestResult.IMAGE_TYPE:
                    {
                        // 画像だけが取れた場合、Imageのsrcが取れる
                        final String imageUrl = result.getExtra();
                        if (imageUrl == null) {
                            Toast.makeText(BrowserActivity.this, R.string.browser_cannot_specify_the_tapped_image, Toast.LENGTH_LONG).show();
                        } else {
                            DebugLog.logInfo("long tap url : " + imageUrl);
                            saveImage(imageUrl);
                        }
                    }
                    break;

                    case WebView.HitTestResult.ANCHOR_TYPE:
                    case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                    case WebView.HitTestResult.IMAGE_ANCHOR_TYPE:
                    case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                    {
                        Message message = mHandler.obtainMessage(LONG_CLICK_FOCUS_NODE_HREF);
                        // requestFocusNodeHref fills the message data with url and title keys and
                        // sends it to mHandler, so the menu appears from handleHandlerMessage
                        // rather than here.
                        webView.requestFocusNodeHref(message);
                    }
                    break;

                    case WebView.HitTestResult.EDIT_TEXT_TYPE:
                    {
                        String text = result.getExtra();
                        DebugLog.logInfo("long tap text : " + (text == null ? "null" : text));
                    }
                    break;

                    default:
                    {
                        String text = result.getExtra();
                        DebugLog.logInfo("long tap [" + result.getType() + "] : " + (text == null ? "null" : text));
                    }
                    break;
                }
                // Returning false lets the WebView's default long-press handling run as well.
                return false;
            }
        });
	    }

    protected void doReload() {
        WebView webView = (WebView) findViewById(R.id.web_view);
        if(webView != null){
            webView.reload();
        }
    }

    /**
     * Asks before leaving the app; only Yes calls doShareByExternalBrowser, and No just closes the
     * dialog.
     */
    protected void doShareByBrowserForToolbar() {
        // 確認ダイアログを表示する
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
        builder.setTitle(R.string.browser_share_by_browser_confirm_dialog_title);
        builder.setMessage(R.string.browser_share_by_browser_confirm_dialog_message);
        builder.setPositiveButton(R.string.browser_dialog_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        doShareByExternalBrowser();
                    }
                });
        builder.setNegativeButton(R.string.browser_dialog_no, null);
        builder.create().show();
    }

    private void doShareByExternalBrowser() {
        try {
            // The explicit BROWSER_URL takes priority. The URL currently shown is used only when
            // that field is null or empty.
            String url = mBrowserUrl;
            if (mBrowserUrl == null || mBrowserUrl.length() == 0) {
                url = getCurrentWebViewUrl();
            }
            // With no URL from either source nothing starts; exceptions, including the absence of
            // a handling app, are only logged.
            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        } catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }
    }

    /**
     * Returns null when no page is loaded or the lookup throws.
     */
    private String getCurrentWebViewUrl() {
        String url = null;
        try {
            WebView webView = (WebView) findViewById(R.id.web_view);
            url = webView.getUrl();
        }
        catch (Exception e) {
            DebugLog.logErrorWithException(e);
        }
        return url;
    }

    /**
     * The parsed scheme is compared case-insensitively. A null URL counts as valid.
     */
    private boolean isInvalidFileSchemeUrl(String url) {
        if (url != null && "file".equalsIgnoreCase(Uri.parse(url).getScheme())) {
            return true;
        }
        return false;
    }

    /**
     * Differs from loadInitialPageFromResponseTextOrUrl only by its log line; both load mLocation.
     */
    private void loadInitialDataFromIntent () {
        DebugLog.logInfo("load from intent(in):" + mLocation);
        loadInitialPageFromResponseTextOrUrl();
    }

    @SuppressLint("NewApi")
    private void loadInitialPageFromResponseTextOrUrl() {
        DebugLog.logInfo("loadInitialPageFromResponseTextOrUrl : " + mLocation);

        WebView webView = (WebView) findViewById(R.id.web_view);

        // Loads whatever mLocation holds at the moment of the call.
        webView.loadUrl(mLocation);
    }

    private void moveToBottomOfWebView() {
        WebView webView = (WebView) findViewById(R.id.web_view);
        // With true, pageDown goes straight to the bottom of the page instead of moving one page.
        webView.pageDown(true);
    }

    private void moveToTopOfWebView() {
        WebView webView = (WebView) findViewById(R.id.web_view);
        // With true, pageUp goes straight to the top of the page.
        webView.pageUp(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        //----------------------------------------------------------------
        // target windowのドキュメント(WebView)をresume/pauseさせる
        //----------------------------------------------------------------
        DebugLog.logDebug("BrowserActivity#onWindowFocusChanged(hasFocus=" + (hasFocus ? "true" : "false") + ")");

        // Below Ice Cream Sandwich, focus loss and focus gain are both passed to
        // TPUtil.updateWebViewResumeState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            DebugLog.logDebug(" skip for ics or newers");

            // resumeは許可、pauseは無条件に無視する

            if (hasFocus) {
                TPUtil.updateWebViewResumeState((WebView) findViewById(R.id.web_view), hasFocus);
            }
        }
        else {
            TPUtil.updateWebViewResumeState((WebView) findViewById(R.id.web_view), hasFocus);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onResume() {
        super.onResume();

        DebugLog.logInfo("BrowserActivity#onResume() start["+android.os.Process.myPid()+"]");
    }

    @Override
    protected void onDestroy() {

        DebugLog.logInfo("BrowserActivity#onDestroy["+android.os.Process.myPid()+"]");

        // On API 11 and above, the view is hidden, stopped and its zoom disabled at once. It is
        // cleared and destroyed later on mHandler, after the zoom timeout plus 1000 ms. Errors in
        // that delayed part are only logged.
        if (Build.VERSION.SDK_INT >= 11) {
            final WebView webView = (WebView) findViewById(R.id.web_view);

            webView.setVisibility(View.GONE);
            webView.stopLoading();
            webView.getSettings().setBuiltInZoomControls(false);

            //The zoom controls take time to fade away, so wait before destroying the webview
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        webView.clearHistory();
                        webView.setWebChromeClient(null);
                        webView.setWebViewClient(null);
                        webView.destroyDrawingCache();
                        webView.destroy();
                        DebugLog.logInfo("WebView.destroy called");
                    } catch (Throwable t) {
                        DebugLog.logErrorWithException(t);
                    }
                }
            }, ViewConfiguration.getZoomControlsTimeout()+1000);
        }

        super.onDestroy();

        // Cleared after super.onDestroy; while the delayed WebView teardown is still pending, the
        // flag already reads false.
        isAlive = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // LOCATION, BROWSER_URL and TITLE are read back in onRestoreInstanceState; the WebView's
        // own state and the two scroll offsets go into the same bundle.
        super.onSaveInstanceState(outState);

        DebugLog.logInfo("BrowserActivity: onSaveInstanceState");

        outState.putString("LOCATION", mLocation);
        // Left out when null; on restore, getString then yields null.
        if(mBrowserUrl != null){
            outState.putString("BROWSER_URL", mBrowserUrl);
        }
        outState.putString("TITLE", mOriginalTitle);
        WebView webView = (WebView) findViewById(R.id.web_view);
        if(webView != null){
            webView.saveState(outState);

            int x = webView.getScrollX();
            int y = webView.getScrollY();

            outState.putInt("SCROLL_X", x);
            outState.putInt("SCROLL_Y", y);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        long startMs = System.currentTimeMillis();

        DebugLog.logInfo("BrowserActivity: onRestoreInstanceState");

        // An absent LOCATION keeps the value already set in onCreate.
        String location = savedInstanceState.getString("LOCATION");
        if(location != null){
            mLocation = location;
        }
        // Assigned without a null check, so a missing key leaves null, which
        // doShareByExternalBrowser handles like an empty value.
        mBrowserUrl = savedInstanceState.getString("BROWSER_URL");

        String originalTitle = savedInstanceState.getString("TITLE");
        if(originalTitle != null){
            mOriginalTitle = originalTitle;
        }

        WebView webView = (WebView) findViewById(R.id.web_view);
        // restoreState brings back the history and current page; when that page finishes loading,
        // the reserved scroll restore runs.
        webView.restoreState(savedInstanceState);

        int x = savedInstanceState.getInt("SCROLL_X", 0);
        int y = savedInstanceState.getInt("SCROLL_Y", 0);

        // Not applied now: the scroll waits for the next onPageFinished, then another 500 ms on
        // mHandler.
        reserveRestoreScrollPosAtNextLoaded(x, y, 500);	// delay 500 ms

        DebugLog.logDebugElapsed("onRestoreInstanceState done [{elapsed}ms]", startMs);
    }

    /**
     * Only the latest reservation counts; another call before a page finishes replaces x, y and
     * the delay.
     */
    private void reserveRestoreScrollPosAtNextLoaded(int x, int y, int delayMs) {
        mRestoreScrollPosAtNextLoaded = true;
        mRestoreScrollPosX = x;
        mRestoreScrollPosY = y;
        mRestoreScrollPosDelayTime = delayMs;

        DebugLog.logDebug("位置復帰予約 : [" + mRestoreScrollPosX + "," + mRestoreScrollPosY + "][" + mRestoreScrollPosDelayTime +"ms]");
    }

    /**
     * Steps back one history entry, or ends the activity when there is nothing to go back to.
     */
    private void myGoBack() {
        DebugLog.logDebug("myGoBack start");
        WebView webView = (WebView) findViewById(R.id.web_view);

        if (webView!= null && webView.canGoBack()) {
            DebugLog.logDebug("=> WebView.goBack");

            webView.stopLoading();

            // The copied list is used only to log the current index.
            WebBackForwardList list = webView.copyBackForwardList();

            DebugLog.logDebug(
                    " currentIndex ["+list.getCurrentIndex()+"]");

            webView.goBack();

            DebugLog.logDebug(" url backed ["+webView.getUrl()+"]");
        } else {
            // 履歴がなければ終了
            DebugLog.logDebug("=> finish");
            // -1 equals RESULT_OK, so the caller gets a success result when history runs out.
            setResult(-1);
            finish();
        }
    }

    /**
     * Runs on the main thread via MyHandler; a message without data is ignored.
     */
    public void handleHandlerMessage(Message msg) {
        Bundle bundle = msg.getData();
        if (bundle == null) {
            return;
        }

        switch (msg.what) {
            case LONG_CLICK_FOCUS_NODE_HREF:
            {
                // These are the keys requestFocusNodeHref fills, and either may be null.
                String url = (String)bundle.get("url");
                String title = (String)bundle.get("title");

                DebugLog.logInfo("long tap url : " + (url == null ? "null" : url));

                showWebViewLongClickMenu(url, title);
            }
            break;
        }
    }

    private void showWebViewLongClickMenu(final String longTapUrl, final String longTapTitle) {

        // With no link URL, no menu is shown.
        if (longTapUrl == null) {
            return;
        }

        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
        builder.setTitle(R.string.browser_long_click_menu_title);

        // The order of adding fixes each item's index in the switch below: 0 opens here, 1 opens
        // another app, 2 shares, 3 cancels. Adding or reordering items means changing the switch
        // to match.
        ArrayList<IconAlertDialogHelper.IconItem> menuItemArray = new ArrayList<IconAlertDialogHelper.IconItem>();
        menuItemArray.add(MenuItemFactory.createMenuItem(this, R.string.browser_long_click_menu_open, EntypoIcon.FORWARD));
        menuItemArray.add(MenuItemFactory.createMenuItem(this, R.string.browser_long_click_menu_open_browser, EntypoIcon.FORWARD));
        menuItemArray.add(MenuItemFactory.createMenuItem(this, R.string.browser_long_click_menu_share, EntypoIcon.SHARE));
        menuItemArray.add(MenuItemFactory.createMenuItem(this, R.string.browser_long_click_menu_cancel, EntypoIcon.BACK));

        builder.setAdapter(
                IconAlertDialogHelper.createAdapter(this, menuItemArray, null),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                            {
                                // 通常リンク
                                WebView webView = (WebView) findViewById(R.id.web_view);
                                // Same file-scheme rule as in navigation; a file URL does nothing
                                // here.
                                if (!isInvalidFileSchemeUrl(longTapUrl)) webView.loadUrl(longTapUrl);
                            }
                            break;
                            case 1:
                            {
                                // 外部ブラウザ
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(longTapUrl));
                                    startActivity(intent);
                                } catch (Exception e) {
                                    DebugLog.logErrorWithException(e);
                                }
                            }
                            break;
                            case 2:
                            {
                                // シェアメニュー
                                // text ... リンク先タイトルがあれば
                                String preText = "";
                                if(longTapTitle != null){
                                    if(longTapTitle.length() > 0){
                                        if(!longTapTitle.equals(longTapUrl)){
                                            preText = longTapTitle;
                                        }
                                    }
                                }
                                AndroidUtil.shareText(BrowserActivity.this, longTapUrl, preText);
                            }
                            break;
                            case 3:
                            {
                                // キャンセル
                                // 何もしない
                            }
                            break;
                        }
                    }
                }
        );

        builder.create().show();
    }

    protected class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            DebugLog.logInfo("shouldOverrideUrlLoading : [" + url + "]");
            // Returning true marks the URL as handled, so a file URL is never loaded; false lets
            // the WebView load anything else itself.
            if (url != null && isInvalidFileSchemeUrl(url)) {
                DebugLog.logError("refuse invalid url[" + url + "]");
                return true;
            }
            return false;

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            DebugLog.logInfo("onPageStarted : [" + url + "]");

            // Shows an indeterminate bar until the first onProgressChanged switches it to
            // determinate.
            setProgressBarVisibility(true);
            setProgressBarIndeterminate(true);
            loadingWebView = true;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            DebugLog.logInfo("onPageFinished : [" + url + "]");

            loadingWebView = false;

            setProgressBarVisibility(false);

            // 予約されている場合だけ、スクロール位置の復元
            if (mRestoreScrollPosAtNextLoaded) {
                final int x = mRestoreScrollPosX;
                final int y = mRestoreScrollPosY;

                DebugLog.logInfo("WebView スクロール位置の復元["+x+", "+y+"]"+", waiting...");

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        DebugLog.logInfo("WebView スクロール位置の復元["+x+", "+y+"]");

                        WebView webView2 = (WebView) findViewById(R.id.web_view);
                        if (webView2 != null) {
                            try {
                                webView2.scrollTo(x, y);
                            } catch (Throwable e) {
                                DebugLog.logWarnWithException(e);
                            }
                        }
                    }
                }, mRestoreScrollPosDelayTime);
                mRestoreScrollPosAtNextLoaded= false;
            }
        }
        @Override
        public void onLoadResource(WebView view, String url) {
            DebugLog.logDebug("onLoadResource:[" + url + "]");

            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError e) {
            DebugLog.logError("onReceivedSslError:" + e.toString());
            // Every certificate error cancels that load; no prompt is shown.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            DebugLog.logError("onReceivedError:[" + errorCode + "][" + description + "][" + failingUrl +"]");

            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        // API 12
        @Override
        @TargetApi(12)
        public void onReceivedLoginRequest (WebView view, String realm, String account, String args) {
            DebugLog.logError("onReceivedLoginRequest:[" + realm + "]");

            super.onReceivedLoginRequest(view, realm, account, args);
        }
    }

    @SuppressLint("NewApi")
    protected class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            setProgressBarIndeterminate(false);
            // WebView reports 0 to 100, while the window progress bar runs 0 to 10000, so 42
            // becomes 4200.
            setProgress(newProgress * 100);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            if (view != null) {
                // A title that is exactly the word title is ignored, and the shown title stays.
                if (!"title".equals(title)) {
                    setTitle(title);
                }
            }
        }

        public void onSelectionStart(WebView view) {
        }

        /**
         * All three openFileChooser forms end in the three-argument one, which ignores the accept
         * type and capture and always asks for images.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            DebugLog.logDebug("MyWebChromeClient.openFileChooser(1)");
            openFileChooser(uploadMsg, "");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            DebugLog.logDebug("MyWebChromeClient.openFileChooser(2)");
            openFileChooser(uploadMsg, "","");
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            DebugLog.logDebug("MyWebChromeClient.openFileChooser(3)");
            // Held for onActivityResult; a second request before the result replaces the first
            // callback.
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            // SHOW_FILECHOOSER tags the result so onActivityResult passes it on to mUploadMessage.
            BrowserActivity.this.startActivityForResult(Intent.createChooser(i,"Image Browser"), SHOW_FILECHOOSER);
        }
    }

    protected class MyWebChromeClientWithGeolocationSupport extends MyWebChromeClient {
        @SuppressLint("NewApi")
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            new AlertDialog.Builder(BrowserActivity.this)
                    .setTitle(origin)
                    .setMessage("Allow this site to access your location?")
                    .setPositiveButton(R.string.browser_dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton(R.string.browser_dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .create().show();
        }
    }

    /**
     * 画像のダウンロードを確認する
     */
    private void saveImage(final String imageUrl) {
        // Nothing is downloaded until Yes; then MediaDownloadSaveTask is started with the image
        // URL.
        new AlertDialogWrapper.BuilderWrapper(this)
                .setTitle(R.string.browser_save_image_confirm_title)
                .setMessage(R.string.browser_save_image_confirm_message)
                .setPositiveButton(R.string.browser_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MediaDownloadSaveTask.startImageLoadDumpTask(BrowserActivity.this, imageUrl);
                    }
                })
                .setNegativeButton(R.string.browser_dialog_no, null)
                .create().show();
    }

    @Override
    public void onLowMemory() {
        DebugLog.logDebug("BrowserActivity#onLowMemory()");
        ImageCache.clear();

        super.onLowMemory();
    }


    /**
     * Lists every history entry by title, marks the current one with >, and moves to the entry
     * tapped. When cancelableForHardwareBackKey is true (opened by a long back-key hold), ordinary
     * cancelling is turned off and a fresh back press closes the dialog. Both the tap path and
     * that back press reset the back-key fields.
     */
    protected void myShowBrowserHistory(final boolean cancelableForHardwareBackKey) {

        final WebView webView = (WebView) findViewById(R.id.web_view);

        // 読み込み中の場合は停止する
        webView.stopLoading();

        // The copy is taken once, so the dialog shows history as it was when it opened.
        final WebBackForwardList list = webView.copyBackForwardList();

        // リスト項目を生成
        AlertDialogWrapper.BuilderWrapper builder = new AlertDialogWrapper.BuilderWrapper(this);
        builder.setTitle(R.string.browser_history);

        ArrayList<CharSequence> itemArray = new ArrayList<CharSequence>();
        ArrayList<String> urlArray = new ArrayList<String>();

        final int theCurrentIndex = list.getCurrentIndex();

        for (int i=0; i<list.getSize(); i++) {
            WebHistoryItem item = list.getItemAtIndex(i);
            String url = item.getUrl();

            DebugLog.logDebug(" "+i+" : url["+url+"], title["+item.getTitle()+"]");

            String title = item.getTitle();
            if (theCurrentIndex == i) {
                // For example, a current entry titled News is listed as >News.
                title = ">"+title;	// 現在の位置なので、マーキング
            }
            itemArray.add(title);
            urlArray.add(url);
        }

        DebugLog.logInfo("array size: "+itemArray.size());

        builder.setItems(itemArray.toArray(new CharSequence[0]),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the back-key tracking so the next press is treated as a new short
                        // or long press.
                        if (cancelableForHardwareBackKey) {
                            _lastBackKeyDown = false;
                            _lastBackKeyDownAt = System.currentTimeMillis();
                            _showingHistoryMenu = false;
                        }

                        // Tapping the current entry leaves the page as it is.
                        if (theCurrentIndex == which) {
                            return;	// 何もしない
                        }

                        // The offset from the current entry: with current index 3, tapping item 1
                        // gives -2 (two steps back) and tapping item 5 gives +2.
                        int goBackOrForward = (which - theCurrentIndex);	// +: forward, -: back
                        webView.goBackOrForward(goBackOrForward);
                    }
                }
        );

        // ハードウェア戻るボタンが押されたらキャンセルできるようにするか
        if (cancelableForHardwareBackKey) {
            // Normal cancelling is turned off, and the key listener below decides when back closes
            // the dialog.
            builder.setNotCancelable();

            DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {
                // Starts false so the release of the long hold that opened the dialog does not
                // close it; only a later back press does.
                boolean cancelable = false;	// 戻るキーが一度離されたらtrue

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        DebugLog.logDebug("set cancelable");
                        cancelable = true;
                    }
                    else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && cancelable) {
                        DebugLog.logDebug("dismiss me");
                        dialog.dismiss();
                        _lastBackKeyDown = false;
                        _lastBackKeyDownAt = System.currentTimeMillis();
                        _showingHistoryMenu = false;
                    }
                    else {
                        return false;	// 他のキーはスルー
                    }
                    return true;
                }
            };

            // OnKeyListener
            if (builder.frameworkBuilder != null) {
                builder.frameworkBuilder.setOnKeyListener(onKeyListener);
            }
            else {
                builder.supportBuilder.setOnKeyListener(onKeyListener);
            }
        }

        builder.create().show();
    }

    /**
     * Back-key state shared by onKeyDown, onKeyUp and the history dialog: whether a press is in
     * progress, when it began, and whether holding it opened the history.
     */
    private boolean _lastBackKeyDown = false;
    private long _lastBackKeyDownAt = 0;
    private boolean _showingHistoryMenu = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long nowTime = System.currentTimeMillis();
            // The first down event of a press records its start; repeat events while the key is
            // held take the else branch.
            if (!_lastBackKeyDown) {
                DebugLog.logDebug("back keydown");
                _lastBackKeyDown = true;
                _lastBackKeyDownAt = System.currentTimeMillis();
            } else {
                // check elapsed time
                long elapsed = nowTime - _lastBackKeyDownAt;
                long tmp = ViewConfiguration.getLongPressTimeout();
                DebugLog.logDebug("elapsed time: " + elapsed + "ms, timeout:" + tmp + "ms");

                // Opens history once the hold reaches the long-press timeout. For example, with a
                // 500 ms timeout, a repeat arriving 550 ms after the first down opens it.
                if (elapsed >= tmp) {
                    // 履歴リストを表示
                    myShowBrowserHistory(true);
                    _showingHistoryMenu = true;
                }
            }
            // Back is always consumed here, so the default finish-on-back never runs; leaving
            // happens only through myGoBack.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // A short press, released before any history list opened, goes back one step or
            // finishes.
            if (_lastBackKeyDown && !_showingHistoryMenu) {
                // 前の画面へ

                myGoBack();

            }

            // Reset on every release so the next down starts a new press.
            _lastBackKeyDown = false;

            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        DebugLog.logDebug("BrowserActivity#onActivityResult");

        // Only the file-chooser result is handled; other request codes are ignored.
        if (requestCode == SHOW_FILECHOOSER) {
            DebugLog.logDebug("BrowserActivity, FileChooser");

            if (mUploadMessage == null) {
                DebugLog.logError("no message");
                return;
            }

            Uri result = null;
            // A cancelled pick, or one with no data, passes null to the page's callback.
            if (intent != null && resultCode == RESULT_OK) {
                result = intent.getData();
            }

            DebugLog.logDebug("[" + result +"]");

            // onReceiveValue をリフレクションで呼び出す
            try {
                // Looked up on the callback's runtime class and invoked with the single Uri; any
                // failure is only logged.
                Method method = mUploadMessage.getClass().getMethod("onReceiveValue", Uri.class);
                method.invoke(mUploadMessage, result);
            } catch (Exception e) {
                DebugLog.logErrorWithException(e);
            }

            // Cleared so a later result without a new request finds no callback to answer.
            mUploadMessage = null;
        }
    }

    @Override
    public void startManagingCursor(Cursor c) {
        // A null cursor raises IllegalStateException instead of reaching the framework.
        if (c == null) {
            throw new IllegalStateException("cannot manage cursor: cursor == null");
        } else {
            super.startManagingCursor(c);
        }
    }
}
