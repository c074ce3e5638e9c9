/*
 * Downloads the full price list as a JSON array while a progress dialog blocks the screen, then
 * hands the array to MainActivity.dataRetrieved. onPreExecute shows the dialog on the main thread
 * before doInBackground runs. onPostExecute dismisses it, so the dialog closes whether or not the
 * download worked. After a failure allData stays null, and the caller gets null.
 */
package com.example.parksimply;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

public class DownloadPriceList extends AsyncTask {
    private JSONArray allData;
    Context context;
    public String id;
    ProgressDialog dialog;
    public MainActivity caller;

    public DownloadPriceList(Context c) {
        this.context = c;
        this.dialog = new ProgressDialog(context);
    }

    protected void onPreExecute() {
        Log.w("net", "TestDownloadPriceList1");
        this.dialog.setMessage("Stahování ceníku...");
        // Not cancelable, so the user cannot back out of the dialog; only onPostExecute closes it.
        this.dialog.setCancelable(false);
        this.dialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            URL url = new URL("https://api.ticketing.example/getPriceList");
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            // The same timeout constant applies to connecting and to reading.
            httpsURLConnection.setConnectTimeout(Properties.timeoutDownloadPriceList);
            httpsURLConnection.setReadTimeout(Properties.timeoutDownloadPriceList);
            Log.i("STOPWATCH", "start");
            int statusCode = httpsURLConnection.getResponseCode();

            Log.i("STOPWATCH", "code received");

            // Any status other than 200 leaves allData null.
            if (statusCode == 200) {
                StringBuilder response = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }
                bufferedReader.close();

                String data = response.toString();
                Log.i("STOPWATCH", "data returning");
                allData = new JSONArray(data);
                Log.i("STOPWATCH", "JSON processed");
                Log.w("net", "TestDownloadPriceList2");
                return allData;

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;

    }

    protected void onPostExecute(Object result) {
        if (this.dialog != null) {
            dialog.dismiss();
        }
        // allData is passed instead of result; both hold the same array, or both are null.
        if (caller != null) {
            caller.dataRetrieved(allData);
        }
    }

}
