/*
 * Checks how PaymentMethods handles a server answer, when it lets an order start, and which
 * finished pages MyWebView reads a ticket from. Each test builds MainActivity over preferences
 * marked as a returning user. It then feeds answers straight into paymentRetrieved, or into the
 * WebView client's onPageFinished and the evaluateJavascript callback. It checks the ticket table
 * through a DBHelper on the same activity, along with the latest dialog, the scheduled alarm and
 * the saved-card preferences.
 */
package com.example.parksimply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** PaymentMethods' answer handling and order checks, and how MyWebView reads the payment page. */
@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest {
    private SharedPreferences pref;
    private MainActivity main;
    private DBHelper db;

    @Before
    public void setUp() {
        pref = TestSupport.prefs();
        // The commit happens before the activity is built, so MainActivity starts with onboarding
        // done and tasks running inline.
        TestSupport.returningUser().commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper lets startup work queued by the activity finish before a test
        // begins.
        TestSupport.idle();
        db = new DBHelper(main);
    }

    /** A ticket answer for plate 1AB2345 (license_plate as given), valid for an hour. */
    private static JSONObject ticket(String plate, boolean saveCard, String transactionId) throws Exception {
        // Dates use the app's own format so valid_from and valid_to parse back; the ticket runs
        // from now to now plus 3,600,000 ms.
        SimpleDateFormat format = new SimpleDateFormat(Properties.DATEFORMAT, Locale.ENGLISH);
        long now = System.currentTimeMillis();
        // The tests expect the stored id to be place_label.zone_label.plate, so these fields give
        // P.Z.<plate>, and the code to be C plus the transaction id.
        return new JSONObject().put("order_id", "7").put("transaction_id", transactionId).put("place_label", "P")
                .put("zone_label", "Z").put("license_plate", plate).put("currency", "Kč").put("ticket_code", "C" + transactionId)
                .put("message", "m").put("save_card", saveCard).put("amount", 20).put("valid_from", format.format(new Date(now)))
                .put("valid_to", format.format(new Date(now + 3600000))).put("order_next", new JSONObject()).put("ticket_label", "L");
    }

    private static String title() {
        // Title of the newest alert dialog, used to tell which message the code under test raised.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void ticketsAreStoredTheCardKeptOnlyForCardPaymentsAndOrderZeroShown() throws Exception {
        PaymentMethods methods = new PaymentMethods(main, main.getSupportFragmentManager(), null);
        // The first answer has save_card false while the default payment choice is in effect.
        methods.paymentRetrieved(ticket("1AB2345", false, "t1"), "1AB2345");
        // dataPay 2 selects SMS payment, so the second answer's save_card true must not save a
        // card either.
        pref.edit().putString("dataPay", "2").commit();
        methods.paymentRetrieved(ticket("2CD2345", true, "t2"), "2CD2345");
        assertEquals("Ct1", db.getParkingTicketWithId("P.Z.1AB2345").code);
        assertEquals("Ct2", db.getParkingTicketWithId("P.Z.2CD2345").code);
        assertFalse("no card to save, or paid by SMS", pref.getBoolean("prefSaveCard", false));
        assertEquals("", pref.getString("prefCardToken", ""));
        assertNull("no warning unless prefWarnings", shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        // order_id 0 marks a failed order: msg_title must become the dialog title and no ticket is
        // added, so the count stays at the two stored above.
        methods.paymentRetrieved(new JSONObject("{\"order_id\":\"0\",\"msg_title\":\"Chyba\",\"msg_text\":\"Neprošlo\"}"), "1AB2345");
        assertEquals("Chyba", title());
        assertEquals(2, db.getParkingTickets().length());
    }

    @Test
    public void canOrderNeedsAcceptedTermsAndAPriceListFromTheLastDay() {
        PaymentMethods methods = new PaymentMethods(main);
        // With terms refused and no download time, canOrder fails on the terms first and shows the
        // terms dialog.
        pref.edit().putBoolean("prefTerms", false).remove("prefLastDownload").commit();
        assertFalse(methods.canOrder());
        assertEquals(main.getString(R.string.dialogTitlerTermsFalse), title());
        pref.edit().putBoolean("prefTerms", true).commit();
        assertFalse("never downloaded", methods.canOrder());
        long now = System.currentTimeMillis();
        // A price list fetched an hour ago is recent enough to order.
        pref.edit().putLong("prefLastDownload", now - 3600000).commit();
        assertTrue(methods.canOrder());
        // 25 hours is past the one-day limit, so onlineOK alone already fails.
        pref.edit().putLong("prefLastDownload", now - 25 * 3600000L).commit();
        assertFalse(methods.onlineOK());
    }

    @Test
    public void paymentPageIsReadOnlyOnThePaymentHostAndItsJsonStringParsed() throws Exception {
        MyWebView page = new MyWebView();
        page.caller = main;
        page.code = "3EF2345";
        // The body is empty because only the client's page-finished handling is under test, not
        // the page load.
        page.requestPayment = "";
        page.show(main.getSupportFragmentManager(), "dialog");
        TestSupport.idle();
        WebView web = page.getView().findViewById(R.id.webview1);
        ShadowWebView shadow = shadowOf(web);
        // A look-alike host, the payment host inside a query string, and a blank page must all be
        // ignored: none of them may trigger evaluateJavascript.
        for (String url : new String[]{"https://xpayments.example/", "https://api.parking.example/?payments.example", "about:blank"})
            shadow.getWebViewClient().onPageFinished(web, url);
        assertNull(shadow.getLastEvaluatedJavascript());
        // A subdomain written in mixed case is accepted, so the host check must ignore case and
        // allow hosts under the payment domain.
        shadow.getWebViewClient().onPageFinished(web, "https://Pay.Payments.Example/done");
        // The callback that receives the page script's result; the test calls it by hand.
        ValueCallback<String> result = shadow.getLastEvaluatedJavascriptCallback();

        result.onReceiveValue("null"); // no itemInfo element: the dialog closes, nothing is stored
        TestSupport.idle();
        // The tag is gone after idling, so the dialog was dismissed rather than left open.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(0, db.getParkingTickets().length());

        // innerHTML on its own line, JSON-encoded as evaluateJavascript gives it; "" plate = the passed code
        String itemInfo = "\n" + ticket("", false, "t3") + "\n";
        // Quotes and newlines are escaped and the whole text is quoted, matching the JSON string
        // literal that evaluateJavascript hands back.
        result.onReceiveValue("\"" + itemInfo.replace("\"", "\\\"").replace("\n", "\\n") + "\"");
        // The empty license_plate falls back to page.code, so the ticket is stored as P.Z.3EF2345.
        assertEquals("Ct3", db.getParkingTicketWithId("P.Z.3EF2345").code);
    }
}
