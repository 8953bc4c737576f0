/*
 * Holds one access point in a form that can travel as a Serializable intent extra and as Gson
 * JSON. Entries with the same BSSID are equal even when their SSID, level or frequency differ.
 */
package com.alnozo.placeengine.wifi;

import java.io.Serializable;

/**
 * One access point of a scan. Two entries are equal when their BSSIDs are.
 */
public final class WifiType implements Serializable {
    public String BSSID;
    public String SSID;
    public int level;
    public int frequency;

    public WifiType() {
    }

    public WifiType(String BSSID, String SSID, int level, int frequency) {
        this.BSSID = BSSID;
        this.SSID = SSID;
        this.level = level;
        this.frequency = frequency;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WifiType && BSSID != null && BSSID.equals(((WifiType) o).BSSID);
    }

    @Override
    public int hashCode() {
        // Consistent with equals. A null BSSID hashes to 0, and such an entry equals nothing, not
        // even itself.
        return BSSID == null ? 0 : BSSID.hashCode();
    }
}
