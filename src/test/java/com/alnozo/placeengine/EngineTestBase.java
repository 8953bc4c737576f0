/*
 * Test base for the engine. Before each test it clears the engine's static instances, contexts,
 * counters and timestamps and moves the shadow clock ahead. It then grants fine location, starts
 * PlaceServer on port 0 with its DATA set, and points the engine at it through a system property.
 * Finally it connects the cloud client, makes heard::add the listener and marks the engine
 * started. After each test the server stops and the property is cleared. Helpers build scan
 * results, GPS fixes and places around one coordinate.
 */
package com.alnozo.placeengine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.alnozo.placeengine.cloud.CloudClient;
import com.alnozo.placeengine.cloud.TaskScheduler;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.location.IpPlaceSearcher;
import com.alnozo.placeengine.location.LocationEngine;
import com.alnozo.placeengine.sensors.ActivityTracker;
import com.alnozo.placeengine.sensors.ProviderStateTracker;
import com.alnozo.placeengine.status.NetworkStatus;
import com.alnozo.placeengine.utils.AlarmScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import placeserver.PlaceServer;

/**
 * Fresh engine state for each test, the place server stand-in on loopback, and the app's listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class EngineTestBase {
    public Application app;
    public PlaceServer server;
    /**
     * The test thread reads this list while adds may come from other threads; CopyOnWriteArrayList
     * allows both at once.
     */
    public final List<PlengiResponse> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUpEngine() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive a test in the same process. A leftover instance or timestamp would
        // carry one test's state into the next.
        Plengi.instance = null;
        PlaceEngineBase.appContext = null;
        PlaceEngineBase.scanReceiver = null;
        // scanAction starts at 10, so a test expecting 8 or 9 sees a change that it caused.
        PlaceEngineBase.scanAction = 10;
        PlaceDatabase.instance = null;
        PlaceDatabase.preferences = null;
        ActivityTracker.instance = null;
        ActivityTracker.appContext = null;
        ActivityTracker.stillStreak = 0;
        ActivityTracker.retryCount = 0;
        ActivityTracker.lastWifiScanTime = 0;
        ActivityTracker.lastForcedScanTime = 0;
        LocationEngine.instance = null;
        LocationEngine.appContext = null;
        ProviderStateTracker.instance = null;
        IpPlaceSearcher.instance = null;
        TaskScheduler.instance = null;
        PlaceTracker.lastScanTime = 0;
        AlarmScheduler.lastScheduleTime = 0;
        NetworkStatus.wifiConnected = false;
        NetworkStatus.networkCallback = null;
        // Moves elapsed realtime 10 minutes ahead, so now minus any zeroed timestamp is at least
        // that much.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Port 0 takes any free port. url() is read after start, so the property names the real
        // port before CloudClient.connect runs.
        server = PlaceServer.start(0, PlaceServer.DATA);
        System.setProperty("placeengine.server", server.url());
        CloudClient.connect(app);
        Plengi.getInstance(app).setListener(heard::add);
        // Written last, so every test begins with the engine marked started unless it overwrites
        // this.
        PlaceDatabase.putInt(app, "engine_status", 1, true);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("placeengine.server");
    }

    /**
     * Runs the main looper until the condition holds; the cloud answers on other threads.
     */
    public void await(Callable<Boolean> condition) throws Exception {
        // Up to 250 rounds of idling plus a 20 ms sleep, about 5 s in all, then a final check
        // asserts the condition.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    public static ScanResult ap(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "ap";
        result.level = level;
        // ScanResult.timestamp is in microseconds since boot, hence elapsedRealtime times 1000.
        // Every access point gets SSID "ap".
        result.timestamp = SystemClock.elapsedRealtime() * 1000L;
        return result;
    }

    /**
     * A GPS fix taken now, at the library's longitude.
     */
    public static Location fixAt(double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(126.9779);
        fix.setAccuracy(20);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /**
     * Every place sits at 37.5662, 126.9779, the longitude fixAt uses, so fixAt(lat) sets a fix
     * due north or south of it.
     */
    public static PlengiResponse.Place place(long id, String code, float accuracy, float threshold) {
        PlengiResponse.Place place = new PlengiResponse.Place();
        place.loplatid = id;
        place.client_code = code;
        place.accuracy = accuracy;
        place.threshold = threshold;
        place.lat = 37.5662;
        place.lng = 126.9779;
        return place;
    }
}
