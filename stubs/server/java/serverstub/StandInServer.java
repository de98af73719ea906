// Stand-in for the app's server (not available here): answers the six services that the app
// calls at {server}/smart-dist/services/anonymous/{path}/android, keeps the devices that
// register, answers segments and shelter estimates from stubs/server/areas.json, and records
// the statistics and feedback it receives. Run one instance as the server and another as the DR
// server; each one's port and subdomain list are settings.
package serverstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInServer {

    private static final String PREFIX = "/smart-dist/services/anonymous/";

    private final HttpServer http;
    private final List<String> subdomains;
    private final JSONObject data;
    private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    private final List<JSONObject> statistics = new ArrayList<JSONObject>();
    private final List<JSONObject> feedback = new ArrayList<JSONObject>();

    /**
     * @param port       the port to listen on, on this machine
     * @param subdomains this server's other addresses (host:port), sent to devices as "subdomains"
     * @param dataFile   the areas file: app version, fence radius, and areas with their names
     *                   per language, bounds and shelter time
     */
    public StandInServer(int port, List<String> subdomains, File dataFile) throws IOException, JSONException {
        this.subdomains = subdomains;
        this.data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        this.http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The registered devices by deviceGUID. */
    public synchronized Map<String, JSONObject> devices() {
        return new LinkedHashMap<String, JSONObject>(devices);
    }

    /** Each STATS_REQUEST received, in order. */
    public synchronized List<JSONObject> statistics() {
        return new ArrayList<JSONObject>(statistics);
    }

    /** Each MSG_FEEDBACK received, in order. */
    public synchronized List<JSONObject> feedback() {
        return new ArrayList<JSONObject>(feedback);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String service = path.startsWith(PREFIX) && path.endsWith("/android")
                ? path.substring(PREFIX.length(), path.length() - "/android".length()) : "";
        JSONObject answer;
        try {
            Map<String, String> fields = "POST".equals(exchange.getRequestMethod())
                    ? parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    : parseForm(exchange.getRequestURI().getRawQuery());
            answer = answer(service, fields);
        } catch (JSONException | RuntimeException e) {
            answer = error(e.getMessage());
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to one service call, or null for a path that is no service. */
    synchronized JSONObject answer(String service, Map<String, String> fields) throws JSONException {
        switch (service) {
            case "info": {
                JSONObject info = object(fields, "DEVICE_INFO");
                JSONObject device = device(required(info, "deviceGUID"));
                device.put("token", info.optString("tokenId", ""));
                device.put("language", info.optString("language", ""));
                if (info.has("segment")) {
                    device.put("segments", info.getJSONArray("segment"));
                }
                return config(device);
            }
            case "registerlocation": {
                JSONObject location = object(fields, "DEVICE_LOCATION");
                JSONObject device = device(required(location, "deviceGUID"));
                device.put("latitude", Double.parseDouble(required(location, "latitude")));
                device.put("longitude", Double.parseDouble(required(location, "longitude")));
                return config(device);
            }
            case "segments": {
                String language = language(required(fields, "locale"));
                JSONArray segments = new JSONArray();
                JSONArray areas = data.getJSONArray("areas");
                for (int i = 0; i < areas.length(); i++) {
                    JSONObject area = areas.getJSONObject(i);
                    segments.put(new JSONObject().put("id", area.getInt("id")).put("name", name(area, language)));
                }
                return success().put("locale", fields.get("locale")).put("segments", segments);
            }
            case "area/info": {
                double latitude = Double.parseDouble(required(fields, "lat"));
                double longitude = Double.parseDouble(required(fields, "long"));
                JSONObject area = areaAt(latitude, longitude);
                if (area == null) {
                    return error("No area holds " + latitude + "," + longitude);
                }
                return success().put("areaId", area.getInt("id"))
                        .put("areaName", name(area, language(fields.containsKey("locale") ? fields.get("locale") : "en")))
                        .put("estimateTime", area.getInt("shelterSeconds"));
            }
            case "stats": {
                JSONObject stats = object(fields, "STATS_REQUEST");
                stats.getJSONArray("messageStatsInfo");
                statistics.add(stats);
                return success();
            }
            case "feedback": {
                JSONObject message = object(fields, "MSG_FEEDBACK");
                required(message, "messageId");
                message.getInt("targetMessageFeedbackType");
                feedback.add(message);
                return success();
            }
            default:
                return null;
        }
    }

    private JSONObject device(String guid) throws JSONException {
        JSONObject device = devices.get(guid);
        if (device == null) {
            device = new JSONObject().put("accountKey", UUID.randomUUID().toString());
            devices.put(guid, device);
        }
        return device;
    }

    /** The configuration a device reads after registering (SubdomainCache.parseConfig). */
    private JSONObject config(JSONObject device) throws JSONException {
        return success().put("fenceRadius", data.getInt("fenceRadius"))
                .put("subdomains", new JSONArray(subdomains))
                .put("version", data.getString("appVersion"))
                .put("accountKey", device.getString("accountKey"));
    }

    private JSONObject areaAt(double latitude, double longitude) throws JSONException {
        JSONArray areas = data.getJSONArray("areas");
        for (int i = 0; i < areas.length(); i++) {
            JSONObject area = areas.getJSONObject(i);
            if (latitude >= area.getDouble("south") && latitude <= area.getDouble("north")
                    && longitude >= area.getDouble("west") && longitude <= area.getDouble("east")) {
                return area;
            }
        }
        return null;
    }

    /** The area's name in the language, else in English. */
    private static String name(JSONObject area, String language) throws JSONException {
        JSONObject names = area.getJSONObject("names");
        return names.has(language) ? names.getString(language) : names.getString("en");
    }

    /** "iw_IL" gives "iw". */
    private static String language(String locale) {
        return locale.split("_")[0];
    }

    private static JSONObject object(Map<String, String> fields, String name) throws JSONException {
        return new JSONObject(required(fields, name));
    }

    private static String required(Map<String, String> fields, String name) {
        String value = fields.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return value;
    }

    private static String required(JSONObject object, String name) {
        String value = object.optString(name, "");
        if (value.isEmpty()) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return value;
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("Success", true);
    }

    private static JSONObject error(String description) {
        try {
            return new JSONObject().put("Success", false).put("Error", new JSONObject().put("ErrorDesc", description));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** Usage: [--port 18080] [--subdomains host:port,...] [--data stubs/server/areas.json] */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(options.getOrDefault("--port", "18080"));
        String list = options.getOrDefault("--subdomains", "");
        List<String> subdomains = list.isEmpty() ? new ArrayList<String>() : Arrays.asList(list.split(","));
        StandInServer server = new StandInServer(port, subdomains, new File(options.getOrDefault("--data", "stubs/server/areas.json")));
        server.start();
        System.out.println("Stand-in server on http://localhost:" + port + " (subdomains " + subdomains + ")");
    }
}
