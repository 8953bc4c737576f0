/*
 * Turns a place-search reply or a failed request into a PlengiResponse for the client, updating
 * tracking state on the way. applyPlaceResult sets the response type, then branches on whether a
 * place came back, whether tracking is restricted, and the monitoring type. Under monitoring type
 * 0 it works a mode kept by ModeManager and a client code saved under "46". Under type 1 it
 * reports leaves and passes locations to PlaceLocationTracker. handleSearchError and
 * handleRequestFailure build error responses and reuse the no-place steps. Every path forwards the
 * response through PlaceEngineBase, except a rejected client counted ten times or fewer.
 */
package com.alnozo.placeengine.cloud;

import android.content.Context;
import android.os.SystemClock;

import com.alnozo.placeengine.ModeManager;
import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.PlaceLocationTracker;
import com.alnozo.placeengine.PlaceTracker;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.status.NetworkStatus;
import com.alnozo.placeengine.wifi.WifiType;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Response;

public final class PlaceResultHandler {

    public static void applyPlaceResult(Context context, PlengiResponse response) {
        PlengiResponse.Place newPlace = response.place;
        int type = NetworkStatus.getMonitoringType(context);
        // Monitoring type 0 maps to 2, 1 maps to 3, and any other value maps to 1. The local type
        // keeps the raw monitoring value for the branches further down.
        if (type == 0) response.type = 2;
        else if (type == 1) response.type = 3;
        else response.type = 1;
        // A public IP overrides the mapping above, so such a reply reports type 6 whatever the
        // monitoring type is.
        if (response.publicIp != null)
            response.type = 6;

        // With no place, this runs the same steps that handleRequestFailure runs for searchplace
        // tags other than "searchplace" and "searchplace_gps", and then forwards the response
        // unchanged.
        if (newPlace == null) {
            // Both checks are always evaluated
            boolean isRestricted = PlaceEngineBase.isEnabledActivityRecognitionForTracking(context) | !NetworkStatus.isEngineRunning(context);
            if (!isRestricted) {
                if (NetworkStatus.getMonitoringType(context) == 0) {
                    // Mode 4 is reset to 0, the current place is reported as left, the cache is
                    // cleared and the saved client code is erased. Any other mode is left alone.
                    if (ModeManager.getMode(context) == 4) {
                        ModeManager.saveMode(context, 0);
                        PlaceTracker.reportLeave(context, PlaceEngineBase.getCurrentPlace(context));
                        PlaceDatabase.getInstance(context).clearCache();
                        PlaceDatabase.putString(context, "46", null, true);
                    }
                } else {
                    PlengiResponse.Place currentPlace = PlaceEngineBase.getCurrentPlace(context);
                    if (currentPlace != null)
                        PlaceTracker.reportLeave(context, currentPlace);
                    // The location is tracked with a null place, so only the reply's location is
                    // passed on.
                    PlaceLocationTracker.trackLocation(context, null, response.location);
                }
            } else {
                // When restricted, the current place is replaced by an unknown place, and no leave
                // is reported.
                PlaceTracker.updatePlace(context, PlengiResponse.Place.makeUnknownPlace());
            }
            PlaceEngineBase.forwardMessageToClient(response);
            return;
        }

        float accuracy = newPlace.getAccuracy();
        float threshold = newPlace.getThreshold();

        boolean isRestricted = PlaceEngineBase.isEnabledActivityRecognitionForTracking(context) | !NetworkStatus.isEngineRunning(context);

        // When restricted, an enter gives placeEvent 1 and the place is stored as is. Anything
        // else gives placeEvent 3 and stores an unknown place built from newPlace. No mode or
        // database work follows.
        if (isRestricted) {
            if (newPlace.isEnter())
                response.placeEvent = 1;
            else {
                response.placeEvent = 3;
                newPlace = PlengiResponse.Place.makeUnknownPlace(newPlace);
            }
            PlaceTracker.updatePlace(context, newPlace);
            PlaceEngineBase.forwardMessageToClient(response);
            return;
        }

        String savedClientCode = null;
        try {
            // Any read failure leaves savedClientCode null, which then qualifies for the save
            // branch under type 0.
            savedClientCode = context.getSharedPreferences("lhtibaq5ot47p0xrinly", Context.MODE_PRIVATE).getString("46", null);
        } catch (Exception e) {}

        String newClientCode = newPlace.getClient_code();

        PlengiResponse.Place lastPlace = PlaceEngineBase.getCurrentPlace(context);
        long duration_time;
        // Duration carries over only when the same place continues with a positive duration. For
        // example, a last duration of 5000 is kept.
        if (lastPlace != null && !PlaceTracker.isPlaceChanged(lastPlace, newPlace)
                && (duration_time = lastPlace.getDuration_time()) > 0) {
            newPlace.setDuration_time(duration_time);
        } else { // threshold < accuracy && accuracy < 1.0
            float latestAccuracy = newPlace.getAccuracy();
            if (latestAccuracy > newPlace.getThreshold() && latestAccuracy < 1.0f) {
                long elapsedTime = SystemClock.elapsedRealtime();
                // elapsedRealtime counts milliseconds since boot, so the duration stamped here is
                // the uptime at which the place was first seen.
                if (elapsedTime > 0) newPlace.setDuration_time(elapsedTime);
            }
        }

        if (type == 0) {
            int mode = ModeManager.getMode(context);
            if (mode == 4) {
                // Mode 4 moves to 5 only when the saved code is non-empty and equals the new one.
                // For example, a saved "A" with a new "A" gives 5, while a null, empty or
                // different saved code resets everything as in the no-place path.
                if (savedClientCode != null && !savedClientCode.isEmpty() && savedClientCode.equals(newClientCode)) {
                    ModeManager.saveMode(context, 5);
                } else {
                    ModeManager.saveMode(context, 0);
                    PlaceTracker.reportLeave(context, PlaceEngineBase.getCurrentPlace(context));
                    PlaceDatabase.getInstance(context).clearCache();
                    PlaceDatabase.putString(context, "46", null, true);
                }
            } else if (savedClientCode == null && (!"nexon".equals(CloudClient.getCompanyName(context)) || ("nexon".equals(CloudClient.getCompanyName(context)) && accuracy > threshold && accuracy < 1.0f))) {
                // Below the threshold the result is placeEvent 3, and the last stored place is
                // re-saved with the new loplatid as its tags. Any failure there is swallowed.
                if (accuracy < threshold) {
                    response.placeEvent = 3;
                    PlengiResponse.Place lastSaved = PlaceDatabase.getInstance(context).getLastPlace();
                    if (lastSaved != null) {
                        try {
                            lastSaved.setTags(Long.toString(newPlace.getLoplatid()));
                            PlaceDatabase.getInstance(context).savePlace(lastSaved);
                        } catch (Exception ignored) {}
                    }
                } else if (accuracy < 1.0f) {
                    // Accuracy from threshold up to just under 1.0 counts as an enter. Mode 0 is
                    // moved to 2 first.
                    response.placeEvent = 1;
                    if (mode == 0)
                        ModeManager.saveMode(context, 2);
                    // The mode is read again so that both an existing 2 and one just set from 0
                    // reach the save. Every other mode skips it.
                    if (ModeManager.getMode(context) == 2) {
                        // A nearby stored place, if one is found, replaces the new place's
                        // position, accuracy and threshold before saving. The client code saved
                        // under "46" is what later calls compare at mode 4.
                        PlengiResponse.Place place = PlaceDatabase.getInstance(context).findNearbyPlace(newPlace.getLat(), newPlace.getLng(), newPlace.getAccuracy(), newPlace.getThreshold());
                        if (place != null) {
                            newPlace.setAccuracy(place.getAccuracy());
                            newPlace.setLat(place.getLat());
                            newPlace.setLng(place.getLng());
                            newPlace.setThreshold(place.getThreshold());
                        }
                        PlaceDatabase.savePlace(newPlace);
                        PlaceDatabase.putString(context, "46", newPlace.client_code, true);
                    }
                } else {
                    // Accuracy of 1.0 or more is reported as an enter, but nothing is saved.
                    response.placeEvent = 1;
                }
            }
        } else if (type == 1) {
            // A leave is reported only for a last place that was entered with a positive loplatid,
            // and only when the new id differs or the new place is nearby.
            if (lastPlace != null && lastPlace.loplatid > 0 && lastPlace.isEnter()) {
                if (lastPlace.loplatid != newPlace.loplatid || newPlace.isNearby()) {
                    if (type == 0) ModeManager.saveMode(context, 0);
                    PlaceTracker.reportLeave(context, lastPlace);
                }
            }
            // Strictly above the threshold gives 1, while equal or below gives 3. For example, 0.6
            // against 0.6 gives 3.
            if (accuracy > threshold) {
                response.placeEvent = 1;
            } else {
                response.placeEvent = 3;
            }
            PlaceLocationTracker.trackLocation(context, newPlace, response.location);
        }
        PlaceEngineBase.forwardMessageToClient(response);
    }

    /**
     * Only tags starting with "searchplace" produce a message. It gets result -4 and the same type
     * mapping, without the public IP override.
     */
    public static void handleSearchError(Context context, String tag, String errorReason) {
        if (tag.startsWith("searchplace")) {
            PlengiResponse response = new PlengiResponse(context);
            int type = NetworkStatus.getMonitoringType(context);
            if (type == 0) type = 2;
            else if (type == 1) type = 3;
            else type = 1;
            response.type = type;
            response.result = -4;
            response.errorReason = errorReason;
            PlaceEngineBase.forwardMessageToClient(response);
        }
    }

    /**
     * The error body's text, or null for a reply with none (a 2xx one) or one that can't be read.
     */
    public static String errorText(Response<?> response) {
        try {
            return response.errorBody() == null ? null : response.errorBody().string();
        } catch (IOException e) {
            return null;
        }
    }

    public static void handleRequestFailure(Context context, PlengiResponse response, String tag, String errorReason) {
        // A missing response is replaced by a fresh one, so the client always gets a response
        // carrying result -1 and the reason.
        if (response == null)
            response = new PlengiResponse(context);

        response.result = -1;
        response.errorReason = errorReason;

        if ("Not Allowed Client".equals(errorReason)) {
            // Count rejections and stop the engine once there are more than 10
            int count = 0;
            PlaceDatabase.getInstance(context);
            try {
                // A failed read, even one throwing an Error, leaves count at 0, so this rejection
                // is stored as the first.
                count = PlaceDatabase.preferences.getInt("65", 0);
            } catch (Exception | Error e) {}
            count++;
            PlaceDatabase.getInstance(context);
            try {
                // count is negative only if the stored value was Integer.MAX_VALUE and the
                // increment wrapped. In that case the key is removed, which restarts the count.
                if (count >= 0) {
                    PlaceDatabase.editor.putInt("65", count);
                } else {
                    PlaceDatabase.editor.remove("65");
                }
                PlaceDatabase.editor.commit();
            } catch (Exception | Error e) {}
            // For example, the eleventh rejection stops the engine and forwards the response. The
            // first ten return without telling the client anything.
            if (count > 10) {
                PlaceEngineBase.stopPlaceEngine(context);
                PlaceEngineBase.forwardMessageToClient(response);
            }
            return;
        }

        if ("searchplace".equals(tag)) {
            // With a specialty request pending, the subway AP candidates are narrowed to those
            // still present in the latest scan.
            if (PlaceEngineBase.getSpecialtyRequest(context) != null) {
                PlaceDatabase dbHandler = PlaceDatabase.getInstance(context);
                ArrayList<WifiType> savedList = dbHandler.loadWifiList("subway_ap_candidate");
                ArrayList<WifiType> recentScanList = dbHandler.loadWifiList("wifiscans");
                // With no candidates yet, the recent scan becomes the first candidate list.
                if (savedList.size() == 0) {
                    dbHandler.saveWifiList("subway_ap_candidate", recentScanList);
                } else {
                    ArrayList<WifiType> resultList = new ArrayList<>();
                    // Each saved AP is kept if any recent AP equals it, in saved order. For
                    // example, saved A, B, C against recent B, D gives B.
                    for (WifiType savedAp : savedList) {
                        String savedBssid = savedAp.BSSID;
                        for (int k = 0; k < recentScanList.size(); k++) {
                            WifiType recentAp = recentScanList.get(k);
                            if (recentAp.equals(savedAp)) {
                                resultList.add(savedAp);
                                break;
                            }
                        }
                    }
                    if (resultList.size() > 0) {
                        savedList.size();
                        dbHandler.saveWifiList("subway_ap_candidate", resultList);
                    } else if (recentScanList.size() > 0) {
                        dbHandler.saveWifiList("subway_ap_candidate", recentScanList);
                    }
                }
            }
        } else if (!"searchplace_gps".equals(tag)) {
            if (tag.startsWith("searchplace")) {
                boolean isRestricted = PlaceEngineBase.isEnabledActivityRecognitionForTracking(context) | !NetworkStatus.isEngineRunning(context);
                if (!isRestricted) {
                    if (NetworkStatus.getMonitoringType(context) == 0) {
                        if (ModeManager.getMode(context) == 4) {
                            ModeManager.saveMode(context, 0);
                            PlaceTracker.reportLeave(context, PlaceEngineBase.getCurrentPlace(context));
                            PlaceDatabase.getInstance(context).clearCache();
                            PlaceDatabase.putString(context, "46", null, true);
                        }
                    } else {
                        PlengiResponse.Place currentPlace = PlaceEngineBase.getCurrentPlace(context);
                        if (currentPlace != null)
                            PlaceTracker.reportLeave(context, currentPlace);
                        PlaceLocationTracker.trackLocation(context, null, response.location);
                    }
                } else {
                    PlaceTracker.updatePlace(context, PlengiResponse.Place.makeUnknownPlace());
                }
            }
        }
        // Every tag other than a rejected client reaches this point and forwards result -1.
        PlaceEngineBase.forwardMessageToClient(response);
    }
}
