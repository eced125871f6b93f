/*
 * Draws its drawable through one Matrix that holds fit, zoom and pan together. Whenever the
 * drawable or the size changes, fitImage resets the matrix to fit the view and sets currentScale
 * to 1. Pinching scales the matrix about the gesture's focus point, and a one-finger drag
 * translates it. Each is followed by fixTranslation, which keeps the image centred or against the
 * view's edges. onTouchEvent applies the matrix to the view after every event.
 */
package com.obnovan.MiaAndroid.resources;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * 可双指缩放、拖动的ImageView。
 * The image is first fitted to the view and centred; pinching zooms it (1x to 4x) and a zoomed
 * image can be dragged. A tap without movement performs a click.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted size: 1 means fitted. The scale listener keeps it between 1 and
     * MAX_SCALE.
     */
    private float currentScale = 1f;
    private float lastX, lastY, downX, downY;
    /**
     * True once the gesture moves past the touch slop or adds a second finger; it suppresses the
     * click on release.
     */
    private boolean moved;
    private int touchSlop;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // With MATRIX scale type, ImageView draws using the matrix given to setImageMatrix instead
        // of its own fitting.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new zoom and applies only the ratio to the matrix. Example: at 3.5x a
                // pinch factor of 1.5 gives 5.25, clamped to 4, so the matrix is scaled by 4 /
                // 3.5, about 1.14.
                float newScale = Math.max(1f, Math.min(MAX_SCALE, currentScale * detector.getScaleFactor()));
                float factor = newScale / currentScale;
                currentScale = newScale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixTranslation();
                return true;
            }
        });
        // Usually returns early because the view has no size yet; onSizeChanged fits the image
        // once it does.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Scales the image to fit the view, centred, and resets the zoom. */
    private void fitImage() {
        Drawable d = getDrawable();
        // Called from ImageView's constructor too, before this class's fields exist.
        if (scaleDetector == null || d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0
                || d.getIntrinsicHeight() <= 0) {
            return;
        }
        // The smaller ratio makes the whole image fit. Example: a 1000x500 image in a 400x400 view
        // gets scale 0.4, becoming 400x200, and is shifted down 100 px to centre it.
        float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2,
                (getHeight() - d.getIntrinsicHeight() * scale) / 2);
        currentScale = 1f;
        setImageMatrix(matrix);
    }

    private RectF getImageRect() {
        Drawable d = getDrawable();
        // Maps the drawable's bounds through the matrix to get the image's current on-screen
        // rectangle; with no drawable it is an empty rectangle.
        RectF rect = new RectF(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /** Keeps the image centred when smaller than the view, and its edges outside the view otherwise. */
    private void fixTranslation() {
        RectF r = getImageRect();
        float dx = 0, dy = 0;
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2 - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2 - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    /** Lets a parent ViewPager page only when the zoomed image is already at that edge. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF r = getImageRect();
        // The one-pixel margin absorbs float rounding, so a fitted image whose edges sit on the
        // view's edges reports that it cannot scroll.
        return direction < 0 ? r.left < -1 : r.right > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event first, so it can track pinches and report isInProgress to
        // the checks below.
        scaleDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop) {
                    moved = true;
                }
                // Panning needs one finger, no pinch in progress and a zoom above 1x; at 1x
                // fixTranslation would centre the image again anyway.
                if (!scaleDetector.isInProgress() && ev.getPointerCount() == 1 && currentScale > 1f) {
                    matrix.postTranslate(ev.getX() - lastX, ev.getY() - lastY);
                    fixTranslation();
                }
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger left on the screen carries on the drag from where it is.
                int remaining = ev.getActionIndex() == 0 ? 1 : 0;
                lastX = ev.getX(remaining);
                lastY = ev.getY(remaining);
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // performClick lets click listeners and accessibility see the tap, since this
                    // method consumes every touch itself.
                    performClick();
                }
                break;
            default:
                break;
        }
        // Applies the zoom and pan made above to the view after every event.
        setImageMatrix(matrix);
        return true;
    }
}
