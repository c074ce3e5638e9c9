package com.example.parksimply;

import android.os.Bundle;
import android.webkit.WebView;

public class BillActivity extends TemplateActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomView(R.layout.activity_help);
        WebView webView = findViewById(R.id.webViewHelp);

        // Loads the remote receipt page over HTTPS into the shared help layout.
        webView.loadUrl("https://www.parking-receipt.example/moravske-budejovice/cityDefB/");
    }
}
