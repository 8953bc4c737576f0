/*
 * Describes the server's replies as plain classes filled by JSON field names. Response holds the
 * status, type and failure reason that every reply shares, ConfigRes adds an optional Config, and
 * the search reply adds the place hierarchy, nearby places, geofence and public IP. No field has a
 * default, so anything absent from the JSON stays null.
 */
package com.alnozo.placeengine.cloud;

import com.alnozo.placeengine.PlengiResponse;

import java.util.ArrayList;

/**
 * Reply bodies from the place server, read from JSON. A status of "fail" comes with a reason.
 */
public final class ResponseMessage {

    public static class Response {
        public String status;
        public String type;
        public String reason;

        public final String getStatus() { return status; }
        public final String getType() { return type; }
        public final String getReason() { return reason; }
    }

    /**
     * Settings the server hands the engine. A missing value leaves the engine's setting as it is.
     */
    public static final class Config {
        /**
         * Boxed types, so a value missing from the reply stays null instead of turning into 0 or
         * false.
         */
        public Integer scanPeriod;
        public Integer scanPeriodStay;
        public Integer scanPeriodTracking;
        public Boolean ipSearch;
    }

    /**
     * Base of the search, status report and SDK config replies, so each of them may carry a
     * Config.
     */
    public static class ConfigRes extends Response {
        public Config config;

        public final Config getConfig() { return config; }
    }

    public static final class SearchPlaceRes extends ConfigRes {
        public PlengiResponse.Place place;
        public PlengiResponse.Area area;
        public PlengiResponse.District district;
        public PlengiResponse.Complex complex;
        /**
         * Null, not empty, when the reply has no nearby list.
         */
        public ArrayList<PlengiResponse.Place> nearbys;
        public GeoFence geoFence;
        /**
         * The device's public address as the server saw it; null when the reply omits it.
         */
        public String publicIp;

        public PlengiResponse.Place getPlace() { return place; }
        public PlengiResponse.Area getArea() { return area; }
        public PlengiResponse.District getDistrict() { return district; }
        public PlengiResponse.Complex getComplex() { return complex; }
        public ArrayList<PlengiResponse.Place> getNearbys() { return nearbys; }
        public GeoFence getGeoFence() { return geoFence; }
        public String getPublicIp() { return publicIp; }
    }

    public static final class RegisterUserRes extends Response {
        public String anid;

        public String getAnid() { return anid; }
    }

    public static final class AliveRes extends Response {
    }

    public static final class LeavePlaceRes extends Response {
    }

    public static final class ReportPlaceEngState extends ConfigRes {
    }

    public static final class ConfigSdkEventRes extends ConfigRes {
    }

    public static final class GeoFence {
        public ArrayList<Fence> fences;

        public ArrayList<Fence> getFences() { return fences; }
    }

    public static final class Fence {
        public String name;

        public String getName() { return name; }
    }
}
