/*
 * Shows a full-screen dialog for a scanned garage ticket: its id, validity period and price,
 * parsed from a JSON object that the caller assigns to garageTicket before showing it. Pay either
 * buys the ticket in the background with a saved card token or opens a payment web view dialog,
 * which can also save the card for next time; Back closes the dialog and resumes the camera
 * scanner. The caller must set the public fields first, since they are used when the view is built
 * and when Pay is pressed.
 */
package com.example.parksimply;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

public class GarageParkingTicket extends DialogFragment implements View.OnClickListener {

    /**
     * Must be set before the view is created. caller and code are passed on to whichever payment
     * path runs, and supportFragmentManager is used to show the web view.
     */
    public JSONObject garageTicket;
    public CallbackListener caller;
    public CameraScannerActivity camera;
    public String code;
    public FragmentManager supportFragmentManager;
    private Switch switchSaveCard;
    private LinearLayout layoutSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.garage_parking_ticket, container, false);
        switchSaveCard = view.findViewById(R.id.switchGarageCard);

        TextView textId = view.findViewById(R.id.textGarageID);
        TextView textFrom = view.findViewById(R.id.textGarageFrom);
        TextView textTo = view.findViewById(R.id.textGarageTo);
        TextView textPrice = view.findViewById(R.id.textGaragePrice);

        String garageId = "";
        long from = 0;
        long to = 0;
        String price = "";

        String validTo;
        String validFrom;
        // If any field is missing or fails to parse, the values read so far are kept and the rest
        // stay at their defaults; a failed date leaves 0, which is formatted as the epoch in the
        // device time zone.
        try {
            garageId = String.valueOf(garageTicket.getLong("ticket_id"));
            validFrom = garageTicket.getString("valid_from");
            validTo = garageTicket.getString("valid_to");
            // The cast truncates, so a price of 45.9 is shown as "45".
            price = String.valueOf((int) garageTicket.getDouble("price"));

            to = (new SimpleDateFormat(Properties.DATEFORMAT, Locale.ENGLISH).parse(validTo)).getTime();
            from = (new SimpleDateFormat(Properties.DATEFORMAT, Locale.ENGLISH).parse(validFrom)).getTime();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Times are shown in the device's default time zone and locale, unlike the English-locale
        // parse above.
        DateFormat format = new SimpleDateFormat("dd. MM. yyyy HH:mm:ss");
        String validFromOut = format.format(from);
        String validToOut = format.format(to);
        // A space and a fixed suffix are appended after the number.
        price += " ";
        price += "K\u010d";

        textId.setText(garageId);
        textFrom.setText(validFromOut);
        textTo.setText(validToOut);
        textPrice.setText(price);

        SharedPreferences prefs = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        boolean cardSaved = prefs.getBoolean("prefSaveCard", false);

        layoutSwitch = view.findViewById(R.id.layoutSwitchGarage);

        // The save-card switch is hidden once a card is saved, because that path pays with the
        // token and never reads the switch.
        if (cardSaved) {
            layoutSwitch.setVisibility(View.INVISIBLE);
        } else {
            layoutSwitch.setVisibility(View.VISIBLE);
        }

        view.findViewById(R.id.buttonGaragePay).setOnClickListener(this);
        view.findViewById(R.id.buttonGarageBack).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The size comes from the whole display, so the dialog window covers the screen.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        getDialog().getWindow().setLayout(width,height);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == R.id.buttonGarageBack) {
            dismiss();
            try {
                // Lets the scanner take the next code; an exception, such as camera being null, is
                // only logged.
                camera.shouldScan = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (id == R.id.buttonGaragePay) {
            // Overeni podminek platby
            if (new PaymentMethods(getContext()).termsOK()) {
                SharedPreferences prefs = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);

                // Ziskam ID
                String ticketID = "";
                try {
                    // getString also accepts a numeric ticket_id and returns it as text for the
                    // URL.
                    ticketID = garageTicket.getString("ticket_id");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Kontrola jestli je v aplikaci ulozena karta
                if (prefs.getBoolean("prefSaveCard", false)){     // Pokud je povolena ulozena karta tak nepouzivam WebView
                    String urlBuy = "https://api.portal.example/prepareOrder/buyTicket?ticket_id=##&card_token=";
                    urlBuy = urlBuy.replace("##", ticketID);
                    urlBuy += Uri.encode(prefs.getString("prefCardToken", ""));
                    BackgroundPurchaseTask backgroundPurchaseTask = new BackgroundPurchaseTask(getContext());
                    backgroundPurchaseTask.paymentRequest = urlBuy;
                    backgroundPurchaseTask.caller = caller;
                    backgroundPurchaseTask.garage = true;
                    backgroundPurchaseTask.code = code;
                    backgroundPurchaseTask.id = "backgroundPayment";
                    backgroundPurchaseTask.execute();
                    dismiss();
                }
                else {      // Ulozena karta neni nastavena, pouzivam WebView a zaroven muzu ulozit Token pro priste
                    String urlBuy = "https://api.portal.example/prepareOrder/buyTicket?ticket_id=##&save_token=";
                    urlBuy = urlBuy.replace("##", ticketID);
                    // The switch state is appended as "true" or "false" so the payment page can
                    // keep the card token.
                    urlBuy += String.valueOf(switchSaveCard.isChecked());
                    MyWebView webView = new MyWebView();
                    webView.caller = caller;
                    webView.garage = true;
                    webView.code = code;
                    webView.requestPayment = urlBuy;
                    webView.show(supportFragmentManager, "dialog");
                }
            } else if (camera != null) {
                // Without accepted terms the ticket closes unpaid, so the scanner scans again.
                camera.shouldScan = true;
            }
            // The dialog closes after every Pay tap, whichever path ran.
            dismiss();
        }
    }


    private String preparePostData() {
        String value = new String();


        return value;
    }
}
