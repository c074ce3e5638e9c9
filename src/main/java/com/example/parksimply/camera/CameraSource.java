/*
 * Drives the deprecated android.hardware.Camera API. A Builder sets the facing, preview size,
 * frame rate and focus mode. start opens the first camera with that facing, picks the nearest
 * supported size and fps range, sets NV21 and the rotation, and begins the preview. Each preview
 * frame goes from the camera callback through processFrame to a single-thread executor, which
 * wraps it in a vision Frame for the detector. cameraLock guards the state that start, stop and
 * the callback thread share, and busy allows only one frame to be queued or detected at a time.
 */
package com.example.parksimply.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Opens a camera, shows its preview on a surface and hands the preview frames to a detector on a
 * worker thread. Frames that arrive while one is being detected are dropped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {
    private static final String TAG = "CameraSource";

    private Context context;
    private Detector<?> detector;
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * These are only targets: closestSize picks the supported size nearest to them, not an exact
     * match.
     */
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    /**
     * closestFpsRange multiplies this by 1000 because the camera reports ranges in thousandths of
     * a frame per second.
     */
    private float requestedFps = 30.0f;
    /**
     * When null, the camera's own focus mode is kept. start also ignores a mode the camera does
     * not list.
     */
    private String focusMode;

    /**
     * Guards camera, worker, previewSize and rotation, which the preview callback thread reads
     * while start and stop write them.
     */
    private final Object cameraLock = new Object();
    private Camera camera;
    private Camera.Size previewSize;
    /** Frame rotation (Frame.ROTATION_0 .. ROTATION_270), so the detector sees the image upright. */
    private int rotation;
    private ExecutorService worker;
    /**
     * Set when a frame is handed to the worker and cleared when its detection ends. Frames that
     * arrive in between are dropped.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private int frameId;

    /**
     * Writes straight into a single CameraSource instance, and build returns that same instance
     * each time it is called.
     */
    public static class Builder {
        private final CameraSource cameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            cameraSource.context = context;
            cameraSource.detector = detector;
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedWidth = width;
            cameraSource.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }

    private CameraSource() {
    }

    /**
     * Opens the camera and starts the preview on the holder's surface. Does nothing if the camera
     * is already open.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        // Opening and configuring happen under the lock, so stop and the frame callback never see
        // a half-configured camera.
        synchronized (cameraLock) {
            if (camera != null)
                return this;
            int id = cameraId();
            Camera opened = Camera.open(id);
            try {
                Camera.Parameters parameters = opened.getParameters();
                // Each size is scored by its summed width and height distance. For the default
                // 1024x768, 1280x720 scores 256+48=304 and 800x600 scores 224+168=392, so 1280x720
                // wins.
                previewSize = closestSize(parameters.getSupportedPreviewSizes());
                parameters.setPreviewSize(previewSize.width, previewSize.height);
                int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
                if (fpsRange != null)
                    parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                            fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                // Must match the format passed to Frame.Builder in processFrame, because the raw
                // bytes go to the detector unconverted.
                parameters.setPreviewFormat(ImageFormat.NV21);
                // Not every camera knows every mode; the emulator and fixed-focus ones list few or none.
                List<String> focusModes = parameters.getSupportedFocusModes();
                if (focusMode != null && focusModes != null && focusModes.contains(focusMode))
                    parameters.setFocusMode(focusMode);
                // Also stores the detector's rotation, so it has to run before startPreview
                // delivers any frame.
                setRotation(opened, id);
                opened.setParameters(parameters);

                // A fresh executor is created because stop shut the last one down. busy is reset
                // because a task discarded by shutdownNow never reaches its finally.
                worker = Executors.newSingleThreadExecutor();
                busy.set(false);
                opened.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera cam) {
                        processFrame(data);
                    }
                });
                opened.setPreviewDisplay(holder);
                opened.startPreview();
            } catch (IOException | RuntimeException e) {
                // Undoes the partial start; camera stays null, so a later start tries again from
                // scratch.
                opened.release();
                if (worker != null)
                    worker.shutdownNow();
                worker = null;
                throw e;
            }
            camera = opened;
            return this;
        }
    }

    /**
     * Stops the preview and the worker and releases the camera. start can open it again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (worker != null) {
                worker.shutdownNow();
                worker = null;
            }
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
        }
    }

    /** The preview size chosen by start, in camera orientation; null before the first start. */
    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    /**
     * Runs on the camera's callback thread. It copies the shared state under the lock, then hands
     * the frame off without the lock, so detection never blocks start or stop.
     */
    private void processFrame(final byte[] data) {
        final ExecutorService current;
        final int width;
        final int height;
        final int frameRotation;
        synchronized (cameraLock) {
            current = worker;
            // A null worker means stop has run; a null previewSize means start has not configured
            // a camera yet.
            if (current == null || data == null || previewSize == null)
                return;
            width = previewSize.width;
            height = previewSize.height;
            frameRotation = rotation;
        }
        // Drop this frame while the previous one is still being detected.
        if (!busy.compareAndSet(false, true))
            return;
        try {
            current.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        Frame frame = new Frame.Builder()
                                .setImageData(ByteBuffer.wrap(data), width, height, ImageFormat.NV21)
                                .setId(frameId++)
                                .setTimestampMillis(SystemClock.elapsedRealtime())
                                .setRotation(frameRotation)
                                .build();
                        // A failure in the detector is logged and swallowed so later frames still
                        // run, and the finally frees busy for the next frame.
                        detector.receiveFrame(frame);
                    } catch (Throwable t) {
                        Log.e(TAG, "Exception thrown from receiver.", t);
                    } finally {
                        busy.set(false);
                    }
                }
            });
        } catch (RuntimeException e) {
            // The worker was shut down by stop.
            busy.set(false);
        }
    }

    /**
     * If no camera has the requested facing, start fails with an IOException before any camera is
     * opened.
     */
    private int cameraId() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        throw new IOException("No camera with facing " + facing);
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        if (ranges == null)
            return null;
        // 30.0 fps becomes 30000. A range of 15000-30000 then scores 15000 and 30000-30000 scores
        // 0, so the fixed range is chosen.
        int fps = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                    + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    /**
     * Turns the preview to match the display and records the rotation the detector must apply.
     */
    private void setRotation(Camera camera, int cameraId) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int angle;
        int displayAngle;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: a front camera with orientation 270 and the display at 0 gives angle 270
            // and display angle 90, since the preview is mirrored.
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360; // the front preview is mirrored
        } else {
            // Example: a back camera with orientation 90 gives 90 with the display at 0 and 0 with
            // it at 90. Adding 360 keeps the value non-negative.
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
    }
}
