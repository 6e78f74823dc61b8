/*
 * Shows the web app as the activity's whole content view and lets the page's JavaScript call
 * authenticate and deauthenticate on this activity under the name Dratafen. WebView makes those
 * calls on a background thread, so each one is moved to the UI thread before it reaches
 * FirebaseHelper. The helper's auth listener is registered in onStart and removed in onStop, so it
 * runs only while the activity is started. Every visited URL is stored in AppState as WEBVIEW_URL.
 */
package com.dratafen.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratafen.app.firebase.FirebaseHelper;
import com.dratafen.app.util.DratafenLog;

/** The web app in a WebView; the page reaches Firebase through the JavaScript interface "Dratafen". */
public class MainActivity extends Activity {

    private WebView webView;
    private FirebaseHelper firebaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                // Read by the messaging service: no chat notification for the chat on screen.
                ((AppState) getApplication()).set("WEBVIEW_URL", url);
            }
        });
        // Added before the first loadUrl so that the start page already sees the object. The whole
        // activity is passed in, but the page can call only its @JavascriptInterface methods.
        webView.addJavascriptInterface(this, "Dratafen");
        setContentView(webView);
        loadUrl(getString(R.string.START_URL));
        firebaseHelper = new FirebaseHelper(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        firebaseHelper.registerAuthListener();
    }

    @Override
    protected void onStop() {
        firebaseHelper.unregisterAuthListener();
        super.onStop();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @JavascriptInterface
    public void authenticate(String userId, String token, String dbRoot) {
        runOnUiThread(() -> firebaseHelper.authenticate(userId, token, dbRoot));
    }

    @JavascriptInterface
    public void deauthenticate() {
        runOnUiThread(() -> firebaseHelper.deauthenticate(new FirebaseHelper.OnDeAuthenticate() {
            @Override
            public void onSuccess() {
                DratafenLog.d("MainActivity deauthenticate success");
            }

            @Override
            public void onFail() {
                DratafenLog.d("MainActivity deauthenticate fail");
            }
        }));
    }
}
