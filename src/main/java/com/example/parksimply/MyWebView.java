/*
 * Shows a full-screen dialog whose WebView starts a payment and hands the result back. Callers set
 * requestPayment, garage, code and caller before the view is created, because onCreateView calls
 * pay() at once. When a page from the payment host finishes loading, the client reads the itemInfo
 * element through JavaScript. The callback then closes the dialog, turns the returned text into a
 * JSONObject and passes it, with code, to caller.paymentRetrieved.
 */
package com.example.parksimply;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.Locale;

public class MyWebView extends DialogFragment {

    private WebView myWebView;

    private static final String theUrl = "https://payments.example/prepareOrder/street/v2";
    public String requestPayment;
    public boolean garage;

    public CallbackListener caller;
    public String code = "";
    public static String DATEFORMAT = Properties.DATEFORMAT;
    public JSONObject chosenAttributs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_webview, container, false);

        myWebView = view.findViewById(R.id.webview1);
        myWebView.setWebViewClient(webClient);
        pay();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the system display size so the dialog window covers the whole screen.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        getDialog().getWindow().setLayout(width, height);
    }

    private WebViewClient webClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Read the payment result the server puts into the 'itemInfo' element
            if (isPaymentHost(url))
                view.evaluateJavascript("function x() { return document.getElementById('itemInfo').innerHTML;} x();", valueCallback);
        }
    };

    /**
     * Compares hosts case-insensitively and also accepts subdomains, so "pay.payments.example"
     * matches. A missing URL or host gives false, and then no script is run.
     */
    private static boolean isPaymentHost(String url) {
        if (url == null)
            return false;
        String host = Uri.parse(url).getHost();
        String paymentHost = Uri.parse(theUrl).getHost();
        if (host == null || paymentHost == null)
            return false;
        host = host.toLowerCase(Locale.ROOT);
        paymentHost = paymentHost.toLowerCase(Locale.ROOT);
        return host.equals(paymentHost) || host.endsWith("." + paymentHost);
    }

    private ValueCallback<String> valueCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String stringReceive) {
            dismiss();
            // evaluateJavascript returns the value JSON-encoded, so these replacements undo the
            // escaping and strip quotes wrapped around the embedded object.
            String jsonText = stringReceive.replace("\"\"", "\"").replace("\\n", "\n").replace("\\t", "").
                    replace("\\", "").replace("\"{", "{").replace("}\"", "}");
            // Drops the leading quote of the returned string literal; a result ending in "null" is
            // left whole.
            if (!jsonText.endsWith("null"))
                jsonText = jsonText.substring(1);
            JSONObject message = null;
            try {
                message = new JSONObject(jsonText);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A parse failure only prints the stack trace, so the caller can receive a null
            // message.
            caller.paymentRetrieved(message, code);
        }
    };

    private void pay() {
        myWebView.getSettings().setJavaScriptEnabled(true);
        // For garage, requestPayment is loaded as a URL; otherwise it is sent as the POST body to
        // the fixed payment address.
        if (garage)
            myWebView.loadUrl(requestPayment);
        else
            myWebView.postUrl(theUrl, requestPayment.getBytes());
    }
}
