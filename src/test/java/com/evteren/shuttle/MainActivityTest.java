/*
 * Checks MainActivity's own jobs: loading the web app, how its WebView client handles links and
 * certificate errors, NFC card ids, SMS code capture and SmsReader's token rules. For the SMS
 * tests, Inbox replaces the system inbox with an in-memory table registered under the "sms"
 * authority. The content resolver queries in MainActivity and SmsReader therefore read rows that
 * the test wrote.
 */
package com.evteren.shuttle;

import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECEIVE_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.http.SslError;
import android.nfc.NfcAdapter;
import android.provider.Telephony;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    // The SMS inbox of the device: a table that answers queries as the system's provider does.
    public static class Inbox extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            // create(null) opens an in-memory database that lasts as long as this provider object.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE sms (date INTEGER, body TEXT)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The uri is ignored, so every query under the authority reads this one table; the
            // caller's sort order is applied, so the reader's newest-first order works.
            return db.query("sms", projection, selection, args, null, null, order);
        }
        void add(long date, String body) {
            ContentValues values = new ContentValues();
            values.put("date", date);
            values.put("body", body);
            db.insert("sms", null, values);
        }
        /**
         * Writes through the resolver do nothing; rows get in only through add.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    Inbox inbox(String... bodies) {
        // "sms" is the authority of Telephony.Sms.Inbox.CONTENT_URI, so inbox queries are routed
        // here.
        Inbox inbox = Robolectric.setupContentProvider(Inbox.class, "sms");
        for (int i = 0; i < bodies.length; i++) {
            // The index becomes the date, so later bodies count as newer.
            inbox.add(i, bodies[i]);
        }
        return inbox;
    }

    @Test
    public void opensTheWebAppWithTheBridge() {
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getWebViewClient() instanceof ExternalLinkWebViewClient);
        assertEquals("http://127.0.0.1:18732", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void keepsAppLinksInsideAndSendsOthersOut() {
        WebViewClient client = activity.webView.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://app.client.example/trips"));
        // A host in mixed case still stays in the WebView, so the expected host match ignores
        // case.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://Maker.Example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // evilclient.example shows that a host which only ends in the app's domain text is sent
        // out, and mailto shows that schemes other than web ones also go to an ACTION_VIEW intent.
        for (String url : new String[]{"https://news.example/a", "https://evilclient.example/", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // From here, starting an activity that nothing resolves throws, yet the client must still
        // return true for the market link, so that failure must not escape it.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "market://details?id=x"));
    }

    @Test
    public void cancelsPagesWithABadCertificate() {
        boolean[] cancelled = {false};
        // The handler records the cancel call; the SslError is null, so the client is expected to
        // cancel without reading the error.
        activity.webView.getWebViewClient().onReceivedSslError(activity.webView, new SslErrorHandler() {
            @Override public void cancel() { cancelled[0] = true; }
        }, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void handsATappedCardToThePage() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        bridge.readyMifare();
        page();
        // The URL is unchanged, so no disable script was loaded when NFC is present.
        assertEquals("http://127.0.0.1:18732", shadowOf(activity.webView).getLastLoadedUrl());
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, 0x7F}));
        assertEquals("card_reader_nfc(\"04A17F\");", page());
    }

    @Test
    public void tellsThePageWhenThereIsNoNfc() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        bridge.readyMifare();
        page();
        // With NFC absent, the page is told through loadUrl with a javascript: URL rather than
        // through evaluateJavascript, so the test reads the last loaded URL.
        assertEquals("javascript:card_reader_nfc_disable();", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void fillsTheOneTimeCodeOfTheFirstSmsThatArrives() {
        Inbox inbox = inbox("Welcome aboard");
        bridge.otpActive();
        activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        // The only message has no code, so the broadcast fills nothing and no script runs.
        assertNull(page());

        inbox.add(1, "Your code is 482913");
        bridge.otpActive();
        assertEquals("منتظر دریافت کد", ShadowToast.getTextOfLatestToast());
        // A second otpActive registers a fresh receiver, because the first one removed itself on
        // the earlier broadcast.
        assertArrayEquals(new String[]{RECEIVE_SMS, READ_SMS}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        assertEquals("$(\"#otpToken\").val(\"482913\");", page());

        // Date 9 makes this the newest message, but the broadcast changes nothing because the
        // receiver removed itself after the previous SMS.
        inbox.add(9, "code 1111");
        activity.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION));
        assertEquals("$(\"#otpToken\").val(\"482913\");", page());
        // Calling otpFill directly reads the inbox again and takes the newest token, 1111.
        bridge.otpFill();
        assertEquals("$(\"#otpToken\").val(\"1111\");", page());
    }

    @Test
    public void readsTheFirstWholeGroupOfFourToEightDigitsNewestFirst() {
        // Traced newest first: the last body gives 7788; the fourth gives 12345678, its first
        // match, not 4321; "no code" gives nothing; the second has only an 11-digit run and a
        // 3-digit run, so nothing; the first gives 5555.
        inbox("old 5555", "phone 09121234567 then 123", "no code", "code: 12345678, ref 4321", "کد ورود: 7788");
        assertEquals(java.util.List.of("7788", "12345678", "5555"), new SmsReader(activity).readTokens());
    }
}
