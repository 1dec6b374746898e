/*
 * Keeps a foreground service running that asks the fused location provider for high-accuracy
 * updates every 3 seconds. onCreate first puts the service in the foreground with a notification
 * that depends on the API level. It then builds the request and callback and registers them on the
 * main looper, but only if a location permission is held. onDestroy unregisters the same callback.
 * onStartCommand asks the system to recreate the service after it is killed.
 */
package com.evteren.shuttle;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class LocationService extends Service {
    FusedLocationProviderClient locationClient;
    LocationRequest locationRequest;
    /**
     * Kept as a field so that onDestroy can pass the same instance that was registered to
     * removeLocationUpdates.
     */
    LocationCallback locationCallback;

    public static ArrayList locations = new ArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only used below API 26. The other branches build their own channel-based notifications.
        Notification notification = new Notification();
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // API 33 and above start with the location service type. API 26 to 32 use a channel
        // notification with id 2. Below API 26 the bare notification with id 1 is used.
        // startForeground runs before updates are requested so the service is in the foreground as
        // early as possible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundNotification();
            } else {
                startForeground(1, notification);
            }
        } else {
            startForegroundNotificationWithType();
        }

        locationRequest = LocationRequest.create();
        // Updates are asked for every 3000 ms and never faster. With setMaxWaitTime at 5000 ms the
        // provider may batch locations and deliver them up to 5 seconds late.
        locationRequest.setInterval(3000);
        locationRequest.setFastestInterval(3000);
        locationRequest.setMaxWaitTime(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // When locations arrive in a batch, getLastLocation returns the newest one.
                locationResult.getLastLocation();
            }
        };

        requestLocationUpdates();
    }

    private void startForegroundNotification() {
        // Uses the same channel id as startForegroundNotificationWithType. Creating a channel
        // whose id already exists does not add a second channel.
        String notificationChannelId = "Location channel id";
        NotificationChannel channel = new NotificationChannel(
                notificationChannelId, "Background Service", NotificationManager.IMPORTANCE_NONE); // Channel name shown to the end user.
        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
        Notification notification = new NotificationCompat.Builder(LocationService.this, notificationChannelId)
                .setOngoing(true)
                .setContentTitle("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0645\u0648\u0642\u0639\u06cc\u062a:")
                .setContentText("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0645\u0648\u0642\u0639\u06cc\u062a:")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        // Uses the same notification id 2 as the API 33 path, so both versions post under one id.
        startForeground(2, notification);
    }

    private void startForegroundNotificationWithType() {
        String notificationChannelId = "Location channel id";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationChannel channel = new NotificationChannel(
                    notificationChannelId, "Background Service", NotificationManager.IMPORTANCE_NONE); // Channel name shown to the end user.
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(LocationService.this, notificationChannelId)
                    .setOngoing(true)
                    .setContentTitle("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0645\u0648\u0642\u0639\u06cc\u062a:")
                    .setContentText("\u0628\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0645\u0648\u0642\u0639\u06cc\u062a:")
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .build();
            // Passing the location type requires the service to be declared with the location
            // foreground service type in the manifest. Otherwise the platform throws when this is
            // called.
            startForeground(2, notification , ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
    }

    private void requestLocationUpdates() {
        // Returns early only when neither fine nor coarse permission is granted, so coarse alone
        // is enough. If it returns early, the service stays in the foreground but receives no
        // updates.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Results are delivered on the main thread's looper, so onLocationResult runs on the main
        // thread.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the callback instance from onCreate. This call is also made when the
        // permission check skipped registration.
        locationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it kills it. On a restart,
        // onStartCommand may get a null intent, which this method ignores.
        return START_STICKY;
    }
}
