/*
 * Drives the place engine through its entry points: the init provider, EventReceiver broadcasts,
 * the job service, the activity tracker and the foreground service. Each test then checks the
 * listener responses, stored preferences, modes and server requests that follow. Every test starts
 * from EngineTestBase's fresh state, loopback server and heard list. Server answers arrive on
 * other threads, so checks on them go through await.
 */
package com.alnozo.placeengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.provider.PlengiInitProvider;
import com.alnozo.placeengine.sensors.ActivityTracker;
import com.alnozo.placeengine.service.ForegroundService;
import com.alnozo.placeengine.service.PeriodicJobService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EngineJobsTest extends EngineTestBase {

    /**
     * Prefixes the event name to form the action and targets EventReceiver explicitly. Idling the
     * main looper runs the receiver before the caller asserts.
     */
    public void send(String event, Intent intent) {
        app.sendBroadcast(intent.setAction("com.alnozo.placeengine.event." + event).setClass(app, EventReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initProviderRegistersSchedulesAndReportsStart() throws Exception {
        // Resets engine_status to 0, so the later assertion of 1 shows that the provider set it.
        PlaceDatabase.putInt(app, "engine_status", 0, true);
        Robolectric.setupContentProvider(PlengiInitProvider.class);

        assertEquals(1, PlaceEngineBase.getEngineStatus(app));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The provider must have scheduled the job with id 141224. FLAG_NO_CREATE makes
        // getBroadcast return null unless a matching activity PendingIntent with request code
        // 12241019 already exists.
        assertNotNull(jobs.getPendingJob(141224));
        Intent activity = new Intent("com.alnozo.placeengine.event.activity_recognition_tracker")
                .setPackage(app.getPackageName()).setClass(app, EventReceiver.class);
        assertNotNull(PendingIntent.getBroadcast(app, 12241019, activity,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
        // Registration and the start status report are sent off the test thread, so the test waits
        // for both to reach the server.
        await(() -> server.taken.containsKey("registeruser") && server.taken.containsKey("reportstatus"));
        assertEquals("start", server.taken.get("reportstatus").get(0).get("status").getAsString());
    }

    @Test
    public void scanAlarmSendsChangedSceneAndEnterReachesListener() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Three access points at -60, -65 and -70 dBm form a scan that the server data resolves to
        // place 10001.
        shadowOf(wifi).setScanResults(Arrays.asList(ap("02:1a:11:f0:00:01", -60),
                ap("02:1a:11:f0:00:02", -65), ap("02:1a:11:f0:00:03", -70)));

        send("scanwifi", new Intent());
        await(() -> !heard.isEmpty());

        // The response is type 2 with placeEvent 1 for place 10001. Mode becomes 2, key 46 holds
        // the client code lib-01, and the footprint list keeps one entry per access point, three
        // in all.
        PlengiResponse response = heard.get(0);
        assertEquals(2, response.type);
        assertEquals(1, response.placeEvent);
        assertEquals(10001, response.place.loplatid);
        assertEquals(2, ModeManager.getMode(app));
        assertEquals("lib-01", PlaceDatabase.preferences.getString("46", null));
        assertEquals(10001, PlaceEngineBase.getCurrentPlace(app).loplatid);
        assertEquals(3, PlaceDatabase.getScanList("footprint").size());
    }

    @Test
    public void stillTransitionFromReceiverStartsStillScan() {
        // A STILL enter transition, serialized under the extra key Play services uses for
        // transition results.
        ArrayList<ActivityTransitionEvent> events = new ArrayList<>();
        events.add(new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 1));
        Intent intent = new Intent();
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(events), intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");

        send("activity_recognition_tracker", intent);

        // After the receiver runs, keys 104, 107 and 111 and scanAction hold the values that a
        // still transition sets.
        assertEquals(1, PlaceDatabase.getInt(app, "104", 0));
        assertEquals("7,3", PlaceDatabase.preferences.getString("107", null));
        assertEquals(DetectedActivity.STILL, PlaceDatabase.getInt(app, "111", -1));
        assertEquals(8, PlaceEngineBase.scanAction);
    }

    @Test
    public void locationUpdateReachesListenerAsType5() {
        Location fix = fixAt(37.5);

        // The fix rides in LocationManager.KEY_LOCATION_CHANGED, the extra that location update
        // PendingIntents carry.
        send("continuous_location_updates", new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, fix));

        // The response is type 5 with result 0, and the stored current location takes the fix's
        // latitude.
        assertEquals(5, heard.get(0).type);
        assertEquals(0, heard.get(0).result);
        assertEquals(37.5, PlaceDatabase.getCurrentLocation().lat, 1e-9);
    }

    @Test
    public void shadowAreaAlarmReportsLeaveWhenFixIsFarFromPlace() throws Exception {
        // The engine is in mode 2 at place 10001. The last known fix is 0.01 degrees of latitude
        // north of the place, about 1.1 km.
        PlaceTracker.updatePlace(app, place(10001, "lib-01", 0.75f, 0.5f));
        ModeManager.saveMode(app, 2);
        PlaceDatabase.putString(app, "46", "lib-01", true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.5762);
        fix.setLongitude(126.9779);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // The shadow-area event reads that fix and, being far away, reports a leave (placeEvent
        // 2). It clears the current place and key 46, switches to mode 4, and sends leaveplace to
        // the server off the test thread.
        send("wifi_shadow_area_req", new Intent());

        assertEquals(2, heard.get(0).placeEvent);
        assertEquals(10001, heard.get(0).place.loplatid);
        assertNull(PlaceEngineBase.getCurrentPlace(app));
        assertNull(PlaceDatabase.preferences.getString("46", null));
        assertEquals(4, ModeManager.getMode(app));
        await(() -> server.taken.containsKey("leaveplace"));
    }

    @Test
    public void scanJobRunsTheScanHandler() {
        // Schedules job 220112 with the arguments 30000 and 9. Running onStartJob with that job's
        // extras must set scanAction to 9.
        PeriodicJobService.scheduleWifiScanJob(app, 30000, 9);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle extras = jobs.getPendingJob(220112).getExtras();

        // JobParameters is built directly from the pending job's id and extras. Every other
        // argument is null, zero or false.
        Robolectric.setupService(PeriodicJobService.class).onStartJob(new JobParameters(null, null, 220112, extras, null, null, 0,
                false, false, false, null, null, null));

        assertEquals(9, PlaceEngineBase.scanAction);
    }

    @Test
    public void stillThinScansAskTheForegroundServiceForAFixThatReachesListener() {
        // Key 104 is set to 1 and three scans of only two access points each, with action 8,
        // follow. getNextStartedService then returns the ForegroundService intent those scans
        // started.
        PlaceDatabase.putInt(app, "104", 1, true);
        ActivityTracker tracker = ActivityTracker.getInstance(app);
        List<ScanResult> thin = Arrays.asList(ap("02:1a:11:f0:00:01", -60), ap("02:1a:11:f0:00:02", -60));
        for (int i = 0; i < 3; i++) tracker.onWifiScanResult(8, thin);

        // The service is built from that intent and started. simulateLocation feeds it a fix, and
        // idling the looper delivers it to the listener as type 5.
        Robolectric.buildService(ForegroundService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Location fix = fixAt(37.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, heard.get(0).type);
        assertEquals(37.5, PlaceDatabase.getCurrentLocation().lat, 1e-9);
    }
}
