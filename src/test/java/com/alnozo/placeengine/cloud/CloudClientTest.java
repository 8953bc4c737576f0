package com.alnozo.placeengine.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.alnozo.placeengine.PlaceEngineBase;
import com.alnozo.placeengine.PlaceTracker;
import com.alnozo.placeengine.Plengi;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.location.IpPlaceSearcher;
import com.alnozo.placeengine.sensors.ProviderStateTracker;
import com.alnozo.placeengine.status.NetworkStatus;
import com.alnozo.placeengine.wifi.WifiType;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import placeserver.PlaceServer;

/**
 * The engine's requests, through its own entry points, to the local place server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudClientTest {
    private static final String LIBRARY = "02:1a:11:f0:00:0";

    private final List<PlengiResponse> heard = new CopyOnWriteArrayList<>();
    private PlaceServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = PlaceServer.start(0, PlaceServer.DATA);
        System.setProperty("placeengine.server", server.url());
        context = RuntimeEnvironment.getApplication();
        PlaceDatabase.instance = null;
        PlaceDatabase.getInstance(context);
        Plengi.instance = null;
        ProviderStateTracker.instance = null;
        IpPlaceSearcher.instance = null;
        NetworkStatus.wifiConnected = false;
        Plengi.getInstance(context).setListener(heard::add);
        PlaceDatabase.putInt(context, "engine_status", 1, true);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("placeengine.server");
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<JsonObject> taken(String path) {
        return server.taken.getOrDefault(path, new ArrayList<>());
    }

    private String anid() {
        return PlaceDatabase.prefs(context).getString("1", null);
    }

    private void register() throws InterruptedException {
        new CloudClient(context).registerUser();
        await(() -> anid() != null);
    }

    private static List<WifiType> scan(String... bssids) {
        List<WifiType> scan = new ArrayList<>();
        for (String bssid : bssids) scan.add(new WifiType(bssid, "ap", -60, 2437));
        return scan;
    }

    /** Sends a changed scene's search and waits for the response that reaches the app. */
    private PlengiResponse search(List<WifiType> scan) throws InterruptedException {
        int before = heard.size();
        CloudClient2.requestPlace(context, scan, true, 8);
        await(() -> heard.size() > before);
        return heard.get(before);
    }

    @Test
    public void startRegistersTheUserAndReportsTheStart() throws Exception {
        Plengi.getInstance(context).init();

        await(() -> anid() != null && !taken("reportstatus").isEmpty());
        assertEquals(context.getPackageName(), taken("registeruser").get(0).get("packageName").getAsString());
        assertEquals("start", taken("reportstatus").get(0).get("status").getAsString());
        // The config that came back with the start report is what the scan alarms read.
        await(() -> PlaceDatabase.getInt(context, "40", 0) == 180000
                && PlaceDatabase.getInt(context, "41", 0) == 300000
                && PlaceDatabase.getInt(context, "42", 0) == 150000);
    }

    @Test
    public void changedWifiSceneFindsThePlaceWithTheKeptAnid() throws Exception {
        register();

        PlengiResponse response = search(scan(LIBRARY + "1", LIBRARY + "2", LIBRARY + "3", "0a:00:00:00:00:99"));

        assertEquals(0, response.result);
        assertEquals(1, response.placeEvent);
        assertEquals("Central Library", response.place.name);
        assertEquals(0.75f, response.place.accuracy, 0.001f);
        assertEquals("downtown", response.geoFence.getFences().get(0).getName());
        assertEquals("Central Library", PlaceEngineBase.getCurrentPlace(context).name);
        JsonObject sent = taken("searchplace").get(0);
        assertEquals(anid(), sent.get("anid").getAsString());
        assertEquals(4, sent.getAsJsonArray("scan").size());
    }

    @Test
    public void ipSearchAnswersWithTheCallersPlace() throws Exception {
        NetworkStatus.wifiConnected = true;
        register();

        assertEquals(0, IpPlaceSearcher.getInstance(context).searchByIp());
        await(() -> !heard.isEmpty());

        PlengiResponse response = heard.get(0);
        assertEquals(6, response.type);
        assertEquals("Home Office", response.place.name);
        assertEquals("searchplace_ip", taken("searchplace").get(0).get("type").getAsString());
    }

    @Test
    public void failedSearchesReachTheAppWithTheirReason() throws Exception {
        register();

        PlengiResponse noMatch = search(scan("0a:00:00:00:00:99"));
        assertEquals(-1, noMatch.result);
        assertEquals("No place matches the scan", noMatch.errorReason);

        System.setProperty("placeengine.server", server.url() + "missing/");
        PlengiResponse httpError = search(scan(LIBRARY + "1"));
        assertEquals(-4, httpError.result);
        assertEquals("404:Not Found", httpError.errorReason);

        server.stop();
        PlengiResponse networkFail = search(scan(LIBRARY + "1"));
        assertEquals(-3, networkFail.result);
        assertEquals("Network Fail", networkFail.errorReason);
    }

    @Test
    public void refusedClientStopsTheEngineAfterTheTenthAndSuccessResetsTheCount() throws Exception {
        server.clients.clear();
        PlaceDatabase.putInt(context, "65", 9, true);

        CloudClient2.requestPlace(context, scan(LIBRARY + "1"), true, 8);
        await(() -> PlaceDatabase.getInt(context, "65", 0) == 10);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        assertEquals(1, PlaceEngineBase.getEngineStatus(context));

        PlengiResponse refused = search(scan(LIBRARY + "1"));
        assertEquals("Not Allowed Client", refused.errorReason);
        assertEquals(11, PlaceDatabase.getInt(context, "65", 0));
        assertEquals(0, PlaceEngineBase.getEngineStatus(context));

        server.clients.add(context.getPackageName());
        search(scan(LIBRARY + "1", LIBRARY + "2", LIBRARY + "3"));
        await(() -> PlaceDatabase.getInt(context, "65", -1) == 0);
    }

    @Test
    public void leavingAPlaceSendsTheLeaveReport() throws Exception {
        register();
        PlengiResponse.Place place = new PlengiResponse.Place();
        place.loplatid = 10002;

        PlaceTracker.reportPlaceEvent(context, place);

        await(() -> !taken("leaveplace").isEmpty());
        JsonObject sent = taken("leaveplace").get(0);
        assertEquals(10002, sent.getAsJsonObject("place").get("loplatid").getAsLong());
        assertEquals(anid(), sent.get("anid").getAsString());
    }

    @Test
    public void gpsStateChangesReachTheServer() throws Exception {
        ProviderStateTracker tracker = ProviderStateTracker.getInstance(context);
        for (int state : new int[] {0, 1, 2, 3}) {
            int before = taken("reportstatus").size();
            tracker.setGpsState(state);
            await(() -> taken("reportstatus").size() > before);
        }

        List<String> statuses = new ArrayList<>();
        for (JsonObject sent : taken("reportstatus")) statuses.add(sent.get("status").getAsString());
        assertEquals(Arrays.asList("start", "gps_on", "gps_off", "stop"), statuses);
    }

    @Test
    public void configUpdateAppliesOnlyAnAcceptedConfig() throws Exception {
        server.clients.clear();
        new CloudClient(context).requestSdkConfig();
        await(() -> PlaceDatabase.getInt(context, "65", 0) == 1);
        assertEquals(0, PlaceDatabase.getInt(context, "40", 0));

        server.clients.add(context.getPackageName());
        new CloudClient(context).sendAlive();
        new CloudClient(context).requestSdkConfig();
        await(() -> PlaceDatabase.getInt(context, "40", 0) == 180000 && !taken("alive").isEmpty());
        assertEquals(0, PlaceDatabase.getInt(context, "65", -1));
    }
}
