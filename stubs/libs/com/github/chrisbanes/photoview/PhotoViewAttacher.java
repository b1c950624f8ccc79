/*
 * A small stand-in for the PhotoView library's PhotoViewAttacher (com.github.chrisbanes:PhotoView 2.x), which no
 * registry here serves. Only the members the app calls: it attaches to an ImageView, zooms it with a pinch
 * (matrix scale) and reports a tap on the photo, with the tap's position as a fraction of the view, to the
 * OnPhotoTapListener.
 */
package com.github.chrisbanes.photoview;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class PhotoViewAttacher {

    public interface OnPhotoTapListener {
        void onPhotoTap(ImageView view, float x, float y);
    }

    private final ImageView imageView;
    private final Matrix matrix = new Matrix();
    private float scale = 1f;
    private float lastX = 0.5f;
    private float lastY = 0.5f;
    private OnPhotoTapListener photoTapListener;

    @SuppressLint("ClickableViewAccessibility")
    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        ScaleGestureDetector scaler = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        scale = Math.max(1f, Math.min(3f, scale * detector.getScaleFactor()));
                        update();
                        return true;
                    }
                });
        imageView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && v.getWidth() > 0 && v.getHeight() > 0) {
                // The tap is recorded as a fraction of the view's size; PhotoView instead reports
                // it as a fraction of the displayed drawable, and it also offers panning and
                // double-tap zoom, which this stub lacks.
                lastX = event.getX() / v.getWidth();
                lastY = event.getY() / v.getHeight();
            }
            scaler.onTouchEvent(event);
            return false;
        });
        imageView.setOnClickListener(v -> {
            if (photoTapListener != null) photoTapListener.onPhotoTap(imageView, lastX, lastY);
        });
    }

    /** Applies the current zoom around the view's centre. */
    public void update() {
        if (scale == 1f) return;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.setScale(scale, scale, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
        imageView.setImageMatrix(matrix);
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }
}
