package com.alnozo.placeengine;

import com.alnozo.placeengine.wifi.WifiType;

import java.util.ArrayList;
import java.util.List;

/**
 * One analysed Wi-Fi scan. state: 0 stale (cached results), 1 usable, 2 marked unusable, 3 too few
 * access points (retried), 4 empty (dropped), 5 processed.
 */
public final class WifiBucket {
    public int state;
    public List<WifiType> wifiList = new ArrayList<>();
    /**
     * Sum of the five strongest levels shifted by 91 (-61 counts 30).
     */
    public float levelSum;
    /**
     * Number of access points kept.
     */
    public int scanCount;

    public boolean isValid() {
        return state == 1;
    }
}
