package com.alnozo.placeengine.location;

import android.content.Context;

import com.alnozo.placeengine.cloud.CloudClient;
import com.alnozo.placeengine.wifi.WifiType;

import java.util.List;

/**
 * Sends the Wi-Fi candidates as a place request, or, with none, takes the location path: a location
 * request whose fix is reported and followed by a scan.
 */
public final class ScanUploadTask extends Thread {
    public final Context context;
    public final int scanType;
    public final int engineProgress;
    public final List<WifiType> wifiCandidate;
    public final String activityLog;

    public ScanUploadTask(Context context, int scanType, int engineProgress, List<WifiType> wifiCandidate, String activityLog) {
        this.context = context;
        this.scanType = scanType;
        this.engineProgress = engineProgress;
        this.wifiCandidate = wifiCandidate;
        this.activityLog = activityLog;
    }

    @Override
    public void run() {
        if (wifiCandidate != null && !wifiCandidate.isEmpty()) {
            CloudClient.requestPlace(context, wifiCandidate, true, engineProgress);
        } else {
            LocationEngine.getInstance(context);
            LocationEngine.requestLocation(scanType);
        }
    }
}
