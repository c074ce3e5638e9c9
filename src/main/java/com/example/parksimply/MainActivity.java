/*
 * Links the zone, plate and payment choices, all kept in the shared preference file, to a ticket
 * purchase. onCreate shows the stored price list at once and starts the update check, the polygon
 * download and the map page; each task calls back into this activity through CallbackListener.
 * Buying runs orderTicket, then dataRetrievedOneZone opens ChooseTimeScreen, whose picks arrive
 * through dataRetrievedTime and buyTicket, and the payment answer goes on to PaymentMethods. Gate
 * zones branch off to GateEnterCode and return through infoRetrieved.
 */
package com.example.parksimply;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: zone, plate and payment method, buying a ticket for them, and the zone map.
 */
public class MainActivity extends TemplateActivity implements CallbackListener, View.OnLongClickListener {
    public SPZHandler spzHandler;
    private SharedPreferences pref;
    private Button buttonZone;
    private Button[] buttonsSPZ;
    private WebView webViewMap;
    private JSONArray polygons;
    private String priceListVersion;
    private ZoneClass chosenZone;
    private JSONObject chosenTime;
    private ChooseTimeScreen chooseTimeScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomView(R.layout.activity_main);
        // TemplateActivity opens the same file name, so both read one set of keys such as dataPay,
        // dataSPZ and prefSaveCard.
        pref = getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        spzHandler = new SPZHandler(this);

        // Notification channels exist only from Android 8.0 on, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Properties.notificationChannelID,
                    Properties.notificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(Properties.notificationChannelDescription);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        buttonZone = findViewById(R.id.buttonZone);
        buttonZone.setOnClickListener(this);
        findViewById(R.id.buttonScan).setOnClickListener(this);
        findViewById(R.id.buttonMainBuy).setOnClickListener(this);
        buttonsSPZ = new Button[]{findViewById(R.id.buttonSPZ1), findViewById(R.id.buttonSPZ2), findViewById(R.id.buttonSPZ3)};
        for (Button button : buttonsSPZ) {
            button.setOnClickListener(this);
            button.setOnLongClickListener(this);
        }

        RadioGroup radioGroupPay = findViewById(R.id.radioGroupPay);
        // Only the stored value "2" selects SMS; any other value, including the default "1",
        // selects card.
        radioGroupPay.check(pref.getString("dataPay", "1").equals("2") ? R.id.radioPaySMS : R.id.radioPayCard);
        radioGroupPay.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                pref.edit().putString("dataPay", checkedId == R.id.radioPaySMS ? "2" : "1").commit();
            }
        });

        webViewMap = findViewById(R.id.webViewMap);
        webViewMap.getSettings().setJavaScriptEnabled(true);
        webViewMap.addJavascriptInterface(new MapyCZJavascriptInterface(this), "Android");
        webViewMap.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Polygons that arrived before the page finished are drawn here, and
                // polygonsRetrieved draws them if they arrive later, so either order ends with
                // them shown.
                showPolygons();
            }
        });
        webViewMap.loadUrl(Properties.urlMapyCZ);

        // the stored price list works offline at once; the check below replaces it when it changed
        if (pref.getBoolean("downloadedPriceListOK", false)) {
            try {
                // A stored list that fails to parse is only logged, and the zone list stays as it
                // was until a download replaces it.
                fillZones(new JSONArray(pref.getString("downloadedPriceList", "")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        DownloadCheckPriceListUpdate checkUpdate = new DownloadCheckPriceListUpdate();
        checkUpdate.caller = this;
        // priceListUpdateRetrieved sets priceListVersion before it starts any download, and
        // dataRetrieved later stores that value with the list.
        checkUpdate.execute();
        DownloadPolygons downloadPolygons = new DownloadPolygons(this);
        downloadPolygons.caller = this;
        downloadPolygons.execute();

        showZone();
        checkSPZbuttonsColor();

        // FirstRun opens every time this screen is created while prefFirstRun is still true.
        if (pref.getBoolean("prefFirstRun", true))
            startActivity(new Intent(this, FirstRun.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings saves plate changes to the preferences at once: read them again
        spzHandler = new SPZHandler(this);
        checkSPZbuttonsColor();
    }

    /**
     * Answer of DownloadCheckPriceListUpdate: downloads the price list when this place's entry
     * differs from the stored version or no copy is stored.
     */
    public void priceListUpdateRetrieved(JSONArray updates) {
        priceListVersion = null;
        try {
            // A null array skips the loop and leaves the version null. If several entries carry
            // this place's id, the last one wins.
            for (int i = 0; updates != null && i < updates.length(); i++) {
                JSONObject update = updates.getJSONObject(i);
                if (Properties.api2onePlaceID.equals(update.getString(MyProperties.key_update_place_id)))
                    priceListVersion = update.getString(MyProperties.key_update_changed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // String.valueOf turns a missing version into the text "null", the same form dataRetrieved
        // stores, so a place that never had an entry is not downloaded on every start. With no
        // stored copy, a download always starts.
        if (!pref.getBoolean("downloadedPriceListOK", false)
                || !String.valueOf(priceListVersion).equals(pref.getString("downloadedPriceListVersion", ""))) {
            DownloadPriceList downloadPriceList = new DownloadPriceList(this);
            downloadPriceList.caller = this;
            downloadPriceList.execute();
        } else {
            // the stored copy is confirmed current
            pref.edit().putLong("prefLastDownload", Calendar.getInstance().getTimeInMillis()).commit();
        }
    }

    @Override
    public void dataRetrieved(JSONArray dataZones) {
        // A null list means the download failed; the zones and the stored copy stay as they were.
        if (dataZones == null) {
            Toast.makeText(this, R.string.toastPriceListOffline, Toast.LENGTH_LONG).show();
            return;
        }
        fillZones(dataZones);
        // The copy, its version and the time are saved together, so on the next start the stored
        // list matches the version it is compared with.
        pref.edit().putString("downloadedPriceList", dataZones.toString())
                .putBoolean("downloadedPriceListOK", true)
                .putString("downloadedPriceListVersion", String.valueOf(priceListVersion))
                .putLong("prefLastDownload", Calendar.getInstance().getTimeInMillis())
                .commit();
    }

    private void fillZones(JSONArray dataZones) {
        // allZones is a static list shared with other screens; clearing it first makes a new list
        // replace the old one rather than add to it. An entry that fails to parse is skipped
        // without stopping the rest.
        Properties.allZones.clear();
        for (int i = 0; i < dataZones.length(); i++) {
            try {
                Properties.allZones.add(zoneFromJSON(dataZones.getJSONObject(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the id and name are required: getString throws when either is missing. The other fields
     * fall back to the opt defaults, which are an empty string, false or a null array.
     */
    private static ZoneClass zoneFromJSON(JSONObject zone) throws Exception {
        return new ZoneClass(zone.getString(MyProperties.key_zone_id), zone.getString(MyProperties.key_zone_name),
                zone.optJSONArray(MyProperties.key_zone_items), zone.optString(MyProperties.key_zone_description),
                zone.optString(MyProperties.key_zone_title), zone.optString(MyProperties.key_zone_subtitle),
                zone.optString(MyProperties.key_zone_type), zone.optBoolean(MyProperties.key_zone_card),
                zone.optBoolean(MyProperties.key_zone_sms), zone.optString(MyProperties.key_zone_vehicle),
                zone.optString(MyProperties.key_zone_keyword), zone.optString(MyProperties.key_zone_regex));
    }

    /**
     * Linear search that returns the first zone with this id, or null when the price list does not
     * contain it.
     */
    private ZoneClass findZone(String zoneID) {
        for (ZoneClass zone : Properties.allZones)
            if (zone.id.equals(zoneID))
                return zone;
        return null;
    }

    @Override
    public void dataRetrievedZone(ZoneClass zone) {
        // The name is stored with the id so that showZone can label the button without the price
        // list.
        pref.edit().putString("dataZone", zone.id)
                .putString("zoneName", zone.zoneName)
                .putString("zoneType", zone.type)
                .commit();
        showZone();
    }

    private void showZone() {
        String zoneName = pref.getString("zoneName", "");
        // An empty name means no zone has been chosen yet, so the button asks for one.
        if (zoneName.equals(""))
            buttonZone.setText(R.string.buttonChooseZone);
        else
            buttonZone.setText(zoneName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the scanner stored the zone of a zone code
        if (resultCode == 11) {
            String zoneID = pref.getString("dataZone", "");
            ZoneClass zone = findZone(zoneID);
            // A zone missing from the price list is built with its id as its name and no tariffs,
            // so the button still shows something.
            dataRetrievedZone(zone != null ? zone : new ZoneClass(zoneID, zoneID, new JSONArray()));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.buttonZone) {
            ChooseZoneScreen chooseZoneScreen = new ChooseZoneScreen();
            chooseZoneScreen.zonesD = Properties.allZones;
            chooseZoneScreen.caller = this;
            chooseZoneScreen.show(getSupportFragmentManager(), "chooseZone");
        } else if (id == R.id.buttonScan) {
            startActivityForResult(new Intent(this, CameraScannerActivity.class), 11);
        } else if (id == R.id.buttonMainBuy) {
            orderTicket();
        } else if (id == R.id.buttonSPZ1 || id == R.id.buttonSPZ2 || id == R.id.buttonSPZ3) {
            // The three plate buttons map to slots 0, 1 and 2.
            int position = id == R.id.buttonSPZ1 ? 0 : id == R.id.buttonSPZ2 ? 1 : 2;
            // An empty slot opens the editor to add a plate; a filled slot makes its plate and
            // vehicle category the current choice.
            if (spzHandler.getSPZ(position).equals("")) {
                editSPZ(position, true);
            } else {
                pref.edit().putString("dataSPZ", spzHandler.getSPZ(position))
                        .putString("dataVehicle", spzHandler.getCategory(position))
                        .commit();
                checkSPZbuttonsColor();
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        // Only the three plate buttons get this listener, so any id other than the first or second
        // is the third.
        editSPZ(id == R.id.buttonSPZ1 ? 0 : id == R.id.buttonSPZ2 ? 1 : 2, false);
        // Returning true consumes the long press, so the short click does not also select the
        // plate.
        return true;
    }

    private void editSPZ(int position, boolean newSPZ) {
        // The dialog gets the slot list and the app's colours and borders ready made; newSPZ tells
        // it whether it adds a plate or edits one.
        EditSPZ editSPZ = new EditSPZ();
        editSPZ.caller = this;
        editSPZ.position = position;
        editSPZ.spzArrayList = spzHandler.getSpzArrayList();
        editSPZ.newSPZ = newSPZ;
        editSPZ.theColor = ResourcesCompat.getColor(getResources(), R.color.ps_buttonGreen, null);
        editSPZ.whiteColor = ResourcesCompat.getColor(getResources(), R.color.ps_white, null);
        editSPZ.theRealGreenColor = ResourcesCompat.getColor(getResources(), R.color.ps_realGreen, null);
        editSPZ.theRealRedColor = ResourcesCompat.getColor(getResources(), R.color.ps_realRed, null);
        editSPZ.theBorder = ContextCompat.getDrawable(this, R.drawable.border);
        editSPZ.theCircleBorder = ContextCompat.getDrawable(this, R.drawable.circle_border);
        editSPZ.theBorderRealGreen = ContextCompat.getDrawable(this, R.drawable.border_real_green);
        editSPZ.theBorderRealRed = ContextCompat.getDrawable(this, R.drawable.border_real_red);
        editSPZ.show(getSupportFragmentManager(), "editSPZ");
    }

    /**
     * Saves the edited plate in its slot and chooses it.
     */
    public void refreshNewSPZ(int position, String spz, String category) {
        // The slot is overwritten and the new plate chosen at once, then the buttons are redrawn
        // to show it.
        spzHandler.setSPZClass(new SPZClass(spz, category), position);
        pref.edit().putString("dataSPZ", spz).putString("dataVehicle", category).commit();
        checkSPZbuttonsColor();
    }

    public void deleteNewSPZ(int position) {
        // The comparison runs before the deletion, while the slot still holds the plate, so
        // deleting the chosen plate also clears the choice.
        if (spzHandler.getSPZ(position).equals(pref.getString("dataSPZ", "")))
            pref.edit().putString("dataSPZ", "").commit();
        spzHandler.deleteSPZClass(position);
    }

    /**
     * Shows each slot's plate; the chosen one is highlighted, the others plain.
     */
    public void checkSPZbuttonsColor() {
        int green = ResourcesCompat.getColor(getResources(), R.color.ps_buttonGreen, null);
        int white = ResourcesCompat.getColor(getResources(), R.color.ps_white, null);
        String chosen = pref.getString("dataSPZ", "");
        for (int i = 0; i < buttonsSPZ.length; i++) {
            String spz = spzHandler.getSPZ(i);
            // An empty slot is never highlighted, even while no plate is chosen and both values
            // are empty. Two slots holding the same plate are both highlighted.
            boolean isChosen = !spz.equals("") && spz.equals(chosen);
            if (spz.equals(""))
                buttonsSPZ[i].setText(R.string.buttonAddSPZ);
            else
                buttonsSPZ[i].setText(spz);
            buttonsSPZ[i].setBackgroundColor(isChosen ? green : white);
            buttonsSPZ[i].setTextColor(isChosen ? white : green);
        }
    }

    private void orderTicket() {
        String zoneID = pref.getString("dataZone", "");
        String spz = pref.getString("dataSPZ", "");
        // The zone is checked before the plate, so with neither chosen only the zone toast
        // appears.
        if (zoneID.equals("")) {
            Toast.makeText(this, R.string.toastChooseZone, Toast.LENGTH_LONG).show();
            return;
        }
        if (spz.equals("")) {
            Toast.makeText(this, R.string.toastChooseSPZ, Toast.LENGTH_LONG).show();
            return;
        }
        ZoneClass zone = findZone(zoneID);
        // A gate zone asks for an entry code instead of tariffs. A zone missing from the price
        // list is not a gate zone here, so its tariffs are fetched.
        if (zone != null && MyProperties.key_gate.equals(zone.type)) {
            GateEnterCode gateEnterCode = new GateEnterCode();
            gateEnterCode.regex = zone.regex;
            gateEnterCode.keyword = zone.keyword;
            gateEnterCode.caller = this;
            gateEnterCode.show(getSupportFragmentManager(), "gateEnterCode");
        } else {
            // The tariffs are fetched fresh for the chosen zone and plate, and
            // dataRetrievedOneZone receives them.
            DownloadZoneItems downloadZoneItems = new DownloadZoneItems(this);
            downloadZoneItems.placeID = Properties.api2onePlaceID;
            downloadZoneItems.zoneID = zoneID;
            downloadZoneItems.spz = spz;
            downloadZoneItems.caller = this;
            downloadZoneItems.execute();
        }
    }

    @Override
    public void dataRetrievedOneZone(JSONArray allData) {
        try {
            // Only the first element is used. If parsing fails, the previous chosenZone stays and
            // no dialog opens.
            chosenZone = zoneFromJSON(allData.getJSONObject(0));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toastPriceListOffline, Toast.LENGTH_LONG).show();
            return;
        }
        // Clearing the earlier pick makes buyTicket do nothing until dataRetrievedTime delivers a
        // new one.
        chosenTime = null;
        chooseTimeScreen = new ChooseTimeScreen();
        chooseTimeScreen.zone = chosenZone;
        chooseTimeScreen.caller = this;
        chooseTimeScreen.showSMSonly = pref.getString("dataPay", "1").equals("2");
        chooseTimeScreen.show(getSupportFragmentManager(), "chooseTime");
    }

    @Override
    public void dataRetrievedTime(JSONObject jsonObject) {
        chosenTime = jsonObject;
    }

    /**
     * Buys the tariff picked in ChooseTimeScreen: by SMS, or by card through the saved card in the
     * background or the payment page.
     */
    @Override
    public void buyTicket() {
        String spz = pref.getString("dataSPZ", "");
        JSONObject item = null;
        try {
            // The tariff is found by comparing each item's numeric id, as text, with the value in
            // dataTime; for example id 7 matches "7". With no match, or no pick from
            // dataRetrievedTime, the purchase stops without a message.
            for (int i = 0; i < chosenZone.items.length(); i++)
                if (String.valueOf(chosenZone.items.getJSONObject(i).getInt(MyProperties.key_zone_item_id)).equals(pref.getString("dataTime", "")))
                    item = chosenZone.items.getJSONObject(i);
            if (chosenTime == null || item == null)
                return;
            if (pref.getString("dataPay", "1").equals("2")) {
                chooseTimeScreen.dismiss();
                // The SMS text is the tariff's own text with the placeholder replaced by the
                // plate; the time dialog closes before the SMS app opens.
                prepareSMS(item.getString(MyProperties.key_zone_item_sms_text).replace(MyProperties.smsStringReplaceSPZ, spz));
                return;
            }
            // PaymentMethods decides whether a card order may go ahead; when it refuses, nothing
            // is sent.
            if (!new PaymentMethods(this).canOrder())
                return;

            boolean saveCard = pref.getBoolean("prefSaveCard", false);
            // The body is built as key=value& pairs and keeps a trailing &. Only the phone number,
            // plate and card token are URL-encoded; the other values are inserted as they are.
            String postData = "";
            postData += String.format("%s=%s&", MyProperties.purchase_mid, Properties.valuePurchaseMID);
            postData += String.format("%s=%s&", MyProperties.purchase_msisdn, URLEncoder.encode(pref.getString("prefPhoneNumber", ""), "UTF-8"));
            postData += String.format("%s=%s&", MyProperties.purchase_place_id, Properties.api2onePlaceID);
            postData += String.format("%s=%s&", MyProperties.purchase_zone_id, chosenZone.id);
            postData += String.format("%s=%s&", MyProperties.purchase_datepart, chosenTime.getString("datepart"));
            postData += String.format("%s=%s&", MyProperties.purchase_currency, item.getString(MyProperties.key_zone_item_currency));
            postData += String.format("%s=%s&", MyProperties.purchase_spz, URLEncoder.encode(spz, "UTF-8"));
            postData += String.format("%s=%s&", MyProperties.purchase_locale, Properties.valuePurchaseLocale);
            postData += String.format("%s=%s&", MyProperties.purchase_period, chosenTime.getInt("period"));
            // BigDecimal.valueOf uses the double's shortest text form, so a price of 20.5 is sent
            // as 20.5.
            postData += String.format("%s=%s&", MyProperties.purchase_price, BigDecimal.valueOf(item.getDouble(MyProperties.key_zone_item_price)));
            // With a saved card the token is added and the purchase runs in the background;
            // otherwise the payment page opens and the body carries the dataSaveCard flag as the
            // save-card field.
            if (saveCard) {
                postData += String.format("%s=%s&", MyProperties.purchase_card_token, URLEncoder.encode(pref.getString("prefCardToken", ""), "UTF-8"));
                BackgroundPurchaseTask backgroundPurchaseTask = new BackgroundPurchaseTask(this);
                backgroundPurchaseTask.paymentRequest = postData;
                backgroundPurchaseTask.caller = this;
                backgroundPurchaseTask.code = spz;
                backgroundPurchaseTask.id = "backgroundPayment";
                backgroundPurchaseTask.execute();
            } else {
                postData += String.format("%s=%s&", MyProperties.purchase_save_card, pref.getBoolean("dataSaveCard", false));
                MyWebView myWebView = new MyWebView();
                myWebView.caller = this;
                myWebView.code = spz;
                myWebView.requestPayment = postData;
                myWebView.show(getSupportFragmentManager(), "dialog");
            }
        } catch (Exception e) {
            // Any JSON or encoding failure stops the purchase with only a log entry.
            e.printStackTrace();
        }
    }

    @Override
    public void paymentRetrieved(JSONObject object, String code) {
        // Both card routes end here; PaymentMethods gets the fragment manager and the time dialog
        // along with the answer and the plate.
        PaymentMethods paymentMethods = new PaymentMethods(this, getSupportFragmentManager(), chooseTimeScreen);
        paymentMethods.caller = this;
        paymentMethods.paymentRetrieved(object, code);
    }

    /**
     * Opens the SMS app with the text for the SMS purchase number.
     */
    public void prepareSMS(String text) {
        // The sms: URI sets the recipient, and sms_body is the extra that SMS apps read for the
        // prefilled text.
        Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + Properties.numberSMSpurchase));
        smsIntent.putExtra("sms_body", text);
        startActivity(smsIntent);
    }

    /**
     * Answer of GateEnterCode's lookup: a message is shown, a garage ticket opens its payment.
     */
    public void infoRetrieved(JSONObject garageTicket, String code) {
        try {
            // Reading all three keys decides the kind of answer: get throws when a key is missing,
            // so only an object with msg_type, msg_title and msg_text is shown as a message.
            // msg_type is read only for this test.
            String.valueOf(garageTicket.get("msg_type"));
            String title = String.valueOf(garageTicket.get("msg_title"));
            String text = String.valueOf(garageTicket.get("msg_text"));
            new AlertDialog.Builder(this).setTitle(title).setMessage(text)
                    .setNeutralButton(R.string.buttonBack, null).show();
            return;
        } catch (Exception ex) {
            // not a message: a garage ticket
        }
        // An answer lacking any of those keys is treated as a garage ticket and opened with the
        // entered code.
        GarageParkingTicket dialog = new GarageParkingTicket();
        dialog.caller = this;
        dialog.garageTicket = garageTicket;
        dialog.code = code;
        dialog.supportFragmentManager = getSupportFragmentManager();
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public void polygonsRetrieved(JSONArray polygons) {
        this.polygons = polygons;
        showPolygons();
    }

    private void showPolygons() {
        // The array's JSON text is inlined as a JavaScript array literal. Nothing happens until
        // polygons arrive, and onPageFinished calls this again if the page loads later.
        if (polygons != null)
            webViewMap.evaluateJavascript("showPolygons(" + polygons + ");", null);
    }
}
