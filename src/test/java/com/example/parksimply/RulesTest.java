/*
 * Covers rules with little or no UI. It tests how DBHelper stores, replaces, orders, selects and
 * deletes tickets and how it opens a version 1 database. It also tests PrefsHelper's hashtable
 * round trip, the vehicle value each ZoneClass constructor derives, SwipeDetector's direction and
 * distance threshold, and PolygonTest's point-in-ring check. Tickets are written through
 * createParkingTicket with the fixed place MB and zone A1, so ids read back as MB.A1.<plate>.
 */
package com.example.parksimply;

import static org.junit.Assert.*;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.MotionEvent;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One hour in milliseconds, the unit for every ticket time here.
     */
    private static final long HOUR = 3600000;
    private final Context app = RuntimeEnvironment.getApplication();
    private final DBHelper db = new DBHelper(app);
    /**
     * Captured once per test instance, so all tickets and expected times share one reference
     * point.
     */
    private final long now = System.currentTimeMillis();

    /**
     * Place MB, zone A1, price 10 and card true. The last argument is read back as ticketID, and
     * the creation must succeed.
     */
    private void add(String spz, long validFrom, long validTo, String transactionId) {
        assertTrue(db.createParkingTicket(new ParkingTicket("", "MB", "A1", spz, "Kč", "", "", true,
                BigDecimal.TEN, validFrom, validTo, "", transactionId)));
    }

    /** Ticket ending at now + hours. */
    private void add(String spz, double hours) {
        // Each such ticket started an hour ago; negative hours give a ticket that has already
        // expired.
        add(spz, now - HOUR, now + (long) (hours * HOUR), "");
    }

    private static String plates(JSONArray tickets) throws Exception {
        // Joins the plates in the returned order, space separated, so the order can be compared as
        // one string.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < tickets.length(); i++)
            s.append(((ParkingTicket) tickets.get(i)).spz).append(' ');
        return s.toString().trim();
    }

    @Test
    public void ticketStoreReplacesSortsAndDeletes() throws Exception {
        add("OLD", -3);
        add("EXP2", -1.5);
        add("EXP1", -0.5);
        add("V2", 2);
        add("V1", 1);
        add("V3", 3);
        add("V2", now - HOUR, now + 4 * HOUR, "second"); // same place.zone.spz: replaces
        // Seven adds with one replacement leave six tickets.
        assertEquals(6, db.getParkingTickets().length());
        ParkingTicket v2 = db.getParkingTicketWithId("MB.A1.V2");
        assertEquals("second", v2.ticketID);
        assertEquals(now + 4 * HOUR, v2.validTo);

        // Expected order: valid tickets by soonest end (V1 at 1 h, V3 at 3 h, V2 now at 4 h), then
        // expired ones newest first (EXP1, EXP2). OLD, which ended three hours ago, is left out.
        assertEquals("V1 V3 V2 EXP1 EXP2", plates(db.getSortedParkingTicketsUptoExpireInDays(1)));
        assertEquals("V1 V3 V2 EXP1 EXP2", plates(db.getAtLeastOneSortedParkingTicketsUptoExpireInDays(1)));
        // The two valid tickets ending soonest, each given as its id and its validTo in string
        // form.
        ArrayList<ArrayList> two = db.getIDandValidToOfTwoTicket();
        assertEquals(Arrays.asList(Arrays.asList("MB.A1.V1", String.valueOf(now + HOUR)),
                Arrays.asList("MB.A1.V3", String.valueOf(now + 3 * HOUR))), two);

        // All six started an hour before now, so all are deleted, the still-valid ones included.
        assertTrue(db.deleteParkingTicketsOlderThan(now));
        assertEquals(0, db.getParkingTickets().length());
        // nothing in the windows: only the newest ticket ended less than 648,000,000 ms ago
        add("D8", now - 200 * HOUR, now - 8 * 24 * HOUR, "");
        add("D5", now - 200 * HOUR, now - 5 * 24 * HOUR, "");
        add("D3", now - 200 * HOUR, now - 3 * 24 * HOUR, "");
        // None of them falls in the one-day window. The at-least-one variant still returns D3, the
        // newest expired ticket, and with no valid ticket the pair list is empty.
        assertEquals("", plates(db.getSortedParkingTicketsUptoExpireInDays(1)));
        assertEquals("D3", plates(db.getAtLeastOneSortedParkingTicketsUptoExpireInDays(1)));
        assertEquals(0, db.getIDandValidToOfTwoTicket().size());
        // Re-adding D3 with a start of now replaces it. The cut at 100 hours ago then removes D8
        // and D5, which started 200 hours ago, and keeps D3.
        add("D3", now, now + HOUR, "");
        assertTrue(db.deleteParkingTicketsOlderThan(now - 100 * HOUR));
        assertEquals("D3", plates(db.getParkingTickets()));
    }

    @Test
    public void version1DatabaseIsUpgraded() {
        // Builds a version 1 file under the name DBHelper is expected to open; its table has no
        // column for a transaction id.
        SQLiteDatabase v1 = app.openOrCreateDatabase("databaze", 0, null);
        v1.execSQL("create table parkingTickets(id string primary key, place text, zone text, spz text, valid_from integer,"
                + " valid_to integer, price numeric, currency text, code text, message text, card text, order_next text);");
        v1.execSQL("insert into parkingTickets (id, place, spz, valid_to) values ('MB.A1.OLD', 'MB', 'OLD', ?)", new Object[]{now + HOUR});
        v1.setVersion(1);
        v1.close();

        // The old row can still be read and a transaction id can now be stored, so the upgrade
        // kept the data and extended the schema.
        assertEquals("OLD", db.getParkingTicketWithId("MB.A1.OLD").spz);
        add("NEW", now, now + HOUR, "tx1");
        assertEquals("tx1", db.getParkingTicketWithId("MB.A1.NEW").ticketID);
    }

    @Test
    public void prefsHashtableRoundTrip() {
        Hashtable<String, String> map = new Hashtable<>();
        map.put("MBA11AB2345", "3");
        map.put("MBB1", "12");
        PrefsHelper.putHashtable(app, map, "dataNotifications");
        // The map read back equals the one written, and an unknown key gives null rather than an
        // empty map.
        assertEquals(map, PrefsHelper.getHashtable(app, "dataNotifications"));
        assertNull(PrefsHelper.getHashtable(app, "missing"));
    }

    @Test
    public void zoneVehicleCodes() {
        // Each pair is an input code and its expected vehicle value: A, B and M give 1, 2 and 3, D
        // gives X, and lowercase or empty input gives an empty string.
        String[][] codes = {{"A", "1"}, {"B", "2"}, {"M", "3"}, {"D", "X"}, {"a", ""}, {"", ""}};
        for (String[] c : codes) {
            // All three constructors must derive the same value; the input code serves as the
            // assertion message.
            assertEquals(c[0], c[1], new ZoneClass("A1", "A1", new JSONArray(), "", "", "", "STREET", true, true, c[0]).vehicle);
            assertEquals(c[0], c[1], new ZoneClass("A1", "A1", null, "", "", "", "", true, true, c[0], "", "").vehicle);
            assertEquals(c[0], c[1], new ZoneClass("A1", "A1", null, "", "", "", "", true, true, c[0], "", "", 0, 0, 0).vehicle);
        }
    }

    private static SwipeDetector.Action swipe(float dx, float dy) {
        SwipeDetector detector = new SwipeDetector();
        // The down event is not consumed; it sets the start point (500, 500) for the move.
        assertFalse(detector.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 500, 0)));
        detector.onTouch(null, MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 500 + dx, 500 + dy, 0));
        // swipeDetected must agree with whether any direction was recorded.
        assertEquals(detector.getAction() != SwipeDetector.Action.None, detector.swipeDetected());
        return detector.getAction();
    }

    @Test
    public void swipeDirectionsAndThreshold() {
        // A distance must exceed 300: 301 counts as a swipe, exactly 300 does not.
        assertEquals(SwipeDetector.Action.LR, swipe(301, 0));
        // Horizontal movement wins even when the vertical movement is far larger.
        assertEquals(SwipeDetector.Action.RL, swipe(-301, 9000));
        assertEquals(SwipeDetector.Action.None, swipe(300, 0));
        // Both axes at exactly 300 give no swipe.
        assertEquals(SwipeDetector.Action.None, swipe(-300, 300));
        // Positive y points downward, so this is top to bottom.
        assertEquals(SwipeDetector.Action.TB, swipe(0, 301));
        assertEquals(SwipeDetector.Action.BT, swipe(0, -301));
    }

    @Test
    public void pointInClosedPolygonRing() {
        // L shape (lat, lon) with its first point repeated at the end; the notch [5..10]x[5..10] is outside
        Polygon polygon = mock(Polygon.class);
        when(polygon.getPoints()).thenReturn(Arrays.asList(new LatLng(0, 0), new LatLng(0, 10), new LatLng(5, 10),
                new LatLng(5, 5), new LatLng(10, 5), new LatLng(10, 0), new LatLng(0, 0)));
        // Points inside either arm pass; a point in the notch, one below the ring and one east of
        // it fail.
        assertTrue(PolygonTest.CheckPointInPolygon(new LatLng(2, 8), polygon));
        assertTrue(PolygonTest.CheckPointInPolygon(new LatLng(8, 2), polygon));
        assertFalse(PolygonTest.CheckPointInPolygon(new LatLng(8, 8), polygon));
        assertFalse(PolygonTest.CheckPointInPolygon(new LatLng(-1, 5), polygon));
        assertFalse(PolygonTest.CheckPointInPolygon(new LatLng(5, 11), polygon));
    }
}
