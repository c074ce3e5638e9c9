/*
 * Runs one card payment off the UI thread behind a progress dialog that cannot be cancelled, then
 * hands the parsed JSON answer and the code string to caller. The caller must set paymentRequest,
 * garage and code before execute(). doInBackground chooses GET or POST from garage. onPostExecute
 * passes the allData field rather than the returned object, and both hold the same value. Any
 * failure, including a status other than 200, becomes a fixed message object, so the caller gets a
 * JSON object and no exception.
 */
package com.example.parksimply;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Pays with the saved card without the payment page. A street order POSTs paymentRequest (the
 * form body) to the background card gateway; a garage order (garage true) GETs paymentRequest as
 * a URL. The JSON answer goes to caller.paymentRetrieved(json, code) on the UI thread.
 */
public class BackgroundPurchaseTask extends AsyncTask {
    Context context;
    private ProgressDialog progressDialog;
    public CallbackListener caller;
    public ParkingTicketsActivity parkingTicketsActivity;
    public String paymentRequest;
    public boolean garage = false;
    public String code = "";
    public String id;
    private JSONObject allData;

    public BackgroundPurchaseTask(Context ctx) {
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.progresbarQRCode));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // With garage set, paymentRequest is itself the full URL; otherwise it is only the
            // form body sent to the fixed gateway address.
            URL url = new URL(garage ? paymentRequest : MyProperties.urlPayGatewayBackground);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // The same timeout covers connecting and reading, so a stalled gateway ends in the
            // fallback message rather than a dialog that never closes.
            connection.setConnectTimeout(Properties.timeoutBackgroundPayment);
            connection.setReadTimeout(Properties.timeoutBackgroundPayment);
            if (garage) {
                connection.setRequestMethod("GET");
            } else {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                // The body is sent exactly as given, so the caller must URL-encode its values
                // first.
                out.write(paymentRequest.getBytes("UTF-8"));
                out.close();
            }
            // Only status 200 is read; any other status is thrown below, so it takes the same
            // fallback path as a network error.
            if (connection.getResponseCode() == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                StringBuilder data = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null)
                    data.append(line);
                in.close();
                Log.i("task", "data:" + data);
                allData = new JSONObject(data.toString());
                return allData;
            }
            throw new Exception("HTTP " + connection.getResponseCode());
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                // the same message object as BackgroundGetInfoGarage gives for a failed connection
                allData = new JSONObject("{\"order_id\":0,\"msg_type\":999,\"msg_title\":\"Chyba komunikace\",\"msg_text\":\"Při spojení se serverem došlo k chybě, zkuste to prosím za chvíli znovu.\"}");
            } catch (Exception jsonEx) {
                jsonEx.printStackTrace();
            }
            return allData;
        }
    }

    @Override
    protected void onPostExecute(Object object) {
        if (progressDialog != null)
            progressDialog.dismiss();
        // caller is optional; without one the result is dropped once the dialog closes.
        if (caller != null)
            caller.paymentRetrieved(allData, code);
    }
}
