/*
 * Stores string-keyed tables in the app's shared preferences as JSON text. putHashtable serialises
 * the table with JSONObject and commits it under the given key. getHashtable reads that text back
 * and rebuilds a table with toHashtable, returning null when the key is missing or the text is not
 * a JSON object.
 */
package com.example.parksimply;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefsHelper{
    public static void putHashtable(Context context, Hashtable hashtable, String key){
        String json = new JSONObject(hashtable).toString();
        SharedPreferences sharedPref = context.getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, json);
        editor.commit();
    }

    public static Hashtable getHashtable(Context context, String key) {
        Hashtable hashtable = null;
        try {
            SharedPreferences sharedPref = context.getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
            String json = sharedPref.getString(key, "");
            hashtable = toHashtable((new JSONObject(json)));
        } catch (Exception e) {
        }
        return hashtable;
    }

    /**
     * Every value is read with getString, so numbers and nested objects come back in string form;
     * for example, 5 becomes "5".
     */
    public static Hashtable toHashtable(JSONObject object) throws JSONException {
        Hashtable<String, String> hashtable = new Hashtable<String, String>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            String value = object.getString(key);
            hashtable.put(key, value);
        }
        return hashtable;
    }
}
