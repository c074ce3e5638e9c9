/*
 * Drives CameraScannerActivity without a camera. open clicks Scan on a real MainActivity and
 * builds the scanner from the intent that click starts. detect uses reflection to reach the
 * Barcode processor inside the scanner's detector and feeds it one Barcode with a chosen raw
 * value. setUp grants camera permission and saves accepted terms and a phone number, so each test
 * starts able to pay. The tests check how zone, garage, old-style and refused codes change
 * preferences, dialogs, toasts, result codes and stored tickets, paying by saved card or by SMS.
 */
package com.example.parksimply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** QR codes handed to the scanner's own detector, garage tickets paid with a saved card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToastWithView.class)
public class CameraScannerTest {
    /**
     * The tests expect this code to be priced at 40 Kč in zone G1 with the code 12340090.
     */
    private static final String GARAGE = "https://www.parking-app.example?p=73&z=G1&c=12340090";
    private SharedPreferences pref;
    private MainActivity main;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        pref = TestSupport.prefs();
        TestSupport.returningUser().putBoolean("prefTerms", true)
                .putString("prefPhoneNumber", "+420777123456").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the main screen's startup work finish so zone data is present before any scan.
        TestSupport.idle();
    }

    /** The scanner as the main screen's Scan button starts it. */
    private CameraScannerActivity open() {
        main.findViewById(R.id.buttonScan).performClick();
        return Robolectric.buildActivity(CameraScannerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Hands a code to the processor that createCameraSource set on the activity's detector. */
    private CameraScannerActivity scan(String rawValue) throws Exception {
        return detect(open(), rawValue);
    }

    @SuppressWarnings("unchecked")
    private static CameraScannerActivity detect(CameraScannerActivity scanner, String rawValue) throws Exception {
        // detector is private, so it is read by reflection.
        Field detector = CameraScannerActivity.class.getDeclaredField("detector");
        detector.setAccessible(true);
        Barcode barcode = new Barcode();
        barcode.rawValue = rawValue;
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(1, barcode);
        // The processor is found by its field type, not its name, and every field of that type
        // receives the detections.
        for (Field f : Detector.class.getDeclaredFields())
            if (f.getType() == Detector.Processor.class) {
                f.setAccessible(true);
                ((Detector.Processor<Barcode>) f.get(detector.get(scanner)))
                        .receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
            }
        // Runs the work the processor posted before the caller asserts.
        TestSupport.idle();
        return scanner;
    }

    private static Fragment dialog(CameraScannerActivity scanner, String tag) {
        return scanner.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
        TestSupport.idle();
    }

    @Test
    public void zoneCodesChooseZoneAndReturn11() throws Exception {
        // A zone code stores zone A1 and city 73 and finishes the scanner with result 11. Passing
        // that result to the main screen makes the zone button show the zone's name.
        CameraScannerActivity scanner = scan("*PSMP*city:MB*zone_id:A1");
        assertEquals("A1", pref.getString("dataZone", ""));
        assertEquals("73", pref.getString("dataCity", ""));
        assertTrue(scanner.isFinishing());
        assertEquals(11, shadowOf(scanner).getResultCode());
        shadowOf(main).receiveResult(new Intent(main, CameraScannerActivity.class), 11, null);
        assertEquals("A1 Centrum", ((TextView) main.findViewById(R.id.buttonZone)).getText().toString());

        // A code carrying only p= selects the city-wide zone MB, and the buy flow then lists its
        // three tariffs and the zone's note.
        scanner = scan("https://www.parking-app.example/?p=MB");
        assertEquals("MB", pref.getString("dataZone", ""));
        assertEquals(11, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());
        shadowOf(main).receiveResult(new Intent(main, CameraScannerActivity.class), 11, null);
        pref.edit().putString("dataSPZ", "1AB2345").commit();
        main.findViewById(R.id.buttonMainBuy).performClick();
        TestSupport.idle();
        ChooseTimeScreen tariffs = (ChooseTimeScreen) main.getSupportFragmentManager().findFragmentByTag("chooseTime");
        assertEquals("30 minut 10.0 Kč|1 hodina 20.0 Kč|2 hodiny 40.0 Kč|Všechna placená stání ve městě. Platba kartou nebo SMS.|",
                PurchaseTest.rows(tariffs));

        // A code for another city keeps the scanner open and leaves the chosen zone unchanged.
        assertFalse(scan("*PSMP*city:PR*zone_id:A2").isFinishing());
        assertEquals("MB", pref.getString("dataZone", ""));
    }

    @Test
    public void garageCodePaidWithSavedCard() throws Exception {
        // With a saved card token, Pay goes straight to the confirmation dialog.
        pref.edit().putBoolean("prefSaveCard", true).putString("prefCardToken", TestSupport.issuedCardToken()).commit();
        CameraScannerActivity scanner = scan(GARAGE);
        // Scanning is paused while the ticket dialog is shown.
        assertFalse(scanner.shouldScan);
        Fragment ticket = dialog(scanner, "dialog");
        assertEquals("40 Kč", text(ticket, R.id.textGaragePrice));
        click(ticket, R.id.buttonGaragePay);

        PurchaseConfirmation confirmation = (PurchaseConfirmation) dialog(scanner, "detailPT");
        // A single ticket is stored, with the garage code in the spz field, price 40 and the card
        // flag set.
        JSONArray stored = new DBHelper(scanner).getParkingTickets();
        assertEquals(1, stored.length());
        ParkingTicket ticketRow = (ParkingTicket) stored.get(0);
        assertEquals("G1 Garáže 12340090", ticketRow.zone + " " + ticketRow.spz);
        assertEquals(40, ticketRow.price.intValue());
        assertTrue(ticketRow.card);
        click(confirmation, R.id.buttonOK);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void oldCodeIsConvertedAndBackScansAgain() throws Exception {
        // ?p=G1&c=... asks for z=G1&c=...&p=73: the stand-in prices G1's ticket
        CameraScannerActivity scanner = scan("https://www.parking-app.example?p=G1&c=12340090");
        Fragment ticket = dialog(scanner, "dialog");
        assertEquals("40 Kč", text(ticket, R.id.textGaragePrice));
        // Back removes the ticket dialog and turns scanning back on.
        click(ticket, R.id.buttonGarageBack);
        assertNull(dialog(scanner, "dialog"));
        assertTrue(scanner.shouldScan);
        // terms withdrawn meanwhile: Pay closes the ticket unpaid and scanning goes on
        scanner = scan("https://www.parking-app.example?p=G1&c=12340090");
        // The terms are withdrawn after the dialog has opened, so they are checked again when Pay
        // is clicked.
        pref.edit().putBoolean("prefTerms", false).commit();
        click(dialog(scanner, "dialog"), R.id.buttonGaragePay);
        assertNull(dialog(scanner, "dialog"));
        assertTrue(scanner.shouldScan);

        // The named parameters are dropped case-insensitively, including the percent-encoded
        // spelling, and the remaining ones keep their order.
        Method without = CameraScannerActivity.class.getDeclaredMethod("withoutParameters", String.class, String[].class);
        without.setAccessible(true);
        assertEquals("z=G1&c=1&x=2", without.invoke(null, "MSISDN=5&z=G1&ms%69sdn=6&c=1&Locale=en&x=2",
                new String[]{"msisdn", "locale"}));
    }

    @Test
    public void cameraAllowedInThePromptStartsScanningAndBackWorksWithout() throws Exception {
        // Even with the permission denied, the scanner opens and Back finishes it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraScannerActivity scanner = open();
        scanner.findViewById(R.id.btnBack).performClick();
        assertTrue(scanner.isFinishing());
        scanner = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission result reports it granted, scanning runs and a zone code finishes
        // with result 11 as usual.
        scanner.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        detect(scanner, "*PSMP*city:MB*zone_id:A1");
        assertEquals(11, shadowOf(scanner).getResultCode());
    }

    @Test
    public void smsPaysWithZoneAndCode() throws Exception {
        // With dataPay 2 the alert's positive button starts an SMS whose body is the zone and the
        // code.
        pref.edit().putString("dataPay", "2").commit();
        CameraScannerActivity scanner = scan(GARAGE);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        Intent sms = shadowOf(scanner).getNextStartedActivity();
        assertEquals("sms:90206", sms.getDataString());
        assertEquals("G1 12340090", sms.getStringExtra("sms_body"));
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void refusedCodesAndHelp() throws Exception {
        // A code with an unknown p value is refused with the not-here message.
        scan("https://www.parking-app.example?p=99&z=G1&c=12340090");
        assertEquals(main.getString(R.string.dialogTextNotHere), ShadowToast.getTextOfLatestToast());
        // A link without zone parameters closes the scanner and shows the no-zone message.
        assertTrue(scan("https://www.parking-app.example/download").isFinishing());
        assertEquals(main.getString(R.string.dialogTextNoZoneIdentificator), ShadowToast.getTextOfLatestToast());

        pref.edit().putBoolean("prefTerms", false).putString("prefPhoneNumber", "").commit();
        // The missing terms and the missing phone number are reported together in one toast, and
        // no ticket dialog opens.
        CameraScannerActivity scanner = scan(GARAGE);
        assertEquals(main.getString(R.string.dialogTextMissingParameters) + main.getString(R.string.missingTerms)
                + main.getString(R.string.missingPhoneNumber), ShadowToast.getTextOfLatestToast());
        assertNull(dialog(scanner, "dialog"));
        // the preferred way is missing in the zone: the other way needs its own checks too
        String missingTerms = main.getString(R.string.dialogTextMissingParameters) + main.getString(R.string.missingTerms);
        pref.edit().putString("dataPay", "2").commit();
        // The last alert is kept so the checks below can show that no new alert opened.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        scanner = scan("https://www.parking-app.example?p=73&z=A3&c=12340090"); // no SMS: card
        // The card fallback also reports the missing phone number, while the SMS fallback below
        // reports only the terms.
        assertEquals(missingTerms + main.getString(R.string.missingPhoneNumber), ShadowToast.getTextOfLatestToast());
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        pref.edit().putString("dataPay", "1").commit();
        scanner = scan("https://www.parking-app.example?p=73&z=A2&c=12340090"); // no card: SMS
        assertEquals(missingTerms, ShadowToast.getTextOfLatestToast());
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(scan("https://www.parking-app.example?p=G1").isFinishing()); // no c=: not a zone code

        // The help link opens WhereIsQRcode under the same dialog tag, and its OK button removes
        // it.
        scanner.findViewById(R.id.textViewHelp).performClick();
        TestSupport.idle();
        Fragment help = dialog(scanner, "dialog");
        assertTrue(help instanceof WhereIsQRcode);
        click(help, R.id.buttonOK);
        assertNull(dialog(scanner, "dialog"));
    }
}
