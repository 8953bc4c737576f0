/*
 * Tests the engine's decision rules. They cover how a place's accuracy and the current mode pick
 * an enter, nearby or leave event, and when tracking ends. They check how "Not Allowed Client"
 * failures stop the engine and init restarts it, and cover thin-scan retries, the still streak
 * limit and scan alarm timing. They also test the 400 m and 30 s leave rule, the IP search on a
 * Wi-Fi join, and the shadow-area alarm. Helpers feed place results and Wi-Fi joins in and read
 * scheduled alarms out.
 */
package com.alnozo.placeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.google.android.gms.location.DetectedActivity;
import com.google.gson.JsonElement;
import com.alnozo.placeengine.cloud.PlaceResultHandler;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.location.LocationEngine;
import com.alnozo.placeengine.location.LocationUtils;
import com.alnozo.placeengine.sensors.ActivityTracker;
import com.alnozo.placeengine.service.PeriodicJobService;
import com.alnozo.placeengine.utils.AlarmScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EngineRulesTest extends EngineTestBase {

    /**
     * Applies a response carrying the given place, null for none, and returns the listener's
     * latest response. It needs at least one heard response, or get(-1) throws.
     */
    public PlengiResponse result(PlengiResponse.Place place) {
        PlengiResponse response = new PlengiResponse(app);
        response.place = place;
        PlaceResultHandler.applyPlaceResult(app, response);
        return heard.get(heard.size() - 1);
    }

    @Test
    public void placeMonitoringFullAndNearbyBranchesFollowAccuracy() {
        // Accuracy 1.0 against threshold 0.5 gives an enter (placeEvent 1), mode 0 and no saved
        // last place. With lib-01 saved, place 10002 at accuracy 0.4, below its 0.5 threshold,
        // gives placeEvent 3 and becomes the last place, tagged "10002".
        PlengiResponse full = result(place(10001, "lib-01", 1.0f, 0.5f));
        assertEquals(1, full.placeEvent);
        assertEquals(0, ModeManager.getMode(app));
        assertNull(PlaceDatabase.getInstance(app).getLastPlace());

        PlaceDatabase.savePlace(place(10001, "lib-01", 0.75f, 0.5f));
        assertEquals(3, result(place(10002, "cafe-07", 0.4f, 0.5f)).placeEvent);
        assertEquals("10002", PlaceDatabase.getInstance(app).getLastPlace().tags);
    }

    @Test
    public void leavingModeReturnsToSamePlaceOrReportsTheLeave() {
        // In mode 4, the same place coming back moves to mode 5. A different place moves to mode
        // 0, and the second heard response is a leave for 10001; the last place and key 46 are
        // cleared.
        PlaceTracker.updatePlace(app, place(10001, "lib-01", 0.75f, 0.5f));
        PlaceDatabase.savePlace(place(10001, "lib-01", 0.75f, 0.5f));
        PlaceDatabase.putString(app, "46", "lib-01", true);
        ModeManager.saveMode(app, 4);
        result(place(10001, "lib-01", 0.75f, 0.5f));
        assertEquals(5, ModeManager.getMode(app));

        ModeManager.saveMode(app, 4);
        result(place(10002, "cafe-07", 0.75f, 0.5f));
        assertEquals(0, ModeManager.getMode(app));
        assertEquals(2, heard.get(1).placeEvent);
        assertEquals(10001, heard.get(1).place.loplatid);
        assertNull(PlaceDatabase.getInstance(app).getLastPlace());
        assertNull(PlaceDatabase.preferences.getString("46", null));
    }

    @Test
    public void noPlaceWhileTrackingLeavesAndStopsTracking() {
        // With monitoring_type 1, trackLocation sets tracking state 1. A result without a place
        // then brings a type 3 leave for the tracked place and ends tracking. It also clears the
        // current place, and the returned response is type 3 too.
        PlaceDatabase.putInt(app, "monitoring_type", 1, true);
        PlaceLocationTracker.trackLocation(app, place(10001, "lib-01", 0.75f, 0.5f), null);
        assertEquals(1, PlaceLocationTracker.getTrackingState(app));

        PlengiResponse none = result(null);

        assertEquals(3, heard.get(0).type);
        assertEquals(2, heard.get(0).placeEvent);
        assertEquals(3, none.type);
        assertEquals(0, PlaceLocationTracker.getTrackingState(app));
        assertNull(PlaceEngineBase.getCurrentPlace(app));
    }

    /**
     * The app joins Wi-Fi: every registered network callback hears it, after a loss.
     */
    public void joinWifi() {
        // The capabilities carry only the Wi-Fi transport. The same active network object goes to
        // both the loss and the change.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
        }
    }

    @Test
    public void notAllowedClientStopsEngineOnlyAfterTenthRefusal() throws Exception {
        Plengi.getInstance(app).init();
        // The refusals below are counted only after this point.
        await(() -> PlaceDatabase.prefs(app).getString("1", null) != null); // registered: its count reset is done
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // A step detector is added and registered, so the test can later check that the stop
        // unregisters the tracker.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        ActivityTracker tracker = ActivityTracker.getInstance(app);
        tracker.registerStepSensor(); // as a still transition does
        PlaceDatabase.putInt(app, "7", 0, true);
        // Ten refusals pass through the engine's own listener without reaching the app listener.
        // Key 65 counts them up to 10, and engine status stays 1.
        for (int i = 0; i < 10; i++) {
            PlengiResponse refused = new PlengiResponse(app);
            refused.result = -1;
            refused.errorReason = "Not Allowed Client";
            PlengiBase.getOnPlengiListener().onFail(refused);
        }
        assertTrue(heard.isEmpty());
        assertEquals(10, PlaceDatabase.preferences.getInt("65", 0));
        assertEquals(1, PlaceEngineBase.getEngineStatus(app));

        PlengiResponse refused = new PlengiResponse(app);
        refused.result = -1;
        refused.errorReason = "Not Allowed Client";
        // The eleventh refusal reaches the app listener with result -1, sets engine status 0, and
        // sends a report with status "stop".
        PlengiBase.getOnPlengiListener().onFail(refused);

        assertEquals(-1, heard.get(0).result);
        assertEquals(0, PlaceEngineBase.getEngineStatus(app));
        await(() -> server.taken.getOrDefault("reportstatus", Collections.emptyList()).stream()
                .anyMatch(sent -> "stop".equals(sent.get("status").getAsString())));

        // Stopped, the engine searches neither for scan results nor for a Wi-Fi join.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(ap("02:1a:11:f0:00:01", -60),
                ap("02:1a:11:f0:00:02", -65), ap("02:1a:11:f0:00:03", -70)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        joinWifi();
        shadowOf(Looper.getMainLooper()).idle();
        // lastScanTime was zeroed in setup, so a 0 here shows neither the broadcast nor the join
        // led to a scan comparison.
        assertEquals(0, PlaceTracker.lastScanTime); // no scan was compared
        assertFalse(shadowOf(sensors).hasListener(tracker));

        // init starts it again.
        Plengi.getInstance(app).init();
        // After a second init, the same scan broadcast brings exactly one searchplace request and
        // a response for place 10001.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        await(() -> heard.size() > 1);
        assertEquals(1, server.taken.get("searchplace").size());
        assertEquals(10001, heard.get(1).place.loplatid);
    }

    @Test
    public void thinScansAreRetriedTwiceThenTheLeaveCheckRuns() {
        PlaceTracker.updatePlace(app, place(10001, "lib-01", 0.75f, 0.5f));
        ModeManager.saveMode(app, 2);
        ActivityTracker tracker = ActivityTracker.getInstance(app);
        List<ScanResult> thin = Arrays.asList(ap("02:1a:11:f0:00:01", -60), ap("02:1a:11:f0:00:02", -60));

        // Two scans of two access points each keep mode 2. The third scan runs the leave check,
        // which sets mode 4.
        tracker.onWifiScanResult(8, thin);
        tracker.onWifiScanResult(8, thin);
        assertEquals(2, ModeManager.getMode(app));

        // The place request sent after the leave check would answer on another thread and reset
        // mode 4; with the server stopped it fails instead.
        server.stop();
        tracker.onWifiScanResult(8, thin);
        assertEquals(4, ModeManager.getMode(app));
    }

    @Test
    public void seventhStillScanStopsLocationUpdates() {
        PlaceDatabase.putInt(app, "104", 1, true);
        PlaceDatabase.putInt(app, "106", DetectedActivity.STILL, true);
        ActivityTracker tracker = ActivityTracker.getInstance(app);
        // stillStreak starts at 5 under a still state. The sixth still scan still leaves a
        // location engine; the seventh, 5 s of clock later, clears LocationEngine.instance.
        ActivityTracker.stillStreak = 5;
        List<ScanResult> scan = Arrays.asList(ap("02:1a:11:f0:00:01", -60),
                ap("02:1a:11:f0:00:02", -60), ap("02:1a:11:f0:00:03", -60));

        tracker.onWifiScanResult(9, scan);
        assertEquals(6, ActivityTracker.stillStreak);
        assertNotNull(LocationEngine.instance);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        tracker.onWifiScanResult(9, scan);
        assertEquals(7, ActivityTracker.stillStreak);
        assertNull(LocationEngine.instance);
        LocationEngine.requestLocation(8); // a later request makes a new engine
        assertNotNull(LocationEngine.instance);
    }

    /**
     * lastScheduleTime is zeroed before each scheduleAdaptiveScan call. The result is the next
     * alarm's trigger time minus now, in elapsed-realtime milliseconds.
     */
    public long nextScanDelay() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        AlarmScheduler.lastScheduleTime = 0;
        AlarmScheduler.scheduleAdaptiveScan(app);
        return shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void dozeAvoidingScanAlarmClockIsTenSecondsAhead() {
        // With avoid_doze and key 8 true, a throttled scan request sets an alarm clock. Its
        // trigger must fall within 1000 ms of now plus 10000 ms.
        PlaceDatabase.prefs(app).edit().putBoolean("avoid_doze", true).putBoolean("8", true).commit();
        ActivityTracker.requestThrottledWifiScan(app, 9);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(System.currentTimeMillis() + 10000, alarms.getNextAlarmClock().getTriggerTime(), 1000);
    }

    @Test
    public void adaptiveScanDelayFollowsModeAndTracking() {
        // Traced: mode 0 gives 120000 ms and mode 2 gives 240000 ms. Monitoring type 1 with
        // tracking state 1 keeps 240000. Tracking state 0 returns 120000, even in mode 2.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertEquals(120000, nextScanDelay());
        ModeManager.saveMode(app, 2);
        assertEquals(240000, nextScanDelay());
        PlaceDatabase.putInt(app, "monitoring_type", 1, true);
        PlaceDatabase.putInt(app, "tracking_state", 1, true);
        assertEquals(240000, nextScanDelay());
        PlaceDatabase.putInt(app, "tracking_state", 0, true);
        assertEquals(120000, nextScanDelay());
    }

    @Test
    public void leaveNeedsAFixOver400mAwayAndLaterThan30s() {
        PlengiResponse.Place library = place(10001, "lib-01", 0.75f, 0.5f);
        // The place lies at latitude 37.5662, and a degree of latitude is about 111.2 km. So
        // 0.00405 degrees is about 450 m, past 400 m, and 0.00315 is about 350 m, within it. With
        // duration_time only 10000 ms before now, under 30 s, even the far fix is not a leave.
        assertTrue(LocationUtils.hasLeftPlace(library, fixAt(37.5662 + 0.00405)));
        assertFalse(LocationUtils.hasLeftPlace(library, fixAt(37.5662 + 0.00315)));
        library.duration_time = SystemClock.elapsedRealtime() - 10000;
        assertFalse(LocationUtils.hasLeftPlace(library, fixAt(37.5662 + 0.00405)));
    }

    @Test
    public void wifiJoinSearchesByIpAndThePeriodicJobExpiresIt() throws Exception {
        // After init, a Wi-Fi join answers with type 6 and current place 10003. After 31 minutes
        // of clock, running periodic job 141224 with empty extras reports a leave (placeEvent 2).
        // It also clears the place and sends alive and sdkconfig.
        Plengi.getInstance(app).init();
        joinWifi();
        await(() -> !heard.isEmpty());
        assertEquals(6, heard.get(0).type);
        assertEquals(10003, PlaceEngineBase.getCurrentPlace(app).loplatid);

        ShadowSystemClock.advanceBy(Duration.ofMinutes(31));
        PersistableBundle extras = new PersistableBundle();
        Robolectric.setupService(PeriodicJobService.class).onStartJob(new JobParameters(null, null, 141224, extras,
                null, null, 0, false, false, false, null, null, null));

        assertEquals(2, heard.get(1).placeEvent);
        assertNull(PlaceEngineBase.getCurrentPlace(app));
        await(() -> server.taken.containsKey("alive") && server.taken.containsKey("sdkconfig"));

        // An IP that no place has: the failure is an IP search's too.
        for (JsonElement entry : server.data.getAsJsonArray("places")) entry.getAsJsonObject().remove("ips");
        // With every place's ips removed, the next join's search fails with result -1 and type 6.
        joinWifi();
        await(() -> heard.size() > 2);
        assertEquals(-1, heard.get(2).result);
        assertEquals(6, heard.get(2).type);
    }

    /**
     * True when any scheduled alarm's PendingIntent holds an intent whose action ends in
     * wifi_shadow_area_req.
     */
    public boolean shadowAreaAlarmSet() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().endsWith("wifi_shadow_area_req")) return true;
        }
        return false;
    }

    @Test
    public void emptyScanSetsTheShadowAreaAlarmUntilUsableWifiComesBack() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        ActivityTracker tracker = ActivityTracker.getInstance(app);
        // An empty scan sets key 72 to a positive time and sets the shadow-area alarm. Three
        // copies of one access point with timestamp 0 keep the alarm. Three distinct fresh access
        // points zero key 72 and cancel the alarm.
        tracker.onWifiScanResult(9, Collections.emptyList());
        assertTrue(PlaceDatabase.preferences.getLong("72", 0) > 0);
        assertTrue(shadowAreaAlarmSet());

        ScanResult stale = ap("02:1a:11:f0:00:01", -61);
        stale.timestamp = 0;
        tracker.onWifiScanResult(9, Arrays.asList(stale, stale, stale));
        assertTrue(shadowAreaAlarmSet());

        tracker.onWifiScanResult(9, Arrays.asList(ap("02:1a:11:f0:00:01", -61), ap("02:1a:11:f0:00:02", -71),
                ap("02:1a:11:f0:00:03", -81)));
        assertEquals(0, PlaceDatabase.preferences.getLong("72", -1));
        assertFalse(shadowAreaAlarmSet());
    }
}
