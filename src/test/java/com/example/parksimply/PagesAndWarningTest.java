/*
 * Checks the three web-page screens and the parking-expiry notification. loaded() builds a screen
 * and reads the URL its webViewHelp view loaded, and the two local pages are also opened from
 * assets. warn() calls NotificationReceiver.onReceive directly with the extras the receiver reads.
 * The last part buys two tickets through PaymentMethods and fires the single alarm that gets
 * scheduled.
 */
package com.example.parksimply;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PagesAndWarningTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * All three screens use the view id webViewHelp for their page.
     */
    private static String loaded(Class<? extends Activity> type) {
        WebView page = Robolectric.buildActivity(type).setup().get().findViewById(R.id.webViewHelp);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void helpAboutAndBillPages() throws Exception {
        assertEquals("file:///android_asset/ps-help.html", loaded(HelpActivity.class));
        assertEquals("file:///android_asset/ps-about.html", loaded(AboutActivity.class));
        assertEquals("https://www.parking-receipt.example/moravske-budejovice/cityDefB/", loaded(BillActivity.class));
        // Both local pages must exist in assets and contain an html tag.
        for (String asset : new String[]{"ps-help.html", "ps-about.html"})
            try (InputStream in = app.getAssets().open(asset)) {
                assertTrue(asset, new String(in.readAllBytes(), "UTF-8").contains("<html"));
            }
    }

    /**
     * Calls the receiver directly, without any alarm, so the notification is posted before this
     * returns.
     */
    private void warn(String myID, long validTo, String zone, String spz) {
        new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class)
                .putExtra("validTo", validTo).putExtra("zone", zone).putExtra("spz", spz).putExtra("myID", myID));
    }

    @Test
    public void expiryWarningReplacesOlderOneOfSameTicket() throws Exception {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The channel is created here because MainActivity, which creates it, is not started in
        // this test.
        manager.createNotificationChannel(new NotificationChannel(Properties.notificationChannelID,
                Properties.notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT));
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss");
        warn("A1 1AB2345", time.parse("10:15:00").getTime(), "A1 Centrum", "1AB2345");
        // A second warning with the same myID replaces the first. One notification remains, titled
        // with the later end time formatted as HH:mm:ss.
        warn("A1 1AB2345", time.parse("11:45:30").getTime(), "A1 Centrum", "1AB2345");

        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("PS1MBud", n.getChannelId());
        assertEquals("Parkování končí v 11:45:30", shadowOf(n).getContentTitle().toString());
        assertEquals("Lístek pro SPZ 1AB2345 v zóně A1 Centrum brzy vyprší.", shadowOf(n).getContentText().toString());

        // A warning with a different myID adds a second notification.
        warn("B1 9XY0000", time.parse("12:00:00").getTime(), "B1", "9XY0000");
        assertEquals(2, shadowOf(manager).getAllNotifications().size());

        // two purchases with warnings on: the one alarm fires with the second ticket's details
        manager.cancelAll();
        // Warnings are switched on so that the purchases schedule the expiry alarm.
        TestSupport.prefs().edit().putBoolean("prefWarnings", true).commit();
        HelpActivity screen = Robolectric.buildActivity(HelpActivity.class).setup().get();
        PaymentMethods methods = new PaymentMethods(screen, screen.getSupportFragmentManager(), null);
        long end = time.parse("13:30:00").getTime();
        // The first ticket ends at 13:30. The second starts then and runs 5,400,000 ms, which is
        // 90 minutes, to 15:00.
        methods.resultTicket(new ParkingTicket("t1", "MB", "A3 Nádraží", "4MM7788", "Kč", "C1", "", true,
                BigDecimal.TEN, end - 3600000, end, "{}", "t1"), "L");
        methods.resultTicket(new ParkingTicket("t2", "MB", "B1 Autobusy", "1BB5050", "Kč", "C2", "", true,
                BigDecimal.TEN, end, end + 5400000, "{}", "t2"), "L");
        AlarmManager alarms = screen.getSystemService(AlarmManager.class);
        // After both purchases only one alarm is scheduled, and firing it shows the second
        // ticket's end time, plate and zone.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        TestSupport.idle();
        shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Parkování končí v 15:00:00", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Lístek pro SPZ 1BB5050 v zóně B1 Autobusy brzy vyprší.", shadowOf(shown.get(0)).getContentText().toString());
    }
}
