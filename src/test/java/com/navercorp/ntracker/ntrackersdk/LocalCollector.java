package com.navercorp.ntracker.ntrackersdk;

import com.navercorp.ntracker.ntrackersdk.network.NTrackerHttpsURLConnectionClient;
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkClient;
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkRequest;
import com.navercorp.ntracker.ntrackersdk.network.NTrackerNetworkResponse;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/** The collector for tests: a MockWebServer on this machine, reached by the real URL-connection client. */
class LocalCollector implements NTrackerNetworkClient {
    final MockWebServer server = new MockWebServer();
    private final NTrackerHttpsURLConnectionClient client = new NTrackerHttpsURLConnectionClient();
    /** Status codes for the next event posts; 200 when none is left, and always for heartbeats. */
    final BlockingQueue<Integer> eventCodes = new LinkedBlockingQueue<>();
    /** Every log received so far, each with the request that carried it. */
    final List<Received> received = new ArrayList<>();

    static final class Received {
        final RecordedRequest request;
        final JSONObject log;

        Received(RecordedRequest request, JSONObject log) {
            this.request = request;
            this.log = log;
        }
    }

    LocalCollector() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Integer code = request.getPath().endsWith("/heartbeat") ? null : eventCodes.poll();
                return new MockResponse().setResponseCode(code == null ? 200 : code);
            }
        });
    }

    /** Configure's network client: sends the request to the local server, keeping path, headers and body. */
    @Override
    public NTrackerNetworkResponse post(NTrackerNetworkRequest request) {
        return client.post(new NTrackerNetworkRequest(server.url("/").toString(),
                request.getUrl().getPath().substring(1), request.getHeaderFields(), request.getBody()));
    }

    /** The first log from index from on whose key reads value, taking requests until one comes. */
    Received await(String key, String value, int from) throws Exception {
        for (int i = from; ; i++) {
            while (i >= received.size()) take();
            if (value.equals(received.get(i).log.optString(key))) return received.get(i);
        }
    }

    void take() throws Exception {
        RecordedRequest request = server.takeRequest(15, TimeUnit.SECONDS);
        if (request == null) throw new AssertionError("nothing more reached the collector");
        byte[] body = request.getBody().readByteArray();
        if ("deflate".equals(request.getHeader("Content-Encoding"))) {
            body = new InflaterInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        JSONArray logs = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("logs");
        for (int i = 0; i < logs.length(); i++) received.add(new Received(request, logs.getJSONObject(i)));
    }
}
