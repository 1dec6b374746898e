/*
 * Checks the bridge methods that the page calls for app info, positions, permissions, toasts and
 * sharing, as well as LocationService's life in the foreground. Each test calls the bridge
 * directly, as the page would through "Android". It then reads the outcome from the script last
 * run, from toasts, from started intents or from the service's shadow.
 */
package com.evteren.shuttle;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.FusedLocationProviderClient;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

public class WebAppBridgeTest extends AppTestBase {

    @Test
    public void givesTheAppInfo() {
        bridge.appInfo();
        // The page gets a query string with the running SDK level and release, written into the
        // #appInfoData field.
        assertEquals("$(\"#appInfoData\").val(\"nativeVersion=1.0&nativeCode=1&source=android&test=false&osVersion=Android-"
                + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")&title=Shuttle\");", page());
    }

    @Test
    public void givesOnePositionFromTheNextFixOrTheLastOne() {
        grantLocation();
        bridge.locationUpdater("getLocationBack", "users", "user", "0");
        // With no last-known fix, the bridge waits for this fix and answers once.
        shadowOf(locationManager).simulateLocation(fix(35.7, 51.4));
        assertEquals("getLocationBack({latitude:35.7,longitude:51.4});", page());

        // Once a last-known fix exists, the next call answers from it with no new fix simulated.
        shadowOf(locationManager).setLastKnownLocation("gps", fix(36.3, 59.6));
        bridge.locationUpdater("getLocationBack", "users", "user", "0");
        assertEquals("getLocationBack({latitude:36.3,longitude:59.6});", page());
    }

    @Test
    public void locationServiceRunsInTheForegroundUntilDestroyed() {
        grantLocation();
        activity.startLocationService();
        Intent started = shadowOf(activity).getNextStartedService();
        // Built from the started intent, so the service sees the same intent that the activity
        // sent.
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class, started).create();
        LocationService service = controller.get();
        // START_STICKY asks the system to recreate the service after it is killed.
        assertEquals(Service.START_STICKY, service.onStartCommand(started, 0, 1));

        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Location channel id", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("service", notification.category);

        List<Object> removed = new ArrayList<>();
        // Proxy works only on interfaces, so this relies on FusedLocationProviderClient being one.
        // The proxy records what removeLocationUpdates gets and returns null for every call, which
        // suits only methods with object return types.
        service.locationClient = (FusedLocationProviderClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    if (method.getName().equals("removeLocationUpdates")) {
                        removed.add(args[0]);
                    }
                    return null;
                });
        // Destroying must remove updates exactly once, using the service's own locationCallback.
        controller.destroy();
        assertEquals(1, removed.size());
        assertSame(service.locationCallback, removed.get(0));
    }

    @Test
    public void asksForLocationAndChecksItsSettings() {
        bridge.permissionRequest("loc");
        // Idling runs what permissionRequest posted, so the toast exists before it is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("دریافت موقعیت GPS", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void reportsPermissionAndGps() {
        shadowOf(locationManager).setProviderEnabled("gps", false);
        bridge.permissionRequestCheck("onCheck");
        assertEquals("onCheck(false,false,'noPermission');", page());

        grantLocation();
        shadowOf(locationManager).setProviderEnabled("gps", true);
        bridge.permissionRequestCheck("onCheck");
        shadowOf(locationManager).simulateLocation(fix(35.7, 51.4));
        // With no last-known fix the answer waits for a fix, and this is the only path expected to
        // add 'loc enabled'.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("onCheck(true,true,'loc enabled');", page());

        shadowOf(locationManager).setLastKnownLocation("gps", fix(35.7, 51.4));
        bridge.permissionRequestCheck("onCheck");
        // With a last-known fix the answer comes at once and has no third argument.
        assertEquals("onCheck(true,true);", page());
    }

    @Test
    public void showsAToast() {
        bridge.showToast("سلام");
        assertEquals("سلام", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheDecodedLink() {
        // Arguments arrive URL-encoded: %20 and + both decode to a space, and %3A%2F%2F decodes to
        // ://.
        bridge.sharelink("A%20trip", "Join+me", "https%3A%2F%2Fapp.client.example%2Ft%3Fid%3D1");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("A trip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the decoded message and the decoded link, each followed by a blank line.
        assertEquals("Join me\n\nhttps://app.client.example/t?id=1\n\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
