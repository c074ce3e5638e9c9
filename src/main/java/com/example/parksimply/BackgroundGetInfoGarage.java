/*
 * Fetches item information for a scanned code with one HTTPS GET in the background and hands the
 * parsed JSON back to the screen that started it. onPreExecute shows a progress dialog.
 * doInBackground fills allData from the response body, or, when an exception is thrown, from a
 * built message of msg_type 999. onPostExecute dismisses the dialog and passes allData and code to
 * caller and callerET, whichever are set. urlRequest must be set before execute(), because the
 * background step reads it then, and the caller fields and code are read when the result is
 * delivered.
 */
package com.example.parksimply;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class BackgroundGetInfoGarage extends AsyncTask {
    Context context;
    private ProgressDialog progressDialog;
    public CameraScannerActivity caller;
    public MainActivity callerET;
    public String urlRequest;
    public String code;
    public String id;
    /**
     * Written in the background step and read in onPostExecute. It stays null on a non-200
     * response, so receivers then get null.
     */
    private JSONObject allData;

    public BackgroundGetInfoGarage(Context ctx) {
        context = ctx;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        String text_wait = context.getString(R.string.progresbarQRCode);
        progressDialog.setMessage(text_wait);
        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            URL url = new URL(urlRequest);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.setDoInput(true);
            connection.setDoOutput(false);
            int responseCode = connection.getResponseCode();
            // Any status other than 200, other 2xx codes included, skips reading the body. No
            // error JSON is built for that case, so allData stays null.
            if (responseCode == 200) {
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                String data = "";
                // Lines are joined without their line breaks, which JSON parsing tolerates.
                while ((line = in.readLine()) != null)
                    data += line;
                in.close();
                allData = new JSONObject(data);
                Log.i("task","data:"+ data);
                return allData;
            } else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            String error = ex.getMessage();
            if (error == null)
                error = "";
            // Only double quotes are escaped, so the message can sit inside the JSON string
            // literal that is formatted below.
            error = error.replace("\"", "\\\"");
            try {
                SharedPreferences sharedPref = context.getApplicationContext()
                        .getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
                String data = sharedPref.getString("dataSPZ", "");
                String json;

                // the test plate gets the raw error text, everyone else a generic message
                if (data.startsWith("1X23456")) {
                    json = String.format("{\"order_id\":0,\"msg_type\":999,\"msg_title\":\"Error\",\"msg_text\":\"%s\"}", error);
                } else {
                    json = "{\"order_id\":0,\"msg_type\":999,\"msg_title\":\"Chyba komunikace\",\"msg_text\":\"Při spojení se serverem došlo k chybě, zkuste to prosím za chvíli znovu.\"}";
                }
                allData = new JSONObject(json);
                return allData;
            } catch (Exception jsonEx) {
                jsonEx.printStackTrace();
                return  null;
            }
        }
    }

    @Override
    protected void onPostExecute(Object object) {
        if (progressDialog != null)
            progressDialog.dismiss();
        // Both receivers may be set, and each set one gets the same allData and code. The value
        // returned by doInBackground is not what gets delivered.
        if (caller!=null)
            caller.infoRetrieved(allData, code);
        if (callerET!=null)
            callerET.infoRetrieved(allData, code);

    }

}
