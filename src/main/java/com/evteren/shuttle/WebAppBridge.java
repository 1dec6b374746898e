/*
 * A JavaScript bridge for the WebView page. The page calls the annotated methods, and every answer
 * goes back as a script string through postJavascript, which runs it on the WebView's thread.
 * locationUpdater stores the module, entity, system id and callback name. It then either answers
 * once with a GPS position or registers this object for continuous GPS updates. onLocationChanged
 * then POSTs each position to the server, at most once every 4 seconds, with MainActivity's
 * cookie, and calls the page callback on success. The context is cast to Activity and
 * MainActivity, so the bridge must be built with MainActivity as its context.
 */
package com.evteren.shuttle;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object is also the LocationListener that receives continuous updates registered in
 * locationUpdater.
 */
class WebAppBridge implements LocationListener {
    Context context;
    WebView webView;
    Activity activity;
    NfcAdapter nfcAdapter;
    /**
     * These four fields hold the latest fix. The request callbacks read them when they fire, so
     * the values may be newer than the ones sent.
     */
    Location lastLocation;
    double latitude;
    double longitude;
    double speed;


    boolean gpsEnabled = false;
    boolean networkEnabled = false;
    /**
     * These defaults are sent until locationUpdater replaces them with the page's values.
     */
    public String module = "users";
    public String moduleEntity = "user";
    public String systemId = "0";
    boolean locationReady = false;


    protected LocationManager locationManager;
    /**
     * This is the name of the page function that receives positions. It is spliced into the script
     * text as given.
     */
    String callbackName;

    /**
     * This stays 0 until the first upload, which makes the first fix always send.
     */
    private long lastSendTime;
    // One queue, and its dispatcher threads, for every position sent
    private static RequestQueue mRequestQueue;

    // constructor
    WebAppBridge(Context context, WebView postWebView, Activity activity) {
        this.context = context;
        this.webView = postWebView;
        this.activity = activity;
    }

    @JavascriptInterface
    public void appInfo(){
        // The result is a query-style string built from string resources. It is placed inside a
        // double-quoted JavaScript string below.
        String appInfoData = "nativeVersion="+context.getString(R.string._version)+"&nativeCode="+context.getString(R.string._code)+"&source="+context.getString(R.string._source)+"&test="+context.getString(R.string._test)+"&osVersion=Android-"+getOsVersion()+"&title="+context.getString(R.string._title);
        // The script sets the value of the page's #appInfoData element through `$`.
        String js = "$(\"#appInfoData\").val(\""+appInfoData+"\");";
        postJavascript(webView, js);
    }

    public String getOsVersion(){

        // For example, SDK 33 with release "13" gives "33 (13)".
        return Build.VERSION.SDK_INT+" ("+ Build.VERSION.RELEASE+")";
    }


    @JavascriptInterface
    public void locationUpdater(String loc, String cModule, String cModuleEntity, String cSysid){
        // These values persist and go into the body of every later upload in onLocationChanged.
        this.module = cModule;
        this.moduleEntity = cModuleEntity;
        this.systemId = cSysid;

        this.callbackName = loc;

        // The name "getLocationBack" selects a one-shot answer. Any other name starts continuous
        // tracking that reports to that name.
        if(loc.equals("getLocationBack")) {
            Toast.makeText(context, "دریافت موقعیت", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "دریافت تغییر موقعیت", Toast.LENGTH_SHORT).show();
        }
        try {
            String[] permissions;
            if(loc.equals("getLocationBack")){
                permissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // From Android 11 a request that adds background location to the others is ignored whole
                permissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CONTROL_LOCATION_UPDATES};
            } else {
                permissions = new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CONTROL_LOCATION_UPDATES, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            }
            // The request is asynchronous and the code continues at once with the current grant
            // state, so on a first call the check below may still see no permission and return.
            // The request code is 0.
            ActivityCompat.requestPermissions((Activity) this.context,
                    permissions,
                    0);

            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // Getting GPS status
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d("isGPSEnabled", String.valueOf(gpsEnabled));


            // When neither flag is set, nothing is registered and the page gets no callback.
            if (networkEnabled || gpsEnabled) {
                Log.d("locccccccccccccccccc", String.valueOf(2));
                locationReady = true;

                if (gpsEnabled) {
                    Log.d("locccccccccccccccccc", String.valueOf(3));
                    // The method returns silently only when both fine and coarse permissions are
                    // missing.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        Log.d("locccccccccccccccccc", String.valueOf(4));
                        return;
                    }
                    Log.d("locccccccccccccccccc", String.valueOf(5));
                    if(loc.equals("getLocationBack")){
                        Log.d("locccccccccccccccccc", String.valueOf(6));
                        // In one-shot mode a cached GPS fix is answered immediately. Otherwise a
                        // listener is registered with 0 ms and 0 m limits so the very first fix
                        // arrives.
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                        if (lastLocation != null) {
                            Log.d("locccccccccccccccccc", String.valueOf(7));
                            Log.d("getLocationBack", String.valueOf(gpsEnabled));
                            // For example, this produces
                            // "getLocationBack({latitude:35.7,longitude:51.4});".
                            postJavascript(webView, loc +"({latitude:"+lastLocation.getLatitude()+",longitude:"+lastLocation.getLongitude()+"});");
                        } else {
                            Log.d("locccccccccccccccccc", String.valueOf(8));
                                    locationManager.requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER,
                                            0,
                                            0,
                                            new LocationListener() {
                                                @Override
                                                public void onLocationChanged(Location location) {

                                                    postJavascript(webView, loc + "({latitude:" + location.getLatitude() + ",longitude:" + location.getLongitude() + "});");
                                                    // The listener removes itself, so it answers only
                                                    // once.
                                                    locationManager.removeUpdates(this);
                                                }
                                            });
                        }
                    } else {
                        Log.d("getLocationNotBack", String.valueOf(gpsEnabled));
                        // Updates come to this object's onLocationChanged at most every 2000 ms
                        // and only after 10 m of movement.
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                2000,
                                10,
                                this);

                        // The cast requires the context to be MainActivity. A failed cast is
                        // caught by the catch below.
                        MainActivity mainActivity = (MainActivity) context;
                        mainActivity.startLocationService();

                        if (locationManager != null) {
                            // The cached fix seeds the fields so they are not zero before the
                            // first update. Nothing is sent here.
                            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (lastLocation != null) {
                                latitude = lastLocation.getLatitude();
                                longitude = lastLocation.getLongitude();
                                speed = lastLocation.getSpeed();
                            }
                        }
                    }

                }
            } else {
                Log.d("locccccccccccccccccc", String.valueOf(1));
            }

        } catch (Exception e)
        {
            // Any failure, such as a failed cast or a denied provider, is only printed, and the
            // page gets no callback.
            e.printStackTrace();
        }
    }
    /**
     * If the last send was at 10000 ms, then at 14000 the elapsed 4000 is not greater than 4000,
     * so this is false. At 14001 it is true.
     */
    public boolean isSendIntervalElapsed() {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - lastSendTime;

        // Check if more than 4 seconds have elapsed since the last send time
        return elapsedTime > 4000;
    }


    @Override
    public void onLocationChanged(Location location) {
        // The fields update on every fix, even throttled ones, so the next upload carries the
        // latest position.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            speed = location.getSpeed();

            MainActivity mainActivity = (MainActivity) context;
            final String cookie2 = mainActivity.getCookie2();
            // With an empty cookie, nothing is uploaded.
            if (!cookie2.equals("")) {
                try {
                    Log.d("lastSendTime", String.valueOf(lastSendTime));
                    // Fixes inside the 4-second window are dropped, not queued. The send time is
                    // set before the request, so a failed request still counts against the window.
                    if (lastSendTime == 0 || isSendIntervalElapsed()) {
                        // Check if more than 4 seconds have elapsed since the last send time
                        Log.d("lastSendTimeYES", String.valueOf(lastSendTime));

                        // Update the last send time
                        lastSendTime = System.currentTimeMillis();

                        String urlBase = this.context.getString(R.string._schema) + this.context.getString(R.string._url) + '/' + this.context.getString(R.string._api);
                        // The static queue is created once, from the first bridge's activity, and
                        // shared by every instance afterward.
                        if (mRequestQueue == null) {
                            mRequestQueue = Volley.newRequestQueue(this.activity);
                        }
                        String myUrl = urlBase + this.context.getString(R.string._apiW2apRealTimeSender);
                        long currentValue = Calendar.getInstance().getTimeInMillis();

                        // The body holds the position twice: as a nested "position" object and as
                        // top-level latitude and longitude.
                        JSONObject js = new JSONObject();
                        JSONObject jsObjectPosition = new JSONObject();

                        jsObjectPosition.put("latitude", this.latitude);
                        jsObjectPosition.put("longitude", this.longitude);
                        js.put("position", jsObjectPosition);

                        js.put("latitude", this.latitude);
                        js.put("longitude", this.longitude);
                        js.put("module", this.module);
                        js.put("module_entity", this.moduleEntity);
                        js.put("system_id", this.systemId);
                        js.put("watch", true);
                        js.put("speed", this.speed);
                        js.put("currentTime", currentValue);

                        // This local copy fixes the callback for this request, so a later
                        // locationUpdater call cannot change whom the response reports to.
                        final String callbackName = this.callbackName;
                        StringRequest jr = new StringRequest(Request.Method.POST, myUrl, new Response.Listener<String>() {
                            @Override
                            public void onResponse(String r) {
                                try {
                                    final JSONObject result = new JSONObject(r);
                                    // A missing "success" key throws JSONException, which is
                                    // printed. The callback sends the fields as they are when the
                                    // response arrives.
                                    if(result.getString("success").equals("true"))
                                        postJavascript(webView, callbackName +"({latitude:"+latitude+",longitude:"+longitude+"});");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Any network or HTTP error only shows a short toast. The page is
                                // not told.
                                Toast.makeText(context, "خطای ثبت موقعیت", Toast.LENGTH_SHORT).show();
                            }
                        })
                        {
                            @Override
                            public String getBodyContentType() {
                                return "application/json; charset=utf-8";
                            }

                            @Override
                            public Map<String, String> getHeaders() {
                                // These headers carry the session cookie captured when this fix
                                // was handled.
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("Content-Type", "application/json");
                                params.put("Cookie", cookie2);
                                return params;
                            }

                            @Override
                            public byte[] getBody() {
                                return js.toString().getBytes();
                            }
                        };

                        mRequestQueue.add(jr);

                    }
                    else {
                        Log.d("lastSendTimeNOT", String.valueOf(lastSendTime)+"&"+isSendIntervalElapsed());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // This no-op script is posted after every call, including null or throttled fixes.
        String script = "javascript:;";

        postJavascript(webView, script);

    }

    /**
     * Provider changes are ignored. gpsEnabled is read only when locationUpdater or
     * permissionRequestCheck runs.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }


    @JavascriptInterface
    public void permissionRequest(String loc){
        Toast.makeText(context, "دریافت موقعیت GPS", Toast.LENGTH_SHORT).show();
        // The permission request is asynchronous. The settings check runs right after it, whatever
        // the user answers.
        ActivityCompat.requestPermissions((Activity) this.context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        checkLocationSettings(context);
    }
    /**
     * This checks whether the device settings satisfy a high-accuracy request with a 10 s interval
     * and a 5 s fastest interval. Only RESOLUTION_REQUIRED acts: it shows the system dialog, and
     * the dialog's result returns to the activity with request code 1. Success and every other
     * status do nothing.
     */
    private void checkLocationSettings(Context context) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();

        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        locationRequest.setInterval(10000); // 10 seconds, in milliseconds
        locationRequest.setFastestInterval(5000);  // 5 seconds, in milliseconds

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // With setAlwaysShow, the dialog appears without a "never" option.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                // The client is disconnected as soon as the result arrives, so each call uses its
                // own short-lived client.
                googleApiClient.disconnect();
                final Status status = locationSettingsResult.getStatus();

                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied.
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(activity, 1);
                        } catch (IntentSender.SendIntentException e) {
                            // Ignore the error.
                        }
                        break;
                }
            }
        });
    }


    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
    }


    /**
     * The real answer is asynchronous: the page function loc is called with (permitted,
     * gpsEnabled, reason). The returned string is only loc echoed back. The outcomes are: (false,
     * gps, 'noPermission'); (true, gps) for a cached fix; (true, true, 'loc enabled') one second
     * after a fresh fix; (false, gps) if the provider is disabled; and (false, gps,
     * 'locationManagerFailed').
     */
    @JavascriptInterface public String permissionRequestCheck(final String loc) {

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Getting GPS status
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);


        // Here a missing fine or coarse permission alone counts as no permission, unlike the check
        // in locationUpdater.
        if (ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this.context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            postJavascript(webView, ""+loc +"(false,"+gpsEnabled+",'noPermission');");
        } else {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {

                if (lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) == null) {
                            // Having no cached fix means the method waits for a live fix, checked
                            // every 1000 ms with no distance limit.
                            lm.requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    1000,
                                    0,
                                    new LocationListener() {
                                        @Override
                                        public void onLocationChanged(Location location) {
                                            // The success reply is delayed by 1000 ms, and the
                                            // listener is removed right away, so it replies at
                                            // most once.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    postJavascript(webView, ""+loc +"(true,true,'loc enabled');");
                                                }
                                            }, 1000);

                                            lm.removeUpdates(this);
                                        }

                                        @Override
                                        public void onStatusChanged(String provider, int status, Bundle extras) {
                                            // gpsEnabled is read when this fires, not when the
                                            // listener was registered.
                                            postJavascript(webView, ""+loc +"(false,"+gpsEnabled+",'وضعیت لوکیشن');");

                                        }

                                        @Override
                                        public void onProviderEnabled(String provider) {
                                        }

                                        @Override
                                        public void onProviderDisabled(String provider) {
                                            postJavascript(webView, ""+loc +"(false,"+gpsEnabled+");");

                                        }
                                    });
                } else {
                    postJavascript(webView, ""+loc +"(true,"+gpsEnabled+");");

                }
            } else {
                postJavascript(webView, ""+loc +"(false,"+gpsEnabled+",'locationManagerFailed');");

            }

        }

        return loc;
    }


    /**
     * The page is told card_reader_nfc_disable() when there is no NFC adapter or any step throws.
     * Otherwise foreground dispatch sends every tag, because the filters and tech lists are null,
     * to MainActivity as a new intent. SINGLE_TOP makes it reuse the running instance.
     */
    @JavascriptInterface public void readyMifare() {

        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
            if (nfcAdapter == null) {
                this.webView.post(new Runnable() {
                    public void run() {
                        webView.loadUrl("javascript:card_reader_nfc_disable();");
                    }
                });
                return;
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // FLAG_MUTABLE lets the system add the tag extras to the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        } catch (Exception e) {
            this.webView.post(new Runnable() {
                public void run() {
                    webView.loadUrl("javascript:card_reader_nfc_disable();");
                }
            });
        }
    }
    @JavascriptInterface public void otpActive()
    {

        Toast.makeText(context, "منتظر دریافت کد", Toast.LENGTH_SHORT).show();
        ((MainActivity) context).registerSmsReceiver();
    }
    @JavascriptInterface public void otpFill()
    {
        // Only the first token read is used. With an empty list, the page is left unchanged.
        SmsReader smsReader = new SmsReader(context);
        ArrayList<String> tokens = smsReader.readTokens();
        if (tokens.isEmpty()) {
            return;
        }

        // Quote the token so message text cannot break out of the script
        String js = "$(\"#otpToken\").val("+JSONObject.quote(tokens.get(0))+");";

          postJavascript(webView, js);

    }
    /**
     * The page sends URL-encoded text, which is decoded as UTF-8, so "a%20b+c" becomes "a b c".
     * Any exception, such as a malformed escape, silently cancels the share. The shared text is
     * the message, a blank line, the link and another blank line.
     */
    @JavascriptInterface public void sharelink(String mSubject,String mMessage,String mLink) {
        try {
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
            sendIntent.setType("text/plain");

            mSubject= java.net.URLDecoder.decode(mSubject, "UTF-8");
            mMessage=java.net.URLDecoder.decode(mMessage, "UTF-8");
            mLink=java.net.URLDecoder.decode(mLink, "UTF-8");

            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mSubject);
            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessage+"\n\n"+mLink+"\n\n");
            this.context.startActivity(Intent.createChooser(sendIntent, "اشتراک گذاری"));
        }
        catch (Exception e){

        }
    }


    /**
     * All script sent to the page goes through here. Posting moves evaluateJavascript onto the
     * WebView's thread, because bridge methods are called on another thread. The script's result
     * is discarded.
     */
    public void postJavascript(final WebView webView, final String js) {
        webView.post(() -> runJavascript( webView, js));
    }

    private static void runJavascript(WebView webView, String js) {
        webView.evaluateJavascript(js, null);
    }
}
