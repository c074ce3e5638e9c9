/*
 * Covers MainActivity's start-up: the notification channel, the downloaded price list and zone
 * choice by list or by scanner. It also covers the top-bar timers and buttons and the map page.
 * The price list fills the static Properties.allZones and is cached in preferences, and each start
 * fills that list again. start() builds the activity and idles the main looper, so downloads and
 * posted work finish before any assertion. Tests seed preferences and the ticket database before
 * start() because the activity reads them while starting.
 */
package com.example.parksimply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Calendar;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Main screen: start, price list, zone choice, top bar and map. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A stored list carrying this version stamp counts as current and is not downloaded again.
     */
    static final String STAMP = "2024-05-01 08:00:00"; // the stand-in's price-list stamp
    SharedPreferences pref;

    /**
     * Every test starts as a returning user, so no onboarding screen opens.
     */
    @Before
    public void setUp() {
        pref = TestSupport.prefs();
        TestSupport.returningUser().commit();
    }

    /**
     * Idling lets the price-list download and posted callbacks finish, so zones and timers are set
     * when this returns.
     */
    MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return main;
    }

    /**
     * Linear search by id, returning null when no zone has that id.
     */
    static ZoneClass zone(String id) {
        for (ZoneClass z : Properties.allZones)
            if (z.id.equals(id))
                return z;
        return null;
    }

    @Test
    public void laterStartOpensNoOnboardingAndHasTheNotificationChannel() {
        MainActivity main = start();
        assertNull(shadowOf(main).getNextStartedActivity());
        // The activity creates the channel with the id, name and description taken from
        // Properties.
        NotificationChannel channel = main.getSystemService(NotificationManager.class)
                .getNotificationChannel(Properties.notificationChannelID);
        assertEquals(Properties.notificationChannelName, channel.getName());
        assertEquals(Properties.notificationChannelDescription, channel.getDescription());
    }

    @Test
    public void priceListIsDownloadedStoredAndFillsZones() throws Exception {
        MainActivity main = start();
        // The downloaded list yields six zones. G1 carries its gate pattern and keyword, A2 allows
        // SMS but not card, B1 is for vehicle category "2", and A1 has four price items.
        assertEquals(6, Properties.allZones.size());
        ZoneClass g1 = zone("G1");
        assertEquals("G1 Garáže", g1.zoneName);
        assertEquals("GATE", g1.type);
        assertEquals("[0-9]{8}", g1.regex);
        assertEquals("MBG", g1.keyword);
        assertFalse(zone("A2").card);
        assertTrue(zone("A2").sms);
        assertEquals("2", zone("B1").vehicle);
        assertEquals(4, zone("A1").items.length());

        // The raw JSON, an OK flag and the version stamp are cached, and the payment check then
        // treats online paying as available.
        assertEquals(6, new JSONArray(pref.getString("downloadedPriceList", "")).length());
        assertTrue(pref.getBoolean("downloadedPriceListOK", false));
        assertEquals(STAMP, pref.getString("downloadedPriceListVersion", ""));
        assertTrue(new PaymentMethods(main).onlineOK());
    }

    @Test
    public void storedPriceListIsKeptWhenCurrentOrOfflineAndReplacedWhenChanged() {
        // A one-zone marker list stored with the current stamp shows whether the cached list or a
        // new download is used.
        String marker = "[{\"zone_id\":\"M1\",\"name\":\"Marker\"}]";
        pref.edit().putString("downloadedPriceList", marker).putBoolean("downloadedPriceListOK", true)
                .putString("downloadedPriceListVersion", STAMP).commit();
        MainActivity main = start();
        // With a matching stamp, the cached list is used and not replaced.
        assertEquals(1, Properties.allZones.size());
        assertEquals("Marker", zone("M1").zoneName);
        assertTrue(new PaymentMethods(main).onlineOK());

        // A null result is handled as offline: a toast says so, and both the zones and the cached
        // JSON are kept.
        main.dataRetrieved(null);
        assertEquals(main.getString(R.string.toastPriceListOffline), ShadowToast.getTextOfLatestToast());
        assertEquals("M1", Properties.allZones.get(0).id);
        assertEquals(marker, pref.getString("downloadedPriceList", ""));

        // An older stored stamp makes the next start replace the cache with the six downloaded
        // zones and the current stamp.
        pref.edit().putString("downloadedPriceListVersion", "2000-01-01 00:00:00").commit();
        start();
        assertEquals(6, Properties.allZones.size());
        assertNull(zone("M1"));
        assertEquals(STAMP, pref.getString("downloadedPriceListVersion", ""));
    }

    @Test
    public void zoneIsChosenFromTheListOrByTheScanner() {
        MainActivity main = start();
        Button buttonZone = main.findViewById(R.id.buttonZone);
        buttonZone.performClick();
        TestSupport.idle();
        // The zone list is a dialog fragment tagged "chooseZone" with one row per zone.
        DialogFragment screen = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("chooseZone");
        ListView list = screen.getView().findViewById(R.id.listViewZone);
        assertEquals(Properties.allZones.size(), list.getAdapter().getCount());
        int g1 = Properties.allZones.indexOf(zone("G1"));
        TextView row = list.getAdapter().getView(g1, null, list).findViewById(R.id.zoneName);
        assertEquals("G1 Garáže", row.getText().toString());

        // Choosing a row stores the zone id, name and type, labels the zone button and closes the
        // list.
        list.performItemClick(row, g1, g1);
        TestSupport.idle();
        assertEquals("G1", pref.getString("dataZone", ""));
        assertEquals("G1 Garáže", pref.getString("zoneName", ""));
        assertEquals("GATE", pref.getString("zoneType", ""));
        assertEquals("G1 Garáže", buttonZone.getText().toString());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("chooseZone"));

        main.findViewById(R.id.buttonScan).performClick();
        // The scan button starts the scanner activity for a result.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CameraScannerActivity.class.getName(), scan.getComponent().getClassName());
        pref.edit().putString("dataZone", "A2").commit(); // what the scanner stores for a zone code
        // Delivering the result makes the activity look up the stored zone id and refresh the
        // name, type and button label.
        shadowOf(main).receiveResult(scan, 11, new Intent());
        assertEquals("A2 Sídliště", pref.getString("zoneName", ""));
        assertEquals("STREET", pref.getString("zoneType", ""));
        assertEquals("A2 Sídliště", buttonZone.getText().toString());
    }

    @Test
    public void topBarCountsDownTheTwoSoonestTicketsAndOpensTheScreens() {
        // The three tickets end in 100 seconds, about 3 hours and 5 hours, and only the two
        // soonest are given to the timers.
        long now = Calendar.getInstance().getTimeInMillis();
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        String[] spz = {"1AB0001", "1AB0002", "1AB0003"};
        long[] ends = {now + 100_000, now + 3 * 3600_000 + 100_000, now + 5 * 3600_000};
        for (int i = 0; i < 3; i++)
            assertTrue(db.createParkingTicket(new ParkingTicket("", "73", "A1", spz[i], "Kč", "", "", true,
                    BigDecimal.TEN, now - 60_000, ends[i], "", "")));
        MainActivity main = start();
        TextView timer1 = main.findViewById(R.id.textTimer1);
        TextView timer2 = main.findViewById(R.id.textTimer2);
        // Each timer key joins the ticket's second, third and fourth constructor values with dots.
        assertEquals("73.A1.1AB0001", pref.getString("ticketForTimer1", ""));
        assertEquals("73.A1.1AB0002", pref.getString("ticketForTimer2", ""));
        // Timers show h:mm:ss, so 100 seconds left reads 0:01:xx and 3 h 100 s reads 3:01:xx.
        assertTrue(timer1.getText().toString(), timer1.getText().toString().matches("0:01:\\d\\d"));
        assertTrue(timer2.getText().toString(), timer2.getText().toString().matches("3:01:\\d\\d"));

        // After 110 simulated seconds the first ticket has ended, so its timer shows the empty
        // text and its key is cleared. The second timer counts down to 2:59:xx and keeps its
        // ticket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(110));
        assertEquals(main.getString(R.string.textTimerEmpty), timer1.getText().toString());
        assertEquals("", pref.getString("ticketForTimer1", "x"));
        assertEquals("73.A1.1AB0002", pref.getString("ticketForTimer2", ""));
        assertTrue(timer2.getText().toString().matches("2:59:\\d\\d"));

        // With no saved card, the bar shows the card-off icon.
        assertEquals(R.drawable.cardoff, shadowOf(main.imageBarCard.getDrawable()).getCreatedFromResId());
        // Each top-bar button starts its own screen; the two arrays are checked pairwise in order.
        int[] bar = {R.id.btnBarTickets, R.id.btnBarSettings, R.id.btnBarHelp, R.id.btnBarAbout, R.id.btnBarBill};
        Class<?>[] screens = {ParkingTicketsActivity.class, SettingsActivity.class, HelpActivity.class,
                AboutActivity.class, BillActivity.class};
        for (int i = 0; i < bar.length; i++) {
            main.findViewById(bar[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void mapPageGetsTheInterfaceAndTheStandInPolygons() {
        MainActivity main = start();
        ShadowWebView map = shadowOf((WebView) main.findViewById(R.id.webViewMap));
        // The map page loads Properties.urlMapyCZ and registers the JavaScript interface under the
        // name "Android".
        assertEquals(Properties.urlMapyCZ, map.getLastLoadedUrl());
        MapyCZJavascriptInterface android = (MapyCZJavascriptInterface) map.getJavascriptInterface("Android");
        // After loading, the zone polygons are passed to the page as JSON in a showPolygons call.
        String js = map.getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("showPolygons(") && js.contains("\"zone_id\":\"G1\"")
                && js.contains("[49.0512,15.81]"));

        // Coordinates sent from the page are shown in a toast as "lat, lon".
        android.getCoordinates(new float[]{49.052f, 15.8086f});
        assertEquals("49.052, 15.8086", ShadowToast.getTextOfLatestToast());
    }
}
