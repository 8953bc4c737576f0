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
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.google.android.gms.location.DetectedActivity;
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
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

public class EngineRulesTest extends EngineTestBase {

    public PlengiResponse result(PlengiResponse.Place place) {
        PlengiResponse response = new PlengiResponse(app);
        response.place = place;
        PlaceResultHandler.applyPlaceResult(app, response);
        return heard.get(heard.size() - 1);
    }

    @Test
    public void placeMonitoringEnterBranchesFollowAccuracy() {
        PlengiResponse full = result(place(10001, "lib-01", 1.0f, 0.5f));
        assertEquals(1, full.placeEvent);
        assertEquals(0, ModeManager.getMode(app));
        assertNull(PlaceDatabase.getInstance(app).getLastPlace());

        PlaceDatabase.savePlace(place(10001, "lib-01", 0.75f, 0.5f));
        assertEquals(3, result(place(10002, "cafe-07", 0.4f, 0.5f)).placeEvent);
        assertEquals("10002", PlaceDatabase.getInstance(app).getLastPlace().tags);

        PlengiResponse enter = result(place(10002, "cafe-07", 0.75f, 0.5f));
        assertEquals(1, enter.placeEvent);
        assertEquals(2, ModeManager.getMode(app));
        assertEquals("cafe-07", PlaceDatabase.preferences.getString("46", null));
        assertEquals(10002, PlaceEngineBase.getCurrentPlace(app).loplatid);
    }

    @Test
    public void leavingModeReturnsToSamePlaceOrReportsTheLeave() {
        PlaceTracker.updatePlace(app, place(10001, "lib-01", 0.75f, 0.5f));
        PlaceDatabase.savePlace(place(10001, "lib-01", 0.75f, 0.5f));
        PlaceDatabase.saveValue(app, "46", "lib-01", true);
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

    @Test
    public void notAllowedClientStopsEngineOnlyAfterTenthRefusal() throws Exception {
        PlaceDatabase.putInt(app, "7", 0, true);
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
        PlengiBase.getOnPlengiListener().onFail(refused);

        assertEquals(-1, heard.get(0).result);
        assertEquals(0, PlaceEngineBase.getEngineStatus(app));
        await(() -> server.taken.containsKey("reportstatus"));
        assertEquals("stop", server.taken.get("reportstatus").get(0).get("status").getAsString());
    }

    @Test
    public void thinScansAreRetriedTwiceThenTheLeaveCheckRuns() {
        PlaceTracker.updatePlace(app, place(10001, "lib-01", 0.75f, 0.5f));
        ModeManager.saveMode(app, 2);
        ActivityTracker tracker = ActivityTracker.getInstance(app);
        java.util.List<android.net.wifi.ScanResult> thin = Arrays.asList(ap("02:1a:11:f0:00:01", -60), ap("02:1a:11:f0:00:02", -60));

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
        ActivityTracker.stillStreak = 5;
        java.util.List<android.net.wifi.ScanResult> scan = Arrays.asList(ap("02:1a:11:f0:00:01", -60),
                ap("02:1a:11:f0:00:02", -60), ap("02:1a:11:f0:00:03", -60));

        tracker.onWifiScanResult(9, scan);
        assertEquals(6, ActivityTracker.stillStreak);
        assertNotNull(LocationEngine.instance);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        tracker.onWifiScanResult(9, scan);
        assertEquals(7, ActivityTracker.stillStreak);
        assertNull(LocationEngine.instance);
    }

    public long nextScanDelay() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        AlarmScheduler.lastScanTime = 0;
        AlarmScheduler.scheduleAdaptiveScan(app);
        return shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    @Test
    public void adaptiveScanDelayFollowsModeAndTracking() {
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

    public static Location fixAt(double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(126.9779);
        fix.setAccuracy(20);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    @Test
    public void leaveNeedsAFixOver400mAwayAndLaterThan30s() {
        PlengiResponse.Place library = place(10001, "lib-01", 0.75f, 0.5f);
        assertTrue(LocationUtils.isPlaceNearLocation(library, fixAt(37.5662 + 0.00405)));
        assertFalse(LocationUtils.isPlaceNearLocation(library, fixAt(37.5662 + 0.00315)));
        library.duration_time = SystemClock.elapsedRealtime() - 10000;
        assertFalse(LocationUtils.isPlaceNearLocation(library, fixAt(37.5662 + 0.00405)));
    }

    @Test
    public void wifiJoinSearchesByIpAndThePeriodicJobExpiresIt() throws Exception {
        Plengi.getInstance(app).init();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), wifi);
        }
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
    }

    @Test
    public void scanAnalysisSortsOutEmptyThinAndStaleScans() {
        WifiBucket empty = com.alnozo.placeengine.wifi.WifiScanManager.analyzeScan(app, Collections.emptyList());
        assertEquals(4, empty.state);
        assertTrue(PlaceDatabase.preferences.getLong("72", 0) > 0);

        android.net.wifi.ScanResult stale = ap("02:1a:11:f0:00:03", -61);
        stale.timestamp = 0;
        assertEquals(3, com.alnozo.placeengine.wifi.WifiScanManager.analyzeScan(app,
                Arrays.asList(ap("02:1a:11:f0:00:01", -61), ap("02:1a:11:f0:00:02", -95))).state);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        android.net.wifi.ScanResult old = ap("02:1a:11:f0:00:01", -61);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        WifiBucket usable = com.alnozo.placeengine.wifi.WifiScanManager.analyzeScan(app,
                Arrays.asList(old, ap("02:1a:11:f0:00:02", -71), ap("02:1a:11:f0:00:03", -81)));
        assertEquals(1, usable.state);
        assertEquals(30 + 20 + 10, usable.ratio, 0.01);
        assertEquals(0, com.alnozo.placeengine.wifi.WifiScanManager.analyzeScan(app, Arrays.asList(old, stale, old)).state);
    }
}
