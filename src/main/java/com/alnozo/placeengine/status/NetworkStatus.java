package com.alnozo.placeengine.status;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.location.IpPlaceSearcher;
import com.alnozo.placeengine.location.LocationUtils;

/**
 * Engine and device state the scheduling reads: monitoring type, whether scanning may run, and the
 * network.
 */
public final class NetworkStatus {
    /**
     * Tracked by the default network callback that Plengi.init registers.
     */
    public static boolean wifiConnected = false;
    public static ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Joining Wi-Fi starts a search of the place by IP address.
     */
    public static void registerNetworkCallback(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                boolean wasConnected = wifiConnected;
                wifiConnected = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                if (wifiConnected && !wasConnected) {
                    IpPlaceSearcher.getInstance(context).searchByIp();
                }
            }

            @Override
            public void onLost(Network network) {
                wifiConnected = false;
            }
        };
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    /**
     * A stopped engine tracks Wi-Fi no more; Plengi.init registers the callback again.
     */
    public static void unregisterNetworkCallback(Context context) {
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
            wifiConnected = false;
        }
    }

    /**
     * 0 monitors places by Wi-Fi, 1 tracks them by location. Stored under "monitoring_type".
     */
    public static int getMonitoringType(Context context) {
        return PlaceDatabase.getInt(context, "monitoring_type", 0);
    }

    public static boolean isEngineRunning(Context context) {
        return PlaceEngineBase.getEngineStatus(context) != 0;
    }

    public static boolean isScanEnabled(Context context) {
        return isEngineRunning(context);
    }

    /**
     * The shadow-area and scan-callback alarms, on unless "scan_monitor" is false.
     */
    public static boolean isScanMonitorEnabled(Context context) {
        return isScanEnabled(context) && PlaceDatabase.getBoolean(context, "scan_monitor", true);
    }

    /**
     * No scan can run: the engine is stopped, location is not granted, or Wi-Fi is off with no
     * scan-always mode.
     */
    public static boolean isScanRestricted(Context context) {
        if (!isScanEnabled(context) || !LocationUtils.hasLocationPermission(context)) {
            return true;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager == null || (!wifiManager.isWifiEnabled() && !wifiManager.isScanAlwaysAvailable());
    }

    public static boolean shouldStopLocationUpdates(Context context) {
        return !isEngineRunning(context);
    }

    /**
     * Location may be used from the background (granted before Android 10).
     */
    public static boolean canRunInBackground(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || context.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isVpnActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    /**
     * From Android 12 a PendingIntent must state its mutability. Mutable, so that Play services
     * and the alarm can attach their results.
     */
    public static int getPendingIntentFlags(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_MUTABLE : flags;
    }
}
