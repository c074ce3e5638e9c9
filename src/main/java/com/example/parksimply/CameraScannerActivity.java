/*
 * Runs a camera preview that scans barcodes and turns a recognised parking code into a stored zone
 * choice, an SMS purchase or a card order. onCreate builds the detector and camera source once
 * camera permission is held; onResume starts the preview and re-enables scanning, and onPause
 * stops it. Each detection reaches onBarcodeDetected, which tests the raw value against several
 * formats in turn. A PSMP code or an MB link stores city and zone in shared preferences and
 * finishes with result 11. A link carrying c= and p= is validated and routed by the stored payment
 * type. The card path sends a BackgroundGetInfoGarage request, whose JSON returns in
 * infoRetrieved.
 */
package com.example.parksimply;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.parksimply.camera.CameraSource;
import com.example.parksimply.camera.CameraSourcePreview;
import com.example.parksimply.camera.GraphicOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraScannerActivity extends TemplateActivity
        implements BarcodeGraphicTracker.BarcodeUpdateListener, View.OnClickListener, CallbackListener {
    private GraphicOverlay<BarcodeGraphic> cameraOverlay;
    private CameraSourcePreview cameraPreview;
    private CameraSource cameraSource;
    /**
     * Gates onBarcodeDetected. It is set true on every resume and false once a link code is being
     * handled, so later detections are ignored until the next resume.
     */
    public boolean shouldScan = true;
    private BarcodeDetector detector;
    private TextView lbl_qr_busy;
    private TextView tvHelp;
    /**
     * Picks how cannotContinue reports: a large centred toast when true, or an alert dialog with a
     * Back button otherwise. Nothing in this class changes it.
     */
    private boolean useToasts = true;
    /**
     * code holds the last raw barcode value. theCode is the part after c= in a link code; it goes
     * into the request and comes back to infoRetrieved.
     */
    private String code;
    private String theCode;
    /**
     * The body prefilled in the SMS app by smsDialogOKListener, set by paySMS.
     */
    private String smsText;
    /**
     * True for link codes without &z=, whose p= value is the zone. False when p= holds the city
     * and z= the zone.
     */
    private boolean codeOldAPI;
    private Camera camera;
    private LinearLayout layoutImage;

    private GarageParkingTicket garageTicketDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qr_code);
        findViewById(R.id.btnBack).setOnClickListener(this);
        cameraPreview = findViewById(R.id.preview);
        cameraOverlay = findViewById(R.id.graphicOverlay);

        lbl_qr_busy = findViewById(R.id.lbl_qr_busy);
        lbl_qr_busy.setVisibility(View.INVISIBLE);

        tvHelp = findViewById(R.id.textViewHelp);
        tvHelp.setOnClickListener(this);
        tvHelp.setPaintFlags(tvHelp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        layoutImage = findViewById(R.id.layoutImage);

        // Without permission no source is built until it is granted. cameraSource stays null, and
        // startCameraSource then does nothing.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        Log.i("permission","20. CameraScannerActivity - onCreate");
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(true, false);
        } else {
            requestCameraPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Granted in the system prompt: the source is built here, and onResume, which follows,
        // starts it.
        if (requestCode == 2 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            createCameraSource(true, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop() in onPause releases the camera; the detector is released here.
        if (detector != null)
            detector.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cameraPreview!=null) {
            cameraPreview.stop();
        }
    }

    @Override
    protected void onResume() {
        Logger.getLogger("GD-REV").info("onResume() in camera scanner activity called");
        super.onResume();
        cameraPreview.setVisibility(View.VISIBLE);
        startCameraSource();
        // Scanning is re-enabled on every resume, including a return after a link code turned it
        // off.
        shouldScan = true;
    }

    private void requestCameraPermission() {
        Log.i("permission","21. CameraScannerActivity - requestCameraPermission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        // The request is sent only when no rationale is due. Otherwise the method returns without
        // prompting, and cameraSource stays null.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, 2);
            Log.i("permission","22. CameraScannerActivity - requestCameraPermission");
        }
    }

    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();
        // No format filter is set on the builder.
        detector = new BarcodeDetector.Builder(context).build();
        // MultiProcessor asks the factory for one tracker per detected barcode. The factory
        // receives the overlay and this activity, whose onBarcodeDetected handles the updates.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(cameraOverlay, this);
        detector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());
        // isOperational is false while the detector's native library is not yet available. The
        // source is still built, and only a warning is logged.
        if (!detector.isOperational())
            Logger.getLogger("GD-REV").warning("Detector not operational");
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), detector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1280, 720)
                .setRequestedFps(18.0f);
        builder.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        cameraSource = builder.build();
    }

    public void startCameraSource() throws SecurityException {
        int playServicesStatus = GoogleApiAvailability.getInstance().
                isGooglePlayServicesAvailable(getApplicationContext());
        // A Play Services problem is only logged; the start is still attempted.
        if (playServicesStatus != ConnectionResult.SUCCESS)
            Logger.getLogger("GD-REV").warning("Cannot start camera");
        if (cameraSource != null)
            try {
                // Any exception from starting the preview is printed and swallowed, so the screen
                // shows no camera image.
                cameraPreview.start(cameraSource, cameraOverlay);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        Logger.getLogger("GD-REV").info("Barcode detected");
        if (!shouldScan)
            return;
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(200);
        code = barcode.rawValue;
        // The app download link is reported as carrying no zone, and the activity finishes after a
        // one-second pause. finish() only schedules the close, so the checks below still run on
        // this value, and none of them match it.
        if (code.equals("https://www.parking-app.example/download")) {
            cannotContinue(getString(R.string.dialogTextNoZoneIdentificator));
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }

        boolean cityValid = false;
        String psmpZone = new String();
        String psmpCity = new String();
        // A PSMP code is made of '*'-separated fields. For example, '*PSMP*city:MB*zone_id:A1'
        // gives the items '', 'PSMP', 'city:MB' and 'zone_id:A1'.
        if (code.startsWith("*PSMP")) {
            List<String> items = Arrays.asList(code.split("\\*"));
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).startsWith("city")) {
                    // A city field counts when it ends with MB or with the configured place ID.
                    // The stored city is the place ID in both cases.
                    if (items.get(i).endsWith("MB") || items.get(i).endsWith(Properties.api2onePlaceID)) {
                        psmpCity = Properties.api2onePlaceID;
                        cityValid = true;
                    }
                }
                if (items.get(i).startsWith("zone_id")) {
                    // This splits the item on ':', and psmpZone becomes its last piece. For zone_id:A1
                    // the pieces are "zone_id" and "A1", giving "A1".
                    List<String> zoneIdParts = Arrays.asList(items.get(i).split("\\:"));
                    for (int j = 0; j < zoneIdParts.size(); j++) {
                        {
                            if (!zoneIdParts.get(j).equals("zone_id")) {
                                psmpZone = zoneIdParts.get(j);
                            }
                        }
                    }
                }
            }
        }
        // The non-short-circuit & evaluates both sides, and both must hold. A PSMP code with a
        // zone but an unrecognised city, or a city but no zone, stores nothing and matches none of
        // the link checks below.
        if (!psmpZone.equals("")&cityValid==true){
            SharedPreferences sharedPref = getApplicationContext()
                    .getSharedPreferences("com.example.parksimply.mbud.preference", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("dataCity", psmpCity);
            editor.putString("dataZone", psmpZone);
            // commit writes synchronously, so both values are saved before setResult(11) and
            // finish.
            editor.commit();
            setResult(11);
            finish();
        }

        // An MB link stores the place ID with the fixed zone MB and stops further scanning.
        if (code.startsWith("https://www.parking-app.example/?p=MB")) {
            shouldScan = false;
            SharedPreferences sharedPref = getApplicationContext()
                    .getSharedPreferences("com.example.parksimply.mbud.preference", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("dataCity", Properties.api2onePlaceID);
            editor.putString("dataZone", "MB");
            editor.commit();
            setResult(11);
            finish();
        }
        if (code.startsWith("https://www.parking-app.example/?p=HVB&z=")) {

        }
        if (code.startsWith("https://www.parking-app.example/?p=BR&z=")) {

        }
        // A link without c= or p= is not a zone code and is ignored like any unknown code.
        if (code.startsWith("https://www.parking-app.example?") && code.contains("c=") && code.contains("p=")) {
            shouldScan = false;
            String zone = "";
            String city = "";
            boolean validZone = false;

            // theCode is everything after the first c=, including any later parameters. For
            // example, '...c=ABC&x=1' gives 'ABC&x=1'.
            theCode = code.substring(code.indexOf("c=") + 2);
            codeOldAPI = true;
            if (code.contains("&z="))
                codeOldAPI = false;
            // old codes carry the zone in "p=" and imply city 73, new ones carry city in "p=" and zone in "z="
            if (codeOldAPI) {
                // Expects p= before c=, with one separator between the zone and c=. For
                // '...?p=A1&c=XYZ' the zone is 'A1', and it is valid only if Properties.allZones
                // has that id.
                zone = code.substring(code.indexOf("p=") + 2, code.indexOf("c=") - 1);
                for (int i = 0; i < Properties.allZones.size(); i++)
                    if (Properties.allZones.get(i).id.equals(zone))
                        validZone = true;
                city = Properties.api2onePlaceID;
            } else {
                // Expects the order p=, z=, c=. For '...?p=CITY&z=A1&c=XYZ' the zone is 'A1' and
                // the city 'CITY'. Only the city is checked here; zoneSMS or zoneCard check the
                // zone.
                zone = code.substring(code.indexOf("z=") + 2, code.indexOf("c=") - 1);
                city = code.substring(code.indexOf("p=") + 2, code.indexOf("z=") - 1);
                if (Properties.api2onePlaceID.equals(city))
                    validZone = true;
            }

            if (!validZone) {
                cannotContinue(getString(R.string.dialogTextNotHere));
            } else {
                SharedPreferences sharedPref = getApplicationContext()
                        .getSharedPreferences("com.example.parksimply.mbud.preference", MODE_PRIVATE);
                // The payment type defaults to '1' when unset. '2' selects SMS, and any other
                // value takes the card path.
                String paymentType = sharedPref.getString("dataPay", "1");
                if (paymentType.equals("2")) {
                    // && short-circuits, so canOrderSMS, which may show the missing-data message,
                    // runs only after the zone check passes. When the zone check fails, zoneSMS
                    // has already switched to card itself.
                    if (zoneSMS(city, zone) && canOrderSMS()) {
                        paySMS();
                    }
                } else {
                    if (zoneCard(city, zone) && canOrderCard()) {
                        payCard();
                    }
                }

            }

        }
    }
    private void paySMS() {
        int i = 0;
        if (codeOldAPI) {
            i = code.indexOf("p=");
        } else
            i = code.indexOf("z=");
        // The SMS body is the text from the zone value onward, with &c= turned into a space. Both
        // '...?p=CITY&z=A1&c=XYZ' and an old '...?p=A1&c=XYZ' give 'A1 XYZ'.
        smsText = code.substring(i + 2).replace("&c=", " ");
        showSMS();
    }

    private void payCard() {

        SharedPreferences sharedPref = getApplicationContext().
                getSharedPreferences("com.example.parksimply.mbud.preference", MODE_PRIVATE);
        // Every path to here passes canOrderCard first, which requires this number to be
        // non-empty.
        String phone = sharedPref.getString("prefPhoneNumber", "");

        String urlAddress = "https://api.parking-vendor.example/prepareOrder/getItemInfo?";
        urlAddress = urlAddress + "msisdn" + "=";
        urlAddress = urlAddress + phone + "&";


        // Copies the scanned query, drops any #fragment, and removes msisdn and locale, so only
        // the msisdn and locale added here appear in the request.
        String append = code.substring(code.indexOf("?") + 1);
        int fragment = append.indexOf('#');
        if (fragment >= 0)
            append = append.substring(0, fragment);
        append = withoutParameters(append, "msisdn", "locale");
        urlAddress = urlAddress + append;
        // Old codes name the zone with p=. Every p= in the URL becomes z=, and the place ID is
        // appended as p=, so '...&p=A1&c=XYZ' becomes '...&z=A1&c=XYZ&p=' followed by the place
        // ID.
        if (codeOldAPI) {
            urlAddress = urlAddress.replace("p=", "z=");
            urlAddress = urlAddress + "&p=" + Properties.api2onePlaceID;
        }
        urlAddress = urlAddress + "&locale=cz";
        final BackgroundGetInfoGarage task = new BackgroundGetInfoGarage(this);
        task.urlRequest = urlAddress;
        task.caller = this;
        // The c= part travels with the task and comes back as infoRetrieved's second argument.
        task.code = theCode;
        task.id = "backgroundGetInfoGarage";
        try {
            // The preview is stopped and the task started on the UI thread, where
            // AsyncTask.execute is meant to be called.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        cameraPreview.stop();
                        task.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a query string without the pairs whose decoded, trimmed key matches any of the
     * names, ignoring case. Kept pairs keep their original encoding and order, and a key that
     * fails to decode is dropped as well. Example: 'a=1&MSISDN=2&locale=x&b' with msisdn and
     * locale gives 'a=1&b'.
     */
    private static String withoutParameters(String query, String... names) {
        StringBuilder result = new StringBuilder();
        for (String pair : query.split("&")) {
            String key = pair.split("=", 2)[0];
            try {
                key = URLDecoder.decode(key, "UTF-8").trim();
            } catch (Exception e) {
                continue;
            }
            boolean skip = false;
            for (String name : names)
                if (name.equalsIgnoreCase(key))
                    skip = true;
            if (skip)
                continue;
            if (result.length() > 0)
                result.append('&');
            result.append(pair);
        }
        return result.toString();
    }

    private boolean canOrderSMS() {
        SharedPreferences sharedPref = getApplicationContext().
                getSharedPreferences("com.example.parksimply.mbud.preference", MODE_PRIVATE);
        String missingData = getResources().getString(R.string.dialogTextMissingParameters);
        boolean canOrderSMS = true;
        // Only the terms flag is required for SMS. When it is missing, the message names it and
        // cannotContinue shows it.
        boolean terms = sharedPref.getBoolean("prefTerms", false);
        if (!terms) {
            missingData += getResources().getString(R.string.missingTerms);
            canOrderSMS = false;
        }
        if (!canOrderSMS)
            cannotContinue(missingData);
        return canOrderSMS;
    }

    /**
     * Collects every missing item into one message, so missing terms and a missing phone number
     * are reported together before it returns false.
     */
    private boolean canOrderCard() {
        SharedPreferences sharedPref = getApplicationContext().
                getSharedPreferences("com.example.parksimply.mbud.preference", MODE_PRIVATE);
        String missingData = getResources().getString(R.string.dialogTextMissingParameters);
        boolean canOrderCard = true;
        boolean terms = sharedPref.getBoolean("prefTerms", false);
        if (!terms) {
            missingData += getResources().getString(R.string.missingTerms);
            canOrderCard = false;
        }
        String number = sharedPref.getString("prefPhoneNumber", "");
        if (number.equals("")) {
            missingData += getResources().getString(R.string.missingPhoneNumber);
            canOrderCard = false;
        }
        if (!canOrderCard)
            cannotContinue(missingData);
        return canOrderCard;

    }

    private void cannotContinue(String message) {
        // The text goes through the static Properties.message, which the runnable reads when it
        // runs. A second call before then replaces the text both runnables would show.
        Properties.message = message;
        // The Thread object is used only as a Runnable: runOnUiThread calls its run on the UI
        // thread, and no new thread is started.
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                if (useToasts) {
                    Toast toast = Toast.makeText(CameraScannerActivity.this, Properties.message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    ViewGroup layout = (ViewGroup) toast.getView();

                    // Expects the default toast view, whose first child is the text view. The text
                    // is enlarged to 24 sp.
                    TextView textview = (TextView) layout.getChildAt(0);
                    textview.setTextSize(24);
                    toast.show();
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(CameraScannerActivity.this);
                    dialog.setTitle(R.string.dialogTitleMissingParameters);
                    dialog.setMessage(Properties.message);
                    dialog.setNeutralButton(R.string.buttonBack, abortListener);
                    dialog.create();
                    dialog.show();
                }
            }
        }));
    }

    /**
     * Opens the SMS app addressed to Properties.numberSMSpurchase with smsText prefilled, then
     * closes the scanner. The user still has to send the message.
     */
    public DialogInterface.OnClickListener smsDialogOKListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            //start SMS
            Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("sms:" + Properties.numberSMSpurchase));
            smsIntent.putExtra("sms_body", smsText);
            startActivity(smsIntent);
            finish();

        }
    };

    private void showSMS() {
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(CameraScannerActivity.this);
                dialog.setTitle(R.string.dialogTitleSMS);
                dialog.setMessage(R.string.dialogTextSMS);
                dialog.setPositiveButton(R.string.buttonOK, smsDialogOKListener);
                dialog.create();
                dialog.show();
            }
        }));
    }

    private DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener() { //click on Back button in the dialog box - return to the previous screen
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            finish();
            startCameraSource();
        }
    };

    /**
     * Only city 73 zones can match. With no match, this stores card ("1"), calls payCard itself
     * when canOrderCard passes, and returns false so the caller does not pay again.
     */
    private boolean zoneSMS(String m_city, String m_code) {
        for (int i = 0; i < Properties.allZones.size(); i++) {
            // The city test sits inside the loop, so with any other city no zone matches and the
            // card fallback runs.
            if (m_city.equals(Properties.api2onePlaceID))
                if (Properties.allZones.get(i).id.equals(m_code)) {
                    if (Properties.allZones.get(i).sms) {
                        return true;
                    }
                }
        }
        cannotContinue(getString(R.string.dialogTextZoneNoSMS));
        setPaymentMethod("1");
        if (canOrderCard())
            payCard();
        return false;
    }

    /**
     * With no card match, this stores SMS ("2"), waits 1000 ms on the calling thread and runs
     * paySMS itself when canOrderSMS passes. It returns false, so the caller does not pay again.
     */
    private boolean zoneCard(String m_city, String m_code) {
        for (int i = 0; i < Properties.allZones.size(); i++) {
            if (m_city.equals(Properties.api2onePlaceID))
                if (Properties.allZones.get(i).id.equals(m_code)) {
                    if (Properties.allZones.get(i).card) {
                        return true;
                    }
                }
        }
        cannotContinue(getString(R.string.dialogTextZoneNoCard));
        setPaymentMethod("2");
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // paySMS here relies on codeOldAPI, which onBarcodeDetected has already set for this code.
        if (canOrderSMS())
            paySMS();
        return false;
    }

    private void setPaymentMethod(String m_value) {
        SharedPreferences sharedPref = getApplicationContext()
                .getSharedPreferences("com.example.parksimply.mbud.preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("dataPay", m_value);
        editor.commit();
    }

    /**
     * These CallbackListener methods have no work on this screen.
     */
    @Override
    public void dataRetrieved(JSONArray dataZones) {

    }

    @Override
    public void dataRetrievedZone(ZoneClass zone) {

    }

    @Override
    public void dataRetrievedOneZone(JSONArray dataZones) {

    }

    @Override
    public void polygonsRetrieved(JSONArray polygons) {

    }

    public void infoRetrieved(JSONObject garageTicket, String m_code) {
        try {
            // String.valueOf never returns null, so whenever msg_type is present the message
            // dialog is shown and the method returns. This covers the error JSON built by
            // BackgroundGetInfoGarage. The ticket dialog below opens only when reading msg_type
            // throws, for a missing key or a null response.
            String msgType = String.valueOf(garageTicket.get("msg_type"));
            if (msgType != null) {
                String title = String.valueOf(garageTicket.get("msg_title"));
                String text = String.valueOf(garageTicket.get("msg_text"));
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(title);
                dialog.setMessage(text);
                dialog.setNeutralButton(R.string.buttonBack, abortListener);
                dialog.create();
                dialog.show();

                return;
            }
        } catch (Exception ex) {

        }
        try {

            // The ticket dialog gets this activity as caller and as camera, plus the parsed ticket
            // and the c= code. The preview is restarted behind it because payCard stopped it.
            GarageParkingTicket dialog = new GarageParkingTicket();
            dialog.caller = this;
            dialog.garageTicket = garageTicket;
            dialog.code = m_code;
            dialog.camera = this;
            dialog.supportFragmentManager = getSupportFragmentManager();

            dialog.show(getSupportFragmentManager(), "dialog");
            cameraPreview.start(cameraSource, cameraOverlay);

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly; onPause then stops the preview.
        finish();
    }

    public void pauseCamera(){
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                // Stops the source before finishing, ahead of the stop that onPause also performs.
                if (cameraSource != null)
                    cameraSource.stop();
                finish();
                break;
            case R.id.textViewHelp:
                new WhereIsQRcode().show(getSupportFragmentManager(), "dialog");
                break;
            default:
                break;
        }
    }

    @Override
    public void dataRetrievedTime(JSONObject jsonObject) {

    }

    @Override
    public void paymentRetrieved(JSONObject object, String currentCode) {
        // Hands the payment JSON to a PaymentMethods helper built with this activity, the fragment
        // manager and garageTicketDialog, with this activity set as callerGarage.
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        PaymentMethods pm = new PaymentMethods(this, supportFragmentManager, garageTicketDialog);
        pm.callerGarage = this;
        pm.paymentRetrieved(object,currentCode);
    }

    @Override
    public void buyTicket() {

    }
}
