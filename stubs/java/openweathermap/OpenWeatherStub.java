// Stand-in for the OpenWeatherMap API 2.5 (weather, forecast/daily, forecast), a loopback HTTP
// server for the tests and the start: the real API cannot be reached here. Its cities come from
// cities.csv beside it; every answer is computed from the request and the clock.
package openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenWeatherStub {

    private static final String PATH = "/data/2.5/";
    private static final long DAY = 86400;
    private static final long THREE_HOURS = 10800;

    private final HttpServer server;
    private final List<String[]> cities = new ArrayList<>();
    private final Map<String, Integer> calls = new HashMap<>();
    private final Map<String, Integer> allowances = new HashMap<>();

    /** Starts the server on 127.0.0.1 at a free port. */
    public OpenWeatherStub() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                OpenWeatherStub.class.getResourceAsStream("cities.csv"), "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            if (!line.startsWith("#")) {
                cities.add(line.split(","));
            }
        }
        reader.close();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** The address to put before weather, forecast/daily and forecast. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Past this many calls with appId, each answers 429, as when a key's quota is spent. */
    public synchronized void setAllowance(String appId, int allowedCalls) {
        allowances.put(appId, allowedCalls);
    }

    public synchronized int calls(String appId) {
        Integer count = calls.get(appId);
        return count == null ? 0 : count;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        String endpoint = exchange.getRequestURI().getPath().substring(PATH.length());
        int status = 200;
        String body;
        try {
            String appId = query.get("appid");
            String[] city = find(query);
            if (appId == null || appId.isEmpty()) {
                status = 401;
                body = error(401, "Invalid API key.");
            } else if (overAllowance(appId)) {
                status = 429;
                body = error(429, "Your account is temporary blocked due to exceeding of requests limitation.");
            } else if (city == null || !(endpoint.equals("weather") || endpoint.startsWith("forecast"))) {
                status = 404;
                body = error("404", "city not found");
            } else if (endpoint.equals("weather")) {
                body = current(city, query.get("units"));
            } else {
                body = forecast(city, query.get("units"), endpoint.equals("forecast/daily"), query.get("cnt"));
            }
        } catch (JSONException e) {
            status = 500;
            body = "{\"cod\":\"500\"}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * A key past its allowance stays refused for the server's life, or until setAllowance raises
     * the allowance, whereas the real API limits calls per minute.
     */
    private synchronized boolean overAllowance(String appId) {
        int count = calls(appId) + 1;
        calls.put(appId, count);
        Integer allowance = allowances.get(appId);
        return allowance != null && count > allowance;
    }

    /** By q=Name[,CC] (any case), or the nearest city to lat/lon. */
    private String[] find(Map<String, String> query) {
        String q = query.get("q");
        if (q != null) {
            String[] parts = q.split(",");
            for (String[] city : cities) {
                if (city[0].equalsIgnoreCase(parts[0].trim())
                        && (parts.length < 2 || city[1].equalsIgnoreCase(parts[1].trim()))) {
                    return city;
                }
            }
            return null;
        }
        try {
            double lat = Double.parseDouble(query.get("lat"));
            double lon = Double.parseDouble(query.get("lon"));
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String[] city : cities) {
                double dLat = lat - Double.parseDouble(city[2]);
                double dLon = lon - Double.parseDouble(city[3]);
                if (dLat * dLat + dLon * dLon < best) {
                    best = dLat * dLat + dLon * dLon;
                    nearest = city;
                }
            }
            return nearest;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String error(Object cod, String message) throws JSONException {
        return new JSONObject().put("cod", cod).put("message", message).toString();
    }

    private static JSONObject coord(String[] city) throws JSONException {
        return new JSONObject().put("lat", Double.parseDouble(city[2])).put("lon", Double.parseDouble(city[3]));
    }

    private static JSONArray weather(String[] city) throws JSONException {
        // Each weather entry holds only id and description; the real API also sends main and icon.
        return new JSONArray().put(new JSONObject().put("id", Integer.parseInt(city[4])).put("description", city[5]));
    }

    /** Celsius for units=metric, Fahrenheit for imperial, Kelvin otherwise, as the real API. */
    private static double temperature(double celsius, String units) {
        double value = "metric".equals(units) ? celsius
                : "imperial".equals(units) ? celsius * 9 / 5 + 32 : celsius + 273.15;
        return Math.round(value * 100) / 100.0;
    }

    /** A fixed shift of the city's values for the day that holds dt. */
    private static int dayShift(long dt) {
        return (int) ((dt / DAY) % 5) - 2;
    }

    private String current(String[] city, String units) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        // Solar noon moves 4 minutes a degree of longitude; the stand-in's days last 12 hours.
        long noon = now - now % DAY + DAY / 2 - Math.round(Double.parseDouble(city[3]) * 240);
        // main carries only temp and humidity, whereas the real API also sends feels_like,
        // temp_min, temp_max and pressure. The top level here has no id or timezone.
        return new JSONObject()
                .put("coord", coord(city))
                .put("weather", weather(city))
                .put("main", new JSONObject()
                        .put("temp", temperature(Double.parseDouble(city[6]), units))
                        .put("humidity", Integer.parseInt(city[7])))
                .put("wind", new JSONObject()
                        .put("speed", Double.parseDouble(city[8]))
                        .put("deg", Integer.parseInt(city[9])))
                .put("clouds", new JSONObject().put("all", Integer.parseInt(city[10])))
                .put("dt", now)
                .put("sys", new JSONObject()
                        .put("country", city[1])
                        .put("sunrise", noon - DAY / 4)
                        .put("sunset", noon + DAY / 4))
                .put("name", city[0])
                .put("cod", 200)
                .toString();
    }

    /**
     * forecast/daily: cnt days (7 by default) from today at noon UTC; forecast: 40 entries on the
     * 3-hourly UTC marks from the next one.
     */
    private String forecast(String[] city, String units, boolean daily, String cnt) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        int count = daily ? (cnt == null ? 7 : Integer.parseInt(cnt)) : 40;
        long first = daily ? now - now % DAY + DAY / 2 : now - now % THREE_HOURS + THREE_HOURS;
        JSONArray list = new JSONArray();
        for (int i = 0; i < count; i++) {
            long dt = first + i * (daily ? DAY : THREE_HOURS);
            int shift = dayShift(dt);
            double temp = Double.parseDouble(city[6]) + shift;
            double speed = Double.parseDouble(city[8]) + Math.abs(shift) * 0.5;
            int deg = (Integer.parseInt(city[9]) + 30 * shift + 360) % 360;
            int clouds = Math.min(100, Math.max(0, Integer.parseInt(city[10]) + 10 * shift));
            // Entries of either kind lack the pressure the real API sends, and 3-hourly entries
            // lack its dt_txt.
            JSONObject entry = new JSONObject().put("dt", dt).put("weather", weather(city));
            if (daily) {
                entry.put("temp", new JSONObject()
                                .put("day", temperature(temp, units))
                                .put("min", temperature(temp - 4, units))
                                .put("max", temperature(temp + 3, units)))
                        .put("humidity", Integer.parseInt(city[7]))
                        .put("speed", speed)
                        .put("deg", deg)
                        .put("clouds", clouds);
            } else {
                entry.put("main", new JSONObject()
                                .put("temp", temperature(temp, units))
                                .put("temp_min", temperature(temp - 1, units))
                                .put("temp_max", temperature(temp + 1, units))
                                .put("humidity", Integer.parseInt(city[7])))
                        .put("wind", new JSONObject().put("speed", speed).put("deg", deg))
                        .put("clouds", new JSONObject().put("all", clouds));
            }
            list.put(entry);
        }
        return new JSONObject()
                .put("cod", "200")
                .put("cnt", count)
                .put("list", list)
                .put("city", new JSONObject()
                        .put("name", city[0])
                        .put("country", city[1])
                        .put("coord", coord(city)))
                .toString();
    }
}
