package com.alnozo.placeengine;

import android.content.Context;

import com.alnozo.placeengine.cloud.ResponseMessage;
import com.alnozo.placeengine.database.PlaceDatabase;

import java.util.ArrayList;

/**
 * What the engine hands to the app. type: 1 to 3 place results (by monitoring type), 5 a location
 * update, 6 an IP place search. result: 0 success, negative on failure with errorReason.
 * placeEvent: 1 enter, 2 leave, 3 nearby.
 */
public final class PlengiResponse {
    public int type;
    public int result;
    public int placeEvent;
    public String errorReason;
    public String publicIp;
    public Place place;
    public Area area;
    public District district;
    public Complex complex;
    public ArrayList<Place> nearbys;
    public ResponseMessage.GeoFence geoFence;
    public Location location;

    public PlengiResponse() {
    }

    /**
     * Carries the last stored fix, which the place handlers hand on to location tracking.
     */
    public PlengiResponse(Context context) {
        PlaceDatabase.getInstance(context);
        location = PlaceDatabase.getCurrentLocation();
    }

    public static class Place {
        public long loplatid;
        public String name;
        public String tags;
        public String client_code;
        public String category;
        public int floor;
        public double lat;
        public double lng;
        public float accuracy;
        public float threshold;
        /**
         * elapsedRealtime in ms from which the user has been at the place.
         */
        public long duration_time;

        /**
         * A place with no id, for "somewhere not known".
         */
        public static Place makeUnknownPlace() {
            Place place = new Place();
            place.name = "unknown";
            return place;
        }

        /**
         * Keeps where and since when the given place was, without saying which place it was.
         */
        public static Place makeUnknownPlace(Place from) {
            Place place = makeUnknownPlace();
            place.lat = from.lat;
            place.lng = from.lng;
            place.accuracy = from.accuracy;
            place.threshold = from.threshold;
            place.duration_time = from.duration_time;
            return place;
        }

        /**
         * The user is in the place when the match accuracy passes its threshold, and only near it otherwise.
         */
        public boolean isEnter() {
            return accuracy > threshold;
        }

        public boolean isNearby() {
            return !isEnter();
        }

        public long getLoplatid() { return loplatid; }
        public String getClient_code() { return client_code; }
        public double getLat() { return lat; }
        public void setLat(double lat) { this.lat = lat; }
        public double getLng() { return lng; }
        public void setLng(double lng) { this.lng = lng; }
        public float getAccuracy() { return accuracy; }
        public void setAccuracy(float accuracy) { this.accuracy = accuracy; }
        public float getThreshold() { return threshold; }
        public void setThreshold(float threshold) { this.threshold = threshold; }
        public long getDuration_time() { return duration_time; }
        public void setDuration_time(long duration_time) { this.duration_time = duration_time; }
        public void setTags(String tags) { this.tags = tags; }
    }

    public static class Area {
        public int id;
        public String name;
        public String tag;
        public double lat;
        public double lng;
    }

    public static class District {
        public String lv1_name;
        public String lv2_name;
        public String lv3_name;
    }

    public static class Complex {
        public int id;
        public String name;
        public String branch_name;
        public String category;
    }

    /**
     * A fix as the engine stores it (JSON under "139") and reports it.
     */
    public static class Location {
        public double lat;
        public double lng;
        public double alt;
        public float accuracy;
        public long time;
        public String provider;

        public Location() {
        }

        public Location(android.location.Location location) {
            lat = location.getLatitude();
            lng = location.getLongitude();
            alt = location.getAltitude();
            accuracy = location.getAccuracy();
            time = location.getTime();
            provider = location.getProvider();
        }

        public double getLat() { return lat; }
        public double getLng() { return lng; }
        public double getAlt() { return alt; }
        public long getTime() { return time; }
    }
}
