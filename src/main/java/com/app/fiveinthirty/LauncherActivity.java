/*
 * Hosts the web app in a full-screen WebView and exposes a BillingBridge to it as the JavaScript
 * object "Android". Mailto links and links outside START_URL's scheme and host are handed to an
 * ACTION_VIEW intent. Camera permission requests are granted only to pages from that same scheme
 * and host. onPause records a timestamp that onResume checks against a one-minute limit to decide
 * whether to reload. Every resume also asks the bridge to refresh purchases.
 */
package com.app.fiveinthirty;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Date;

public class LauncherActivity extends Activity {
    private static final String START_URL = "https://webapp.example";
    WebView webView = null;
    Date lastPauseTime = null;
    BillingBridge bridge = null;
    /**
     * True when more than one minute has passed since d; a pause 61 seconds ago gives 61000 >
     * 60000.
     */
    boolean isPausedTooLong(final Date d) {
        return (new Date()).getTime() - d.getTime() > DateUtils.MINUTE_IN_MILLIS;
    }
    /**
     * A reload is needed unless the current URL contains "code="; a missing WebView or URL also
     * counts as needing one.
     */
    boolean needsReload() {
        return this.webView == null || this.webView.getUrl() == null || !this.webView.getUrl().contains("code=");
    }
    /**
     * Compares only scheme and host, ignoring case; port and path are ignored, and a null uri is
     * never an app URL.
     */
    private static boolean isAppUrl(final Uri uri) {
        if (uri == null) {
            return false;
        }
        final Uri base = Uri.parse(START_URL);
        return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost());
    }
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webView = new WebView(this.getBaseContext());
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // The bridge gets the Activity itself, because it casts its context to Activity for
        // UI-thread work.
        this.bridge = new BillingBridge(this, webView);
        this.webView.addJavascriptInterface(this.bridge, "Android");
        final String[] permissions = {Manifest.permission.CAMERA};

        this.webView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Returning true stops the WebView from loading the link itself.
                if (url != null && (url.startsWith("mailto") || !isAppUrl(Uri.parse(url))))
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(intent);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("MyApplication", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                Log.d("permission", "onPermissionRequest");
                // Asks the user for camera permission at runtime on Android 6 and up; the web
                // request is answered straight away without waiting for that result.
                int currentApiVersion = Build.VERSION.SDK_INT;
                if (currentApiVersion >= Build.VERSION_CODES.M) {
                    requestPermissions(permissions, 0);
                }
                if(currentApiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    // Grants every resource the page asked for, but only to origins that match the
                    // app URL.
                    if (isAppUrl(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

        });
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(this.webView);

        Intent intent = getIntent();
        Uri data = intent.getData();

        String url = START_URL;
        // A deep link is loaded only if it points at the app's own scheme and host; otherwise
        // START_URL is used.
        if (data != null && isAppUrl(data)) {
            url = data.toString();
        }

        webView.loadUrl(url);

        // Above Android O the user may choose a portrait orientation; on older versions no
        // orientation is requested.
        setRequestedOrientation(
                Build.VERSION.SDK_INT > Build.VERSION_CODES.O ?
                        ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT :
                        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    @Override
    protected void onPause() {
        Log.i("lifecycle", "pause");
        this.lastPauseTime = new Date();
        super.onPause();

    }
    @Override
    protected void onResume() {
        Log.i("lifecycle", "resume");
        // Reloads only after a pause of more than a minute and only when needsReload agrees.
        if (this.lastPauseTime != null && isPausedTooLong(this.lastPauseTime) && this.needsReload()) {
            Log.i("lifecycle", "reloading");
            this.webView.reload();
        }

        if (this.bridge != null) {
            // Runs on every resume, so purchases are re-queried and billing is reconnected if it
            // had dropped.
            this.bridge.refreshPurchases();
        }
        super.onResume();
    }
}
