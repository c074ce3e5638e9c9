/*
 * Fetches, in the background, a JSON array about price-list updates and hands it to
 * MainActivity.priceListUpdateRetrieved on the main thread. doInBackground stores the parsed array
 * in allData, and onPostExecute passes that field rather than its result argument. As a result,
 * the caller receives null after any network failure, non-200 status or parse error.
 */
package com.example.parksimply;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;

public class DownloadCheckPriceListUpdate extends AsyncTask {
    /**
     * Stays null unless a 200 response was parsed as a JSON array.
     */
    JSONArray allData;
    public MainActivity caller;

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            URL url = new URL("https://api.ticketing.example/lastPriceListUpdate");
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setConnectTimeout(Properties.timeoutDownloadPriceList);
            httpsURLConnection.setReadTimeout(Properties.timeoutDownloadPriceList);
            // The STOPWATCH lines log millisecond timestamps so that the request, the response
            // code and the parse step can be timed apart.
            Log.i("STOPWATCH", "start" + Calendar.getInstance().getTimeInMillis());
            int statusCode = httpsURLConnection.getResponseCode();

            Log.i("STOPWATCH", "code received" + Calendar.getInstance().getTimeInMillis());

            // Any other status skips the body, and the task returns null.
            if (statusCode == 200) {
                StringBuilder response = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    response.append(line);
                }
                bufferedReader.close();

                String data = response.toString();
                Log.i("STOPWATCH", "data returning" + Calendar.getInstance().getTimeInMillis());
                allData = new JSONArray(data);
                Log.i("STOPWATCH", "JSON processed" + Calendar.getInstance().getTimeInMillis());
                return allData;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;

    }

    protected void onPostExecute(Object result) {
        // Without a caller the downloaded array is dropped.
        if (caller != null) {
            caller.priceListUpdateRetrieved(allData);
        }
    }

}
