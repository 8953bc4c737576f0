/*
 * Checks how event delivery behaves when posts fail, when delivery is stopped and when its queue
 * fills. EventDelivery posts straight to the collector's MockWebServer, which takes the status for
 * each event post from eventCodes. The stored table shows what is kept for resending. The tracker
 * core singleton is reset after each test, because configure in the first test sets it.
 */
package com.navercorp.ntracker.ntrackersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.navercorp.ntracker.ntrackersdk.Log.NTrackerLogCustomEvent;
import com.navercorp.ntracker.ntrackersdk.model.Entry;
import com.navercorp.ntracker.ntrackersdk.network.NTrackerHttpsURLConnectionClient;
import com.navercorp.ntracker.ntrackersdk.system.DeliveryQueue;
import com.navercorp.ntracker.ntrackersdk.system.EventDelivery;
import com.navercorp.ntracker.ntrackersdk.util.DatabaseHelper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeliveryErrorsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocalCollector collector = new LocalCollector();

    @After
    public void tearDown() throws Exception {
        NTrackerTest.setSharedInstance(null);
        collector.server.shutdown();
    }

    /**
     * Polls up to 60 times at 50 ms, about three seconds, then asserts once more so that a
     * condition that never held fails the test.
     */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    private static NTrackerLogCustomEvent event(String name) {
        return new NTrackerLogCustomEvent(NTrackerContext.getInstance(), true, name, Collections.emptyMap(), null);
    }

    @Test
    public void failedPostIsKeptAndResentAndBadRequestIsTakenAsHandled() throws Exception {
        NTrackerTest.setSharedInstance(null);
        // Passing the collector as network client sends the core's own posts to the same local
        // server.
        NTrackerCore.configure(app, "evsis", NTrackerPhase.RELEASE, EnumSet.allOf(NTrackerLoggingOption.class), collector);
        DatabaseHelper stored = new DatabaseHelper(app, DeliveryQueue.TABLE_NAME);
        // url() starts the mock server on first use, so no explicit start is needed. The delivery
        // posts to /events with the real URL-connection client.
        EventDelivery delivery = new EventDelivery(app, collector.server.url("/events").toString(), "", new NTrackerHttpsURLConnectionClient());
        // Queued before start so that the very first post is answered with 500.
        collector.eventCodes.add(500);
        delivery.start();
        delivery.offer(event("first"));

        // Index 0 is the failed post and index 1 the resend. Searching from 1 skips the failed
        // copy of the same event.
        LocalCollector.Received failed = collector.await("event_name", "first", 0);
        assertFalse(failed.log.has("retry"));
        // put back after the 500 and resent after the first backoff (5 s), marked as a retry
        JSONObject resent = collector.await("event_name", "first", 1).log;
        assertEquals(1, resent.getInt("retry"));
        waitUntil(() -> stored.count() == 0);

        // The second event is searched from index 2, after both copies of first.
        collector.eventCodes.add(400);
        delivery.offer(event("second"));
        collector.await("event_name", "second", 2);
        // a 400 is not resent: the batch leaves storage at once
        waitUntil(() -> stored.count() == 0);
        delivery.stop();
    }

    // Delivery task threads made after the thread with id newest; other tests' deliveries still run theirs.
    private static List<Thread> deliveryThreads(long newest) {
        List<Thread> threads = new ArrayList<>();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (thread.getId() > newest && Arrays.stream(stack).anyMatch(frame -> frame.getClassName().endsWith("EventDelivery$DeliveryTask"))) threads.add(thread);
        });
        return threads;
    }

    @Test
    public void stopEndsTheDeliveryTaskWaitingForEvents() throws Exception {
        // The highest thread id before start separates this delivery's task thread from the
        // threads of deliveries started earlier.
        long newest = Thread.getAllStackTraces().keySet().stream().mapToLong(Thread::getId).max().getAsLong();
        EventDelivery delivery = new EventDelivery(app, collector.server.url("/events").toString(), "", new NTrackerHttpsURLConnectionClient());
        delivery.start();
        waitUntil(() -> !deliveryThreads(newest).isEmpty());
        Thread waiting = deliveryThreads(newest).get(0);
        // The task is blocked waiting for events. Stopping has to wake it so that the thread ends.
        delivery.stop();
        waitUntil(() -> !waiting.isAlive());
    }

    @Test
    public void fullQueueDropsOldestEntriesAndStorageKeepsTheRest() throws Exception {
        DeliveryQueue queue = new DeliveryQueue(app);
        // Offers MAX_CACHED_ENTRY_SIZE + 1 entries, numbered 0 to MAX_CACHED_ENTRY_SIZE, which is
        // one more than the cap.
        for (int i = 0; i <= DeliveryQueue.MAX_CACHED_ENTRY_SIZE; i++) queue.offer(("{\"n\":" + i + "}").getBytes());

        // Crossing the cap drops the oldest MAX_TRUNCATE_ENTRY_SIZE entries, so the oldest one
        // left is numbered MAX_TRUNCATE_ENTRY_SIZE. The check below expects that number to be 100.
        int kept = DeliveryQueue.MAX_CACHED_ENTRY_SIZE - DeliveryQueue.MAX_TRUNCATE_ENTRY_SIZE + 1;
        assertEquals(kept, queue.size());
        // After truncation the stored table holds the same number of entries as memory.
        assertEquals(kept, new DatabaseHelper(app, DeliveryQueue.TABLE_NAME).count());
        List<Entry> oldest = new ArrayList<>();
        // Consuming a single entry hands over the oldest one left.
        queue.consume(oldest::addAll, 1);
        assertEquals("{\"n\":100}", oldest.get(0).jsonString());

        // a new queue (the next app start) loads what storage kept
        DeliveryQueue reloaded = new DeliveryQueue(app);
        reloaded.offer("{\"n\":-1}".getBytes());
        assertEquals(kept, reloaded.size());
    }
}
