/*
 * Handles a purchase response from the server and the checks run before ordering. paymentRetrieved
 * decides from the JSON whether to show a server message, build a ParkingTicket or report an
 * error. A built ticket goes to resultTicket, which stores it through DBHelper and updates shared
 * preferences. It may also schedule an end-of-parking alarm through setNotification, may save the
 * card token, and shows a PurchaseConfirmation. canOrder combines termsOK and onlineOK. When the
 * optional callerGarage is set, no alarm is scheduled, the confirmation reports to it and the
 * error fallback finishes it.
 */
package com.example.parksimply;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class PaymentMethods {
    public TemplateActivity caller;
    public CameraScannerActivity callerGarage;
    private Context myContext;
    private FragmentManager supportFragmentManager;
    private DialogFragment dialogToClose;
    /**
     * Only this constructor sets the fragment manager that resultTicket needs for
     * PurchaseConfirmation and the dialog that resultTicket dismisses.
     */
    public PaymentMethods(Context appContext, FragmentManager fm, DialogFragment dialog) {
        myContext = appContext;
        supportFragmentManager = fm;
        dialogToClose = dialog;
    }
    /**
     * Leaves supportFragmentManager and dialogToClose null; termsOK, onlineOK, canOrder and
     * setNotification use only the context.
     */
    public PaymentMethods(Context appContext) {
        myContext = appContext;
    }
    /**
     * Three steps run in order. First, a msg_type key of any value makes the method show msg_title
     * and msg_text and return. get throws when the key is absent and String.valueOf returns a
     * non-null string, so presence of the key alone decides. Second, the ticket fields are read
     * and resultTicket runs; any missing key or unparsable date skips it. Third, an order_id of
     * "0" triggers resultError.
     */
    public void paymentRetrieved(JSONObject jsonObject, String spz) {
        try {
            String title = String.valueOf(jsonObject.get("msg_type"));
            if (title !=null) {
                title = String.valueOf(jsonObject.get("msg_title"));
                String text = String.valueOf(jsonObject.get("msg_text"));
                AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
                builder.setTitle(title);
                builder.setMessage(text);
                builder.setNeutralButton(R.string.buttonBack, abortListener);
                AlertDialog dialog = builder.create();
                // If the dialog cannot be shown, the title and text appear joined in one
                // vertically centred toast with 24 sp text.
                try {
                    builder.show();
                } catch (Exception e) {
                    text = title + " " + text;
                    Toast toast = Toast.makeText(myContext, text, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView messageTextView = (TextView) group.getChildAt(0);
                    messageTextView.setTextSize(24);
                    toast.show();
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String transaction_id;
        String place_label;
        String zone_label;
        String license_plate;
        String currency;
        String ticket_code;
        String message;
        Boolean save_card;
        BigDecimal amount;
        String valid_from;
        String valid_to;
        String order_next;
        String ticket_label;
        try {
            transaction_id = jsonObject.getString("transaction_id");
            place_label = jsonObject.getString("place_label");
            zone_label = jsonObject.getString("zone_label");
            license_plate = jsonObject.getString("license_plate");
            // An empty plate from the server is replaced by the spz the caller passed in.
            if (license_plate.equals("")) {
                license_plate = spz;
            }
            currency=jsonObject.getString("currency");
            ticket_code=jsonObject.getString("ticket_code");
            message = jsonObject.getString("message");
            save_card = jsonObject.getBoolean("save_card");
            double dPrice = jsonObject.getDouble("amount");
            amount = BigDecimal.valueOf(dPrice);

            valid_from = jsonObject.getString("valid_from");
            valid_to = jsonObject.getString("valid_to");
            // Both times are parsed with Properties.DATEFORMAT in the English locale into epoch
            // milliseconds; text that does not match the format throws, and no ticket is created.
            Long vt = new SimpleDateFormat(Properties.DATEFORMAT, Locale.ENGLISH).parse(valid_to).getTime();
            Long vf = new SimpleDateFormat(Properties.DATEFORMAT, Locale.ENGLISH).parse(valid_from).getTime();
            order_next = jsonObject.getJSONObject("order_next").toString();
            ticket_label = jsonObject.getString("ticket_label");
            ParkingTicket parkingTicket = new ParkingTicket(transaction_id, place_label, zone_label, license_plate, currency, ticket_code, message, save_card, amount, vf, vt, order_next, transaction_id);
            resultTicket(parkingTicket, ticket_label);
        } catch (Exception e){
            e.printStackTrace();
        }
        // This check runs whether the ticket step succeeded or failed; a missing order_id is only
        // logged.
        try{
            String orderIDStr = jsonObject.getString("order_id");
            if (orderIDStr.equals("0")){
                resultError(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Stores the ticket first, then commits an empty dataTime. myId joins place, zone and plate
     * without separators, so "P1", "Z2" and "AB123" give "P1Z2AB123". The alarm is set only when
     * callerGarage is null and prefWarnings is on.
     */
    public void resultTicket(ParkingTicket parkingTicket, String ticketLabel) {
        // Save ticket to DB
        DBHelper dbHelper = new DBHelper(myContext);
        dbHelper.createParkingTicket(parkingTicket);
        SharedPreferences sharedPref = myContext.getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        if (caller != null)
            caller.setTimers();
        editor.putString("dataTime", "");
        editor.commit();

        String place = parkingTicket.place;
        String zone = parkingTicket.zone;
        String spz = parkingTicket.spz;
        String myId = place + zone + spz;

        if (dialogToClose != null)
            dialogToClose.dismiss();

        if (callerGarage == null) {
            boolean warnings = sharedPref.getBoolean("prefWarnings", false);
            if (warnings) {
                // set warning live 5 m before end
                setNotification(parkingTicket.validTo, zone, spz, myId);
            }
        }

        // Save card token in Preferences
        boolean savedCard = sharedPref.getBoolean("prefSaveCard", false);
        // A card is stored only when dataPay is "1" (its default when unset), no card is saved yet
        // and the ticket's card flag is set. The ticket id then becomes prefCardToken, and a
        // second commit on the same editor writes these values.
        boolean isCard = parkingTicket.card;
        String dataPay = sharedPref.getString("dataPay", "1");
        if (dataPay.equals("1")) {
            if ((savedCard == false) && isCard) {
                editor.putString("prefCardToken", parkingTicket.id);
                editor.putBoolean("prefSaveCard", true);
                editor.putString("prefCardName", myContext.getString(R.string.defaultCardName));
                editor.commit();
            }
        }
        PurchaseConfirmation newFragment = new PurchaseConfirmation();
        newFragment.parkingTicket = parkingTicket;
        newFragment.ticketLabel = ticketLabel;
        if (callerGarage != null)
            newFragment.caller = callerGarage;
        // Needs the fragment manager that only the three-argument constructor sets.
        newFragment.show(supportFragmentManager, "detailPT");
    }

    /**
     * Missing msg_title or msg_text leaves that part empty. If the dialog cannot be shown, a toast
     * is shown, the calling thread sleeps 1000 ms and callerGarage, when set, is finished.
     */
    public void resultError(JSONObject jsonObject){
        String title = new String();
        String text = new String();
        try {
            // A missing msg_title also leaves text empty, because the exception skips the msg_text
            // read.
            title = jsonObject.getString("msg_title");
            text = jsonObject.getString("msg_text");
        }
        catch (Exception e){}
        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
        builder.setTitle(title);
        builder.setMessage(text);
        builder.setNeutralButton(R.string.buttonOK, abortListener);
        AlertDialog dialog = builder.create();
        boolean dialogFailed=false;
        try {
            builder.show();
        } catch (Exception e){
            e.printStackTrace();
            dialogFailed = true;
        }
        if (dialogFailed==true) {
            text = title + " " + text;
            Toast toast = Toast.makeText(myContext, text, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            ViewGroup group = (ViewGroup) toast.getView();
            TextView messageTextView = (TextView) group.getChildAt(0);
            messageTextView.setTextSize(24);
            toast.show();
            try {
                Thread.sleep(1000);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            if (callerGarage != null)
                callerGarage.finish();
        }
    }

    /**
     * prefTerms defaults to false, so until it is set the user sees the terms dialog and false is
     * returned; a failure to show the dialog is only logged.
     */
    public boolean termsOK(){
        SharedPreferences sharedPref = myContext.getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        boolean termsOK = sharedPref.getBoolean("prefTerms", false);
        if (termsOK == false){
            AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
            builder.setTitle(R.string.dialogTitlerTermsFalse);
            builder.setMessage(R.string.dialogTermsFalse);
            builder.setNeutralButton(R.string.buttonOK, abortListener);
            AlertDialog dialog = builder.create();
            try {
                builder.show();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return termsOK;
    }

    /**
     * True only when the last download is less than MyProperties.dayInMillis ms before now. An
     * unset prefLastDownload reads as 0, so the difference is the whole current epoch time and the
     * result is false. A stored time in the future gives a negative difference and true.
     */
    public boolean onlineOK(){
        SharedPreferences sharedPref = myContext.getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        Long lastDownload = sharedPref.getLong("prefLastDownload", 0);
        Calendar cal = Calendar.getInstance();
        long currentTimeMillis = cal.getTimeInMillis();
        long difference = currentTimeMillis-lastDownload;
        return (difference<MyProperties.dayInMillis);
    }

    /**
     * onlineOK is not called when the terms are not accepted. Only the terms check shows a dialog;
     * an outdated download returns false with no message.
     */
    public boolean canOrder(){
        boolean valid = termsOK();
        if (valid==true){
            valid = onlineOK();
        }
        return valid;
    }

    /**
     * Every alarm uses request code 0 and the same receiver, so a new call replaces the alarm set
     * earlier by this method, with the new ticket's details. If the end is under 5 minutes away, the alert time is already past
     * and the alarm fires at once.
     */
    public void setNotification(Long endParkingTime, String place, String spz, String myId){
        Intent alertIntent = new Intent(myContext, NotificationReceiver.class);
        alertIntent.putExtra("zone", place);
        alertIntent.putExtra("spz", spz);
        alertIntent.putExtra("validTo", endParkingTime);
        alertIntent.putExtra("myID", myId);
        AlarmManager alarmManager = (AlarmManager) myContext.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = PendingIntent.getBroadcast(myContext, 0, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endParkingTime-Properties.notifyFor); // calling at 5 min before end of parking
        long alertTime = calendar.getTimeInMillis();
        // RTC_WAKEUP compares alertTime with wall-clock time and wakes the device, so a change to
        // the device clock shifts when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alertTime, operation);
    }

    private DialogInterface.OnClickListener abortListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    };
}
