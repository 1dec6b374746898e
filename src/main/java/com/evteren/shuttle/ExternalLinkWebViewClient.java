/*
 * Keeps a WebView inside a fixed set of sites. A certificate error cancels the load. A URL whose
 * host is one of the listed domains, or a subdomain of one, loads in the WebView. Any other URL
 * goes to the system as a view intent.
 */
package com.evteren.shuttle;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

abstract class ExternalLinkWebViewClient extends WebViewClient {

    // Refuse to load pages whose certificate fails validation
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    // we override this method for preventing to open
    // external links on App WebView
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if(!isAppUrl(url)) {
            // for external urls we launch an ACTION_VIEW intent
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                view.getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app on the device opens this link
            }

            // True is returned even when no app took the link, so the WebView never loads an
            // external page itself.
            return true;
        }

        // other urls will be handled by WebView itself
        return false;
    }

    private static boolean isAppUrl(String url) {
        String host = Uri.parse(url).getHost();
        // A URL with no host, such as a mailto link, counts as external.
        if (host == null) {
            return false;
        }
        // The host is lowercased because the equals and endsWith checks are case-sensitive.
        host = host.toLowerCase(java.util.Locale.ROOT);
        String[] domains = {
            "maker.example",
            "makersoft.example",
            "appstudio.example",
            "officeclient.example",
            "clientorg.example",
            "clientoffice.example",
            "client.example"
        };
        for (String domain : domains) {
            // The leading dot means "a.client.example" matches, but "otherclient.example" does not
            // match "client.example".
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }
}
