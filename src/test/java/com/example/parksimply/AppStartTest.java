/*
 * Resolves the launcher activity through the package manager instead of naming it and builds it
 * with its launch intent. It idles so the startup work finishes, then checks that the zone list is
 * filled. It builds the activity started next and asserts that it is FirstRun. Finally it writes
 * PNG renderings of both screens and prints where the top one was saved.
 */
package com.example.parksimply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: runs the manifest's launcher activity as Android would, lets its background
 * work finish against the API stand-in, saves a PNG of the screen on top and prints its path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherStartsMainScreenWithOnboardingOnTop() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);

        TestSupport.runTasksInline();
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.idle();
        assertFalse("price list from the stand-in", Properties.allZones.isEmpty());

        Intent next = shadowOf(main).getNextStartedActivity();
        Activity top = main;
        // If nothing was started, the main screen stays on top and the FirstRun assertion fails.
        if (next != null)
            top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().visible().get();
        assertEquals(FirstRun.class, top.getClass());

        // The screenshot system property sets the output path, and main.png is written to the same
        // folder.
        File png = new File(System.getProperty("screenshot", "target/screenshots/start.png"));
        save(main, new File(png.getParentFile(), "main.png"));
        save(top, png);
        System.out.println("activity on top: " + top.getClass().getName());
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void save(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes its size from the laid-out decor view, and NATIVE graphics mode makes
        // the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
    }
}
