/*
 * Image view that starts fit-centered and switches to its own matrix on the first pinch. At that
 * point it copies the fit matrix and records its scale as the base, then scales around the pinch
 * focus within base to four times base. Drags move the image only while it is zoomed above the
 * base. Every change goes through applyMatrix, which centers an axis smaller than the view and
 * closes edge gaps otherwise. onTouchEvent feeds both gesture detectors, passes taps and long
 * presses to the listener and holds off the parent while zoomed. A new drawable returns the view
 * to fit-center, so the next pinch starts over.
 */
package com.lanrenia.yyyt.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、拖动的图片；单击、长按通过 OnIsSingleListener 回调
 */
public class ZoomImageView extends ImageView {
    /**
     * Upper bound as a multiple of mBaseScale, not an absolute scale.
     */
    private static final float MAX_SCALE = 4f;

    private Matrix mMatrix = new Matrix();
    /**
     * Holds the fit scale captured at the first pinch. It is both the zoom-out floor and the
     * reference that isZoomed compares against.
     */
    private float mBaseScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private OnIsSingleListener mSingleListener;

    public interface OnIsSingleListener {
        void onSingleClick();

        void onLongClick();
    }

    public ZoomImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (getDrawable() == null) {
                    return false;
                }
                if (getScaleType() != ScaleType.MATRIX) {
                    // 从适应屏幕的显示状态开始缩放
                    mMatrix.set(getImageMatrix());
                    mBaseScale = getCurScale();
                    setScaleType(ScaleType.MATRIX);
                }
                float curScale = getCurScale();
                // With a base of 0.5 the range is 0.5 to 2.0. At a current scale of 1.8, a pinch
                // factor of 1.5 would give 2.7, so the target clamps to 2.0 and the applied factor
                // is 2.0/1.8, about 1.11.
                float targetScale = Math.max(mBaseScale, Math.min(mBaseScale * MAX_SCALE, curScale * detector.getScaleFactor()));
                float factor = targetScale / curScale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mSingleListener != null) {
                    mSingleListener.onSingleClick();
                }
                // Returning true marks the tap as handled, so the listener gets each single tap.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mSingleListener != null) {
                    mSingleListener.onLongClick();
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At base scale a scroll is not consumed, so the image stays put.
                if (isZoomed()) {
                    mMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnIsSingleListener(OnIsSingleListener listener) {
        mSingleListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // 换图后恢复为适应屏幕显示
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // While a pinch is in progress the gesture detector gets no events, so finger movement in
        // a pinch is not also taken as a scroll or tap.
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        // 放大后拖动图片，不让外层 ViewPager 翻页
        if (getParent() != null) {
            // Two fingers also stop interception, so a pinch that starts at base scale is not read
            // as a page swipe.
            getParent().requestDisallowInterceptTouchEvent(isZoomed() || event.getPointerCount() > 1);
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }

    private boolean isZoomed() {
        // The 1% margin keeps float drift after zooming back to the floor from counting as zoomed.
        return getScaleType() == ScaleType.MATRIX && getCurScale() > mBaseScale * 1.01f;
    }

    private float getCurScale() {
        float[] values = new float[9];
        mMatrix.getValues(values);
        // Only uniform scaling is ever applied, so the X scale stands for both axes.
        return values[Matrix.MSCALE_X];
    }

    /**
     * 图片比控件小时居中，比控件大时不留空白
     */
    private void applyMatrix() {
        // Callers reach this only with a drawable set: onScale returns early without one, and
        // onScroll needs matrix mode, which onScale sets.
        Drawable drawable = getDrawable();
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mMatrix.mapRect(rect);
        int width = getWidth();
        int height = getHeight();
        float dx = 0;
        float dy = 0;
        // Example for a narrower image: view 1000 wide, image 800 wide at left 50 gives dx = 100 -
        // 50 = 50. For a wider image, left 30 gives dx -30, and a right edge at 900 with left at
        // or below 0 gives dx 100.
        if (rect.width() <= width) {
            dx = (width - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < width) {
            dx = width - rect.right;
        }
        // Same rule for the vertical axis, using top, bottom and the view height.
        if (rect.height() <= height) {
            dy = (height - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < height) {
            dy = height - rect.bottom;
        }
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }
}
