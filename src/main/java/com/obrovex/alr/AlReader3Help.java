/*
 * Shows help from a bundled HTML asset in a web view with JavaScript enabled, and reloads the page
 * each time the screen resumes.
 */
package com.obrovex.alr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

import com.obrovex.util.APIWrap;

public class AlReader3Help extends Activity {

    private boolean modeAuthor = true;

    private myWebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the window and layout are built with it.
        APIWrap.setWhiteTheme(this);
        super.onCreate(savedInstanceState);
        APIWrap.setWrapOnCreate0(this, this.getWindow(), R.layout.usr_help, true);

        webView = (myWebView) findViewById(R.id.usr_helpWebView);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl("file:///android_asset/AlReaderHelp.html");
    }

    public void onResume() {
        super.onResume();
        APIWrap.setOnResume(this, true);

        webView.reload();
    }
}
