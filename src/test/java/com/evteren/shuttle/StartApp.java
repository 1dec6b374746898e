/*
 * Launches the app once under Robolectric against a local AppServer, prints the URL the WebView
 * loaded and the class of its "Android" bridge, and asserts nothing.
 */
package com.evteren.shuttle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import appserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

// The start: `mvn -B test -Dtest=StartApp` starts the stand-in server of stubs/, then MainActivity in
// Robolectric, and prints what its WebView loaded.
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The server is started before the activity, so the page load and any early requests find
        // the address already bound.
        AppServer server = new AppServer(app.getString(R.string._url), app.getString(R.string._api),
                app.getString(R.string._apiW2apRealTimeSender));
        ShadowWebView webView = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get().webView);
        System.out.println("MainActivity loaded " + webView.getLastLoadedUrl()
                + "; bridge 'Android': " + webView.getJavascriptInterface("Android").getClass().getSimpleName());
        // Stopping it frees the fixed port for other test classes in the same JVM.
        server.stop();
    }
}
