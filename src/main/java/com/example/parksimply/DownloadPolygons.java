/*
 * Downloads a JSON array from the street endpoint in the background and gives it to
 * MainActivity.polygonsRetrieved on the main thread. The ProgressDialog is built in the
 * constructor, so the task must be created with a context that can own a dialog, and onPostExecute
 * dismisses it once the download ends. allData stays null after a failed request, a non-200 status
 * or bad JSON, and that null is what the caller receives.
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

public class DownloadPolygons extends AsyncTask {
    private JSONArray allData;
    Context context;
    public String id;
    ProgressDialog dialog;
    public MainActivity caller;

    public DownloadPolygons(Context c) {
        this.context = c;
        this.dialog = new ProgressDialog(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {

        try {
            URL url = new URL("https://api.ticketing.example/prepareOrder/street");
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setRequestMethod("GET");
            httpsURLConnection.setConnectTimeout(Properties.timeoutDownloadPolygons);
            httpsURLConnection.setReadTimeout(Properties.timeoutDownloadPolygons);

            int statusCode = httpsURLConnection.getResponseCode();
            if (statusCode == 200) {
                String response = "";
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream()));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // readLine drops the line breaks, which JSON does not need, so the joined text
                    // parses the same way.
                    response += line;
                }
                bufferedReader.close();

                allData = new JSONArray(response);
                // The whole response body is written to the log.
                Log.i("task", "data:"+response);
                return allData;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;

    }

    /**
     * Runs on the main thread after doInBackground, whether it returned data or null.
     */
    protected void onPostExecute(Object result) {
        if (this.dialog != null) {
            dialog.dismiss();
        }
        if (caller != null) {
            caller.polygonsRetrieved(allData);
        }
    }

}
