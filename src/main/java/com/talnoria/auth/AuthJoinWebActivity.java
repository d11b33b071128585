package com.talnoria.auth;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the sign-up page of the sign-in service in a WebView.
 */
public class AuthJoinWebActivity extends Activity {
    /* constants *************************************************************************************/

    // base address of the sign-in service, unless the setting memorizetraining.auth.url names another
    private static final String AUTH_URL = "https://auth.example";
    private static final String JOIN_PATH = "/mobile/join";


    /* overrides *************************************************************************************/

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        WebView webView = new WebView( this );
        // keeps the page's links inside this screen
        webView.setWebViewClient( new WebViewClient() );
        setContentView( webView );

        webView.loadUrl( System.getProperty( "memorizetraining.auth.url", AUTH_URL ) + JOIN_PATH );
    }
}
