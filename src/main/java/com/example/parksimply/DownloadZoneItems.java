/*
 * Fetches the prices for one place, zone and SPZ as a JSON array and passes it to
 * MainActivity.dataRetrievedOneZone, with a non-cancelable progress dialog showing in the
 * meantime. placeID, zoneID and spz must be set before execute, because doInBackground builds the
 * URL from them. After a request failure, a non-200 status or bad JSON, the dialog still closes
 * and the caller receives null.
 */
package com.example.parksimply;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

public class DownloadZoneItems extends AsyncTask {
    private JSONArray allData;
    Context context;
    public String id;
    public String placeID;
    public String zoneID;
    public String spz;
    ProgressDialog dialog;
    public MainActivity caller;

    public DownloadZoneItems(Context c) {
        this.context = c;
        this.dialog = new ProgressDialog(context);
    }

    protected void onPreExecute() {
        this.dialog.setMessage("Stahování ceníku...");
        this.dialog.setCancelable(false);
        this.dialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Placeholders ##1, ##2 and ##3 are replaced in turn; placeID and zoneID are inserted
        // without encoding.
        String urlString = "https://api.ticketing.example/getPrices?place_id=##1&zone_id=##2&reg_plate=##3";
        // String.replace throws NullPointerException for a null replacement, and this runs outside
        // the try, so a missing placeID or zoneID is not caught here.
        urlString = urlString.replace("##1", placeID);
        urlString = urlString.replace("##2", zoneID);
        // the plate is user input, so it is encoded for the query string
        urlString = urlString.replace("##3", Uri.encode(spz));

        try {
            URL url = new URL(urlString);
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setConnectTimeout(Properties.timeoutDownloadPriceList);
            httpsURLConnection.setReadTimeout(Properties.timeoutDownloadPriceList);
            Log.i("STOPWATCH", "start");
            int statusCode = httpsURLConnection.getResponseCode();

            Log.i("STOPWATCH", "code received");

            // Any other status leaves allData null, and that null reaches dataRetrievedOneZone.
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
        if (caller != null) {
            caller.dataRetrievedOneZone(allData);
        }
    }

}
