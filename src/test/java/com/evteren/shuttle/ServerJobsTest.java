/*
 * Runs the bridge's network jobs against an AppServer bound to the app's own address. It covers
 * posting positions while tracking, the rate limit and cookie rule on those posts, the toast on
 * failure, and push-delivery status reports from FcmBroadcastReceiver. Volley answers on the main
 * looper, so each test waits by polling in real time while idling the looper. Results are then
 * read from what the server stored, from logs or from toasts.
 */
package com.evteren.shuttle;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CONTROL_LOCATION_UPDATES;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import appserver.AppServer;

import com.android.volley.NetworkDispatcher;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ServerJobsTest extends AppTestBase {
    static final String PUSH = "com.google.android.c2dm.intent.RECEIVE";
    AppServer server;

    @Before
    public void startServer() throws Exception {
        // Built from the same strings the app uses, so requests reach the address and paths that
        // this server listens on.
        server = new AppServer(activity.getString(R.string._url), activity.getString(R.string._api),
                activity.getString(R.string._apiW2apRealTimeSender));
    }

    @After
    public void stopServer() {
        // The port is fixed, so each test must release it before the next test binds it again.
        server.stop();
    }

    // Idles the main looper, where Volley answers, until done holds or five seconds pass.
    static void await(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the five-second limit; idling between sleeps lets the Volley
        // callbacks posted to the main looper run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean logged(String message) {
        return ShadowLog.getLogsForTag("Notification").stream().anyMatch(log -> log.msg.equals(message));
    }

    // Volley's network threads alive now.
    static long networkThreads() {
        // If the count is the same before and after a send, no new request queue was started for
        // it.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    void track() {
        grantLocation();
        // "onMove" is the page callback; the other three values reach the server as module,
        // module_entity and system_id.
        bridge.locationUpdater("onMove", "drivers", "driver", "7");
    }

    static void logIn() {
        CookieManager.getInstance().setCookie("http://127.0.0.1:18732", "session=abc");
    }

    List<JSONObject> sent() {
        // Null until the server has stored a position under this cookie.
        return server.positions.get("session=abc");
    }

    @Test
    public void postsEachFixWithTheSessionCookie() throws Exception {
        logIn();
        track();
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, CONTROL_LOCATION_UPDATES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(LocationService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        shadowOf(locationManager).simulateLocation(fix(35.7, 51.4));
        await(() -> "onMove({latitude:35.7,longitude:51.4});".equals(page()));

        JSONObject position = sent().get(0);
        assertEquals(35.7, position.getDouble("latitude"), 0);
        // Latitude is checked at the top level and longitude inside the nested "position" object.
        assertEquals(51.4, position.getJSONObject("position").getDouble("longitude"), 0);
        assertEquals("drivers driver 7", position.getString("module") + " " + position.getString("module_entity") + " " + position.getString("system_id"));
        assertTrue(position.has("speed") && position.has("currentTime"));
    }

    @Test
    public void sendsAtMostOneFixEachFourSecondsAndOnlyWithACookie() throws Exception {
        track();
        shadowOf(locationManager).simulateLocation(fix(35.7, 51.4));
        // Without a cookie, the page gets "javascript:;" instead of the callback and nothing is
        // sent.
        assertEquals("javascript:;", page());

        logIn();
        // Advances Robolectric's clock, which the location manager's minimum interval reads, so
        // the next fix is delivered.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(locationManager).simulateLocation(fix(35.71, 51.4));
        await(() -> sent() != null && sent().size() == 1);
        long threads = networkThreads();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(locationManager).simulateLocation(fix(35.72, 51.4));
        // Almost no wall-clock time has passed since the last send, so this fix is not posted.
        assertEquals("javascript:;", page());
        Thread.sleep(4000); // the bridge reads the wall clock, the location manager Robolectric's
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(locationManager).simulateLocation(fix(35.73, 51.4));
        await(() -> sent().size() == 2);
        // The second send reused the network threads of the first.
        assertEquals(threads, networkThreads());
        assertEquals(35.73, sent().get(1).getDouble("latitude"), 0);
    }

    @Test
    public void toastsWhenThePositionCannotBeSent() throws Exception {
        // Nothing is listening now, so the POST fails and the bridge is expected to show the error
        // toast.
        server.stop();
        logIn();
        track();
        shadowOf(locationManager).simulateLocation(fix(35.7, 51.4));
        await(() -> "خطای ثبت موقعیت".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportsPushDelivery() throws Exception {
        activity.sendBroadcast(new Intent(PUSH).putExtra("nId", "42").putExtra("nMd", "seen"));
        await(() -> logged("Success"));
        assertEquals("seen", server.statuses.get("42"));
    }

    @Test
    public void reportsNoPushWithoutItsExtrasOrAction() throws Exception {
        // One intent has the wrong action and one has the right action but no extras; neither may
        // report a status or log under NotifFailed.
        new FcmBroadcastReceiver().onReceive(activity, new Intent("other").putExtra("nId", "1").putExtra("nMd", "seen"));
        new FcmBroadcastReceiver().onReceive(activity, new Intent(PUSH));
        // This intent carries only nId; the test expects "Failed" under the Notification tag and
        // an empty status map.
        activity.sendBroadcast(new Intent(PUSH).putExtra("nId", "43"));
        await(() -> logged("Failed"));
        assertTrue(server.statuses.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("NotifFailed").isEmpty());
    }
}
