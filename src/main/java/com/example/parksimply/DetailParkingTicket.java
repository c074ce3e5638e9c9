/*
 * Shows one parking ticket in a dialog and lets the user pay for the same parking again. The
 * creator must set parkingTicket, parkingTicketsActivity and supportFragmentManager before the
 * dialog is shown. onCreateView fills the labels from parkingTicket, and the repeat button turns
 * the ticket's orderNext JSON into a form body through preparePostData. Both onClick and
 * preparePostData read the prefSaveCard flag from the same preferences file. When the flag is set,
 * the body carries the stored card token and goes to a BackgroundPurchaseTask; otherwise it goes
 * to a MyWebView dialog, and either one gets parkingTicketsActivity as its caller.
 */
package com.example.parksimply;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class DetailParkingTicket extends DialogFragment implements View.OnClickListener {
    public ParkingTicketsActivity parkingTicketsActivity;
    /**
     * Used only to show the MyWebView dialog when no card is saved, so it must be set before the
     * repeat button is pressed.
     */
    public FragmentManager supportFragmentManager;
    /**
     * Source of every value shown here and of the orderNext JSON that the repeat button sends
     * again.
     */
    public ParkingTicket parkingTicket;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The system recreates the dialog without its ticket, so it closes.
        if (parkingTicket == null) {
            dismiss();
            return null;
        }
        View v = inflater.inflate(R.layout.detail_parking_ticket, container, false);

        // set dialog width
        v.setMinimumWidth(Resources.getSystem().getDisplayMetrics().widthPixels - 100);

        TextView textViewPlace = v.findViewById(R.id.textViewPlace);
        TextView textViewZone = v.findViewById(R.id.textViewZone);
        TextView textViewSPZ = v.findViewById(R.id.textViewSPZ);
        TextView textViewValidFrom = v.findViewById(R.id.textViewValidFrom);
        TextView textViewValidTo = v.findViewById(R.id.textViewValidTo);
        TextView textViewAmount = v.findViewById(R.id.textViewAmount);
        TextView textViewCurrency = v.findViewById(R.id.textViewCurrency);
        View buttonOK = v.findViewById(R.id.buttonOK);
        View buttonRepeatOrder = v.findViewById(R.id.buttonRepeatOrder);

        buttonOK.setOnClickListener(this);
        buttonRepeatOrder.setOnClickListener(this);

        textViewPlace.setText(parkingTicket.place);
        textViewZone.setText(parkingTicket.zone);
        textViewSPZ.setText(parkingTicket.spz);

        // Day, month and four-digit year separated by dots and spaces, then 24-hour time with
        // seconds; the pattern-only constructor uses the device's default locale and time zone.
        DateFormat form = new SimpleDateFormat("dd. MM. yyyy HH:mm:ss");
        String strValidFrom = form.format(parkingTicket.validFrom);
        String strValidTo = form.format(parkingTicket.validTo);

        textViewValidFrom.setText(strValidFrom);
        textViewValidTo.setText(strValidTo);

        // The price goes through String.valueOf, so no currency formatting or rounding is applied;
        // the currency code has its own label.
        textViewAmount.setText(String.valueOf(parkingTicket.price));
        textViewCurrency.setText(parkingTicket.currency);

        return v;
    }

    /**
     * Builds a form body from the ticket's orderNext JSON plus the stored phone number. Every pair
     * ends with '&', including the last one. msisdn, datepart, the plate and the card token are
     * URL-encoded; the other values are inserted as they are. If the JSON cannot be parsed or a key is missing, the error is logged
     * and an empty body is returned.
     */
    private String preparePostData() {
        String postData = "";
        String encodedPostData = new String();
        Boolean saveCard = false;
        String order;
        String mid = "nic";
        String msisdn;
        String place_id;
        String zone_id;
        String datepart;
        String currency;
        String reg_plate;
        int period;
        BigDecimal price;

        // This is the same preferences file that onClick reads, so the card choice made here
        // matches the one that picks the payment route.
        SharedPreferences sharedPref = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        saveCard = sharedPref.getBoolean("prefSaveCard", false);

        order = parkingTicket.orderNext;

        try {
            JSONObject jSONObject = new JSONObject(order);

            // With no stored phone number the default empty string encodes to nothing, which gives
            // msisdn= with no value.
            msisdn = URLEncoder.encode(sharedPref.getString("prefPhoneNumber", ""), "UTF-8");
            place_id = jSONObject.getString("place_id");
            zone_id = jSONObject.getString("zone_id");
            datepart = URLEncoder.encode(jSONObject.getString("datepart"), "UTF-8");
            currency = jSONObject.getString("currency");
            reg_plate = URLEncoder.encode(jSONObject.getString("registration_plate"), "UTF-8");
            period = jSONObject.getInt("period");
            // BigDecimal.valueOf goes through Double.toString, so a JSON price of 25.5 is sent as
            // price=25.5& and not as a long binary expansion.
            price = BigDecimal.valueOf(jSONObject.getDouble("price"));

            postData = postData + String.format("%s=%s&", "mid", mid);
            postData = postData + String.format("%s=%s&", "msisdn", msisdn);
            postData = postData + String.format("%s=%s&", "place_id", place_id);
            postData = postData + String.format("%s=%s&", "zone_id", zone_id);
            postData = postData + String.format("%s=%s&", "datepart", datepart);
            postData = postData + String.format("%s=%s&", "currency", currency);
            postData = postData + String.format("%s=%s&", "registration_plate", reg_plate);
            postData = postData + String.format("%s=%s&", "locale", "cz");
            postData = postData + String.format("%s=%s&", "period", String.valueOf(period));

            postData = postData + String.format("%s=%s&", "price", String.valueOf(price));
            // With a saved card the body ends in CardToken= followed by the encoded token; without
            // one it ends in SaveCardToken=false&, because saveCard is false on that branch.
            if (saveCard) {
                postData = postData + String.format("%s=%s&", "CardToken", URLEncoder.encode(sharedPref.getString("prefCardToken", ""), "UTF-8"));
            } else {
                postData = postData + String.format("%s=%s&", "SaveCardToken", String.valueOf(saveCard));
            }
            return postData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; encodedPostData is still the empty string it was
        // created as.
        return encodedPostData;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // OK closes the dialog, while the repeat button builds a body and starts a payment and
        // leaves this dialog open.
        switch (v.getId()) {
            case R.id.buttonOK:
                dismiss();
                break;
            case R.id.buttonRepeatOrder:
                PaymentMethods paymentMethods = new PaymentMethods(getContext());
                // The repeat button does nothing unless termsOK returns true.
                if (paymentMethods.termsOK()) {
                    String postData = preparePostData();

                    SharedPreferences sharedPref = getContext().getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
                    // The flag is read again here to pick the route, and it matches the one
                    // preparePostData used because both read the same key.
                    Boolean saveCard = sharedPref.getBoolean("prefSaveCard", false);

                    if (saveCard) {
                        // This is the route for a body that contains CardToken; the id tags the
                        // task as backgroundPayment.
                        BackgroundPurchaseTask backgroundPurchaseTask = new BackgroundPurchaseTask(getContext());
                        backgroundPurchaseTask.paymentRequest = postData;
                        backgroundPurchaseTask.caller = parkingTicketsActivity;
                        backgroundPurchaseTask.id = "backgroundPayment";
                        backgroundPurchaseTask.execute();
                    } else {
                        // Without a saved card the body, ending in SaveCardToken=false, is handed
                        // to a web view dialog that is shown through supportFragmentManager under
                        // the tag dialog.
                        final MyWebView myWebView = new MyWebView();
                        myWebView.caller = parkingTicketsActivity;
                        myWebView.requestPayment = postData;
                        myWebView.show(supportFragmentManager, "dialog");
                    }
                }
                break;
        }
    }
}
