/*
 * Starts MainActivity fresh under Robolectric before each test and gives subclasses the activity,
 * its bridge and a location manager with GPS enabled. The shared helpers pass the location
 * permission checks, build GPS fixes and read the script the bridge last ran.
 */
package com.evteren.shuttle;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// MainActivity launched as the app starts, with the bridge that it added to its WebView as "Android".
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebAppBridge bridge;
    LocationManager locationManager;

    @Before
    public void launch() {
        // setup() drives the activity through create, start and resume, so onCreate has already
        // loaded the page and added the bridge.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = (WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
        locationManager = activity.getSystemService(LocationManager.class);
        // Every test starts with GPS on, and tests that need it off switch it off themselves.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    void grantLocation() {
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
    }

    // A GPS fix taken now, on the clock that the location manager's minimum interval reads.
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    // The last script that the bridge ran in the page.
    String page() {
        // Scripts posted to the main looper run only when it idles; without this step the newest
        // one could be missed. The result is null if no script has run.
        shadowOf(getMainLooper()).idle();
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }
}
