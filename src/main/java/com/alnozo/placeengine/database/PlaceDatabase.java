/*
 * Wraps one SharedPreferences file behind static helpers. getInstance opens it once and keeps the
 * application context, the preferences and a single shared editor in statics; every put goes
 * through that editor and then through save. Structured values are stored as Gson JSON strings.
 * The JSON readers return null or an empty list for an absent key. savePlace rewrites the places
 * array as a whole, and findNearbyPlace walks it in memory.
 */
package com.alnozo.placeengine.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.wifi.WifiType;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine's store: the SharedPreferences file "lhtibaq5ot47p0xrinly", with settings and counters
 * under their keys and places, scan lists and the current place and fix as JSON.
 */
public final class PlaceDatabase {
    public static PlaceDatabase instance;
    public static Context appContext;
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;
    public static final Gson gson = new Gson();

    /**
     * Synchronized so that two threads cannot both see instance as null and build two instances.
     * Once the store is open, the context argument is ignored.
     */
    public static synchronized PlaceDatabase getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the static field does not
            // hold a short-lived component. The caller's context is the fallback if
            // getApplicationContext gives null.
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
            preferences = appContext.getSharedPreferences("lhtibaq5ot47p0xrinly", Context.MODE_PRIVATE);
            // One editor serves every write, so edits pending from different callers are all
            // flushed by the next save.
            editor = preferences.edit();
            instance = new PlaceDatabase();
        }
        return instance;
    }

    /**
     * The context may be null once the store is open.
     */
    public static SharedPreferences prefs(Context context) {
        // Opens the store only when it is not open yet. After that the context is never used,
        // which is why the setters below pass null.
        if (preferences == null) {
            getInstance(context);
        }
        return preferences;
    }

    /**
     * commit writes synchronously and returns after the write; apply writes in the background.
     * Either one flushes every edit pending in the shared editor, not just the caller's.
     */
    public static void save(boolean commit) {
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putInt(Context context, String key, int value, boolean commit) {
        prefs(context);
        editor.putInt(key, value);
        save(commit);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context);
        editor.putLong(key, value);
        // Longs are always committed synchronously.
        save(true);
    }

    /**
     * A null value removes the key.
     */
    public static void putString(Context context, String key, String value, boolean commit) {
        prefs(context);
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        save(commit);
    }

    /**
     * Reads preferences directly, so the store must already be open. An absent key gives null, and
     * so does a stored JSON null.
     */
    public static <T> T fromJson(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.fromJson(json, type);
    }

    public static PlengiResponse.Place getCurrentPlace() {
        return fromJson("61", PlengiResponse.Place.class);
    }

    public static PlengiResponse.Place getFootprint() {
        return fromJson("footprint_place", PlengiResponse.Place.class);
    }

    public static PlengiResponse.Location getCurrentLocation() {
        return fromJson("139", PlengiResponse.Location.class);
    }

    public static void setCurrentLocation(PlengiResponse.Location location) {
        // A null location is serialized by Gson as the text "null". The key is therefore kept, not
        // removed, and getCurrentLocation reads it back as null.
        putString(null, "139", gson.toJson(location), true);
    }

    /**
     * Start of a period without usable Wi-Fi (elapsedRealtime), 0 when there is none.
     */
    public static void setShadowAreaTime(long time) {
        putLong(null, "72", time);
    }

    /**
     * Wi-Fi is usable again, which ends the shadow-area period.
     */
    public static void setWifiAvailable() {
        setShadowAreaTime(0);
    }

    public static void setLastRespondedTime(long time) {
        putLong(null, "64", time);
    }

    /**
     * Never null; an unknown key gives an empty list.
     */
    public static ArrayList<WifiType> getScanList(String key) {
        String json = preferences.getString(key, null);
        // The TypeToken keeps the element type at runtime, so Gson builds WifiType objects instead
        // of generic maps.
        ArrayList<WifiType> list = json == null ? null : gson.fromJson(json, new TypeToken<ArrayList<WifiType>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * A null list removes the key.
     */
    public static void saveScanList(String key, List<WifiType> list) {
        // Serialized when called and committed synchronously, so later changes to the list are not
        // stored.
        putString(null, key, list == null ? null : gson.toJson(list), true);
    }

    public ArrayList<WifiType> loadWifiList(String key) {
        return getScanList(key);
    }

    public void saveWifiList(String key, List<WifiType> list) {
        saveScanList(key, list);
    }

    public static ArrayList<PlengiResponse.Place> loadPlaces() {
        String json = preferences.getString("places", null);
        ArrayList<PlengiResponse.Place> places = json == null ? null : gson.fromJson(json, new TypeToken<ArrayList<PlengiResponse.Place>>() {}.getType());
        return places == null ? new ArrayList<>() : places;
    }

    /**
     * Saved places are kept once per loplatid, the latest last.
     */
    public static void savePlace(PlengiResponse.Place place) {
        // Example: stored loplatids [5, 7, 5] and a new place with id 5 end as [7, new]. The
        // backward loop removes index 2 and then index 0 without skipping any entry, and the new
        // place is appended last.
        ArrayList<PlengiResponse.Place> places = loadPlaces();
        for (int i = places.size() - 1; i >= 0; i--) {
            if (places.get(i).loplatid == place.loplatid) {
                places.remove(i);
            }
        }
        places.add(place);
        putString(null, "places", gson.toJson(places), true);
    }

    public PlengiResponse.Place getLastPlace() {
        ArrayList<PlengiResponse.Place> places = loadPlaces();
        // The last element is the most recently saved place, because savePlace appends after
        // removing older copies.
        return places.isEmpty() ? null : places.get(places.size() - 1);
    }

    /**
     * The nearest saved place within 100 m, or null.
     */
    public PlengiResponse.Place findNearbyPlace(double lat, double lng, float accuracy, float threshold) {
        PlengiResponse.Place nearest = null;
        // Starts the bound at 100 m, so only places that close can win, and each nearer place
        // tightens it. Example: places at 80 m and then 40 m; 80 replaces 100, 40 replaces 80, and
        // the 40 m place is returned.
        float best = 100f;
        float[] distance = new float[1];
        for (PlengiResponse.Place place : loadPlaces()) {
            // Writes the distance in metres into distance[0]; the same one-element array is reused
            // for every place.
            android.location.Location.distanceBetween(lat, lng, place.lat, place.lng, distance);
            if (distance[0] <= best) {
                best = distance[0];
                nearest = place;
            }
        }
        return nearest;
    }

    /**
     * Forgets the saved places.
     */
    public void clearCache() {
        // A null value removes the "places" key, after which loadPlaces returns an empty list.
        putString(null, "places", null, true);
    }
}
