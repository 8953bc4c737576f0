/*
 * Drives the place engine's cloud calls against a local server and checks both what reaches the
 * server and what the app is told. Requests go out through CloudClient or through state changes in
 * the engine. The server records each JSON body by path, and taken reads those records back.
 * Search results arrive in heard, which search waits on, while anid reads the id that registration
 * stores in the place database. Tests that check that id register and wait for it to be stored
 * before searching.
 */
package com.alnozo.placeengine.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.TelephonyManager;

import com.alnozo.placeengine.EngineTestBase;
import com.alnozo.placeengine.PlengiResponse;
import com.alnozo.placeengine.database.PlaceDatabase;
import com.alnozo.placeengine.sensors.ProviderStateTracker;
import com.alnozo.placeengine.wifi.WifiType;
import com.google.gson.JsonObject;

import org.junit.Test;

import retrofit2.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The engine's requests, through its own entry points, to the local place server.
 */
public class CloudClientTest extends EngineTestBase {
    /**
     * A BSSID missing its last digit. Appending 1, 2 or 3 gives the access points that these tests
     * expect the server to answer as Central Library.
     */
    private static final String LIBRARY = "02:1a:11:f0:00:0";

    /**
     * Returns the bodies the server recorded for one path, in arrival order. A path no request has
     * hit yet gives an empty list, so size-based waits can start from zero.
     */
    private List<JsonObject> taken(String path) {
        return server.taken.getOrDefault(path, new ArrayList<>());
    }

    /**
     * Returns the id stored under key 1 by registration, or null until a registration reply has
     * been applied.
     */
    private String anid() {
        return PlaceDatabase.prefs(app).getString("1", null);
    }

    /**
     * Every entry shares the same fixed values apart from the BSSID, so scans differ only in which
     * access points they list.
     */
    private static List<WifiType> scan(String... bssids) {
        List<WifiType> scan = new ArrayList<>();
        for (String bssid : bssids) scan.add(new WifiType(bssid, "ap", -60, 2437));
        return scan;
    }

    /** Sends a changed scene's search and waits for the response that reaches the app. */
    private PlengiResponse search(List<WifiType> scan) throws Exception {
        // Only a response added after this count answers this call, so replies from earlier
        // searches in the same test cannot be taken for it.
        int before = heard.size();
        CloudClient.requestPlace(app, scan, true, 8);
        await(() -> heard.size() > before);
        return heard.get(before);
    }

    @Test
    public void searchCarriesTheAnidKeptFromRegistration() throws Exception {
        // One TD-SCDMA cell is put on the shadow telephony manager so the search has cell info to
        // send.
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setAllCellInfo(Collections.singletonList(new CellInfoTdscdma(
                0, true, 0L, new CellIdentityTdscdma(), new CellSignalStrengthTdscdma())));
        new CloudClient(app).registerUser();
        // Registration is applied asynchronously, so the search waits until its id is in the
        // database.
        await(() -> anid() != null);

        // Three library access points plus one unknown BSSID. The unknown one is still sent, which
        // the scan size of 4 below checks.
        PlengiResponse response = search(scan(LIBRARY + "1", LIBRARY + "2", LIBRARY + "3", "0a:00:00:00:00:99"));

        assertEquals(0, response.result);
        assertEquals("Central Library", response.place.name);
        assertEquals(0.75f, response.place.accuracy, 0.001f);
        assertEquals("downtown", response.geoFence.getFences().get(0).getName());
        JsonObject sent = taken("searchplace").get(0);
        assertEquals(taken("registeruser").get(0).get("packageName"), sent.get("packageName"));
        assertEquals(anid(), sent.get("anid").getAsString());
        assertEquals(4, sent.getAsJsonArray("scan").size());
        assertEquals(5, sent.getAsJsonObject("cellInfo").get("networkType").getAsInt()); // TD-SCDMA
    }

    @Test
    public void failedSearchesReachTheAppWithTheirReason() throws Exception {
        // Three failures come in a fixed order: a scan the server cannot match, a server address
        // whose path does not exist, and then no server at all. Stopping the server has to come
        // last, since no later request could reach it.
        PlengiResponse noMatch = search(scan("0a:00:00:00:00:99"));
        assertEquals(-1, noMatch.result);
        assertEquals("No place matches the scan", noMatch.errorReason);
        assertEquals(2, noMatch.type);

        // The next search goes to this property's address. An unknown path there turns it into an
        // HTTP 404, reported as the code and the message joined by a colon.
        System.setProperty("placeengine.server", server.url() + "missing/");
        PlengiResponse httpError = search(scan(LIBRARY + "1"));
        assertEquals(-4, httpError.result);
        assertEquals("404:Not Found", httpError.errorReason);

        server.stop();
        PlengiResponse networkFail = search(scan(LIBRARY + "1"));
        assertEquals(-3, networkFail.result);
        assertEquals("Network Fail", networkFail.errorReason);
        assertEquals(2, networkFail.type);
    }

    @Test
    public void emptySuccessfulRepliesAreTakenWithoutAnAnswer() {
        // Each callback is fed a 204 success with a null body and no call. The test passes only if
        // none of them throws and the register reply without a body leaves no id stored.
        new LeavePlaceCallback(null, new RequestMessage.LeavePlaceReq(app, null))
                .onResponse(null, Response.success(204, null));
        new ReportPlaceEngineStatusCallback(null, new RequestMessage.ReportPlaceEngineStatus(app, "start"))
                .onResponse(null, Response.success(204, null));
        new SearchPlaceCallback(null, new PlengiResponse(app), null, new RequestMessage.SearchPlaceReq(app, "searchplace"))
                .onResponse(null, Response.success(204, null));
        new RegisterUserCallback(null, new RequestMessage.RegisterUserReq(app))
                .onResponse(null, Response.success(204, null));
        assertNull(anid());
    }

    @Test
    public void aSuccessfulSearchResetsTheRefusalCount() throws Exception {
        // The count under key 65 is set well above zero so that its reset to 0 after a successful
        // search is visible.
        PlaceDatabase.putInt(app, "65", 10, true);
        search(scan(LIBRARY + "1", LIBRARY + "2", LIBRARY + "3"));
        await(() -> PlaceDatabase.getInt(app, "65", -1) == 0);
    }

    @Test
    public void gpsStateChangesReachTheServerAndTheRepliedConfigIsApplied() throws Exception {
        ProviderStateTracker tracker = ProviderStateTracker.getInstance(app);
        // Each state change is awaited before the next, so the reports arrive in state order: 0
        // gives start, 1 gps_on, 2 gps_off and 3 stop.
        for (int state : new int[] {0, 1, 2, 3}) {
            int before = taken("reportstatus").size();
            tracker.setGpsState(state);
            await(() -> taken("reportstatus").size() > before);
        }

        List<String> statuses = new ArrayList<>();
        for (JsonObject sent : taken("reportstatus")) statuses.add(sent.get("status").getAsString());
        assertEquals(Arrays.asList("start", "gps_on", "gps_off", "stop"), statuses);
        // The scan alarms read these.
        await(() -> PlaceDatabase.getInt(app, "40", 0) == 180000
                && PlaceDatabase.getInt(app, "41", 0) == 300000
                && PlaceDatabase.getInt(app, "42", 0) == 150000);
    }

    @Test
    public void configUpdateAppliesOnlyAnAcceptedConfig() throws Exception {
        // With the client list empty the server refuses this package. The count under key 65 rises
        // to 1 and key 40 stays unset, so nothing from the reply is applied.
        server.clients.clear();
        new CloudClient(app).requestSdkConfig();
        await(() -> PlaceDatabase.getInt(app, "65", 0) == 1);
        assertEquals(0, PlaceDatabase.getInt(app, "40", 0));

        // Once the package is accepted, the reply's config is stored and the count under 65 goes
        // back to 0.
        server.clients.add(app.getPackageName());
        new CloudClient(app).requestSdkConfig();
        await(() -> PlaceDatabase.getInt(app, "40", 0) == 180000);
        assertEquals(0, PlaceDatabase.getInt(app, "65", -1));
    }
}
