/*
 * Touch listener that classifies a drag as a left, right, up or down swipe by comparing each move
 * position with the down position. The result is kept in mSwipeDetected, reset on each down event
 * and read through swipeDetected and getAction. Horizontal swipes consume the move event, while
 * vertical ones let the view handle it too.
 */
package com.example.parksimply;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SwipeDetector implements View.OnTouchListener {

    private static final String logTag = "SwipeDetector";
    /**
     * Distances in the view-relative pixel coordinates that MotionEvent.getX and getY return.
     */
    private static final float VERTICAL_MIN_DISTANCE = 300;
    private static final float HORIZONTAL_MIN_DISTANCE = 300;
    private float downX, upX;
    private float downY, upY;

    public enum Action {
        LR, // Left to Right
        RL, // Right to Left
        TB, // Top to bottom
        BT, // Bottom to Top
        None // when no action was detected
    }

    /**
     * Not cleared on release, so after the finger lifts getAction still returns the last swipe
     * until the next down event.
     */
    private Action mSwipeDetected = Action.None;

    public boolean swipeDetected() {
        return mSwipeDetected != Action.None;
    }

    public Action getAction() {
        return mSwipeDetected;
    }

    public boolean onTouch(final View v, final MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                mSwipeDetected = Action.None;
                return false; // allow other events like Click to be processed
            }

            case MotionEvent.ACTION_MOVE: {
                upX = event.getX();
                upY = event.getY();

                // Down minus current, so moving from x 100 to 450 gives -350, past the threshold,
                // and counts as LR.
                float deltaX = downX - upX;
                // Horizontal is tested first: a diagonal of 350 by 350 pixels counts as LR and
                // never as TB.
                float deltaY = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > HORIZONTAL_MIN_DISTANCE) {
                    // left or right
                    if (deltaX < 0) {
                        Log.i(logTag, "Swipe Left to Right");
                        mSwipeDetected = Action.LR;
                        return true;
                    }
                    if (deltaX > 0) {
                        Log.i(logTag, "Swipe Right to Left");
                        mSwipeDetected = Action.RL;
                        return true;
                    }
                } else

                    // vertical swipe detection
                    if (Math.abs(deltaY) > VERTICAL_MIN_DISTANCE) {
                        // top or down
                        if (deltaY < 0) {
                            Log.i(logTag, "Swipe Top to Bottom");
                            mSwipeDetected = Action.TB;
                            return false;
                        }
                        if (deltaY > 0) {
                            Log.i(logTag, "Swipe Bottom to Top");
                            mSwipeDetected = Action.BT;
                            return false;
                        }
                    }
                // Moves under both thresholds are consumed too and keep any swipe already detected
                // in this gesture.
                return true;
            }
        }
        // Up, cancel and other actions are not handled and leave the state as it is.
        return false;
    }

}
