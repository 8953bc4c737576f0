/*
 * Grades a raw Wi-Fi scan into a WifiBucket. It drops weak access points, sums the strength of the
 * strongest five, and sets the state from the count of access points and from how fresh they are.
 * An empty scan opens a shadow-area period in the store and schedules its follow-up request.
 * getStoredScan reads back the list saved under "wifiscans".
 */
package com.alnozo.placeengine.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.SystemClock;

import com.alnozo.placeengine.WifiBucket;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.utils.AlarmScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WifiScanManager {

    /**
     * Keeps access points above -91 dBm. An empty scan (state 4) starts a shadow-area period, fewer
     * than 3 access points ask for a retry (state 3), and a scan with no result from the last 2
     * minutes is stale (state 0).
     */
    public static WifiBucket analyzeScan(Context context, List<ScanResult> scanResults) {
        WifiBucket bucket = new WifiBucket();
        // ScanResult.timestamp is in microseconds since boot, so the elapsedRealtime milliseconds
        // are scaled to match.
        long nowMicros = SystemClock.elapsedRealtime() * 1000L;
        boolean fresh = false;
        List<Integer> levels = new ArrayList<>();
        for (ScanResult result : scanResults) {
            if (result.BSSID == null || result.level <= -91) {
                continue;
            }
            bucket.wifiList.add(new WifiType(result.BSSID, result.SSID, result.level, result.frequency));
            levels.add(result.level);
            // A single access point seen within the last 120,000,000 µs (2 minutes) marks the
            // whole scan fresh.
            fresh |= nowMicros - result.timestamp < 120000000L;
        }
        bucket.scanCount = bucket.wifiList.size();
        Collections.sort(levels, Collections.reverseOrder());
        for (int i = 0; i < levels.size() && i < 5; i++) {
            // Each level is offset by 91, so it counts as dB above the cutoff. Example: levels
            // -50, -60 and -70 add 41 + 31 + 21 = 93.
            bucket.levelSum += levels.get(i) + 91;
        }

        if (bucket.scanCount == 0) {
            bucket.state = 4;
            PlaceDatabase.getInstance(context);
            // Only the first empty scan of a period records the start time and schedules the
            // request. Later empty scans see a non-zero start and do nothing until
            // setWifiAvailable resets it to 0.
            if (PlaceDatabase.preferences.getLong("72", 0) == 0) {
                PlaceDatabase.setShadowAreaTime(SystemClock.elapsedRealtime());
                AlarmScheduler.scheduleWifiShadowAreaRequest(context);
            }
        } else if (bucket.scanCount < 3) {
            bucket.state = 3;
        } else {
            bucket.state = fresh ? 1 : 0;
        }
        return bucket;
    }

    /**
     * The last scan stored while moving.
     */
    public static List<WifiType> getStoredScan(Context context) {
        PlaceDatabase.getInstance(context);
        return PlaceDatabase.getScanList("wifiscans");
    }
}
