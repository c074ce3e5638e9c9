/*
 * Fills its bounds with a SurfaceView and starts a CameraSource on that surface only once start
 * has been called and the surface exists. Whichever comes second, start or surfaceCreated, runs
 * startIfReady, which also passes the frame size and facing to the overlay. stop drops a pending
 * request and stops the source, while a destroyed surface is only marked unavailable.
 */
package com.example.parksimply.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Holds the SurfaceView the camera previews on. The camera source starts once both a start was
 * asked for and the surface exists.
 */
@SuppressWarnings("deprecation")
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay<?> overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        this.overlay = overlay;
        this.cameraSource = cameraSource;
        // A null source stores the overlay but requests nothing, so a later surfaceCreated starts
        // nothing.
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                Camera.Size size = cameraSource.getPreviewSize();
                // Example: a 1280x720 preview gives min 720 and max 1280, so portrait passes
                // 720x1280 to the overlay and landscape passes 1280x720.
                int min = Math.min(size.width, size.height);
                int max = Math.max(size.width, size.height);
                // The camera delivers landscape frames; in portrait the detector sees them turned.
                if (isPortraitMode()) {
                    overlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
                } else {
                    overlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
                }
                overlay.clear();
            }
            // Cleared so that a recreated surface does not restart the source without a new start
            // call. If cameraSource.start throws, this line is skipped and the request stays
            // pending.
            startRequested = false;
        }
    }

    private boolean isPortraitMode() {
        // Any orientation other than landscape, including an undefined one, counts as portrait.
        return getContext().getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                // A failure here has no caller to report to, so it is only logged.
                startIfReady();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); ++i) {
            // Each child is stretched to the group's full size.
            getChildAt(i).layout(0, 0, width, height);
        }
    }
}
