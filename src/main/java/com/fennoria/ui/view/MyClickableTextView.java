/*
 * A TextView that sends every touch through a GestureDetector to find the URL link under the
 * finger. getTargetUrlSpan turns the touch point into a character offset in the text layout. It
 * returns the first ClickableSpan there, but only if that span is a URLSpan. onDown claims the
 * gesture only when a link is hit. onSingleTapUp passes the URL and the row position to the
 * current TimelineFragment, or falls back to the span's own click. onLongPress opens the URL
 * sub-menu unless the timeline is fast-scrolling.
 */
package com.fennoria.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fennoria.FennoRiaBase;
import com.fennoria.ui.adapter.MyRowAdapterUtil;
import com.fennoria.ui.fragments.TimelineFragment;
import com.fennoria.util.TPUtil;

import jp.quasatro.util.DebugLog;

/**
 * リンクヒットテスト処理が目的の TextView
 */
public class MyClickableTextView extends TextView implements GestureDetector.OnGestureListener {

    /**
     * Created once in the constructor, with this view as the listener for every gesture callback.
     */
    GestureDetector gestureDetector;

    public MyClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        gestureDetector = new GestureDetector(context, this);
    }

    private URLSpan getTargetUrlSpan(MotionEvent event) {
        try {
            CharSequence text = getText();
            if (!(text instanceof Spanned)) {
                DebugLog.warnWithCaller("not instance of Spanned");
                return null;
            }

            int x = (int) (event.getX());
            int y = (int) (event.getY());

            // Touch coordinates are relative to the view; taking off the total padding and adding
            // the scroll offset moves them into layout space, e.g. a touch at y=40 with top
            // padding 8 and scrollY 0 becomes layout y=32.
            x -= getTotalPaddingLeft();
            y -= getTotalPaddingTop();

            x += getScrollX();
            y += getScrollY();

            Layout layout = getLayout();
            // getLayout() may be null before the view is laid out; the exception that follows is
            // caught below and treated as no link.
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);

            DebugLog.traceWithCaller("treatKeyUp, xy[" + x + "," + y + "], line[" + line + "], off[" + offset + "]");

            // 指定位置のリンク文字列を取得
            Spanned strBuffer = (Spanned) text;
            // An empty range at the offset returns every clickable span covering that character.
            ClickableSpan[] link = strBuffer.getSpans(offset, offset, ClickableSpan.class);
            if (link.length == 0) {
                DebugLog.warnWithCaller("length=0");
                return null;
            }

            // 1個目のみを採用とする
            ClickableSpan clickableSpan = link[0];
            if (!(clickableSpan instanceof URLSpan)) {
                DebugLog.warnWithCaller("not instance of URLSpan");
                return null;
            }

            return (URLSpan) clickableSpan;

        } catch (Throwable e) {
            DebugLog.logErrorWithException(e);
        }

        return null;
    }

    /* Interface for GestureDetector.OnGestureListener */

    @Override
    public boolean onDown(MotionEvent e) {
        DebugLog.traceWithCaller("single down");
        // Returning true only on a link makes onTouchEvent consume the gesture; touches elsewhere
        // are left for parent views, such as the row.
        return (getTargetUrlSpan(e) != null);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // モダンAndroidのみURLサブメニューを表示する
        if (!TPUtil.isApiLevelModern()) {
            return;
        }

        DebugLog.traceWithCaller("long press");
        URLSpan urlSpan = getTargetUrlSpan(e);
        if (urlSpan == null) return;
        // A long press acts only inside a FennoRiaBase activity; any other context gets no menu.
        if (getContext() instanceof FennoRiaBase) {
            FennoRiaBase fennoRiaActivity = (FennoRiaBase) getContext();

            // 上下スクロール中にURLサブメニューが表示されるのを防ぐ
            TimelineFragment timelineFragment = fennoRiaActivity.getCurrentFragmentAs(TimelineFragment.class);
            // When no TimelineFragment is current the menu is shown without the scrolling check.
            if (timelineFragment != null && timelineFragment.mScrollingSpeedDetector.isFastScrolling()) {
                DebugLog.infoWithCaller("上下にスクロール中なのでURLサブメニューを表示しない");
                return;
            }
            fennoRiaActivity.showUrlSubMenu(urlSpan.getURL(), null);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        DebugLog.traceWithCaller("show press");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        DebugLog.traceWithCaller("single tap up");
        URLSpan urlSpan = getTargetUrlSpan(e);
        if (urlSpan == null) {
            // URLタップ時以外はなにもしない
            return false;
        }

        DebugLog.traceWithCaller("UP of UrlSpan: url[" + urlSpan.getURL() + "], FennoRia?[" + (getContext() instanceof FennoRiaBase) + "]");

        // ### 「URLタップ」の場合は、ここで処理して終了する ###
        {
            // FennoRiaActivity ならば標準のURLタップ処理は行わず、
            // FennoRia アプリ内処理に任せる。
            if (getContext() instanceof FennoRiaBase) {
                FennoRiaBase fennoria = (FennoRiaBase) getContext();
                TimelineFragment fragment = fennoria.getCurrentFragmentAs(TimelineFragment.class);
                if (fragment != null) {
                    // Stays -1 when the fragment has no RecyclerView; otherwise it is the adapter
                    // position of the row that holds this text.
                    int position = -1;
                    if (fragment.mRecyclerView != null) {
                        View rootView = MyRowAdapterUtil.findRootView(this);
                        position = fragment.mRecyclerView.getChildAdapterPosition(rootView);
                    }
                    fragment.onTextViewSingleTapURL(urlSpan.getURL(), position);
                    return true;
                }
            }

            // FennoRiaActivity のフラグメントが取得できない場合は標準の URL タップ処理を実行する。
            DebugLog.traceWithCaller("fall back[" + urlSpan.getURL() + "]");
            // Reached when the context is not FennoRiaBase or no TimelineFragment is current.
            urlSpan.onClick(this);
        }

        // Both the in-app path and the fallback report the tap as handled.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent is not called, so TextView's own touch handling never runs and all
        // touch behavior comes from the detector callbacks.
        return gestureDetector.onTouchEvent(event);
    }
}
