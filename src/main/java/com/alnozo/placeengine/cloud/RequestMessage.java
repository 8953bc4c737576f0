/*
 * Builds the bodies sent to the place server. Every request extends Request, whose constructor
 * fills in the type string, the app's package name and the stored anid; subclasses add only their
 * own payload. The fixed type string of each subclass matches the path of its CloudService
 * endpoint. SearchPlaceReq is the only request whose type the caller chooses. CellInfoLog gathers
 * serving-cell values through setters and is then attached to a search.
 */
package com.alnozo.placeengine.cloud;

import android.content.Context;

import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.wifi.WifiType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Request bodies sent to the place server as JSON. Each carries its type, the app's package and
 * the anid kept from registration.
 */
public final class RequestMessage {

    public static class Request {
        public final String type;
        public final String anid;
        public final String packageName;

        public Request(final Context context, final String type) {
            this.type = type;
            this.packageName = context.getPackageName();
            // Opens the store if needed. PlaceDatabase.preferences is a static that stays null
            // until getInstance has run, so reading it without this call would throw.
            PlaceDatabase.getInstance(context);
            // Null when nothing is stored under key "1", and the request then goes out with a null
            // anid.
            this.anid = PlaceDatabase.preferences.getString("1", null);
        }

        public final String getType() {
            return type;
        }
    }

    /**
     * Unlike the other requests, its type comes from the caller. scan, cellInfo and logAction
     * start as null, null and 0 and are set after construction.
     */
    public static final class SearchPlaceReq extends Request {
        public List<WifiType> scan;
        public CellInfoLog cellInfo;
        public int logAction;

        public SearchPlaceReq(final Context context, final String type) {
            super(context, type);
        }
    }

    public static final class RegisterUserReq extends Request {
        public RegisterUserReq(final Context context) {
            super(context, "registeruser");
        }
    }

    public static final class AliveReq extends Request {
        public AliveReq(final Context context) {
            super(context, "alive");
        }
    }

    public static final class LeavePlaceReq extends Request {
        /**
         * No check is made here, so a null place is sent as null.
         */
        public final PlengiResponse.Place place;

        public LeavePlaceReq(final Context context, final PlengiResponse.Place place) {
            super(context, "leaveplace");
            this.place = place;
        }
    }

    public static final class ReportPlaceEngineStatus extends Request {
        public final String status;

        public ReportPlaceEngineStatus(final Context context, final String status) {
            super(context, "reportstatus");
            this.status = status;
        }
    }

    public static final class UpdateSdkConfigReq extends Request {
        public UpdateSdkConfigReq(final Context context) {
            super(context, "sdkconfig");
        }
    }

    /**
     * The serving cell. Network type 1: LTE, 2: WCDMA, 3: GSM, 4: CDMA, 6: NR.
     */
    public static final class CellInfoLog {
        /**
         * One of the codes listed above; 0 until setNetworkType is called.
         */
        public int networkType;
        public long cellId;
        public String mcc;
        public String mnc;
        public int pci;
        public int tac;
        public int earfcn;
        /**
         * Holds the array passed to setBand itself, not a copy of it.
         */
        public int[] band;
        public int bandwidth;
        public int rssi;
        public int txPower;
        public int timingAdvance;
        /**
         * Null until a setCqi overload runs. The int overload stores an immutable one-element
         * list, so adding to that list later throws.
         */
        public List<Integer> cqi;
        /**
         * The three measurement lists start empty and only grow through the add methods, so
         * repeated readings for one cell accumulate instead of replacing each other.
         */
        public final ArrayList<Integer> rsrp = new ArrayList<>();
        public final ArrayList<Integer> rsrq = new ArrayList<>();
        public final ArrayList<Integer> sinr = new ArrayList<>();

        public void setNetworkType(final int networkType) { this.networkType = networkType; }
        public void setCellId(final long cellId) { this.cellId = cellId; }
        public void setMcc(final String mcc) { this.mcc = mcc; }
        public void setMnc(final String mnc) { this.mnc = mnc; }
        public void setPci(final int pci) { this.pci = pci; }
        public void setTac(final int tac) { this.tac = tac; }
        public void setEarfcn(final int earfcn) { this.earfcn = earfcn; }
        public void setBand(final int[] band) { this.band = band; }
        public void setBandwidth(final int bandwidth) { this.bandwidth = bandwidth; }
        public void setRssi(final int rssi) { this.rssi = rssi; }
        public void setTxPower(final int txPower) { this.txPower = txPower; }
        public void setTimingAdvance(final int timingAdvance) { this.timingAdvance = timingAdvance; }
        public void setCqi(final int cqi) { this.cqi = Collections.singletonList(cqi); }
        public void setCqi(final List<Integer> cqi) { this.cqi = cqi; }
        public void addRsrp(final int value) { rsrp.add(value); }
        public void addRsrq(final int value) { rsrq.add(value); }
        public void addSinr(final int value) { sinr.add(value); }
    }
}
