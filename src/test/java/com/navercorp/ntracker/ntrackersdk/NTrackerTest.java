/*
 * Runs the tracker SDK end to end under Robolectric. It covers configuration and its refusals, the
 * foreground session with heartbeats, and custom, conversion and inflow events as the collector
 * receives them. configureLocal sets the Android ID and sends the core's posts to LocalCollector,
 * and foreground starts the init provider and an activity. The collector is then searched for each
 * expected log. Because the core is a process-wide singleton, setUp and tearDown both clear it,
 * and tearDown stops any started activity before shutting the server down.
 */
package com.navercorp.ntracker.ntrackersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import com.navercorp.ntracker.ntrackersdk.util.InstallReferrerUtil;
import com.navercorp.ntracker.ntrackersdk.util.SharedPreferenceManager;
import com.navercorp.ntracker.ntrackersdk.util.StringUtils;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalCollector collector = new LocalCollector();
    private ActivityController<Activity> activity;

    @Before
    public void setUp() throws Exception {
        // The server starts before configure so its URL is live for the first post.
        collector.server.start();
        setSharedInstance(null);
    }

    @After
    public void tearDown() throws Exception {
        if (activity != null) activity.stop();
        setSharedInstance(null);
        collector.server.shutdown();
    }

    /** The tracker core is a process-wide singleton; each test starts unconfigured. */
    static void setSharedInstance(Object core) throws Exception {
        // The field is private and static, so it is set by reflection on a null receiver.
        // DeliveryErrorsTest uses the same reset.
        Field field = NTrackerCore.class.getDeclaredField("sharedInstance");
        field.setAccessible(true);
        field.set(null, core);
    }

    private void configureLocal(String androidId) {
        // The device ID is the MD5 of this value, so each test's Android ID fixes its sampling
        // result.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        NTrackerCore.configure(app, "evsis", NTrackerPhase.RELEASE, EnumSet.allOf(NTrackerLoggingOption.class), collector);
    }

    /** The app comes to the foreground: the provider from the manifest sees its first activity start. */
    private void foreground() {
        Robolectric.setupContentProvider(NTrackerInitProvider.class);
        // The controller is kept so that tearDown can stop it and tests can stop and restart it.
        activity = Robolectric.buildActivity(Activity.class).setup();
    }

    @Test
    public void configureBuildsContextFromServiceId() throws Throwable {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-0");
        NTrackerExt.configure(app, "evsis", NTrackerPhase.RELEASE);

        assertTrue(NTrackerCore.Companion.isInitialized());
        // The device ID stored in the SDK infos is the MD5 of the Android ID set above.
        assertEquals(StringUtils.Companion.hashMD5("android-0"), NTrackerCore.getSDKInfos().get(NTrackerCore.InfoKeyDeviceID));
        // md5 of that device ID gives sampling index 77: not a sampled device
        assertFalse(NTrackerCore.isSampledDevice());
        assertFalse(NTrackerCore.Companion.isSamplingPerfLog("load_time"));
        String userAgent = NTrackerContext.getInstance().httpHeader().get("User-Agent");
        // The user agent places the service ID and the SDK version between a fixed prefix and
        // suffix. The message argument shows the actual value if the check fails.
        assertTrue(userAgent, userAgent.startsWith("nApps (Android ") && userAgent.endsWith("; evsis; ) ntracker-sdk/1.0.0"));
        // For the release phase the collector URL ends with /app/v1/ followed by the service ID.
        assertEquals("https://ext-collector.example/app/v1/evsis", NTrackerContext.getInstance().collectorUrl());
    }

    @Test
    public void configureRefusesBadServiceIds() throws Throwable {
        // Cleared by reflection because another test may already have configured the shared
        // context.
        Field sampling = NTrackerContext.class.getDeclaredField("samplingInfo");
        sampling.setAccessible(true);
        sampling.set(NTrackerContext.getInstance(), null); // never configured in this process
        // One case per check: null, only spaces, and 101 characters, which is one over the 100
        // limit.
        String[][] cases = {{null, "Service ID is null."}, {"   ", "Service ID is invalid."},
                {"x".repeat(101), "Service ID exceeds 100 characters."}};
        for (String[] c : cases) {
            // Resetting the log first means the last NTrackerCore entry belongs to this attempt.
            ShadowLog.reset();
            NTrackerExt.configure(app, c[0]);
            assertFalse(NTrackerCore.Companion.isInitialized());
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("NTrackerCore");
            ShadowLog.LogItem last = logs.get(logs.size() - 1);
            assertEquals(Log.ERROR, last.type);
            assertEquals("NTracker initialize fail. " + c[1], last.msg);
        }
        // tracking on the refused tracker does nothing
        NTrackerExt.trackPurchaseEvent(3000);
        NTrackerCore.trackEvent("gauge_read", Collections.emptyMap());
        NTrackerCore.trackPredefineEvent("load_time", Collections.emptyMap());
    }

    @Test
    public void foregroundRunsSessionWithHeartbeatsUntilBackground() throws Exception {
        SharedPreferenceManager.INSTANCE.init(app);
        // The referrer is stored in shared preferences before configure, so app_open can carry it.
        SharedPreferenceManager.INSTANCE.setInstallReferrerInfo(new InstallReferrerUtil.InstallReferrerInfo("utm_source=ad", 10, 20));
        configureLocal("android-0");
        foreground();

        LocalCollector.Received beat = collector.await("log_type", "heartbeat", 0);
        // Heartbeats go to the service path plus /heartbeat, uncompressed, and carry the current
        // session id.
        assertTrue(beat.request.getPath(), beat.request.getPath().endsWith("/app/v1/evsis/heartbeat"));
        assertNull(beat.request.getHeader("Content-Encoding"));
        assertEquals(NTrackerContext.getInstance().getSessionId(), beat.log.getString("session_id"));
        // Searching from 0 again works because await scans every log received so far, whichever of
        // heartbeat and app_open came first.
        LocalCollector.Received open = collector.await("event_name", "app_open", 0);
        assertTrue(open.request.getPath().endsWith("/app/v1/evsis"));
        assertEquals("utm_source=ad", open.log.getString("install_referrer")); // a stored referrer is not fetched again

        // Stop and restart give a new foreground. The next heartbeat is searched only after the
        // first one, so the first one cannot count.
        activity.stop();
        activity.restart();
        // stop ended the heartbeat, so the new session sends its first one at once
        collector.await("log_type", "heartbeat", collector.received.indexOf(beat) + 1);
    }

    @Test
    public void eventsReachCollectorWithContextFields() throws Exception {
        configureLocal("android-3"); // sampling index 9: a sampled device, so predefine events go too
        foreground();
        // The cookie, user id, NID number and user property are all set before tracking, so the
        // later logs carry them.
        NTrackerCore.setCookieProvider(() -> "NID=abc");
        NTrackerCore.setUserID("user-1");
        NTrackerCore.setNidIdNo("nid-1");
        NTrackerCore.setUserProperty("grade", "gold");
        // The 750 given here becomes the purchase's total_pay_amount below.
        NTrackerConversionItem item = new NTrackerConversionItem(2, 750, "sku-1", null, null, null, null, null);
        NTrackerExt.trackPurchaseEvent(1500, new NTrackerConversionItem[] {item});
        NTrackerExt.trackInAppPurchaseEvent(new NTrackerConversionItem[] {item});
        NTrackerExt.setInflow(Uri.parse("evsis://open?gfa_click_id=g1"));
        // The name containing a space is dropped. The loop at the end checks that no received
        // event name contains a space.
        NTrackerCore.trackEvent("bad name", Collections.emptyMap());
        NTrackerCore.trackPredefineEvent("load_time", Map.of("ms", 120));
        NTrackerCore.trackEvent("gauge_read", Map.of("ratio", Double.NaN)); // no JSON for it: dropped
        // This is the post that is checked below for deflate compression and the Cookie header.
        // The third map becomes the log's tags.
        NTrackerCore.trackEvent("big_event", Map.of("blob", "x".repeat(5000)), Map.of("screen", "main"));

        // Each await searches from index 0 and takes more requests as needed, so the order in
        // which the events arrive does not matter.
        JSONObject purchase = collector.await("event_name", "purchase", 0).log;
        JSONObject params = purchase.getJSONObject("parameters");
        assertEquals("custom.conversion", params.getString("type"));
        assertEquals(1500, params.getInt("conv_value"));
        assertEquals(750.0, params.getJSONObject("conversion_info").getDouble("total_pay_amount"), 0);
        assertEquals("sku-1", params.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals("user-1", purchase.getString("user_id"));
        assertEquals("nid-1", purchase.getString("nid_id_no"));
        // The user property map is sent as a JSON string, not as a nested object.
        assertEquals("{\"grade\":\"gold\"}", purchase.getString("user_property"));
        assertEquals("user-1", collector.await("log_type", "set_user_id", 0).log.getString("user_id"));
        collector.await("event_name", "in_app_purchase", 0);
        // The inflow log is found by its referrer, and the gfa_click_id query parameter reappears
        // in its attribution info.
        JSONObject inflow = collector.await("referrer", "evsis://open?gfa_click_id=g1", 0).log;
        assertEquals("g1", inflow.getJSONObject("parameters").getJSONObject("attribution_info").getString("gfa_click_id"));
        collector.await("event_name", "load_time", 0);
        LocalCollector.Received big = collector.await("event_name", "big_event", 0);
        assertEquals("main", big.log.getJSONObject("tags").getString("screen"));
        assertEquals("deflate", big.request.getHeader("Content-Encoding"));
        // The cookie provider's value goes out as the Cookie header of event posts.
        assertEquals("NID=abc", big.request.getHeader("Cookie"));
        for (LocalCollector.Received r : collector.received) assertFalse(r.log.toString(), r.log.optString("event_name").contains(" "));
    }
}
