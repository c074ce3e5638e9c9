/*
 * Shows the about page by loading an HTML file bundled in the app's assets into the WebView of the
 * shared help layout, inside the TemplateActivity frame.
 */
package com.example.parksimply;

import android.os.Bundle;
import android.webkit.WebView;

public class AboutActivity extends TemplateActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomView(R.layout.activity_help);
        WebView webView = findViewById(R.id.webViewHelp);

        webView.loadUrl("file:///android_asset/ps-about.html");
    }
}
