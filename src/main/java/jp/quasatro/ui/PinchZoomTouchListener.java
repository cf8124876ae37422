/*
 * Turns two-finger pinch gestures on a RecyclerView into font-size changes; subclasses supply the
 * current size, the size formula and the callbacks. onInterceptTouchEvent claims every
 * multi-pointer event, and also single-pointer events within 300 ms of the last pinch move.
 * onTouchEvent hands multi-pointer MOVE events to doMove, which records the starting distance and
 * size once per gesture. doMove then posts onFontSizeUpdated through a Handler, with at most one
 * update pending at a time.
 */
package jp.quasatro.ui;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;

/**
 * ピンチイン/ピンチアウトによるズーム機能を実装するTouchListener。
 *
 */
public abstract class PinchZoomTouchListener implements RecyclerView.OnItemTouchListener {

    private int mInitialFontSize;
    /**
     * Zero means no gesture is active. doMove records the distance on the first move, and
     * onInterceptTouchEvent resets it to zero when a single pointer follows a zoom.
     */
    private float mInitialDistance = 0;
    private long mLastMultiTouchTime = 0; // 直前のマルチタッチ入力時刻(ms)
    private boolean mMultiTouchZooming; // マルチタッチによるズーム中
    /**
     * Set before posting an update and cleared inside the posted runnable, so moves that arrive in
     * between skip posting.
     */
    private boolean mFontSizeUpdating;

    private static final int IDLE_TIME_AFTER_MULTI_TOUCH = 300; // マルチタッチ後の無処理時間(ms)

    public PinchZoomTouchListener() {
        mMultiTouchZooming = false;
        mFontSizeUpdating = false;
    }

    private void doMove(MotionEvent event) {
        long start = System.currentTimeMillis();
        boolean updated = false;
        boolean queued = false;
        if (mInitialDistance == 0) {
            // ズーム開始
            //  2本の指の距離と文字サイズを記録しておく
            mInitialDistance = getDistance(event);
            mInitialFontSize = getCurrentFontSize();
        }

        // 現在のマルチタッチ状態から文字サイズを計算
        int dis = (int) ((getDistance(event) - mInitialDistance) / AndroidUtil.resourcesDipToPixels(Resources.getSystem(), 10.0f));
        final int newFontSize = calcFontSize(mInitialFontSize, dis);

        if (getCurrentFontSize() != newFontSize) {
            // 呼び出しが重複しないようにする
            if (!mFontSizeUpdating) {
                mFontSizeUpdating = true;

                // A Handler created here is tied to the current thread's Looper. Touch callbacks
                // arrive on the UI thread, so the runnable runs there after this event has been
                // handled.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // UIスレッドで実行
                        onFontSizeUpdated(newFontSize);

                        // newFontSize is the value captured when the runnable was posted. A
                        // different size computed meanwhile is applied only on a later move.
                        mFontSizeUpdating = false;
                    }
                });
                queued = true;
            }
            updated = true;
        }

        mLastMultiTouchTime = System.currentTimeMillis();
        DebugLog.logDebugElapsed("onTouch: updated[" + updated + "], queued[" + queued + "], elapsed[{elapsed}ms]", start);
    }

    private float getDistance(MotionEvent event) {
        // With three or more fingers this returns 0. A gesture that starts that way therefore
        // records 0, stays unstarted, and produces 0 steps.
        if (event.getPointerCount() != 2) {
            return 0;
        }

        // 2点間の距離を計算して返す
        float sx = event.getX(0);
        float ex = event.getX(1);
        float sy = event.getY(0);
        float ey = event.getY(1);

        return (float) Math.sqrt((ex - sx) * (ex - sx) + (ey - sy) * (ey - sy));
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent event) {

        if (event == null) {
            DebugLog.logDebug("onInterceptTouchEvent, null");
            return false;
        }

        final boolean isSingleTouching = event.getPointerCount() == 1;

        final boolean res;

        if (isSingleTouching) {
            // マルチタッチ終了から300ms以内ならスルーする
            if (mMultiTouchZooming) {
                mInitialDistance = 0;
                mMultiTouchZooming = false;
                DebugLog.logDebug("onInterceptTouchEvent, マルチタッチ終了");
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        onFinishMultiTouch();
                    }
                });
            }
            // Swallows single taps and scrolls briefly after zooming. If the last pinch move was
            // at t=1000, an event at 1250 is intercepted and one at 1300 is not.
            res = (System.currentTimeMillis() - mLastMultiTouchTime) < IDLE_TIME_AFTER_MULTI_TOUCH;
        } else {
            res = true; // マルチタッチ時はイベントを横取りする
        }

        return res;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent event) {

        int count = event.getPointerCount();
        if (count == 1) {
            // シングルタッチは処理しない
            return;
        }

        // Only MOVE is acted on, and onStartMultiTouch runs on every multi-pointer move, not just
        // the first one.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:
                DebugLog.logDebug("onTouchEvent, MOVE, count[" + event.getPointerCount() + "]");
                {
                    // マルチタッチによる移動
                    onStartMultiTouch();

                    mMultiTouchZooming = true;
                    doMove(event);
                }
                break;
        }
    }

    public abstract void onFinishMultiTouch();

    public abstract void onStartMultiTouch();

    public abstract void onFontSizeUpdated(int newFontSize);

    public abstract int getCurrentFontSize();

    /**
     * フォントサイズを計算する。
     *
     * @param initialFontSize
     * @param dis             変化量
     * @return 計算されたフォントサイズ
     */
    public abstract int calcFontSize(int initialFontSize, int dis);
}
