// Stand-in for the public weather services the training content reads: MET Norway's
// locationforecast (api.met.no) and the Aviation Weather Center's METAR API (aviationweather.gov),
// on 127.0.0.1. Temperatures are computed from the requested place and the hour.
package standin.weather;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.compiere.util.CacheMgt;
import org.compiere.util.DB;
import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves computed forecast and METAR JSON on a loopback port chosen when `start` first runs,
 * writes both URLs into two AD_SysConfig rows and resets the cache so readers pick them up.
 */
public final class WeatherStandIn {
    private static HttpServer server;

    private WeatherStandIn() {}

    /** Binds once and points the forecast and METAR settings at this server. */
    public static synchronized void start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/weatherapi/locationforecast/2.0/compact", WeatherStandIn::forecast);
            server.createContext("/api/data/metar", WeatherStandIn::metar);
            server.start();
        }
        String root = "http://127.0.0.1:" + server.getAddress().getPort();
        set("EUREKA_TRAINING_FORECAST_URL", root + "/weatherapi/locationforecast/2.0/compact?lat=-33.4378&lon=-70.6503");
        set("EUREKA_TRAINING_METAR_URL", root + "/api/data/metar?ids=SCEL&format=json");
        CacheMgt.get().reset();
    }

    private static void set(String name, String value) {
        DB.executeUpdateEx("UPDATE adempiere.AD_SysConfig SET Value=? WHERE Name=?", new Object[] {value, name}, null);
    }

    /** Air temperature at the place and hour: colder further from the equator, warmest at 15:00 local sun time. */
    static double temperature(double lat, double lon, Instant time) {
        double solarHour = (time.atZone(ZoneOffset.UTC).getHour() + lon / 15 + 24) % 24;
        double mean = 27 - Math.abs(lat) * 0.3;
        return Math.round((mean + 7 * Math.cos((solarHour - 15) / 24 * 2 * Math.PI)) * 10) / 10.0;
    }

    private static void forecast(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        double lat = Double.parseDouble(query.getOrDefault("lat", "0"));
        double lon = Double.parseDouble(query.getOrDefault("lon", "0"));
        Instant start = Instant.now().truncatedTo(ChronoUnit.HOURS);
        JSONArray series = new JSONArray();
        for (int hour = 0; hour < 72; hour++) {
            Instant time = start.plus(hour, ChronoUnit.HOURS);
            series.put(new JSONObject().put("time", DateTimeFormatter.ISO_INSTANT.format(time))
                    .put("data", new JSONObject().put("instant", new JSONObject().put("details",
                            new JSONObject().put("air_temperature", temperature(lat, lon, time))))));
        }
        // Only air temperature is given for each hour, unlike api.met.no's compact forecast, which
        // also gives wind, pressure and humidity.
        JSONObject body = new JSONObject().put("type", "Feature").put("properties", new JSONObject()
                .put("meta", new JSONObject().put("units", new JSONObject().put("air_temperature", "celsius")))
                .put("timeseries", series));
        reply(exchange, body.toString());
    }

    private static void metar(HttpExchange exchange) throws IOException {
        String station = query(exchange).getOrDefault("ids", "SCEL").toUpperCase();
        Instant observed = Instant.now().truncatedTo(ChronoUnit.HOURS);
        // Santiago airport; other stations are placed on the equator.
        double temperature = temperature("SCEL".equals(station) ? -33.39 : 0, "SCEL".equals(station) ? -70.79 : 0, observed);
        int wind = (int) (observed.getEpochSecond() / 3600 % 12);
        // Dew point 05, QNH 1015 and CAVOK are fixed here, and the wind comes from the hour count,
        // not from an observation as in a real METAR.
        String raw = "METAR " + station + " " + DateTimeFormatter.ofPattern("ddHHmm").withZone(ZoneOffset.UTC).format(observed)
                + "Z " + String.format("%03d%02dKT", wind * 30, wind) + " CAVOK "
                + String.format("%02d", Math.round(temperature)) + "/05 Q1015";
        JSONArray body = new JSONArray().put(new JSONObject().put("icaoId", station)
                .put("obsTime", observed.getEpochSecond()).put("temp", temperature).put("wspd", wind).put("rawOb", raw));
        reply(exchange, body.toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> out = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
