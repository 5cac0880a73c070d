/*
 * Stand-in for the Torromex backend (the SDK's own server and its Firehose endpoint), which can't
 * be had here. A JDK HttpServer bound to 127.0.0.1 that keeps devices, check-ins, departures and
 * Firehose records in memory and answers from that state and a JSON data file (stubs/data/sample.json
 * shows its format). Its paths are the cases of answer().
 *
 * Run: java -cp stubs/target/classes:<gson jar> com.torromex.stubs.TorromexServer <port> <data file>
 * In a test: new TorromexServer(0, path).start(), then point "torromex.api.url" at url() and
 * "torromex.firehose.url" at url() + "firehose".
 */
package com.torromex.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TorromexServer {
    private final int requestedPort;
    private final JsonObject data;
    private HttpServer server;

    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final List<JsonObject> arrivals = new ArrayList<>();
    private final List<JsonObject> departures = new ArrayList<>();
    private final Map<String, List<String>> firehose = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();

    /** Reads the data file once; port 0 takes any free port. */
    public TorromexServer(int port, Path dataFile) throws IOException {
        requestedPort = port;
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws IOException {
        TorromexServer server = new TorromexServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        server.start();
        System.out.println("Torromex stand-in server on " + server.url());
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The data file's content; changes to it show in the following answers. */
    public JsonObject data() {
        return data;
    }

    /** Registered devices by install id; changing a device's fields changes its answers. */
    public synchronized Map<String, JsonObject> devices() {
        return new LinkedHashMap<>(devices);
    }

    /** Check-in bodies, each with "install_uuid" and the "poi_unique_uuid" answered. */
    public synchronized List<JsonObject> arrivals() {
        return new ArrayList<>(arrivals);
    }

    /** Departure bodies, each with "install_uuid". */
    public synchronized List<JsonObject> departures() {
        return new ArrayList<>(departures);
    }

    /** Decoded Firehose records of one delivery stream. */
    public synchronized List<String> firehoseRecords(String stream) {
        return new ArrayList<>(firehose.getOrDefault(stream, new ArrayList<>()));
    }

    /** One line per request: method, path, status. */
    public synchronized List<String> requestLog() {
        return new ArrayList<>(requestLog);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JsonObject answer;
        try {
            answer = answer(method, path.replaceAll("^/+|/+$", "").split("/"),
                    query(exchange.getRequestURI().getRawQuery()), read(exchange.getRequestBody()),
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            answer = code("400");
            answer.addProperty("error", e.toString());
        }
        String code = answer.get("code").getAsString();
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(Integer.parseInt(code), body.length);
        exchange.getResponseBody().write(body);
        exchange.close();

        String line = method + " " + path + " " + code;
        requestLog.add(line);
        System.out.println(line);
    }

    private JsonObject answer(String method, String[] p, Map<String, String> query, String body, String auth) {
        // This path accepts requests without any Authorization check. The real Firehose API
        // rejects requests that are not signed with AWS credentials.
        if (p.length == 1 && p[0].equals("firehose") && method.equals("POST"))
            return putRecordBatch(json(body));
        if (!p[0].equals("devices"))
            return code("404");
        if (auth == null || !auth.startsWith("Token "))
            return code("401");
        if (p.length == 1)
            return method.equals("POST") ? register(json(body)) : code("404");

        JsonObject device = devices.get(p[1]);
        if (device == null)
            return code("404");
        String rest = String.join("/", Arrays.copyOfRange(p, 2, p.length));
        switch (method + " " + rest) {
            case "PUT ":
                return update(device, json(body));
            case "POST arrivals":
                return arrival(p[1], device, json(body));
            case "POST departures":
                JsonObject departure = json(body);
                departure.addProperty("install_uuid", p[1]);
                departures.add(departure);
                return code("201");
            case "GET geofences":
                return geofences(query);
            case "GET geofences/deleted":
                JsonArray deleted = new JsonArray();
                for (JsonElement id : array(section("geofences"), "deleted")) {
                    JsonObject entry = new JsonObject();
                    entry.add("id", id);
                    deleted.add(entry);
                }
                JsonObject deletedAnswer = code("200");
                deletedAnswer.add("deleted", deleted);
                return deletedAnswer;
            case "PUT ping":
                device.addProperty("last_ping", System.currentTimeMillis());
                JsonObject ping = code("200");
                ping.add("last_ping", device.get("last_ping"));
                return ping;
            case "GET inapp_messages":
                return inAppMessages(query);
            case "POST segmentations":
                JsonObject segmentations = section("segmentations");
                String messageId = text(json(body), "message_id", "");
                JsonObject result = code("200");
                result.addProperty("result", !segmentations.has(messageId) || segmentations.get(messageId).getAsBoolean());
                return result;
            default:
                return code("404");
        }
    }

    /** A new device: ids from the body, else the data file's defaults; torromex_uuid is new. */
    private JsonObject register(JsonObject body) {
        JsonObject device = body.deepCopy();
        String installId = text(body, "install_uuid", UUID.randomUUID().toString());
        device.addProperty("install_uuid", installId);
        device.addProperty("torromex_uuid", UUID.randomUUID().toString());
        device.addProperty("partner_uuid", text(body, "partner_uuid", text(data, "partner_uuid", "")));
        device.addProperty("campaign_uuid", text(body, "campaign_uuid", text(body, "campaign", text(data, "campaign_uuid", ""))));
        devices.put(installId, device);

        JsonObject answer = code("201");
        for (String key : new String[]{"install_uuid", "partner_uuid", "torromex_uuid", "campaign_uuid"})
            answer.add(key, device.get(key));
        return answer;
    }

    private JsonObject update(JsonObject device, JsonObject body) {
        for (Map.Entry<String, JsonElement> field : body.entrySet())
            device.add(field.getKey(), field.getValue());
        JsonObject answer = code("200");
        answer.add("campaign_uuid", device.get("campaign_uuid"));
        answer.add("torromex_uuid", device.get("torromex_uuid"));
        return answer;
    }

    /** The first data-file fence whose box holds lat/lon is the place; stop_sending from the device or the data file. */
    private JsonObject arrival(String installId, JsonObject device, JsonObject body) {
        double lat = body.get("lat").getAsDouble();
        double lon = body.get("lon").getAsDouble();
        String poi = "";
        for (JsonElement element : array(section("geofences"), "fences")) {
            JsonObject fence = element.getAsJsonObject();
            if (fence.get("S").getAsDouble() < lat && lat < fence.get("N").getAsDouble()
                    && fence.get("W").getAsDouble() < lon && lon < fence.get("E").getAsDouble()) {
                poi = fence.get("id").getAsString();
                break;
            }
        }
        JsonObject arrival = body.deepCopy();
        arrival.addProperty("install_uuid", installId);
        arrival.addProperty("poi_unique_uuid", poi);
        arrivals.add(arrival);

        JsonObject answer = code("201");
        answer.addProperty("stop_sending", flag(device, "stop_sending", flag(data, "stop_sending", false)));
        answer.addProperty("poi_unique_uuid", poi);
        return answer;
    }

    /**
     * The data file's fences changed after "since" (a fence without "modified" always counts), and
     * when lat/lon is not 0,0 only those whose centre is within "fence_radius_m" (default 50 km).
     */
    private JsonObject geofences(Map<String, String> query) {
        JsonObject section = section("geofences");
        long since = Long.parseLong(query.getOrDefault("since", "0"));
        double lat = Double.parseDouble(query.getOrDefault("lat", "0"));
        double lon = Double.parseDouble(query.getOrDefault("lon", "0"));
        double radius = section.has("fence_radius_m") ? section.get("fence_radius_m").getAsDouble() : 50000;

        JsonArray fences = new JsonArray();
        for (JsonElement element : array(section, "fences")) {
            JsonObject fence = element.getAsJsonObject();
            if (fence.has("modified") && fence.get("modified").getAsLong() <= since)
                continue;
            double centreLat = (fence.get("N").getAsDouble() + fence.get("S").getAsDouble()) / 2;
            double centreLon = (fence.get("E").getAsDouble() + fence.get("W").getAsDouble()) / 2;
            if ((lat != 0 || lon != 0) && metres(lat, lon, centreLat, centreLon) > radius)
                continue;
            fences.add(fence);
        }
        JsonObject answer = code("200");
        answer.add("fences", fences);
        if (section.has("update_interval"))
            answer.add("update_interval", section.get("update_interval"));
        return answer;
    }

    /** The data file's messages changed after "since" (one without "modified" always counts) and its delete list. */
    private JsonObject inAppMessages(Map<String, String> query) {
        JsonObject section = section("inapp_messages");
        long since = Long.parseLong(query.getOrDefault("since", "0"));
        JsonArray include = new JsonArray();
        for (JsonElement message : array(section, "include")) {
            JsonObject m = message.getAsJsonObject();
            if (!m.has("modified") || m.get("modified").getAsLong() > since)
                include.add(m);
        }
        JsonObject answer = code("200");
        if (section.has("update_interval"))
            answer.add("update_interval", section.get("update_interval"));
        answer.add("include", include);
        answer.add("delete", array(section, "delete"));
        return answer;
    }

    /** Firehose PutRecordBatch: {"DeliveryStreamName": s, "Records": [{"Data": base64}]}. */
    private JsonObject putRecordBatch(JsonObject body) {
        String stream = body.get("DeliveryStreamName").getAsString();
        // Any stream name is accepted and its record list is created on first use. Real Firehose
        // answers ResourceNotFoundException for a delivery stream that doesn't exist.
        List<String> records = firehose.computeIfAbsent(stream, k -> new ArrayList<>());
        JsonArray responses = new JsonArray();
        // No batch limits are checked here. Real PutRecordBatch refuses calls with more than 500
        // records or more than 4 MiB.
        for (JsonElement record : array(body, "Records")) {
            byte[] bytes = Base64.getDecoder().decode(record.getAsJsonObject().get("Data").getAsString());
            records.add(new String(bytes, StandardCharsets.UTF_8));
            JsonObject response = new JsonObject();
            response.addProperty("RecordId", UUID.randomUUID().toString());
            responses.add(response);
        }
        JsonObject answer = code("200");
        // FailedPutCount is always 0 and no response carries ErrorCode, so KinesisFirehoseRecorder
        // deletes every file it sent. Real Firehose can fail single records and report each one
        // with ErrorCode and ErrorMessage.
        answer.addProperty("FailedPutCount", 0);
        answer.add("RequestResponses", responses);
        return answer;
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double x = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371000;
    }

    private static JsonObject code(String code) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        return answer;
    }

    private JsonObject section(String name) {
        return data.has(name) ? data.getAsJsonObject(name) : new JsonObject();
    }

    private static JsonArray array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    private static String text(JsonObject object, String name, String fallback) {
        JsonElement value = object.get(name);
        return value != null && !value.isJsonNull() ? value.getAsString() : fallback;
    }

    private static boolean flag(JsonObject object, String name, boolean fallback) {
        JsonElement value = object.get(name);
        return value != null && !value.isJsonNull() ? value.getAsBoolean() : fallback;
    }

    private static JsonObject json(String body) {
        return body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
