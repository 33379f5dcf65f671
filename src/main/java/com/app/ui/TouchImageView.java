/*
 * Pinch gestures feed a scale detector whose factor multiplies the current zoom; zoomAround clamps
 * the result and adds just the change to a matrix drawn over the image's usual placement.
 */
package com.app.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom between 1x and 4x around the fingers' focus; zoom 1 shows the image
 * as its scale type places it.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private final Matrix zoomMatrix = new Matrix();
    private float currentZoom = 1f;
    private ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(currentZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Always claims the event, so the view keeps receiving the rest of the gesture;
        // ImageView's own touch handling is not called.
        return true;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public void setZoom(float zoom) {
        zoomAround(zoom, getWidth() / 2f, getHeight() / 2f);
    }

    private void zoomAround(float zoom, float focusX, float focusY) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        // Scaling by the ratio keeps the matrix's total scale equal to the zoom: at 2 a factor of
        // 1.5 gives 3, a ratio of 1.5; at 4 a larger factor clamps back to 4 and changes nothing.
        zoomMatrix.postScale(zoom / currentZoom, zoom / currentZoom, focusX, focusY);
        currentZoom = zoom;
        if (zoom == 1f) {
            // Back at 1, the reset also drops the shift that the focus points built up.
            zoomMatrix.reset();
        }
        invalidate();
    }

    @Override
    protected void onDraw(android.graphics.Canvas canvas) {
        canvas.save();
        canvas.concat(zoomMatrix);
        super.onDraw(canvas);
        canvas.restore();
    }
}
