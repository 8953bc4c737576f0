/*
 * Stand-in for the place engine maker's cloud place server, which can't be had. A small local HTTP
 * server (the JDK's com.sun.net.httpserver) that reads the engine's gzipped JSON requests and answers
 * each from its input and from places.json (places with their BSSIDs and coordinates, and the config):
 *   registeruser       a new anid for each registration;
 *   searchplace        the place whose BSSIDs best match the request's scan (accuracy = share of its
 *                      BSSIDs seen), other matching places as nearbys; a "searchplace_ip" search
 *                      matches the caller's address against a place's "ips"; else "fail" with a reason;
 *   leaveplace, alive, reportstatus, sdkconfig   taken (kept in `taken`), answered with the config.
 * A request from an app whose package is not among the data's "clients" is refused with
 * "Not Allowed Client".
 * Start by hand: java -cp <classes and gson> placeserver.PlaceServer <port> [places.json]
 */
package placeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

public final class PlaceServer {
    public static final String DATA = "stubs/placeserver/places.json";

    public final HttpServer server;
    public final JsonObject data;
    public final Set<String> clients = ConcurrentHashMap.newKeySet();
    /** The requests taken, by path, oldest first. */
    public final Map<String, List<JsonObject>> taken = new ConcurrentHashMap<>();

    /** Port 0 takes a free loopback port. */
    public static PlaceServer start(final int port, final String dataFile) throws IOException {
        return new PlaceServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), dataFile);
    }

    public PlaceServer(final InetSocketAddress address, final String dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(Path.of(dataFile))).getAsJsonObject();
        for (JsonElement client : data.getAsJsonArray("clients"))
            clients.add(client.getAsString());
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(final HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
            in = new GZIPInputStream(in);
        final String path = exchange.getRequestURI().getPath().substring(1);
        final JsonObject request = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        taken.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(request);
        final JsonObject reply = answer(path, request, exchange.getRemoteAddress().getAddress().getHostAddress());
        final byte[] body = (reply == null ? "No such request" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public JsonObject answer(final String path, final JsonObject request, final String caller) {
        final JsonObject reply = new JsonObject();
        reply.add("type", request.get("type"));
        final JsonElement client = request.get("packageName");
        if (client == null || !clients.contains(client.getAsString()))
            return fail(reply, "Not Allowed Client");
        switch (path) {
            case "registeruser":
                reply.addProperty("anid", UUID.randomUUID().toString());
                break;
            case "searchplace":
                if (!search(request, caller, reply))
                    return fail(reply, "No place matches the scan");
                break;
            case "leaveplace": case "alive": case "reportstatus": case "sdkconfig":
                break;
            default:
                return null;
        }
        reply.addProperty("status", "success");
        reply.add("config", data.get("config"));
        return reply;
    }

    /** Fills reply with the best matching place and its parts; false when no place matches. */
    public boolean search(final JsonObject request, final String caller, final JsonObject reply) {
        final boolean byIp = "searchplace_ip".equals(request.get("type").getAsString());
        final JsonArray scan = request.has("scan") ? request.getAsJsonArray("scan") : new JsonArray();
        JsonObject best = null;
        float bestAccuracy = 0;
        final JsonArray nearbys = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("places")) {
            final JsonObject entry = element.getAsJsonObject();
            float accuracy = 0;
            if (byIp) {
                if (entry.has("ips") && entry.getAsJsonArray("ips").contains(new JsonPrimitive(caller)))
                    accuracy = 1;
            } else {
                final JsonArray bssids = entry.getAsJsonArray("bssids");
                int seen = 0;
                for (JsonElement bssid : bssids)
                    for (JsonElement wifi : scan)
                        if (bssid.getAsString().equalsIgnoreCase(wifi.getAsJsonObject().get("BSSID").getAsString())) {
                            seen++;
                            break;
                        }
                accuracy = (float) seen / bssids.size();
            }
            if (accuracy == 0) continue;
            final JsonObject place = entry.getAsJsonObject("place").deepCopy();
            place.addProperty("accuracy", accuracy);
            if (accuracy > bestAccuracy) {
                if (best != null) nearbys.add(best.getAsJsonObject("place"));
                best = entry.deepCopy();
                best.add("place", place);
                bestAccuracy = accuracy;
            } else {
                nearbys.add(place);
            }
        }
        if (best == null) return false;
        for (Map.Entry<String, JsonElement> part : best.entrySet())
            if (!part.getKey().equals("bssids") && !part.getKey().equals("ips"))
                reply.add(part.getKey(), part.getValue());
        if (nearbys.size() > 0) reply.add("nearbys", nearbys);
        if (byIp) reply.addProperty("publicIp", caller);
        return true;
    }

    public static JsonObject fail(final JsonObject reply, final String reason) {
        reply.addProperty("status", "fail");
        reply.addProperty("reason", reason);
        return reply;
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final PlaceServer server = start(port, args.length > 1 ? args[1] : DATA);
        System.out.println("Place server at " + server.url() + " (-Dplaceengine.server=" + server.url() + ")");
    }
}
