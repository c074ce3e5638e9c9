/*
 * Provides methods that JavaScript running in a WebView can call through the JavascriptInterface
 * annotation, using the context passed to the constructor to show toasts.
 */
package com.example.parksimply;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class MapyCZJavascriptInterface {

    Context myContext;

    MapyCZJavascriptInterface(Context context) {
        myContext = context;
    }

    @JavascriptInterface
    public void getCoordinates(float[] coordinates){ //returning lat, lon, as float[2]
        // The array must hold at least two values; the first two are shown, comma-separated, in a
        // long toast.
        Toast.makeText(myContext, String.valueOf(coordinates[0]) + ", " +
            String.valueOf(coordinates[1]), Toast.LENGTH_LONG).show();
    }

    @JavascriptInterface
    public void getPolygon(int something) {
    }
}
