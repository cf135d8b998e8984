/*
 * Displays a drawable through a matrix built from two parts. A base matrix fits the image,
 * centred, into the view, and a supplementary matrix holds zoom and pan from gestures. Touch
 * events feed a ScaleGestureDetector for pinch zoom and a GestureDetector for panning, double-tap
 * zoom and single taps. Every change goes through applyMatrix, which combines both matrices,
 * shifts the supplementary one to keep the image in view and installs the result. The base is
 * rebuilt and the zoom reset when the drawable or the view size changes.
 */
package com.peldavo.touchclass.lib.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that fits its image, zooms by pinch or double tap (1x to 3x), pans while zoomed and
 * reports single taps on the image as fractions of the image size.
 */
public class PhotoView extends AppCompatImageView {

    /**
     * Zoom is relative to the fitted size: 1 is the fitted image, 3 is three times that.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MID_SCALE = 2.0f;
    private static final float MAX_SCALE = 3.0f;

    /**
     * Fit-to-view transform from updateBaseMatrix; gestures never change it.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * User zoom and pan applied on top of the fit. Its X scale is what getScale reports.
     */
    private final Matrix mSuppMatrix = new Matrix();
    /**
     * Base followed by supplementary; used both by getDisplayRect and for drawing.
     */
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Reused by getDisplayRect, so a returned rect changes on the next call.
     */
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private OnPhotoTapListener mPhotoTapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // MATRIX makes ImageView draw with the matrix passed to setImageMatrix.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = detector.getScaleFactor();
                // Ignores a pinch that would go further past a limit, growing at 3x or shrinking
                // at 1x, but lets it move back.
                if ((scale < MAX_SCALE || factor < 1f) && (scale > MIN_SCALE || factor > 1f)) {
                    // Caps the factor so the result lands exactly on a limit: at scale 2.5 a
                    // factor of 1.5 becomes 3 / 2.5 = 1.2.
                    factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, factor));
                    // Scaling about the fingers' focus point keeps that point of the image under
                    // them.
                    mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                    applyMatrix();
                }
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // At the fitted size there is nothing to pan, and during a pinch the scale
                // detector owns the movement.
                if (mScaleDetector.isInProgress() || getScale() <= MIN_SCALE) {
                    return false;
                }
                // distanceX and distanceY are the previous position minus the current one, hence
                // the negation to move the image with the finger.
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Below 2x it zooms to 2x, otherwise back to fitted: at 1x the factor is 2, at 3x
                // it is 1/3.
                float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
                float factor = target / getScale();
                mSuppMatrix.postScale(factor, factor, e.getX(), e.getY());
                applyMatrix();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                // Only taps inside the drawn image count. The result is the fraction across the
                // image at any zoom, e.g. a tap 150px into a 600px-wide display rect gives x 0.25.
                if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    mPhotoTapListener.onPhotoTap(PhotoView.this, (e.getX() - rect.left) / rect.width(),
                            (e.getY() - rect.top) / rect.height());
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // While zoomed the pager must not take the drag away.
        ViewParent parent = getParent();
        if (parent != null) {
            // The gesture is also held while a second finger is down, so a pinch starting at 1x
            // stays with this view.
            parent.requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || event.getPointerCount() > 1);
        }
        // Both detectors see every event. The scale detector goes first so isInProgress is current
        // when onScroll checks it.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    private float getScale() {
        mSuppMatrix.getValues(mValues);
        // Reads only the X scale of the supplementary matrix. This is enough because the code only
        // ever applies equal X and Y scale factors and translations.
        return mValues[Matrix.MSCALE_X];
    }

    private void updateBaseMatrix() {
        // Also runs from ImageView's constructor, before this view is measured.
        Drawable drawable = getDrawable();
        // A drawable with no intrinsic width has no source rect to fit, so the current matrices
        // are kept.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0) {
            return;
        }
        mBaseMatrix.reset();
        // Resetting the supplementary matrix drops any zoom and pan, so a new image or size starts
        // fitted.
        mSuppMatrix.reset();
        RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // CENTER keeps the aspect ratio: a 1000x500 image in a 400x400 area scales by 0.4 to
        // 400x200 and sits 100px down.
        mBaseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        // Maps the drawable's own bounds through the combined matrix to get where it is drawn in
        // view coordinates.
        mDisplayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mDrawMatrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    /**
     * Keeps the image on screen: centred where it is smaller than the view, edge to edge otherwise.
     */
    private void applyMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        RectF rect = getDisplayRect();
        if (rect != null) {
            // E.g. with a 400px-wide view and an 800px-wide image whose left is at 50, the gap at
            // the left edge gives dx = -50, which makes it flush. A 300px-wide image is centred,
            // with dx = 50 - left.
            float dx = 0, dy = 0;
            int width = getWidth(), height = getHeight();
            if (rect.width() <= width) {
                dx = (width - rect.width()) / 2 - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < width) {
                dx = width - rect.right;
            }
            if (rect.height() <= height) {
                dy = (height - rect.height()) / 2 - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < height) {
                dy = height - rect.bottom;
            }
            // The correction goes into the supplementary matrix so later gestures start from the
            // corrected position. The draw matrix is then rebuilt to include it.
            mSuppMatrix.postTranslate(dx, dy);
            mDrawMatrix.set(mBaseMatrix);
            mDrawMatrix.postConcat(mSuppMatrix);
        }
        setImageMatrix(mDrawMatrix);
    }
}
