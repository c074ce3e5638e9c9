package com.example.parksimply;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app's AsyncTasks run inline, so their answers are on the main looper when it idles. */
final class TestSupport {
    private TestSupport() {
    }

    static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
