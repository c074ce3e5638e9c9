package com.example.parksimply;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The app's AsyncTasks run inline, so their answers are on the main looper when it idles. */
final class TestSupport {
    private TestSupport() {
    }

    static void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
    }

    /** Onboarding done, no zones loaded yet, tasks inline; returns an editor for more settings. */
    static SharedPreferences.Editor returningUser() {
        Properties.allZones.clear();
        runTasksInline();
        return prefs().edit().putBoolean("prefFirstRun", false);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pays once on the stand-in's payment page with SaveCardToken=true; its transaction_id is a card token it accepts. */
    static String issuedCardToken() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://payments.example/prepareOrder/street/v2").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("mid=nic&msisdn=%2B420777123456&place_id=73&zone_id=A1&datepart=minute&currency=Kč"
                + "&registration_plate=1AB2345&locale=cz&period=30&price=10&SaveCardToken=true&").getBytes(StandardCharsets.UTF_8));
        String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"transaction_id\":\"(\\w+)\"").matcher(page);
        assertTrue(page, m.find());
        return m.group(1);
    }
}
