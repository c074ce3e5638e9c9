/*
 * Checks the gate-zone flow on the main screen. With a gate zone chosen, Buy opens a code-entry
 * fragment that tests the typed code against the zone's pattern and keyword. setUp seeds a
 * returning user with terms, phone, plate and zone G1 so that this fragment opens, and each test
 * then types codes and reads the button state. A card-paid code leads to a ticket dialog and then
 * a payment page. With payment method "2" the same code becomes an SMS intent, and zone checks
 * made when Buy is clicked can stop either path.
 */
package com.example.parksimply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A gate zone's code typed on the main screen, looked up on the stand-in or sent by SMS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToastWithView.class)
public class GateEnterCodeTest {
    private SharedPreferences pref;
    private MainActivity main;
    private FragmentManager fm;

    /**
     * A zone of type GATE is seeded so that Buy on the main screen opens the code fragment.
     */
    @Before
    public void setUp() {
        pref = TestSupport.prefs();
        TestSupport.returningUser().putBoolean("prefTerms", true)
                .putString("prefPhoneNumber", "+420777123456").putString("dataSPZ", "1AB2345")
                .putString("dataZone", "G1").putString("zoneName", "G1 Garáže").putString("zoneType", "GATE").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling flushes work the activity posts while starting, before the fragment manager is
        // read.
        TestSupport.idle();
        fm = main.getSupportFragmentManager();
    }

    /**
     * Returns null if no fragment with this tag was added, and the caller then fails on its first
     * view lookup.
     */
    private GateEnterCode openGate() {
        main.findViewById(R.id.buttonMainBuy).performClick();
        TestSupport.idle();
        return (GateEnterCode) fm.findFragmentByTag("gateEnterCode");
    }

    /**
     * Returns the Buy button so callers can check how the new text changed its state and label.
     */
    private static Button type(GateEnterCode gate, String code) {
        ((EditText) gate.getView().findViewById(R.id.etGateCode)).setText(code);
        return gate.getView().findViewById(R.id.buttonBuy);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void gateCodeLooksUpTicketAndOpensPaymentPage() {
        GateEnterCode gate = openGate();
        // The pattern and keyword come from zone G1's price-list entry.
        assertEquals("[0-9]{8}", gate.regex);
        assertEquals("MBG", gate.keyword);
        // The keyword is accepted in any case and spaces between digit groups are ignored. That
        // leaves eight digits, which match the pattern.
        Button buy = type(gate, "mbg 1234 0090");
        assertTrue(buy.isEnabled());
        assertEquals(main.getString(R.string.buttonCheckPrice), buy.getText().toString());
        buy.performClick();
        TestSupport.idle();

        // The ticket found for the code is shown with its price in a dialog fragment tagged
        // "dialog".
        View ticket = fm.findFragmentByTag("dialog").getView();
        assertEquals("40 Kč", text(ticket, R.id.textGaragePrice));
        String id = text(ticket, R.id.textGarageID);
        // garage ticket without a saved card: the payment page for this ticket
        ticket.findViewById(R.id.buttonGaragePay).performClick();
        TestSupport.idle();
        MyWebView page = (MyWebView) fm.findFragmentByTag("dialog");
        // The payment page URL carries the ticket id read from the dialog and save_token=false.
        assertEquals("https://api.portal.example/prepareOrder/buyTicket?ticket_id=" + id + "&save_token=false",
                shadowOf((WebView) page.getView().findViewById(R.id.webview1)).getLastLoadedUrl());
    }

    @Test
    public void codeStatesAndSmsText() {
        GateEnterCode gate = openGate();
        TextView warning = gate.getView().findViewById(R.id.tvGateIncorrectCode);
        // Three digits are too few, so Buy stays disabled, but no warning shows yet.
        Button buy = type(gate, "mbg 123");
        assertFalse(buy.isEnabled());
        assertEquals(View.GONE, warning.getVisibility());
        // A letter among the digits disables Buy and shows the warning.
        type(gate, "mbg 1234 009x");
        assertFalse(buy.isEnabled());
        assertEquals(View.VISIBLE, warning.getVisibility());
        // Nine digits are too many, even with no spaces.
        type(gate, "123400900");
        assertFalse(buy.isEnabled());
        type(gate, "1234 0090");
        assertTrue(buy.isEnabled());
        assertEquals(View.GONE, warning.getVisibility());

        // Payment method "2" switches Buy to its SMS label, and confirming starts an SMS intent.
        // The body trims the input, upper-cases the keyword and joins the digits, so " MbG 12 34
        // 00 90" becomes "MBG 12340090".
        pref.edit().putString("dataPay", "2").commit();
        type(gate, " MbG 12 34 00 90");
        assertTrue(buy.isEnabled());
        assertEquals(main.getString(R.string.buttonGateEnterCodeSMS), buy.getText().toString());
        buy.performClick();
        TestSupport.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals("sms:90206", sms.getDataString());
        assertEquals("MBG 12340090", sms.getStringExtra("sms_body"));
    }

    @Test
    public void zoneChecksAndServerMessage() {
        // the chosen zone is read when Buy is clicked: A2 has no card, A3 no SMS, A1 is no gate
        Button buy = type(openGate(), "12340090");
        pref.edit().putString("dataZone", "A2").commit();
        buy.performClick();
        assertEquals(main.getString(R.string.dialogTextZoneNoCard), ShadowToast.getTextOfLatestToast());

        // The fragment is reopened with G1 each time, because opening it needs a gate zone, and
        // the zone is swapped only afterwards.
        pref.edit().putString("dataZone", "G1").commit();
        buy = type(openGate(), "12340090");
        pref.edit().putString("dataZone", "A3").putString("dataPay", "2").commit();
        buy.performClick();
        assertEquals(main.getString(R.string.dialogTextZoneNoSMS), ShadowToast.getTextOfLatestToast());

        pref.edit().putString("dataZone", "G1").putString("dataPay", "1").commit();
        buy = type(openGate(), "12340090");
        pref.edit().putString("dataZone", "A1").commit();
        buy.performClick();
        TestSupport.idle();
        assertEquals("Zóna A1 není parkovací dům.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // For a zone that is not a gate, an alert names the zone and no ticket dialog is added.
        assertEquals(null, fm.findFragmentByTag("dialog"));
    }
}
