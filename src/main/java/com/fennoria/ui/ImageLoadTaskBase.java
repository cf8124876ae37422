/*
 * Loads one image on a background thread for a view, typically a list icon. doInBackground first
 * checks cancellation and, when a delay is set, waits from construction time in 300 ms steps,
 * polling the delegate for cancellation. It then loads through the delegate, optionally crops to a
 * square, and shrinks the result to the viewable size limit. Subclasses supply getTargetView.
 * Comparing mTag with that view's tag detects a view that has been reassigned. The constructor
 * raises the open-task counter, and the finally block in doInBackground raises the closed counter.
 */
package com.fennoria.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import com.fennoria.App;
import com.fennoria.debug.Stats;
import com.fennoria.util.PerfLogManager;
import com.fennoria.util.TPImageUtil;

import java.lang.ref.WeakReference;

import jp.quasatro.util.DebugLog;
import jp.quasatro.util.ImageLoader;

/**
 * リストのアイコンなどを非同期で読み込むタスク。
 */
public abstract class ImageLoadTaskBase
        extends ImageLoadTaskBaseThreadPool {

    /**
     * Holds the URL and indicator type. exec performs the actual network or cache load, and
     * mCanceled and isImageLoadCanceled report whether that load was abandoned.
     */
    public final ImageLoadTaskDelegate delegate;

    // コンテキスト参照（WeakReference で保持する）
    protected final WeakReference<Context> mContextRef;

    // 読み込みを遅らせる時間[ms]
    //   0以下の場合は遅らせない。0より大きい場合はその時間だけ遅延してから読み込む。
    protected final int mDelayLoadMsec;

    // 処理開始時刻
    protected long mStartTime;

    // Tag 設定
    protected final String mTag;

    /**
     * インスクライブな正方形にカットして表示するモード
     */
    public boolean mInscribeCutMode = false;

    protected String mPerfLogEventTitle;

    /**
     * コンストラクタ
     */
    public ImageLoadTaskBase(Context context, String url, int downloadIndicatorType, int delayLoadMsec, String tag) {
        // The reference is weak, so get() may return null by the time exec runs.
        mContextRef = new WeakReference<>(context);
        mDelayLoadMsec = delayLoadMsec;
        mPerfLogEventTitle = getClass().getSimpleName();
        // Wall-clock time at construction, so time spent queued in the pool counts toward
        // mDelayLoadMsec and is subtracted from the first sleep.
        mStartTime = System.currentTimeMillis();
        mTag = tag;

        delegate = new ImageLoadTaskDelegate(downloadIndicatorType, url);

        // 統計
        Stats.sImageLoadTaskCount++;
    }

    @Override
    protected final Bitmap doInBackground(String... urls) {
        DebugLog.traceWithCaller("image load task start[" + delegate.mImageUrl + "]");
        // The item may be null, which is why finish() is guarded below and addEvent receives it as
        // a parameter.
        PerfLogManager.LogItem perfLog = App.sPerfLogManager.addLogItem(mPerfLogEventTitle, "I");
        try {
            // キャンセルされていないか
            if (isCancelled()) {
                DebugLog.logDebugElapsed("ImageLoadTaskForListView: canceled(0: startup[{elapsed}ms])[" + delegate.mImageUrl + "]", mStartTime);
                return null;
            }

            //////////////////////////////////////////////////////////////////////
            // Background

            // 画像の取得
            final Bitmap image = doImageLoadLogic(perfLog);

            // 正方形にクロップする
            final Bitmap ret = getInscribeCutImageIfCutMode(image);

            // 最大サイズにしぼった画像を取得しておく
            return getMaxImageForHardwareLayerView(ret);
        } finally {
            // Runs on every exit, including the early cancelled return and exceptions, so each
            // doInBackground call is counted as closed exactly once.
            if (perfLog != null) {
                perfLog.finish();
            }

            Stats.incClosedImageLoadTaskCount();
        }
    }

    private Bitmap getInscribeCutImageIfCutMode(Bitmap bitmap) {
        if (mInscribeCutMode) {
            try {
                // If cropping throws, the error is logged and the uncropped bitmap is used instead
                // of failing the load.
                return ImageLoader.cropToSquare(bitmap);
            } catch (Throwable e) {
                DebugLog.logErrorWithException(e);
            }
        }
        return bitmap;
    }

    protected Bitmap doImageLoadLogic(final PerfLogManager.LogItem perfLog) {
        // The delay logic runs only for a positive delay. A true result means abandon, so no
        // network or cache access happens.
        if (mDelayLoadMsec > 0 && _doDelayLogic(perfLog)) {
            return null;
        }

        // インターネットからまたはキャッシュから読み込み
        PerfLogManager.LogItem.addEvent(perfLog, "C");
        // A null result with delegate.mCanceled set is escalated to cancelling the whole task, so
        // the result is delivered as a cancellation rather than a null image.
        Bitmap bitmap = delegate.exec(mContextRef.get(), perfLog, mStartTime);
        if (bitmap == null) {
            if (delegate.mCanceled) {
                // 読み込みがキャンセルされていればタスクもキャンセルする
                cancel(true);
            }
            return null;
        }

        if (isCancelled()) {
            // このタイミングでキャンセルされていたら読み込んだ画像を利用しない
            DebugLog.logDebug("ImageLoadTaskForListView: canceled(2:after dl)[" + delegate.mImageUrl + "]");
            return null;
        }
        return bitmap;
    }

    /**
     * 画像の読み込み前の遅延処理。
     * <p>
     *     trueを返した場合は読み込みを中断する。
     * </p>
     * <p>
     *     falseを返した場合は、この後に画像の読み込み処理を実行してよい。
     * </p>
     */
    private boolean _doDelayLogic(final PerfLogManager.LogItem perfLog) {

        long endTime = System.currentTimeMillis();
        // Measured once before waiting and reused below, both to shorten the first sleep and to
        // time the final pause.
        long elapsed = endTime - mStartTime;

        //// 指定時間が経過するまで待つ
        //   300msec 刻みで経過を確認する
        int elapsedSinceAdded = 0;
        // Stops on whichever bound comes first: the step counter or wall time since construction.
        // Example: delay 1000 and created 100 ms ago gives sleeps of 200, 300, 300 and 300, ending
        // near 1200 ms. If the delay has already passed, the loop is skipped.
        while (elapsedSinceAdded <= mDelayLoadMsec
                && System.currentTimeMillis() - mStartTime < mDelayLoadMsec) {

            // 初回の delay 指定は経過時間を差し引いて調整する
            if (elapsedSinceAdded == 0 && 300 - elapsed > 0) {
                SystemClock.sleep(300 - elapsed);
            } else {
                SystemClock.sleep(300);
            }

            if (delegate.isImageLoadCanceled()) {
                // 読み込みがキャンセルされたら中断する
                DebugLog.logDebug("ImageLoadTaskForListView: load canceled(遅延後)" + " time[" + elapsedSinceAdded + "/" + mDelayLoadMsec + "]");
                PerfLogManager.LogItem.addEvent(perfLog, "X");
                cancel(true);
                return true;
            }

            elapsedSinceAdded += 300;
        }

        // 遅延時間経過後のチェック
        if (!isTagNullOrEquals()) {
            // Viewがない、またはViewのタグが変わっている場合は中断する
            long now = System.currentTimeMillis();
            DebugLog.logDebug("ImageLoadTaskForListView: invalid tag after delay, elapsed["
                    + (now - mStartTime) + "ms],[" + (now - endTime) + "ms]");
            PerfLogManager.LogItem.addEvent(perfLog, "X");
            cancel(true);
            return true;
        } else if (isCancelled()) {
            // キャンセルされている場合も中断する
            DebugLog.logDebugElapsed("ImageLoadTaskForListView: canceled(1: delaying[{elapsed}ms])[" + delegate.mImageUrl + "]", mStartTime);
            return true;
        }

        // 小休止

        long now = System.currentTimeMillis();
        // Counts from endTime, so the pause only matters when the loop barely ran, guaranteeing at
        // least 10 ms between entering this method and loading.
        long tinyElapsed = now - endTime;
        if (tinyElapsed < 10) {
            SystemClock.sleep(10 - tinyElapsed);
            DebugLog.logDebug("ImageLoadTaskForListView: tiny sleep[" + (10 - tinyElapsed) + "ms]");
        }

        // 二重チェック
        if (isCancelled()) {
            DebugLog.logDebug("ImageLoadTaskForListView: canceled(2: after delay)[" + delegate.mImageUrl + "]");
            return true;
        }

        return false;
    }

    /**
     * 利用される Bitmap の最大サイズを表示可能な上限サイズにしぼる（上限を超える Bitmap は縮小する）
     *
     * @param bitmap 入力 Bitmap
     * @return 最終的な Bitmap（ターゲットViewがない場合や縮小に失敗した場合は null）
     */
    private Bitmap getMaxImageForHardwareLayerView(final Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        // ターゲットの特定

        final View targetView = getTargetView();
        // With no target view, even a valid bitmap is discarded and null returned.
        if (targetView == null) {
            return null;
        }

        // テクスチャサイズの上限
        final int MAX_TEXTURE_SIZE = TPImageUtil.getViewableImageMaxSize();

        int newWidth = bitmap.getWidth();
        int newHeight = bitmap.getHeight();

        // X,Y どちらかが上限を超えた場合はスケーリングする
        if (newWidth > MAX_TEXTURE_SIZE || newHeight > MAX_TEXTURE_SIZE) {

            // Example: 4000x2000 with a limit of 2048 gives scaleX 0.512 and scaleY 1.024. The
            // smaller value is applied to both sides, producing 2048x1024 with the aspect ratio
            // kept.
            float scaleX = (float) MAX_TEXTURE_SIZE / (float) newWidth;
            float scaleY = (float) MAX_TEXTURE_SIZE / (float) newHeight;

            // scaleX, scaleY のどちらか小さい方を使用して画像全体が上限内に収まるようにする
            if (scaleX > scaleY) {
                scaleX = scaleY;
            }

            newWidth = (int) (newWidth * scaleX);
            newHeight = (int) (newHeight * scaleX);

            // ログ
            DebugLog.logDebug("getMaxImageForHardwareLayerView: resize [" +
                    bitmap.getWidth() + "," + bitmap.getHeight() + "] => [" +
                    newWidth + "," + newHeight + "]");

            // リサイズされた画像を返す
            try {
                return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
            } catch (NullPointerException e) {
                DebugLog.logErrorWithException(e);
                return null;
            } catch (OutOfMemoryError e) {
                DebugLog.logErrorWithException(e);
                return null;
            }
        }

        // そのまま表示可能なサイズの画像なのでそのまま返す
        return bitmap;
    }

    /**
     * ターゲットViewがあり、自分のtagがnullまたはViewのtagと同じ場合はtrueを返す。
     */
    protected boolean isTagNullOrEquals() {
        View targetView = getTargetView();
        if (targetView == null) {
            return false;
        }
        // A null mTag accepts any view. A non-null mTag requires equals on the view's tag, so a
        // view with a null tag fails.
        return mTag == null || mTag.equals(targetView.getTag());
    }

    /**
     * Called on the background thread from isTagNullOrEquals and getMaxImageForHardwareLayerView.
     */
    protected abstract View getTargetView();

    public void setPerfLogEventTitle(String perfLogEventTitle) {
        // doInBackground reads the title, so set it before execution; otherwise the simple class
        // name from the constructor is used.
        mPerfLogEventTitle = perfLogEventTitle;
    }
}
