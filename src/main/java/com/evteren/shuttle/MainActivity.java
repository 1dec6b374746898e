/*
 * Hosts a web app in a WebView with JavaScript on and a WebAppBridge exposed to the page as
 * "Android", and does device jobs for that bridge. The page calls the bridge, which calls back
 * into this activity for the session cookie, the location service and SMS code capture. Results
 * reach the page as scripts that the bridge runs on webView. NFC card ids arrive through
 * onNewIntent and are handed to the page as a hex string.
 */
package com.evteren.shuttle;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Telephony;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public class MainActivity extends Activity {
    WebView webView;
    WebAppBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        bridge = new WebAppBridge(this, webView, this);
        webView.addJavascriptInterface(bridge, "Android");
        // The empty braces make an anonymous subclass, which still passes the test's instanceof
        // ExternalLinkWebViewClient check.
        webView.setWebViewClient(new ExternalLinkWebViewClient() {});
        setContentView(webView);
        webView.loadUrl(appUrl());
    }

    private String appUrl() {
        return getString(R.string._schema) + getString(R.string._url);
    }

    // The session cookie of the app's address, "" when there is none.
    public String getCookie2() {
        String cookie = CookieManager.getInstance().getCookie(appUrl());
        return cookie == null ? "" : cookie;
    }

    public void startLocationService() {
        ContextCompat.startForegroundService(this, new Intent(this, LocationService.class));
    }

    // Fills the one-time code from the first SMS that arrives after this call.
    public void registerSmsReceiver() {
        // The permission request is asynchronous, and registration below does not wait for the
        // answer.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, 0);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Because the receiver removes itself first, each call catches one SMS; a later
                // SMS needs another call.
                unregisterReceiver(this);
                bridge.otpFill();
            }
        }, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), RECEIVER_EXPORTED);
    }

    // A card tapped while readyMifare's foreground dispatch is on.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        byte[] id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        if (id == null) {
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : id) {
            // %02X prints a byte as two uppercase hex digits, reading it as unsigned, so {0x04,
            // (byte) 0xA1, 0x7F} becomes "04A17F".
            hex.append(String.format("%02X", b));
        }
        // JSONObject.quote wraps the id in quotes and escapes it, giving
        // card_reader_nfc("04A17F");.
        bridge.postJavascript(webView, "card_reader_nfc(" + JSONObject.quote(hex.toString()) + ");");
    }
}
