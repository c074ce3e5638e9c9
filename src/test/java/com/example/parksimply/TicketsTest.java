/*
 * Exercises the ticket list screen: its order and colours, ticket detail, the back button, and
 * repeating an order from the detail screen or from a row. setUp stores five one-hour tickets,
 * three of them still valid, then builds ParkingTicketsActivity, whose list reads them. A repeat
 * order opens MyWebView with a POST body built from the ticket's stored order data. With a saved
 * card it instead buys in the background and replaces the ticket for the same plate. The activity
 * is also recreated to check that the restored fragments close.
 */
package com.example.parksimply;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.math.BigDecimal;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TicketsTest {
    private static final String PLACE = "Moravské Budějovice", ZONE = "A1 Centrum";
    private static final long MIN = 60000;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file the app reads, so settings written here reach the activity.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
    private ActivityController<ParkingTicketsActivity> screen;
    private ParkingTicketsActivity activity;
    private ListView list;

    /** A one-hour A1 ticket as the stand-in sells it, ending at now + minutesLeft. */
    private void addTicket(String spz, long minutesLeft) {
        // Each ticket runs from 60 minutes before its end to its end, so every row shows 60 min.
        long to = System.currentTimeMillis() + minutesLeft * MIN;
        // Stored as the ticket's order data; a repeat order builds its request from these fields.
        String next = "{\"place_id\":\"73\",\"zone_id\":\"A1\",\"datepart\":\"minute\",\"currency\":\"Kč\",\"registration_plate\":\""
                + spz + "\",\"period\":60,\"price\":20}";
        // The code is C plus the plate, the ticket id is t plus the plate, and card is true.
        assertTrue(new DBHelper(app).createParkingTicket(new ParkingTicket("", PLACE, ZONE, spz, "Kč", "C" + spz, "",
                true, BigDecimal.TEN, to - 60 * MIN, to, next, "t" + spz)));
    }

    private ParkingTicket item(int position) {
        return (ParkingTicket) list.getAdapter().getItem(position);
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static int background(View row, int id) {
        // Identifies a background by the drawable resource it was created from.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private <T> T shown(Class<T> type) {
        // Idles first so fragments added by the last click are present; returns null when none of
        // that type is shown.
        TestSupport.idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    @Before
    public void setUp() {
        // Set before the activity is built so its loading work runs inline.
        TestSupport.runTasksInline();
        // End times: 1AB 2345 in 30 min, 2AB in 75 min and 3AB in 90 min; 4AB ended 30 min ago and
        // 5AB 180 min ago.
        addTicket("3AB", 90);
        addTicket("4AB", -30);
        addTicket("1AB 2345", 30);
        addTicket("5AB", -180);
        addTicket("2AB", 75);
        prefs.edit().putString("prefPhoneNumber", "+420777123456").putBoolean("prefTerms", true).commit();
        screen = Robolectric.buildActivity(ParkingTicketsActivity.class).setup();
        activity = screen.get();
        list = activity.findViewById(R.id.listViewTickets);
    }

    @Test
    public void listColoursByStateDetailAndBack() {
        // 5AB is not listed, which leaves four rows: the valid tickets by soonest end, then 4AB.
        assertEquals(4, list.getAdapter().getCount());
        String[] order = {"1AB 2345", "2AB", "3AB", "4AB"};
        int[] borders = {R.drawable.ticket_border_color1, R.drawable.ticket_border_color2, R.drawable.ticket_border_color3,
                R.drawable.ticket_border_old};
        int[] tops = {R.drawable.ticket_top_color1, R.drawable.ticket_top_color2, R.drawable.ticket_top_color3,
                R.drawable.ticket_top_old};
        // Valid rows get colours 1 to 3 in list order and a green bottom; the expired row gets the
        // old style.
        for (int i = 0; i < 4; i++) {
            assertEquals(order[i], item(i).spz);
            View row = row(i);
            assertEquals(borders[i], background(row, R.id.layoutBorder));
            assertEquals(tops[i], background(row, R.id.layoutBluePart));
            assertEquals(i < 3 ? R.drawable.ticket_bottom_green : R.drawable.ticket_bottom_old, background(row, R.id.layoutBottom));
            assertEquals("60 min", ((TextView) row.findViewById(R.id.textTicketTime)).getText().toString());
            assertTrue(item(i).card);
        }
        DBHelper db = new DBHelper(app);
        // Price 1.1 and card false round-trip through the table; valid_from and valid_to are 0.
        assertTrue(db.createParkingTicket(new ParkingTicket("", PLACE, ZONE, "6AB", "Kč", "C6AB", "", false,
                new BigDecimal("1.1"), 0, 0, "{}", "t6AB")));
        ParkingTicket cheap = db.getParkingTicketWithId(PLACE + "." + ZONE + ".6AB");
        assertEquals("1.1", cheap.price.toString());
        assertFalse(cheap.card);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("ar-EG")); // Arabic-Indic digits
        // The default locale is restored in finally so it cannot leak into later tests.
        try {
            assertEquals(1, db.getValidParkingTickets().length());
        } finally {
            Locale.setDefault(locale);
        }

        // Row 1 is 2AB, so its detail opens under the tag detailPT.
        list.performItemClick(row(1), 1, 1);
        TestSupport.idle();
        DetailParkingTicket detail = (DetailParkingTicket) activity.getSupportFragmentManager().findFragmentByTag("detailPT");
        assertEquals("2AB", detail.parkingTicket.spz);

        activity.findViewById(R.id.btnBack).performClick();
        // Back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void repeatOrderFromDetailAndFromRow() throws Exception {
        list.performItemClick(row(0), 0, 0);
        DetailParkingTicket detail = shown(DetailParkingTicket.class);
        // Terms are withdrawn after the detail opened, so the repeat must show a dialog and no
        // payment page.
        prefs.edit().putBoolean("prefTerms", false).commit();
        detail.getView().findViewById(R.id.buttonRepeatOrder).performClick();
        assertNull("terms not accepted", shown(MyWebView.class));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        prefs.edit().putBoolean("prefTerms", true).commit();
        detail.getView().findViewById(R.id.buttonRepeatOrder).performClick();
        // The plate 1AB 2345 is form-encoded as 1AB+2345. Period 60 and price 20 come from the
        // stored order data, with the price printed as 20.0, and SaveCardToken is false because no
        // card is saved.
        String body = "mid=nic&msisdn=%2B420777123456&place_id=73&zone_id=A1&datepart=minute&currency=Kč"
                + "&registration_plate=1AB+2345&locale=cz&period=60&price=20.0&SaveCardToken=false&";
        assertEquals(body, shown(MyWebView.class).requestPayment);
        shown(MyWebView.class).dismiss();
        // The row button asks for confirmation first; its positive button then opens the same
        // request.
        row(0).findViewById(R.id.buttonRepeatOrder).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(body, shown(MyWebView.class).requestPayment);
        shown(MyWebView.class).dismiss();

        // saved card: the purchase runs in the background and replaces the ticket of the same plate
        prefs.edit().putBoolean("prefSaveCard", true).putString("prefCardToken", TestSupport.issuedCardToken()).commit();
        // With a saved card the repeat buys in the background and shows the confirmation at once.
        detail.getView().findViewById(R.id.buttonRepeatOrder).performClick();
        String bought = shown(PurchaseConfirmation.class).parkingTicket.id;
        // turned: the recreated detail and confirmation have no ticket and close
        activity = screen.recreate().get();
        list = activity.findViewById(R.id.listViewTickets);
        assertNull(shown(PurchaseConfirmation.class));
        assertNull(shown(DetailParkingTicket.class));
        // The bought ticket replaced the one for 1AB 2345 and stays first, ending in about an
        // hour, before 2AB at 75 minutes; the count remains four.
        assertEquals(bought, item(0).ticketID);
        assertEquals(4, list.getAdapter().getCount());

        row(0).findViewById(R.id.buttonRepeatOrder).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // A second repeat from the row replaces the ticket again with a new ticket id, and the row
        // and the table agree.
        assertNotEquals(bought, item(0).ticketID);
        assertEquals("1AB 2345", item(0).spz);
        assertEquals(item(0).ticketID, new DBHelper(app).getParkingTicketWithId(PLACE + "." + ZONE + ".1AB 2345").ticketID);
    }
}
