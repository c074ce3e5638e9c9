/*
 * Drives purchases from the main screen's Buy button through the tariff list, then by card on the
 * payment page, by a saved card in the background, or by SMS. Each test sets preferences first and
 * then calls start to build MainActivity, so the settings are in place before the activity reads
 * them. The custom WebView shadow records the POST that the payment dialog sends. The card test
 * then fetches that page itself, cuts out the itemInfo text and passes it to the page-finished
 * callback as evaluateJavascript would. Finally it checks the stored ticket, the confirmation
 * screen, the warning alarm and the saved-card preferences.
 */
package com.example.parksimply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** From the main screen's Buy button: tariffs, card purchase (payment page, saved card), SMS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseTest.PostRecordingWebView.class)
public class PurchaseTest {
    /**
     * TICKET_ID follows the place.zone.plate id scheme, using the zone's display name A1 Centrum
     * rather than its code. A1_INFO is the zone description that the tariff list shows as its last
     * row.
     */
    static final String PLATE = "1AB2345", TICKET_ID = "Moravské Budějovice.A1 Centrum." + PLATE,
            A1_INFO = "Náměstí a okolní ulice. Placené stání v pracovní dny od 8 do 18 hodin.";

    /** Robolectric's WebView does not record postUrl: this shadow keeps its url and body. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        String url;
        byte[] body;

        @Implementation
        protected void postUrl(String url, byte[] body) {
            // Only the last post is kept; each call overwrites the previous url and body.
            this.url = url;
            this.body = body;
        }
    }

    private SharedPreferences pref;
    private MainActivity main;

    @Before
    public void setUp() {
        pref = TestSupport.prefs();
        // Zone A1, a plate, a phone number and accepted terms give Buy everything it needs; tests
        // clear one of these to reach the error toasts.
        TestSupport.returningUser().putString("dataZone", "A1").putString("zoneName", "A1 Centrum")
                .putString("dataSPZ", PLATE).putString("prefPhoneNumber", "+420777123456").putBoolean("prefTerms", true).commit();
    }

    /**
     * Kept out of setUp so a test can change preferences such as dataPay or prefWarnings before
     * the activity reads them.
     */
    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T fragment(String tag) {
        // Idles first so pending fragment transactions are committed before the lookup; a missing
        // tag yields null.
        TestSupport.idle();
        return (T) main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static <T extends View> T view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    private ChooseTimeScreen openTariffs() {
        main.findViewById(R.id.buttonMainBuy).performClick();
        // Null when Buy refused and only showed a toast, since no chooseTime fragment was added.
        return fragment("chooseTime");
    }

    /** Each row's label, and its price when shown. */
    static String rows(ChooseTimeScreen s) {
        ListView list = view(s, R.id.listViewTime);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter with no recycled view, so each call
            // inflates a fresh row.
            View row = list.getAdapter().getView(i, null, list);
            // The price view is hidden on the zone info row, so that row adds only its label: a
            // tariff gives "1 hodina 20.0 Kč|", the info row its text followed by "|".
            TextView price = row.findViewById(R.id.textTimePrice);
            b.append(((TextView) row.findViewById(R.id.textTimeLabel)).getText())
                    .append(price.getVisibility() == View.VISIBLE ? " " + price.getText() : "").append('|');
        }
        return b.toString();
    }

    private static void pick(ChooseTimeScreen s, int row) {
        ListView list = view(s, R.id.listViewTime);
        // performItemClick with a null view still reaches the list's item-click listener with the
        // given position and id.
        list.performItemClick(null, row, row);
    }

    private static void buy(ChooseTimeScreen s) {
        view(s, R.id.buttonBuy).performClick();
        TestSupport.idle();
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private void assertConfirmed(String code) {
        PurchaseConfirmation confirmation = fragment("detailPT");
        assertEquals(main.getString(R.string.textViewCodeIs) + " " + code, ((TextView) view(confirmation, R.id.textViewCode)).getText().toString());
        view(confirmation, R.id.buttonOK).performClick();
    }

    @Test
    public void buyListsTheZoneTariffsAndStoresThePickedIndex() {
        start();
        ChooseTimeScreen s = openTariffs();
        assertEquals("30 minut 10.0 Kč|1 hodina 20.0 Kč|2 hodiny 40.0 Kč|Celý den 150.0 Kč|" + A1_INFO + "|", rows(s));
        pick(s, 4); // the zone info row is never a pick
        // dataTime stays empty and the button still asks for a time.
        assertEquals("", pref.getString("dataTime", ""));
        assertEquals(main.getString(R.string.buttonChooseTime), ((TextView) view(s, R.id.buttonBuy)).getText().toString());
        pick(s, 2);
        // Row 2, the two-hour tariff, is stored as the string 3, and the button changes to Buy.
        assertEquals("3", pref.getString("dataTime", ""));
        assertEquals(main.getString(R.string.buttonBuy), ((TextView) view(s, R.id.buttonBuy)).getText().toString());
    }

    @Test
    public void buyWithoutZoneOrPlateOrWithAnUnknownZoneOnlyToasts() {
        start();
        pref.edit().putString("dataZone", "").commit();
        // The checks run in this order: missing zone, missing plate, then a zone with no price
        // list. Each one only shows a toast and opens no screen.
        assertNull(openTariffs());
        assertEquals(main.getString(R.string.toastChooseZone), ShadowToast.getTextOfLatestToast());
        pref.edit().putString("dataZone", "A1").putString("dataSPZ", "").commit();
        assertNull(openTariffs());
        assertEquals(main.getString(R.string.toastChooseSPZ), ShadowToast.getTextOfLatestToast());
        pref.edit().putString("dataZone", "Z9").putString("dataSPZ", PLATE).commit();
        assertNull(openTariffs());
        assertEquals(main.getString(R.string.toastPriceListOffline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smsPaymentListsOnlySmsTariffsAndOpensTheSmsApp() {
        pref.edit().putString("dataPay", "2").commit();
        start();
        ChooseTimeScreen s = openTariffs();
        // SMS payment drops the whole-day tariff, leaving three timed rows and the info row.
        assertEquals("30 minut 10.0 Kč|1 hodina 20.0 Kč|2 hodiny 40.0 Kč|" + A1_INFO + "|", rows(s));
        pick(s, 1);
        buy(s);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:90206", sms.getDataString());
        // The body joins the shown prefix, the zone code, the plate and the one-hour tariff's 60
        // minutes.
        assertEquals("MB A1 " + PLATE + " 60", sms.getStringExtra("sms_body"));
        // The tariff screen closes once the SMS app is launched.
        assertNull(fragment("chooseTime"));
    }

    @Test
    public void cardPaysOnThePaymentPageSavingTheCardThenInTheBackgroundWithIt() throws Exception {
        // Warnings are on, so a ticket bought here schedules an alarm.
        pref.edit().putBoolean("prefWarnings", true).commit();
        start();
        ChooseTimeScreen s = openTariffs();
        pick(s, 1);
        ((Switch) view(s, R.id.switchCard)).setChecked(true);
        // With the card switch on, the POST asks for the card to be saved with SaveCardToken=true.
        buy(s);
        MyWebView page = fragment("dialog");
        WebView web = view(page, R.id.webview1);
        PostRecordingWebView shadow = Shadow.extract(web);
        assertEquals("https://payments.example/prepareOrder/street/v2", shadow.url);
        // The body is form-encoded: the + in the phone number becomes %2B, and period and price
        // come from the one-hour row (60 and 20.0).
        assertEquals("mid=nic&msisdn=%2B420777123456&place_id=73&zone_id=A1&datepart=minute&currency=Kč&registration_plate="
                + PLATE + "&locale=cz&period=60&price=20.0&SaveCardToken=true&", new String(shadow.body, StandardCharsets.UTF_8));

        // the WebView runs no page here: the test loads it and hands its itemInfo over as evaluateJavascript would
        HttpsURLConnection connection = (HttpsURLConnection) new URL(shadow.url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(shadow.body);
        String html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // itemInfo is the text between the > that closes the element's opening tag and the first
        // </div> in the page.
        String itemInfo = html.substring(html.indexOf('>', html.indexOf("id=\"itemInfo\"")) + 1, html.indexOf("</div>"));
        JSONObject answer = new JSONObject(itemInfo);
        // A finished load on the payment URL makes the client run its script; the last evaluated
        // callback then receives the answer.
        shadow.getWebViewClient().onPageFinished(web, shadow.url);
        // Backslashes are doubled before quotes are escaped; in the other order, the backslashes
        // added for the quotes would be doubled too.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(
                "\"" + itemInfo.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"");

        // The answer is stored under TICKET_ID with the server's ticket_code.
        ParkingTicket ticket = new DBHelper(main).getParkingTicketWithId(TICKET_ID);
        assertEquals(answer.getString("ticket_code"), ticket.code);
        assertConfirmed(ticket.code);
        assertNull(fragment("chooseTime"));
        assertNull(fragment("dialog"));
        // The new ticket is recorded as the first timer's ticket.
        assertEquals(TICKET_ID, pref.getString("ticketForTimer1", ""));
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // With prefWarnings on, the alarm fires five minutes (300,000 ms) before the ticket ends.
        assertEquals(ticket.validTo - 5 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        String token = answer.getString("transaction_id");
        // The transaction_id becomes the saved card token because this purchase asked to save the
        // card.
        assertEquals(token, pref.getString("prefCardToken", ""));
        assertTrue(pref.getBoolean("prefSaveCard", false));

        s = openTariffs();
        pick(s, 0);
        // On the second purchase the saved card is used: no payment page opens and the ticket is
        // bought in the background.
        buy(s);
        assertNull(fragment("dialog"));
        ParkingTicket second = new DBHelper(main).getParkingTicketWithId(TICKET_ID);
        // Same zone and plate, so the ticket under TICKET_ID is replaced by one with a new code.
        assertNotEquals(ticket.code, second.code);
        assertConfirmed(second.code);
        assertEquals("the saved card stays", token, pref.getString("prefCardToken", ""));
    }

    @Test
    public void savedCardErrorsShowTheServerMessageAndStoreNothing() throws Exception {
        // A token the server rejects, so the error title comes from the server's answer.
        pref.edit().putBoolean("prefSaveCard", true).putString("prefCardToken", "unknown").commit();
        start();
        ChooseTimeScreen s = openTariffs();
        pick(s, 0);
        buy(s);
        assertEquals("Chyba platby", title());

        int port;
        // Binding port 0 picks a free port; closing the socket leaves nothing listening there, so
        // the task's connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        BackgroundPurchaseTask task = new BackgroundPurchaseTask(main);
        task.caller = main;
        task.garage = true;
        task.paymentRequest = "https://localhost:" + port + "/prepareOrder/buyTicket";
        // The task runs inline through TestSupport, and idling delivers its result on the main
        // thread.
        task.execute();
        TestSupport.idle();
        // A connection failure shows the communication error title, and neither failure stores a
        // ticket.
        assertEquals("Chyba komunikace", title());
        assertEquals(0, new DBHelper(main).getParkingTickets().length());
    }
}
