/*
 * Runs an IP-based place search when Wi-Fi is connected and no VPN is active, and otherwise sends
 * the client a type 6 response with result -1. It also expires the cached current place once the
 * last server response is more than 30 minutes old. One lazily created instance keeps the first
 * context it is given, and later getInstance arguments are ignored. searchByIp returns -1 before
 * Android M or when the boolean under "62" is false, and 0 otherwise, even after sending an error.
 */
package com.alnozo.placeengine.location;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.alnozo.placeengine.OnPlengiListener;
import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.PlaceTracker;
import com.alnozo.placeengine.PlengiBase;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.cloud.CloudClient;
import com.alnozo.placeengine.cloud.CloudManager;
import com.alnozo.placeengine.cloud.RequestMessage;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.status.NetworkStatus;
import com.alnozo.placeengine.utils.AlnozoLogger;

/**
 * Searches the place by the device's IP address.
 */
public final class IpPlaceSearcher {
    public static IpPlaceSearcher instance;

    public static IpPlaceSearcher getInstance(Context context) {
        if (instance == null) {
            instance = new IpPlaceSearcher(context);
        }
        return instance;
    }

    public final int searchByIp() {
        boolean wifi_connected = true;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return -1;
        }
        
        PlaceDatabase.getInstance(this.context);
        if (!PlaceDatabase.getBoolean(PlaceDatabase.appContext, "62", true))
            return -1;
        
        // On Android 7.0+ the tracked Wi-Fi state is used
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N the flag kept in NetworkStatus is used. Older versions require an
            // active network that is connected and of Wi-Fi type, and a null active network counts
            // as not connected.
            wifi_connected = NetworkStatus.wifiConnected;
        } else {
            ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            wifi_connected = (active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_WIFI);
        }
        
        PlengiResponse error_response = null;
        if (wifi_connected) {
            OnPlengiListener listener = PlengiBase.getOnPlengiListener();
            // Set before the request is built, because the VPN branch below creates its response
            // from CloudManager.appContext.
            CloudManager.appContext = this.context;
            RequestMessage.SearchPlaceReq req = new RequestMessage.SearchPlaceReq(this.context, "searchplace_ip");
            if (!NetworkStatus.isVpnActive(this.context)) {
                if (AlnozoLogger.DEBUG) {
                    new Gson().toJson(req);
                }
                new CloudClient(this.context).requestSearchPlace(req, listener);
            } else {
                // The VPN error is forwarded here directly, so error_response stays null and the
                // check below does not send a second message.
                PlengiResponse vpn_response = new PlengiResponse(CloudManager.appContext);
                vpn_response.type = 6;
                vpn_response.result = -1;
                vpn_response.errorReason = "VPN activated";
                PlaceEngineBase.forwardMessageToClient(vpn_response);
            }
        } else {
            error_response = new PlengiResponse(this.context);
            error_response.type = 6;
            error_response.result = -1;
            error_response.errorReason = "wifi is not connected";
        }
        
        if (error_response != null)
            PlaceEngineBase.forwardMessageToClient(error_response);
            
        return 0;
    }

    public IpPlaceSearcher(Context context) {
        this.context = context;
    }

    public final Context context;

    public final void expireCachedPlace() {
        PlaceDatabase.getInstance(context);
        long last_response_time_millisecond = 0L;
        try {
            // A missing key, or any exception or error while reading, leaves 0, which returns
            // early below.
            last_response_time_millisecond = PlaceDatabase.preferences.getLong("64", 0L);
        } catch (Exception | Error ignored) {
        }
        if (last_response_time_millisecond <= 0) {
            return;
        }

        // 1800000 ms is 30 minutes, measured on the elapsedRealtime clock. Example: stored
        // 1,000,000 and now 2,900,000 give 1,900,000, which exceeds the limit, so the place
        // expires.
        if (SystemClock.elapsedRealtime() - last_response_time_millisecond <= 1800000L) {
            return;
        }

        PlengiResponse.Place previous_place = PlaceEngineBase.getCurrentPlace(context);
        if (previous_place != null) {
            // A leave is reported and the values under "63" and "61" are reset only when a current
            // place exists, but the responded time is cleared either way.
            PlaceTracker.reportLeave(context, previous_place);

            PlaceDatabase.getInstance(context);
            PlaceDatabase.putInt(PlaceDatabase.appContext, "63", 0, false);
            PlaceDatabase.getInstance(context);
            PlaceDatabase.putString(PlaceDatabase.appContext, "61", null, false);
        }

        PlaceDatabase.getInstance(context);
        PlaceDatabase.setLastRespondedTime(0L);
    }
}
