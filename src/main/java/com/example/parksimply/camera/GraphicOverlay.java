/*
 * Keeps a set of Graphic objects and draws each one in onDraw. A single lock guards both that set
 * and the preview size and facing set by setCameraInfo. Graphics map preview coordinates through
 * the overlay's scale factors and mirror x for the front camera. add, remove, clear and
 * setCameraInfo schedule a redraw with postInvalidate, which can be called from any thread.
 */
package com.example.parksimply.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view over the camera preview that draws graphics given in preview coordinates, scaled to
 * this view's size.
 */
@SuppressWarnings("deprecation")
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    private int previewWidth;
    private int previewHeight;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * Because this is a HashSet, adding the same graphic twice keeps one copy, and the draw order
     * is not defined.
     */
    private final Set<T> graphics = new HashSet<>();

    public abstract static class Graphic {
        private GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** Maps a preview x to a view x, mirrored for the front camera. */
        public float translateX(float x) {
            // Example: a preview 720 wide on a view 1080 wide scales by 1.5, so x 100 maps to 150,
            // or to 1080-150=930 for the front camera.
            float scaled = x * overlay.widthScaleFactor();
            if (overlay.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return overlay.getWidth() - scaled;
            }
            return scaled;
        }

        public float translateY(float y) {
            return y * overlay.heightScaleFactor();
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /** Size of the frames the detector sees and the camera's facing. */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (lock) {
            this.previewWidth = previewWidth;
            this.previewHeight = previewHeight;
            this.facing = facing;
        }
        postInvalidate();
    }

    private float widthScaleFactor() {
        // Before setCameraInfo the preview width is 0, so coordinates pass through unscaled.
        return previewWidth > 0 ? (float) getWidth() / previewWidth : 1.0f;
    }

    private float heightScaleFactor() {
        return previewHeight > 0 ? (float) getHeight() / previewHeight : 1.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            // Holding the lock stops add, remove or clear on other threads from changing the set
            // while it is iterated.
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
