/*
 * Shows a drawable in an ImageView through a Matrix that this class manages itself, so the user
 * can drag, pinch-zoom, double-tap to step the zoom or double-tap-drag to zoom, and let a released
 * drag coast to a stop. onTouch first passes each event to a GestureDetector, whose double-tap and
 * confirmed single-tap callbacks set touchMode or fire the click listener. The remaining events
 * translate or scale imageMatrix, and constrainMatrix then clamps the translation to the view for
 * the current rotation and records edge hits. The last per-move delta is kept in flingSpeed; a
 * background thread wakes every inertialInterval ms and posts steps to the UI thread that move the
 * image by that speed and decay it. fitToWindow rebuilds the matrix from identity and sets
 * fitScale, which isFitScale and the zoom limits compare against.
 */
package jp.quasatro.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.quasatro.util.AndroidUtil;
import jp.quasatro.util.DebugLog;

/**
 * 画像表示ビュー
 *
 * 拡大・縮小・回転をサポートし、イナーシャルスクロールの調整等が可能。
 */
@SuppressLint("AppCompatCustomView")
public class MyImageView extends ImageView implements android.view.View.OnTouchListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    // UIスレッドのハンドラ
    private Handler handler;

    // イナーシャルルプレッドのウェイト(単位：ms)
    private int inertialInterval;

    // マトリックス
    public Matrix imageMatrix;

    // ピンチイン・アウトの距離
    private float pinchDistance;

    // ピンチイン・アウトの中点
    private PointF pinchMidPoint;

    // 現在の拡大率
    private float currentScale;

    // 慣性スクロール有効フラグ
    private boolean inertial;

    // 慣性スクロールの減衰率
    private float speedDecayRatio;

    // 最後にタッチした位置
    private PointF lastTouchPoint;

    // フリックのスピード
    private PointF flingSpeed;

    // イナーシャルルプレッドの実体
    private Thread inertiaThread;

    // ビューがデタッチされているかどうか
    private boolean detached;

    // タッチモード
    private int touchMode;

    // 画像をセンタリングするかどうか
    public boolean centerImage;

    // Rotation列挙定数
    public enum Rotation

    {
        /**
         * Clockwise quarter-turns; fitToWindow and the double-tap reset turn them into 0, 90, 180
         * or 270 degree rotations about the view centre.
         */
        Rotation_0,
        Rotation_90,
        Rotation_180,
        Rotation_270,
    }

    /**
     * Setting this does not re-rotate the current matrix; fitToWindow or a double-tap reset
     * applies it, while constrainMatrix reads it at once to choose its limits.
     */
    public Rotation rotation;

    /**
     * タッチモード列挙定数
     */
    static final class TouchMode

    {
        // アイドル
        public static final int IDLE = 1;

        // ドラッグ
        public static final int DRAG = 2;

        // ズーム
        public static final int ZOOM = 3;

        // ダブルタップ
        public static final int DOUBLE_TAP = 4;

        /**
         * Backs values(), which hands out a copy so callers cannot change the shared array.
         */
        private static final int[] VALUES = {IDLE, DRAG, ZOOM, DOUBLE_TAP};

        public static int[] values() {
            return VALUES.clone();
        }

        protected TouchMode() {
        }
    };

    // フィットスケール
    private float fitScale;

    // 画像の端にいるかどうか
    private final float epsilon;
    /**
     * Set by the horizontal pass of constrainMatrix when tx was pulled back at its upper limit
     * (rightEdgeHit at its lower limit); both are reset to false at each pass and stay false while
     * the image is centred horizontally.
     */
    private boolean leftEdgeHit;
    private boolean rightEdgeHit;

    /**
     * 画像の移動に関するリスナインタフェース
     */
    public interface OnMoveListener {

        /**
         * The edge flags come from the last horizontal clamp; speedX is the latest horizontal move
         * delta in px, or 0 for double-tap moves.
         */
        void onMoveEnd(boolean leftEdgeHit, boolean rightEdgeHit, float speedX, boolean atFitScale);
    }

    /**
     * 画像の拡大・縮小に関するリスナインタフェース
     */
    public interface OnScaleListener {

        /**
         * Receives the new currentScale after each pinch or double-tap-drag step and after a
         * double-tap reset.
         */
        void onScale(float scale);

        /**
         * Receives isFitScale() on every up and pointer-up event, and once more right after a
         * double-tap reset.
         */
        void onScaleEnd(boolean atFitScale);
    }

    /**
     * 位置付きクリックに関するリスナインタフェース
     */
    public interface OnClickWithPointListener {

        /**
         * Receives the confirming event of a single tap whose moves since the last down added up
         * to less than 10 dp.
         */
        void onClick(MotionEvent event);
    }

    // 画像の動きリスナ
    private OnMoveListener moveListener = null;

    // 拡大・縮小リスナ
    private OnScaleListener scaleListener = null;

    // クリックリスナ
    private OnClickWithPointListener clickListener = null;

    // 移動距離
    private float movedDistance;

    /**
     * Sees every touch first; when it returns true, onTouch does nothing more with that event.
     */
    private GestureDetector gestureDetector = null;

    /**
     * コンストラクタ
     */
    public MyImageView(Context context) {
        this(context, null);
    }

    /**
     * @see android.widget.ImageView#ImageView(android.content.Context, android.util.AttributeSet)
     */
    public MyImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @param context
     * @param attrs
     * @param defStyle
     */
    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // UIスレッドのハンドラ初期化
        handler = new Handler();

        // イナーシャルルプレッドのウェイト(単位：ms)
        inertialInterval = 20;

        // マトリックス
        imageMatrix = new Matrix();

        // ピンチイン・アウトの距離
        pinchDistance = 0;

        // ピンチイン・アウトの中点
        pinchMidPoint = new PointF();

        // 現在の拡大率
        currentScale = 1;

        // 慣性スクロール有効フラグ
        inertial = true;

        // 慣性スクロールの減衰率
        speedDecayRatio = 0.85f;

        // 最後にタッチした位置
        lastTouchPoint = new PointF();

        // フリックのスピード
        flingSpeed = new PointF();

        // イナーシャルルプレッドの実体
        inertiaThread = null;

        // ビューがデタッチされているかどうか
        detached = false;

        // タッチモード
        touchMode = TouchMode.IDLE;

        // 画像をセンタリングするかどうか
        centerImage = true;

        // Rotation列挙定数
        rotation = Rotation.Rotation_0;

        // フィットスケール
        fitScale = 1;

        // 画像の端にいるかどうか
        epsilon = 0.00001f;
        // Both start true, as if the image touched both edges, until constrainMatrix first runs
        // with a drawable set.
        leftEdgeHit = true;
        rightEdgeHit = true;

        // 画像の動きリスナ
        moveListener = null;

        // 拡大・縮小リスナ
        scaleListener = null;

        // クリックリスナ
        clickListener = null;

        gestureDetector = null;

        // ImageViewのスケールタイプをセット
        setScaleType(ImageView.ScaleType.MATRIX);

        // 拡張属性が設定されていれば、それを使用
        if (attrs != null) {
            // Looked up with a null namespace; a missing attribute yields the same default as the
            // field setup above.
            inertialInterval = attrs.getAttributeIntValue(null, "interval", 20);
            speedDecayRatio = attrs.getAttributeFloatValue(null,
                    "speedDecRatio", 0.85f);
            // When false, no inertia thread is started from here, from moves, or from the cleanup
            // step that restarts it.
            inertial = attrs.getAttributeBooleanValue(null, "inertial", true);
        }

        // タッチリスナをセット
        setOnTouchListener(this);

        // Because this class also implements OnDoubleTapListener, the detector uses it for
        // double-tap callbacks as well.
        gestureDetector = new GestureDetector(context, this);

        // イナーシャルルプレッドが有効な場合、スレッドを実行
        if (inertial) {
            // flingSpeed is still zero here, so the thread's first pass ends it; later moves with
            // a nonzero delta start a new one.
            startInertia();
        }
    }

    /**
     * 画像の移動に関するリスナをセットする。
     *
     * @see OnMoveListener
     * @param listener
     */
    public void setOnMoveListener(OnMoveListener listener) {
        moveListener = listener;
    }

    /**
     * 画像の拡大・縮小に関するリスナをセットする。
     *
     * @see OnScaleListener
     * @param listener
     */
    public void setOnScaleListener(OnScaleListener listener) {
        scaleListener = listener;
    }

    /**
     * クリックに関するリスナをセットする。
     *
     * @param listener
     */
    public void setOnClickWithPointListener(OnClickWithPointListener listener) {
        clickListener = listener;
    }

    /**
     * 指２本間の距離を計算する。
     *
     * @param event MotionEvent
     * @return 指２本の距離
     */
    private static float calcSpacing(MotionEvent event) {
        float result = 0;

        // Fewer than two pointers gives 0, which ACTION_POINTER_DOWN treats as too close to enter
        // zoom.
        if (event.getPointerCount() < 2) {
            return result;
        }

        // 指２本のｘ座標から距離を計算
        float sx = event.getX(0) - event.getX(1);
        // 指２本のｙ座標から距離を計算
        float sy = event.getY(0) - event.getY(1);

        // 長さを計算し、結果を返す
        result = (float) Math.sqrt(sx * sx + sy * sy);

        return result;
    }

    /**
     * Clamps the translation so the scaled image cannot be dragged past the view, or centres it on
     * an axis where it is smaller than the view and centerImage is set. Translation is read from
     * the given matrix but every correction is applied to imageMatrix, and both callers pass
     * imageMatrix itself. Limits depend on rotation because the matrix translation is where the
     * image origin lands: top-left at 0°, top-right at 90°, bottom-right at 180°, bottom-left at
     * 270°.
     */
    private void constrainMatrix(Matrix matrix) {

		// 端を超えてスクロールさせない
		Matrix workingMatrix = new Matrix(matrix);
		float[] values = new float[9];
		workingMatrix.getValues(values);

        float tx = values[Matrix.MTRANS_X];
        float ty = values[Matrix.MTRANS_Y];

        float sx = values[Matrix.MSCALE_X];
        float sy = values[Matrix.MSCALE_Y];
		// At 90° or 270° the diagonal scale entries are zero, so the working copy gets one more
		// 90° turn, which moves the scale back onto the diagonal before it is read.
		switch (rotation) {
			default:
			case Rotation_0:
				break;

			case Rotation_90:
			case Rotation_270:
				workingMatrix.postRotate(90);
				workingMatrix.getValues(values);
				sx = values[Matrix.MSCALE_X];
				sy = values[Matrix.MSCALE_Y];
				break;
		}
        // Signs are dropped because a 180° turn, and the extra turn above, leave negative diagonal
        // entries.
        if (sx < 0)
            sx = -sx;
        if (sy < 0)
            sy = -sy;

        Drawable d = getDrawable();
		if (d != null) {
            float nx;
            float ny;
            float wx = getWidth();
            float wy = getHeight();
			int iw = d.getIntrinsicWidth();
			int ih = d.getIntrinsicHeight();
			// nx and ny are the on-screen width and height; a quarter-turn swaps which intrinsic
			// side lies along x. E.g. a 400×300 image at scale 2 turned 90° shows 600 wide and 800
			// high.
			switch (rotation) {
				default:
				case Rotation_180:
				case Rotation_0:
					nx = iw * sx;
					ny = ih * sy;
					break;

				case Rotation_90:
				case Rotation_270:
					nx = ih * sy;
					ny = iw * sx;
					break;
			}

            int tlimitValueX;
            int tlimitValueY;
            int blimitValueX;

            // 横
            rightEdgeHit = false;
            leftEdgeHit = false;
			// The centring target is where the origin corner must sit for the image to be centred.
			// E.g. a view 1000 wide and an image 600 wide give 200 at 0° or 270° (left edge) and
			// 800 at 90° or 180° (right edge).
			if (centerImage && nx < wx) {
				// 中央寄せ
				switch (rotation) {
					case Rotation_0:
						blimitValueX = (int) (wx - nx) / 2;
						break;

					case Rotation_90:
						blimitValueX = (int) (nx + (wx - nx) / 2.0f);
						break;

					case Rotation_180:
						blimitValueX = (int) (nx + (wx - nx) / 2.0f);
						break;

					case Rotation_270:
						blimitValueX = (int) (wx - nx) / 2;
						break;

					default:
						blimitValueX = 0;
				}

                float dx = blimitValueX - tx;
				imageMatrix.postTranslate(dx, 0);
			} else {
				// 両端を超えてはスクロールさせない

				// x方向：左と上の制限を計算
				//========================================
				if (nx < wx) {
					switch (rotation) {
						case Rotation_0:
							// Without centring, tx first gets an upper bound (setting
							// leftEdgeHit), then a lower bound (setting rightEdgeHit). For an
							// image wider than the view at 0°, tx must lie in [wx − nx, 0], e.g.
							// [−500, 0] for 1500 in 1000; at 90° or 180° the right-edge corner
							// must lie in [wx, nx]. For a narrower image the bounds swap so the
							// whole image stays inside the view.
							tlimitValueX = (int) (wx - nx);
							break;

						case Rotation_90:
							tlimitValueX = (int) wx;
							break;

						case Rotation_180:
							tlimitValueX = (int) wx;
							break;

						case Rotation_270:
							tlimitValueX = (int) (wx - nx);
							break;

						default:
							tlimitValueX = 0;
					}
				} else {
					// 画像が画面に収まらない
					switch (rotation) {
						case Rotation_0:
							tlimitValueX = 0;
							break;

						case Rotation_90:
							tlimitValueX = (int) nx;
							break;

						case Rotation_180:
							tlimitValueX = (int) nx;
							break;

						case Rotation_270:
							tlimitValueX = 0;
							break;

						default:
							tlimitValueX = 0;
					}
				}
                // 左or上を飛び越したら補正
				if (tx > tlimitValueX) {
					imageMatrix.postTranslate(tlimitValueX - tx, 0);
					// tx takes the corrected value so the lower-bound test below works from the
					// clamped position.
					tx = tlimitValueX;

					leftEdgeHit = true;
				}

				// x方向：右と下の制限を計算
				//========================================
				if (nx < wx) {
					switch (rotation) {
						case Rotation_0:
							tlimitValueX = 0;
							break;

						case Rotation_90:
							tlimitValueX = (int) nx;
							break;

						case Rotation_180:
							tlimitValueX = (int) nx;
							break;

						case Rotation_270:
							tlimitValueX = 0;
							break;

						default:
							tlimitValueX = 0;
					}
				} else {
					switch (rotation) {
						case Rotation_0:
							tlimitValueX = (int) (wx - nx);
							break;

						case Rotation_90:
							tlimitValueX = (int) wx;
							break;

						case Rotation_180:
							tlimitValueX = (int) wx;
							break;

						case Rotation_270:
							tlimitValueX = (int) (wx - nx);
							break;

						default:
							tlimitValueX = 0;
					}
				}
                // 右or下を飛び越したら補正
				if (tx < tlimitValueX) {
					imageMatrix.postTranslate(tlimitValueX - tx, 0);

					rightEdgeHit = true;
				}
			}

            // 縦
			if (centerImage && ny < wy) {
				// 中央寄せ
				switch (rotation) {
					case Rotation_0:
						tlimitValueY = (int) (wy - ny) / 2;
						break;

					case Rotation_90:
						tlimitValueY = (int) (wy - ny) / 2;
						break;

					case Rotation_180:
						tlimitValueY = (int) (ny + (wy - ny) / 2.0f);
						break;

					case Rotation_270:
						tlimitValueY = (int) (ny + (wy - ny) / 2.0f);
						break;

					default:
						tlimitValueY = 0;
				}

                // The vertical pass mirrors the horizontal one but sets no edge flags; the origin
                // sits at the bottom for 180° and 270°, so there the centred target is ny + (wy −
                // ny)/2.
                float dy = tlimitValueY - ty;
				imageMatrix.postTranslate(0, dy);
			} else {
				// 両端を超えてはスクロールさせない

				// y方向：左と上の制限を計算
				//========================================
				if (ny < wy) {
					switch (rotation) {
						case Rotation_0:
							tlimitValueY = (int) (wy - ny);
							break;

						case Rotation_90:
							tlimitValueY = (int) (wy - ny);
							break;

						case Rotation_180:
							tlimitValueY = (int) wy;
							break;

						case Rotation_270:
							tlimitValueY = (int) wy;
							break;

						default:
							tlimitValueY = 0;
					}
				} else {
					switch (rotation) {
						case Rotation_0:
							tlimitValueY = 0;
							break;

						case Rotation_90:
							tlimitValueY = 0;
							break;

						case Rotation_180:
							tlimitValueY = (int) ny;
							break;

						case Rotation_270:
							tlimitValueY = (int) ny;
							break;

						default:
							tlimitValueY = 0;
					}
				}
                // 左or上を飛び越したら補正
				if (ty > tlimitValueY) {
					imageMatrix.postTranslate(0, tlimitValueY - ty);
					// ty takes the corrected value so the lower-bound test below works from the
					// clamped position.
					ty = tlimitValueY;
				}

				// y方向：右と下の制限を計算
				//========================================
				if (ny < wy) {
					switch (rotation) {
						case Rotation_0:
							tlimitValueY = 0;
							break;

						case Rotation_90:
							tlimitValueY = 0;
							break;

						case Rotation_180:
							tlimitValueY = (int) ny;
							break;

						case Rotation_270:
							tlimitValueY = (int) ny;
							break;

						default:
							tlimitValueY = 0;
					}
				} else {
					switch (rotation) {
						case Rotation_0:
							tlimitValueY = (int) (wy - ny);
							break;

						case Rotation_90:
							tlimitValueY = (int) (wy - ny);
							break;

						case Rotation_180:
							tlimitValueY = (int) wy;
							break;

						case Rotation_270:
							tlimitValueY = (int) wy;
							break;

						default:
							tlimitValueY = 0;
					}
				}
                // 右or下を飛び越したら補正
				if (ty < tlimitValueY) {
					imageMatrix.postTranslate(0, tlimitValueY - ty);
				}
			}
		}
	}

    /**
     * ２点の間の中点を設定する。
     *
     * @param point
     * @param event
     */
    private static void midPoint(PointF point, MotionEvent event) {
        // Averages pointers 0 and 1 only; any further finger is ignored.
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event
                .getY(1)) / 2);
    }

    /**
     * イナーシャルルプレッドを開始する。
     *
     */
    private void startInertia() {
        // すでに動いている場合、何もせず終了
        if (inertiaThread != null) {
            // At most one inertia thread runs; the field is cleared on the UI thread when the
            // thread finishes.
            return;
        }

        inertiaThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                DebugLog
                        .logDebug("MyImageView.InertialThread: start, speed["
                                + flingSpeed.x + "," + flingSpeed.y + "]");

                // The loop ends once the view is detached or once both speed components are
                // exactly zero; it posts one step per interval without waiting for the previous
                // step to run.
                while (detached == false) {
                    // ウェイト
                    SystemClock.sleep(inertialInterval);

                    // フリックのスピードが0の場合、処理終了
                    if (flingSpeed.x == 0 && flingSpeed.y == 0) {
                        break;
                    }

                    // UIスレッドのハンドラを取得し、実行させる
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // タッチモードがアイドルの場合、動かす
                            if (touchMode == TouchMode.IDLE) {
                                // 移動
                                lastTouchPoint.set(lastTouchPoint.x
                                        + flingSpeed.x, lastTouchPoint.y
                                        + flingSpeed.y);
                                // Steps posted while a finger is down are skipped because
                                // touchMode is not IDLE, so a drag is never fought by coasting.
                                imageMatrix.postTranslate(flingSpeed.x,
                                        flingSpeed.y);

                                constrainMatrix(imageMatrix);

                                // 減衰
                                flingSpeed.set(flingSpeed.x * speedDecayRatio,
                                        flingSpeed.y * speedDecayRatio);
                                // Decay by speedDecayRatio each step; with the default 0.85 a 10
                                // px step becomes 8.5, 7.2, … and falls below 1 px at the 15th
                                // step, where it is zeroed so the loop can end.
                                if (-1 < flingSpeed.x && flingSpeed.x < 1) {
                                    flingSpeed.x = 0;
                                }
                                if (-1 < flingSpeed.y && flingSpeed.y < 1) {
                                    flingSpeed.y = 0;
                                }

                                setImageMatrix(imageMatrix);
                            }
                        }
                    });
                }

                // Cleared on the UI thread so startInertia can start a new thread for the next
                // fling; a speed set after the loop ended starts one at once.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        inertiaThread = null;
                        if (inertial && !detached && (flingSpeed.x != 0 || flingSpeed.y != 0)) {
                            startInertia();
                        }
                    }
                });

                DebugLog.logDebug("MyImageView.InertialThread: done,"
                        + " detached[" + detached + "],"
                        + " speed[" + flingSpeed.x + "," + flingSpeed.y + "]");
            }
        });
        inertiaThread.start();
    }

    /**
     * 最小スケール状態かどうかを取得する。
     *
     * @return 最小スケール状態かどうか
     */
    public final boolean isFitScale() {
        // The epsilon absorbs float rounding, so zooming back to exactly the fit scale still
        // counts as fit; anything smaller counts too.
        return currentScale < fitScale + epsilon;
    }

    /**
     * 画像を画面にフィットさせる。
     *
     */
    public final void fitToWindow() {
        if (imageMatrix == null) {
            return;
        }
        // The reset comes before the drawable checks, so with no drawable or no usable size the
        // matrix is left at identity.
        imageMatrix.reset();

        Drawable d = getDrawable();
        if (d == null) {
            return;
        }

        // 画像サイズ取得
        int iw = d.getIntrinsicWidth();
        int ih = d.getIntrinsicHeight();
        DebugLog.logDebug(" image size[" + iw + "," + ih + "]");

        // Drawables with no intrinsic size report −1, which also ends here.
        if (iw <= 0 || ih <= 0) {
            return;
        }

        // ウィンドウサイズ取得
        int ww = getWidth();
        int wh = getHeight();
        DebugLog.logDebug(" window size[" + ww + "," + wh + "]");

        // 拡大率計算
        float scaleW;
        float scaleH;
        switch (rotation) {
            default:
            case Rotation_0:
            case Rotation_180:
                // そのままの向きで計算
                scaleW = (float) ww / (float) iw;
                scaleH = (float) wh / (float) ih;
                break;
            case Rotation_90:
            case Rotation_270:
                // 幅と高さを入れ替えて計算
                scaleW = (float) ww / (float) ih;
                scaleH = (float) wh / (float) iw;
                break;
        }

        // マージン0.99を掛ける
        scaleW *= 0.99f;
        scaleH *= 0.99f;

        DebugLog.logDebug(" scale[" + scaleW + "," + scaleH + "]");

        float scale = Math.min(scaleW, scaleH);

        // マトリックスに拡大率をセット
        imageMatrix.postScale(scale, scale);

        // フィットスケールを保存
        fitScale = scale;
        DebugLog.logDebug("fit scale[" + scale + "]");

        // 現在の拡大率をリセット
        currentScale = scale;

        // 中央に表示
        int offsetX = (int) (ww - iw * scale) / 2;
        int offsetY = (int) (wh - ih * scale) / 2;
        imageMatrix.postTranslate(offsetX, offsetY);

        // 向きの指定
        float angle;
        switch (rotation) {
            default:
            case Rotation_0:
                angle = 0;
                break;
            case Rotation_90:
                angle = 90;
                break;
            case Rotation_180:
                angle = 180;
                break;
            case Rotation_270:
                angle = 270;
                break;
        }
        imageMatrix.postRotate(angle, ww / 2, wh / 2);

        setImageMatrix(imageMatrix);
    }

    /**
     * @see android.view.View#onDetachedFromWindow()
     */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The inertia loop exits at its next pass; onAttachedToWindow clears the flag but starts
		// no thread, so coasting resumes only after a later move with a nonzero delta.
		detached = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		detached = false;
	}

    /* (非 Javadoc)
     *
     * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTap(android.view.MotionEvent)
     */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		DebugLog.logDebug("MyImageView: onDoubleTap");

        // タッチモードを変更
        touchMode = TouchMode.DOUBLE_TAP;

        // 移動距離をリセット
        movedDistance = 0;

        // 最後にタッチした位置を更新
        lastTouchPoint.set(e.getX(), e.getY());

        // Only the mode is set here; the zoom step is applied when the finger lifts, and moving
        // the finger before that zooms instead (see ACTION_MOVE).
        return true;
	}

    /* (非 Javadoc)
     *
     * @see android.view.GestureDetector.OnDoubleTapListener#onDoubleTapEvent(android.view.MotionEvent)
     */
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

    /* (非 Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
     */
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

    /* (非 Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

    /* (非 Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
     */
	@Override
	public void onLongPress(MotionEvent e) {

	}

    /* (非 Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
     */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

    /* (非 Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
     */
	@Override
	public void onShowPress(MotionEvent e) {
	}

    /* (非 Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onSingleTapConfirmed(android.view.MotionEvent)
     */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// movedDistance sums |dx| + |dy| over the moves since the last down, so a tap that drifted
		// 10 dp or more is not reported as a click.
		final float clickThreshold = AndroidUtil
				.dipToPixels(getContext(), 10);

		DebugLog.logDebug("MyImageView.onSingleTapConfirmed: [" + movedDistance + "][" + clickThreshold + "]");
		if (movedDistance < clickThreshold) {
			performClick();

			if (clickListener != null) {
				clickListener.onClick(e);
			}
		}

		return true;
	}

    /* (非 Javadoc)
     *
     * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
     */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

    /**
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (gestureDetector == null) {
			DebugLog.logDebug("MyImageView: null");
			return true;
		}
		// Of this class's detector callbacks only onDoubleTap returns true, so the second down of
		// a double tap stops here and skips the ACTION_DOWN branch below.
		if (gestureDetector.onTouchEvent(event)) {
			DebugLog.logDebug("MyImageView: onTouch cancel");
			return true;
		}

        float scale;
        int iw;
        int ih;
        int ww;
        int wh;
        int move_x;
        int move_y;
        float l;
        PointF newPoint;
        float dx;
        float dy;
        ImageView view = (ImageView) v;
        // Masking strips the pointer index, so down and up events from a second finger match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 画面をタッチしたらドラッグモード
            case MotionEvent.ACTION_DOWN:
                // Clearing flingSpeed halts any coasting at once: the running thread sees zero
                // speed on its next pass and ends.
                DebugLog.logDebug("MyImageView: onTouch(Down)");

                // フリックのスピードをクリア
                flingSpeed.set(0, 0);

                // 移動距離をリセット
                movedDistance = 0;

                // 最後にタッチした位置を更新
                lastTouchPoint.set(event.getX(), event.getY());

                // タッチモードを変更
                touchMode = TouchMode.DRAG;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                DebugLog.logDebug("MyImageView: onTouch(PointerDown)");

                // 最後にタッチした位置を更新
                lastTouchPoint.set(event.getX(), event.getY());

                // ピンチイン・アウトの距離を更新
                pinchDistance = calcSpacing(event);
                movedDistance = 0;

                // ピンチイン・アウトの距離が10より大きい場合のみズームモード
                if (pinchDistance > 10) {
                    // The anchor becomes the finger midpoint, so ZOOM moves pan by how far the
                    // midpoint travels; with the fingers 10 px apart or less, touchMode stays as
                    // it was.
                    midPoint(lastTouchPoint, event);
                    touchMode = TouchMode.ZOOM;
                }
                break;
            // Any lift, including the first of two fingers, ends the gesture and returns to IDLE,
            // so a finger still down does nothing until it is put down again.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                DebugLog.logDebug("MyImageView: onTouch(Up or PointerUp)");

                // ダブルタップ後に指を離した場合は拡大率を切り替える
                if (touchMode == TouchMode.DOUBLE_TAP) {

                    DebugLog.logDebug("MyImageView: ダブルタップ完了[" + movedDistance + "]");

                    // 移動距離が閾値未満なら
                    final float clickThreshold = AndroidUtil.dipToPixels(
                            getContext(), 10);
                    if (movedDistance < clickThreshold) {
                        // Steps up to the next level above the current scale (0.5, 1, 1.5, 2, 3,
                        // 5) and wraps to 1 from 5 or more. E.g. 1.2 goes to 1.5, 4.9 to 5, and
                        // 5.0 to 1.
                        if (currentScale < 0.5f) {
                            scale = 0.5f;
                        } else if (currentScale < 1.0f) {
                            scale = 1.0f;
                        } else if (currentScale < 1.5f) {
                            scale = 1.5f;
                        } else if (currentScale < 2.0f) {
                            scale = 2.0f;
                        } else if (currentScale < 3.0f) {
                            scale = 3.0f;
                        } else if (currentScale < 5.0f) {
                            scale = 5.0f;
                        } else {
                            scale = 1.0f;
                        }

                        // Rebuilt from identity the same way as in fitToWindow but at the chosen
                        // scale; with no usable drawable the matrix stays at identity and
                        // currentScale is unchanged.
                        imageMatrix.reset();

                        Drawable d = getDrawable();

                        // 画像サイズ取得
                        iw = d != null ? d.getIntrinsicWidth() : 0;
                        ih = d != null ? d.getIntrinsicHeight() : 0;
                        DebugLog.logDebug(" image size[" + iw + "," + ih
                                + "]");
                        if (iw > 0 && ih > 0) {

                            // ウィンドウサイズ取得
                            ww = getWidth();
                            wh = getHeight();
                            DebugLog.logDebug(" window size[" + ww + "," + wh
                                    + "]");

                            // マトリックスに拡大率をセット
                            imageMatrix.postScale(scale, scale);

                            // 現在の拡大率をリセット
                            currentScale = scale;

                            // 中央に表示
                            move_x = (int) (ww - iw * scale) / 2;
                            move_y = (int) (wh - ih * scale) / 2;
                            imageMatrix.postTranslate(move_x, move_y);

                            // 向きの指定
                            float angle;
                            switch (rotation) {
                                default:
                                case Rotation_0:
                                    angle = 0;
                                    break;

                                case Rotation_90:
                                    angle = 90;
                                    break;

                                case Rotation_180:
                                    angle = 180;
                                    break;

                                case Rotation_270:
                                    angle = 270;
                                    break;
                            }
                            imageMatrix.postRotate(angle, ww / 2, wh / 2);

                            setImageMatrix(imageMatrix);

                            // 拡大率が変わったことを通知する
                            if (scaleListener != null) {
                                scaleListener.onScale(currentScale);

                                // 拡大率が変わったことを通知する
                                scaleListener.onScaleEnd(isFitScale());
                            }
                        }
                    }
                }

                // 全ての場合でモードを戻す
                touchMode = TouchMode.IDLE;
                // 拡大率が変わったことを通知する
                if (scaleListener != null) {
                    // Sent on every lift, plain drags included, so listeners learn whether the
                    // gesture ended at the fit scale.
                    scaleListener.onScaleEnd(isFitScale());
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // タッチ処理
                switch (touchMode) {
                    case TouchMode.DRAG:
                    case TouchMode.DOUBLE_TAP:

                        // 新しい位置を取得
                        newPoint = new PointF(event.getX(), event.getY());
                        break;

                    case TouchMode.ZOOM:
                        // 新しい位置を取得
                        newPoint = new PointF();
                        midPoint(newPoint, event);
                        break;

                    default:
                        // In IDLE, which follows any lift, moves are ignored and the view matrix
                        // is not reapplied.
                        return false;
                }

                // 移動距離を計算
                dx = newPoint.x - lastTouchPoint.x;
                dy = newPoint.y - lastTouchPoint.y;

                // タッチ処理
                switch (touchMode) {
                    // A double-tap drag does not pan; its vertical delta drives the zoom below.
                    case TouchMode.DRAG:
                    case TouchMode.ZOOM:
                        // 移動
                        imageMatrix.postTranslate(dx, dy);

                        constrainMatrix(imageMatrix);
                        break;
                }

                // 移動距離
                l = (dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy);
                movedDistance += l;

                // タッチ処理
                switch (touchMode) {
                    case TouchMode.ZOOM:
                    case TouchMode.DOUBLE_TAP:
                        float ns;
                        if (touchMode == TouchMode.ZOOM) {
                            // 現在のズーム距離を計算
                            float distance = calcSpacing(event);

                            // ズーム距離の中点を取得
                            midPoint(pinchMidPoint, event);

                            // 拡大・減少を決定
                            ns = (distance / pinchDistance);
                            // The ratio is taken against the previous move's spacing, which is
                            // then replaced, so the steps compound. E.g. fingers going from 200 to
                            // 220 px apart multiply the scale by 1.1.
                            scale = currentScale * ns;

                            // 最後に計算したズーム距離を更新
                            pinchDistance = distance;

                        } else {
                            // 画像の比率を決定
                            ns = dy * 0.3f;
                            // Each vertical pixel changes the scale by 0.3%: dragging down 10 px
                            // gives ns = 1.03, dragging up 10 px gives 0.97.
                            ns = (100.0f + ns) / 100.0f;
                            scale = currentScale * ns;
                        }

                        // 最小・最大スケールを計算
                        final double minScale = Math.min(fitScale / 2, 0.5f);
                        final double maxScale = Math.max(fitScale * 2,
                                1.0f + 4.004f);

                        // 範囲外の場合は補正
                        if (scale < minScale) {
                            // ns is rescaled too, so the matrix step lands exactly on the limit.
                            // E.g. from currentScale 5.0 with ns 1.03, scale 5.15 is clamped to
                            // 5.004 and ns becomes 1.03 × 5.004 / 5.15 ≈ 1.0008.
                            ns = (float) (ns * minScale / scale);
                            scale = (float) minScale;
                        } else if (scale > maxScale) {
                            ns = (float) (ns * maxScale / scale);
                            scale = (float) maxScale;
                        }

                        // マトリックスに拡大率をセット
                        currentScale = scale;

                        // A pinch scales about the finger midpoint and is clamped again only by
                        // the next move's translate step; a double-tap zoom scales about the view
                        // centre and is clamped at once.
                        if (touchMode == TouchMode.ZOOM) {
                            // ズーム距離の中点に縮小・拡大
                            imageMatrix.postScale(ns, ns, pinchMidPoint.x,
                                    pinchMidPoint.y);
                        } else {
                            // ダブルタップ時は、画像中央に縮小・拡大
                            ww = getWidth();
                            wh = getHeight();

                            imageMatrix.postScale(ns, ns, ww / 2, wh / 2);

                            constrainMatrix(imageMatrix);
                        }

                        // 拡大率が変わったことを通知する
                        if (scaleListener != null) {
                            scaleListener.onScale(currentScale);
                        }
                        break;
                }

                // フリックによる慣性を計るためのスピードを計算し、保存
                // Double-tap moves only scale, so they leave no speed behind.
                flingSpeed = touchMode == TouchMode.DOUBLE_TAP ? new PointF()
                        : new PointF(newPoint.x - lastTouchPoint.x,
                        newPoint.y - lastTouchPoint.y);

                // 慣性スクロールが有効で、イナーシャルルプレッドが動いていなければ、実行
                if (inertial && inertiaThread == null) {
                    // A running thread reads flingSpeed on each pass and picks up the new value,
                    // so a thread is started only when none is running.
                    if (flingSpeed.x != 0 || flingSpeed.y != 0) {
                        startInertia();
                    }
                }

                // 最後にタッチした位置を更新
                lastTouchPoint.set(newPoint.x, newPoint.y);
        }

        // Applied for every event that reaches this point, downs and lifts included, even when the
        // matrix did not change.
        view.setImageMatrix(imageMatrix);

        if (moveListener != null) {
            // Called on every handled event, not only when a move ends; speedX is the latest
            // per-move delta in px, 0 for double-tap moves.
            moveListener.onMoveEnd(leftEdgeHit, rightEdgeHit, flingSpeed.x, isFitScale());
		}

		// Returning true keeps the view receiving the later events of the gesture.
		return true;
	}
}
