/*
 * Shows the help screen: after the template activity sets up, it places the help layout and loads
 * the bundled help page into its WebView.
 */
package com.example.parksimply;

import android.os.Bundle;
import android.webkit.WebView;

public class HelpActivity extends TemplateActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomView(R.layout.activity_help);

        WebView view = this.findViewById(R.id.webViewHelp);
        view.loadUrl(MyProperties.urlHelp);
    }
}
