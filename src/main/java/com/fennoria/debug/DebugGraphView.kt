/*
 * Draws a fixed-height debug strip with cache counters, status labels for several background
 * tasks, and a scrolling stacked bar graph of file, network, database and Realm counts. A
 * DrawingThread ticks every THREAD_INTERVAL ms. Every SHIFT_COUNT_MAX ticks it drops the oldest
 * sample and appends the current Stats counters under Stats.sDebugGraphCountLock, then posts a
 * redraw through mHandler. onDraw takes the same lock, so a shift and a frame never interleave,
 * and it uses mShiftTick to slide bars left between shifts. Visibility callbacks start and stop
 * the loop, and sizes are rebuilt by updateMetrics followed by prepareInternalData, which reads
 * the mMetrics that updateMetrics sets.
 */
package com.fennoria.debug

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import com.fennoria.App
import com.fennoria.ImageCache
import com.fennoria.main.AutoCacheDeleteTask
import com.fennoria.ui.fragments.task.AutoCheckToDeleteOldTabRecordsTask
import com.fennoria.ui.fragments.task.DeleteOldTabRecordsTask
import com.fennoria.ui.fragments.task.DeleteOldUserInfoTask
import com.fennoria.util.FriendFollowerIdsLoadTask
import com.fennoria.util.NoRetweetsIdsLoadTask

import java.lang.ref.WeakReference

import jp.quasatro.util.config.AdFlags
import jp.quasatro.util.DebugLog

// デバッグ情報表示グラフ
class DebugGraphView(val mContext: Context, attrs: AttributeSet) : View(mContext, attrs) {

    /**
     * Polling loop run on its own Thread. It holds the view only through a WeakReference, so once
     * the view is collected the loop returns instead of keeping it reachable.
     */
    private class DrawingThread constructor(view: DebugGraphView) : Runnable {

        /**
         * Whether the previous iteration saw an all-zero data set. This lets exactly one redraw
         * happen after activity drops to zero, then skips redraws while it stays zero.
         */
        private var mAllZeroLastFrame = false
        /**
         * Cleared by stopThread. It is checked only at the top of each iteration, so the loop ends
         * after its current sleep.
         */
        var alive = true
        private val mViewRef: WeakReference<DebugGraphView> = WeakReference(view)

        // 0 なら (非スレッドセーフだけど) true
        private fun isAllZero(view: DebugGraphView): Boolean {
            // Returns false on the first sample with a non-zero sum; an empty list counts as all
            // zero.
            for (data in view.mDataSet!!.list) {
                if (data.sum != 0) {
                    return false
                }
            }
            return true
        }

        override fun run() {
            DebugLog.logDebug("DebugGraphView.Thread start")
            while (alive) {
                // If the view has been garbage-collected, the thread ends here.
                val view = mViewRef.get() ?: return
                val powerManager = view.context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // With the screen off the loop neither shifts samples nor redraws, and polls five
                // times slower: 5 × 50 ms = 250 ms.
                if (!powerManager.isScreenOn) {
                    SystemClock.sleep((THREAD_INTERVAL * 5).toLong())
                    continue
                }
                if (view.mDataSet != null) {
                    // Advances every 50 ms. Its remainder modulo SHIFT_COUNT_MAX also serves
                    // doDraw as the sub-bar scroll offset, and a remainder of 0 triggers a shift
                    // every 10 ticks (500 ms).
                    view.mShiftTick++
                    if (view.mShiftTick % SHIFT_COUNT_MAX == 0) {
                        // The lock keeps onDraw from seeing the list between removeFirst and
                        // addValue. Removing before adding keeps the length at the FRAME_SIZE
                        // filled in init.
                        synchronized(Stats.sDebugGraphCountLock) {
                            view.mDataSet!!.removeFirst()
                            view.mDataSet!!.addValue(
                                Stats.sLocalAccessingFiles,
                                Stats.sNetworkConnections,
                                Stats.sDBAccessingCount,
                                Stats.sRealmAccessingCount
                            )
                            // Runs inside the same lock, right after the counters have been copied
                            // into the new sample.
                            Stats.clearClosedCount()
                        }
                    }
                    val zero = isAllZero(view)
                    // Example: frames that are nonzero, zero, zero redraw on the first and second
                    // and skip the third, so the empty graph is shown once and then left alone.
                    if (!zero || !mAllZeroLastFrame) {
                        // invalidate is posted so it runs on mHandler's Looper thread rather than
                        // on this worker thread.
                        view.mHandler.post { view.invalidate() }
                    }
                    mAllZeroLastFrame = zero
                }
                // One tick is THREAD_INTERVAL = 500 / 10 = 50 ms.
                SystemClock.sleep(THREAD_INTERVAL.toLong())
            }
            DebugLog.logDebug("DebugGraphView.Thread done")
        }
    }

    /**
     * A no-arg Handler binds to the Looper of the thread that constructs the view.
     */
    private val mHandler: Handler = Handler()
    /**
     * Null until updateMetrics runs; dipToPixel and onDraw treat null as "not ready".
     */
    private var mMetrics: DisplayMetrics? = null
    /**
     * Horizontal pitch of one bar in pixels, set by prepareInternalData.
     */
    private var xSep = 0f
    private var mDataSet: DebugDataSet? = null
    /**
     * Horizontal shaders for the network, files, database and Realm layers, in that order.
     */
    private var grad1: LinearGradient? = null
    private var grad2: LinearGradient? = null
    private var grad3: LinearGradient? = null
    private var grad4: LinearGradient? = null

    /**
     * Graph top and bottom in pixels, each 1 dp inside the view's height.
     */
    private var yStart = 0
    private var yEnd = 0
    private var xGraphStart = 0
    private var xGraphEnd = 0
    private var textSize = 0f
    private var xYLabel = 0
    private var mCurrentThread: DrawingThread? = null
    /**
     * Size reported by onMeasure, filled by updateMetrics.
     */
    private var wPixel = 0
    private var hPixel = 0

    // 右にシフトカウンタ
    private var mShiftTick = 0

    /**
     * Truncates density × dip, so density 2.75 and 5 dp give 13 px. Without metrics the dip value
     * is returned unchanged.
     */
    private fun dipToPixel(dip: Int): Int {
        if (mMetrics == null) {
            return dip
        }
        val px = (mMetrics!!.density * dip).toInt()
        return px
    }

    /**
     * Text columns and task labels come first. Then, if samples exist: frame, white fill, grey
     * totals (scrolled), 10-bar markers, axis labels, legend, and finally the four coloured layers
     * (scrolled).
     */
    private fun doDraw(canvas: Canvas) {
        val barColor = Color.rgb(170, 170, 170)
        val labelColor = -0x77ddde
        val disabledColor = -0x664467
        val paint = Paint()
        paint.isAntiAlias = true
        val y2ndLineX = dipToPixel(0 + 2)
        val y2ndLineAlignRightX = dipToPixel(0 + 37)
        val y2ndLineY = hPixel - dipToPixel(2)

        paint.color = labelColor
        paint.textSize = textSize
        drawTextLeftRight(
            canvas,
            paint,
            y2ndLineX,
            y2ndLineAlignRightX,
            dipToPixel(0 + 5) + yStart,
            "Status",
            "${App.sStatusCache.size()}/${App.sStatusCache.maxSize()}"
        )
        drawTextLeftRight(
            canvas,
            paint,
            y2ndLineX,
            y2ndLineAlignRightX,
            dipToPixel(0 + 11) + yStart,
            "DM",
            "${App.sDMCache.size()}/${App.sDMCache.maxSize()}"
        )
        drawTextLeftRight(
            canvas,
            paint,
            y2ndLineX,
            y2ndLineAlignRightX,
            y2ndLineY,
            "ILT",
            Stats.imageLoadTaskCount().toString()
        )

        // [y2] ImageCache 使用状況を表示
        val y2ndLineX2 = y2ndLineAlignRightX + dipToPixel(4)
        val y2ndLineAlignRightX2 = y2ndLineX2 + dipToPixel(40)
        paint.color = labelColor
        paint.textSize = textSize
        drawTextLeftRight(canvas, paint, y2ndLineX2, y2ndLineAlignRightX2, dipToPixel(0 + 5) + yStart, "ImageCache", "")
        val currentSize = ImageCache.getTotalBytes()
        val limitSize = ImageCache.getLimitBytes()
        // Integer percentage: 30 MB current against a 120 MB limit gives 25; the sizes themselves
        // are shown in whole megabytes.
        val usageRatio = currentSize * 100 / limitSize
        drawTextLeftRight(
            canvas,
            paint,
            y2ndLineX2,
            y2ndLineAlignRightX2,
            dipToPixel(0 + 11) + yStart,
            "",
            "${ImageCache.getTotalBytes() / 1024 / 1024}/${ImageCache.getLimitBytes() / 1024 / 1024}MB (${usageRatio}%)"
        )

        // [y3] AdConfig 状態を表示
        paint.textSize = textSize * 1.2f
        paint.textAlign = Paint.Align.LEFT
        // Each bracketed label is greyed out when its flag or sRunning is false.
        paint.color = if (AdFlags.adEnabled) labelColor else disabledColor // 無効化されていたら色を変える
        canvas.drawText("[AdConfig]", y2ndLineX2.toFloat(), (dipToPixel(0 + 17) + yStart).toFloat(), paint)

        // [y4] AutoCacheDelete 状態を表示
        paint.textSize = textSize * 1.2f
        paint.textAlign = Paint.Align.LEFT
        val y4LineX = y2ndLineAlignRightX2 + dipToPixel(4)
        paint.color = if (AutoCacheDeleteTask.sRunning) labelColor else disabledColor // 無効化されていたら色を変える
        canvas.drawText("[AutoCacheDelete]", y4LineX.toFloat(), (yStart + dipToPixel(5)).toFloat(), paint)
        paint.color = if (FriendFollowerIdsLoadTask.sRunning) labelColor else disabledColor // 無効化されていたら色を変える
        canvas.drawText("[FriendFollowerIds]", y4LineX.toFloat(), (yStart + dipToPixel(11)).toFloat(), paint)
        paint.color = if (NoRetweetsIdsLoadTask.sRunning) labelColor else disabledColor // 無効化されていたら色を変える
        canvas.drawText("[NoRetweetsIds]", y4LineX.toFloat(), (yStart + dipToPixel(17)).toFloat(), paint)

        // [y5] AutoCheckToDeleteOldTabRecords 状態を表示
        paint.textSize = textSize * 1.2f
        paint.textAlign = Paint.Align.LEFT
        // Fixed at 138 dp from the left, independent of the other text columns.
        val y5LineX = dipToPixel(130) + dipToPixel(8)
        paint.color = if (AutoCheckToDeleteOldTabRecordsTask.sRunning) labelColor else disabledColor // 無効化されていたら色を変える
        canvas.drawText("[AutoCheckToDelete]", y5LineX.toFloat(), (yStart + dipToPixel(5)).toFloat(), paint)
        paint.color = if (DeleteOldTabRecordsTask.sRunning) labelColor else disabledColor // 無効化されていたら色を変える
        canvas.drawText("├DeleteOldTabRecords", y5LineX.toFloat(), (yStart + dipToPixel(11)).toFloat(), paint)
        paint.color = if (DeleteOldUserInfoTask.sRunning) labelColor else disabledColor // 無効化されていたら色を変える
        canvas.drawText("└DeleteOldUserInfo", y5LineX.toFloat(), (yStart + dipToPixel(17)).toFloat(), paint)
        // Without a data set only the text is drawn; frame and bars are skipped.
        if (mDataSet == null) {
            return
        }

        // 最大値計算
        val count = mDataSet!!.size()
        // The scale's top is the largest sample sum, rounded up to a multiple of 5.
        var maxValue = 0
        val list = mDataSet!!.list
        for (i in 0 until count) {
            val data = list[i]
            maxValue = if (data.sum > maxValue) data.sum else maxValue
        }
        // Examples: max 12 becomes (12/5+1)*5 = 15, 10 stays 10, and 0 stays 0, which makes the
        // grey-bar loop draw nothing.
        if ((maxValue % 5) != 0) {
            maxValue = (maxValue / 5 + 1) * 5 //切り上げ
        }

        // One pixel narrower than the pitch, so adjacent coloured bars keep a 1 px gap.
        val barWidth = xSep - 1

        // 枠線
        paint.color = barColor
        paint.style = Paint.Style.STROKE
        canvas.drawRect(
            xGraphStart.toFloat(),
            yStart.toFloat(),
            xGraphEnd.toFloat(),
            yEnd.toFloat(),
            paint
        )
        // 背景塗りつぶし
        paint.color = -0x1
        paint.style = Paint.Style.FILL
        canvas.drawRect(
            (xGraphStart + 1).toFloat(),
            (yStart + 1).toFloat(),
            (xGraphEnd - 1).toFloat(),
            (yEnd - 1).toFloat(),
            paint
        )

        // shift scroll
        val scrollTicks = mShiftTick % SHIFT_COUNT_MAX
        // Between shifts, bars slide left by a tenth of xSep per tick. With xSep 10.8 and 3 ticks
        // that is −3.24 px. At 0 a sample was just appended, so no translate is needed. save is
        // paired with the restore below.
        if (scrollTicks != 0) {
            canvas.save()
            val scrollX = -xSep * scrollTicks / SHIFT_COUNT_MAX
            canvas.translate(scrollX, 0f)
        }
        for (i in 0 until count) {
            val data = list[i]
            val startX = xGraphStart + xSep * i
            // maxValue is the same for every bar; skipping at ≤ 0 avoids dividing by zero in the
            // height formula.
            if (maxValue <= 0) {
                continue
            }

            // background
            paint.color = barColor
            // Maps 0 to yEnd and maxValue to yStart linearly. With yStart 3, yEnd 57, maxValue 15
            // and sum 5: 57 − 54/15 × 5 = 39.
            val y = (yEnd - (yEnd - yStart).toFloat() / maxValue * data.sum).toInt()
            // The grey column is xSep + 1 wide, so neighbours overlap and leave no seam.
            canvas.drawRect(startX, y.toFloat(), startX + xSep + 1, yEnd.toFloat(), paint)
        }
        // restore only runs when save did, keeping the canvas save stack balanced.
        if (scrollTicks != 0) {
            canvas.restore()
        }

        // 10本ごとの縦線
        for (i in 0 until count) {
            val startX = xGraphStart + xSep * i
            // Drawn outside the translate, so these markers stay fixed while bars scroll. The
            // first is at i = 10.
            if (i > 0 && i % 10 == 0) {
                paint.color = barColor
                canvas.drawLine(startX, (yStart + 1).toFloat(), startX, yEnd.toFloat(), paint)
            }
        }

        // Time Y Axis pre-paint before Area rendering
        paint.color = TEXT_COLOR
        paint.textSize = textSize
        paint.textAlign = Paint.Align.RIGHT
        // "0" sits at the bottom baseline and maxValue near the top, both right-aligned at
        // xYLabel.
        canvas.drawText("0", xYLabel.toFloat(), y2ndLineY.toFloat(), paint)
        if (maxValue > 0) {
            canvas.drawText("" + maxValue, xYLabel.toFloat(), (yStart + dipToPixel(5)).toFloat(), paint)
        }

        // text
        paint.textAlign = Paint.Align.LEFT
        var textX = xGraphStart + dipToPixel(3)
        val textY = yStart + dipToPixel(5)
        paint.color = COLOR_REALM
        paint.setShadowLayer(1f, 1.5f, 1.5f, -0x99999a)
        canvas.drawText("Realm,", textX.toFloat(), textY.toFloat(), paint)
        textX += dipToPixel(18)
        paint.color = COLOR_DB
        paint.setShadowLayer(1f, 1.5f, 1.5f, -0x99999a)
        canvas.drawText("Database,", textX.toFloat(), textY.toFloat(), paint)
        textX += dipToPixel(26)
        paint.color = COLOR_FILE
        paint.setShadowLayer(1f, 1.5f, 1.5f, -0x777778)
        canvas.drawText("Files,", textX.toFloat(), textY.toFloat(), paint)
        textX += dipToPixel(16)
        paint.color = COLOR_NETWORK
        paint.setShadowLayer(1.5f, 1.5f, 1.5f, -0xddddde)
        canvas.drawText("Network", textX.toFloat(), textY.toFloat(), paint)

        // Time Area Rendering
        // shift scroll
        if (scrollTicks != 0) {
            // The same offset as the grey bars, so the coloured layers line up with them.
            canvas.save()
            val scrollX = -xSep * scrollTicks / SHIFT_COUNT_MAX
            canvas.translate(scrollX, 0f)
        }

        // Area - Network
        paint.shader = grad1
        for (i in 0 until count) {
            val data = list[i]
            // A layer is skipped for a bar when its own count is ≤ 0, even if the lower layers are
            // drawn.
            if (data.networks <= 0) {
                continue
            }
            val startX = xGraphStart + xSep * i + 1
            val y = (yEnd - (yEnd - yStart).toFloat() / maxValue * (data.sum)).toInt()
            // Shader coordinates follow the canvas. Translating to the bar's left edge restarts
            // the 0..xSep gradient on every bar, and translating back undoes it before the next
            // bar.
            canvas.translate(startX, 0f)
            canvas.drawRect(0f, (y + 1).toFloat(), barWidth, (yEnd - 1).toFloat(), paint)
            canvas.translate(-startX, 0f)
        }
        // Area - Files
        paint.shader = grad2
        for (i in 0 until count) {
            val data = list[i]
            if (data.files <= 0) {
                continue
            }
            val startX = xGraphStart + xSep * i + 1
            val y = (yEnd - (yEnd - yStart).toFloat() / maxValue * (data.dbcount + data.files + data.realm)).toInt()
            canvas.translate(startX, 0f)
            canvas.drawRect(0f, (y + 1).toFloat(), barWidth, (yEnd - 1).toFloat(), paint)
            canvas.translate(-startX, 0f)
        }
        // Area - Database
        paint.shader = grad3
        for (i in 0 until count) {
            val data = list[i]
            if (data.dbcount <= 0) {
                continue
            }
            val startX = xGraphStart + xSep * i + 1
            val y = (yEnd - (yEnd - yStart).toFloat() / maxValue * (data.dbcount + data.realm)).toInt()
            canvas.translate(startX, 0f)
            canvas.drawRect(0f, (y + 1).toFloat(), barWidth, (yEnd - 1).toFloat(), paint)
            canvas.translate(-startX, 0f)
        }
        // Area - Realm
        paint.shader = grad4
        for (i in 0 until count) {
            val data = list[i]
            if (data.realm <= 0) {
                continue
            }
            val startX = xGraphStart + xSep * i + 1
            val y = (yEnd - (yEnd - yStart).toFloat() / maxValue * data.realm).toInt()
            canvas.translate(startX, 0f)
            canvas.drawRect(0f, (y + 1).toFloat(), barWidth, (yEnd - 1).toFloat(), paint)
            canvas.translate(-startX, 0f)
        }

        // shift scroll - end
        if (scrollTicks != 0) {
            canvas.restore()
        }
    }

    private fun drawTextLeftRight(
        canvas: Canvas,
        paint: Paint,
        xLeft: Int,
        xRight: Int,
        y: Int,
        textLeft: String,
        textRight: String
    ) {
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText(textLeft, xLeft.toFloat(), y.toFloat(), paint)
        paint.textAlign = Paint.Align.RIGHT
        canvas.drawText(textRight, xRight.toFloat(), y.toFloat(), paint)
    }

    private fun prepareInternalData() {
        xYLabel = xGraphStart - dipToPixel(1)
        yStart = dipToPixel(1)
        yEnd = hPixel - dipToPixel(1)
        textSize = 5 * mMetrics!!.density
        // The graph starts 208 dp from the left, after the text columns, and ends 8 dp before the
        // right edge.
        xGraphStart = 0 + dipToPixel(8) + dipToPixel(200)
        xGraphEnd = wPixel - dipToPixel(8)

        // バー1個の幅(横線1本の幅)
        xSep = 30f
        if (mDataSet != null) {
            val count = mDataSet!!.size()
            if (count > 0) {
                xSep = (xGraphEnd - xGraphStart).toFloat() / count
            }
        }
        // バー用の色作成
        grad1 = LinearGradient(0f, 0f, xSep, 0f, -0x1, COLOR_NETWORK, Shader.TileMode.CLAMP)
        grad2 = LinearGradient(0f, 0f, xSep, 0f, -0x1, COLOR_FILE, Shader.TileMode.CLAMP)
        grad3 = LinearGradient(0f, 0f, xSep, 0f, -0x1, COLOR_DB, Shader.TileMode.CLAMP)
        grad4 = LinearGradient(0f, 0f, xSep, 0f, -0x1, COLOR_REALM, Shader.TileMode.CLAMP)
    }

    /**
     * Stops any earlier loop first, so only the newest DrawingThread keeps its alive flag. The old
     * thread exits after its current sleep.
     */
    private fun startThread() {
        stopThread()
        mCurrentThread = DrawingThread(this)
        Thread(mCurrentThread).start()
    }

    /**
     * Only flags the loop to end; it does not wait for the thread.
     */
    private fun stopThread() {
        if (mCurrentThread != null) {
            mCurrentThread!!.alive = false
            mCurrentThread = null
        }
    }

    /**
     * Height is fixed at 20 dp, and width is the full display width regardless of the parent.
     */
    private fun updateMetrics() {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val disp = wm.defaultDisplay
        mMetrics = DisplayMetrics()
        disp.getMetrics(mMetrics)
        hPixel = dipToPixel(20)
        wPixel = mMetrics!!.widthPixels
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        DebugLog.logDebug("DebugGraphView.onConfigurationChanged")
        // A rotation changes the display width, so the width, graph span, xSep and gradients are
        // rebuilt in that order.
        updateMetrics()
        prepareInternalData()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Nothing is drawn before updateMetrics has run.
        if (mMetrics == null) {
            return
        }
        // Uses the same lock as the thread's shift, so a frame never sees a half-shifted list.
        synchronized(Stats.sDebugGraphCountLock) { doDraw(canvas) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's measure specs are ignored; the view always asks for wPixel × hPixel.
        setMeasuredDimension(wPixel, hPixel)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        DebugLog.logDebug("DebugGraphView.onVisibilityChanged[$visibility][$isShown]")
        // Metrics and layout are refreshed before the loop starts, so its redraws use the current
        // size.
        if (visibility == View.VISIBLE && isShown) {
            // 表示
            updateMetrics()
            prepareInternalData()
            startThread()
        } else {
            stopThread()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        DebugLog.logDebug("DebugGraphView.onWindowVisibilityChanged[$visibility][$isShown]")
        // Only GONE stops the loop here. It restarts when the window becomes visible again.
        if (visibility == View.GONE) {
            stopThread()
        } else if (visibility == View.VISIBLE && isShown) {
            startThread()
        }
    }

    companion object {
        private val TEXT_COLOR = Color.rgb(0x30, 0x30, 0x30)
        /**
         * Ticks per bar shift; also the divisor for the scroll offset.
         */
        private val SHIFT_COUNT_MAX = 10
        /**
         * 500 / 10 = 50 ms per tick.
         */
        val THREAD_INTERVAL = 500 / SHIFT_COUNT_MAX

        private val FRAME_COUNT = 20
        /**
         * 40 samples are kept in the graph.
         */
        private val FRAME_SIZE = FRAME_COUNT * 2

        private val COLOR_DB = Color.rgb(0xff, 0xff, 0x84)
        private val COLOR_REALM = Color.rgb(0x84, 0xff, 0x84)
        private val COLOR_FILE = Color.rgb(0x84, 0x84, 0xff)
        private val COLOR_NETWORK = Color.rgb(0xff, 0x84, 0x84)
    }

    /**
     * Placed after all property declarations, which Kotlin initializes in order, so mHandler and
     * the other fields already hold their initial values here. updateMetrics and
     * prepareInternalData run while mDataSet is still null, so xSep starts at the 30 px fallback.
     */
    init {
        DebugLog.logDebug("DebugGraphView.Constructor")
        updateMetrics()
        prepareInternalData()
        mDataSet = DebugDataSet()
        // Prefills 40 zero samples so the graph always spans its full width. The thread's
        // removeFirst/addValue pair keeps that count.
        for (i in 0 until FRAME_SIZE) {
            mDataSet!!.addValue(0, 0, 0, 0)
        }
    }
}
