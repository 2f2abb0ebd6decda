/*
 * Stand-in for the OpenWeatherMap server (it can't be reached here): a small HTTP server on
 * 127.0.0.1 that answers the three calls MigraineService makes, find?q=, weather?id= and
 * weather?lat=&lon=, from the cities file, which it reads again on every request. Temperatures
 * and wind are converted for units metric, imperial and standard (Kelvin, also ""); weather?lat=
 * answers the nearest city. Any appid is accepted; with a call limit, an appid past it gets an
 * HTTP 200 reply with cod 429, as the real server answers an account over its limit.
 * Run on its own: java stubs/openweathermap/WeatherServer.java [port] [cities file] [calls per appid]
 */
package openweathermap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;

public class WeatherServer {
    public static final Path CITIES = Paths.get("stubs", "openweathermap", "cities.csv");

    private final HttpServer server;
    private final Path cities;
    private final int callsPerKey;
    private final Map<String, Integer> calls = new HashMap<>();

    /** Port 0 takes a free one; callsPerKey 0 sets no limit. */
    public WeatherServer(int port, Path cities, int callsPerKey) throws IOException {
        this.cities = cities;
        this.callsPerKey = callsPerKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/2.5/", this::handle);
        server.start();
    }

    /** The base URL for the api_url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path cities = args.length > 1 ? Paths.get(args[1]) : CITIES;
        int limit = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        System.out.println("OpenWeatherMap stand-in at " + new WeatherServer(port, cities, limit).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int status = 200;
        String body;
        try {
            if (overLimit(query.get("appid"))) {
                body = "{\"cod\":429,\"message\":\"Your account is temporary blocked due to exceeding of requests limitation\"}";
            } else if (path.endsWith("/find") && query.containsKey("q")) {
                body = find(query.get("q"), query.get("units"));
            } else if (path.endsWith("/weather") && (query.containsKey("id") || query.containsKey("lat"))) {
                String[] city = query.containsKey("id") ? byId(query.get("id"))
                        : nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
                if (city == null) {
                    status = 404;
                    body = "{\"cod\":\"404\",\"message\":\"city not found\"}";
                } else {
                    body = "{" + city(city, query.get("units")) + ",\"cod\":200}";
                }
            } else {
                status = 400;
                body = "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}";
            }
        } catch (NumberFormatException e) {
            status = 400;
            body = "{\"cod\":\"400\",\"message\":\"wrong coordinates\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized boolean overLimit(String appid) {
        int count = calls.merge(String.valueOf(appid), 1, Integer::sum);
        return callsPerKey > 0 && count > callsPerKey;
    }

    /** Each city: id, name, country, lat, lon, temperature, humidity, pressure, wind, icon. */
    private List<String[]> cities() throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : Files.readAllLines(cities, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                list.add(line.split(",", -1));
            }
        }
        return list;
    }

    /** "NAME" or "NAME, CC", matched without regard to case. */
    private String find(String q, String units) throws IOException {
        String[] parts = q.split(",", 2);
        String name = parts[0].trim();
        String country = parts.length > 1 ? parts[1].trim() : "";
        StringBuilder list = new StringBuilder();
        int count = 0;
        for (String[] city : cities()) {
            if (city[1].equalsIgnoreCase(name) && (country.isEmpty() || city[2].equalsIgnoreCase(country))) {
                list.append(count++ == 0 ? "" : ",").append('{').append(city(city, units)).append('}');
            }
        }
        return "{\"message\":\"accurate\",\"cod\":\"200\",\"count\":" + count + ",\"list\":[" + list + "]}";
    }

    private String[] byId(String id) throws IOException {
        for (String[] city : cities()) {
            if (city[0].equals(id)) {
                return city;
            }
        }
        return null;
    }

    private String[] nearest(double lat, double lon) throws IOException {
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] city : cities()) {
            double distance = distance(lat, lon, Double.parseDouble(city[3]), Double.parseDouble(city[4]));
            if (distance < best) {
                best = distance;
                nearest = city;
            }
        }
        return nearest;
    }

    /** Great-circle distance in radians (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * Math.asin(Math.sqrt(h));
    }

    /** The members of one city's reply, in the units asked for. */
    private static String city(String[] c, String units) {
        String temperature = c[5];
        String wind = c[8];
        if ("imperial".equals(units)) {
            temperature = convert(temperature, 9.0 / 5, 32);
            wind = convert(wind, 2.23694, 0);
        } else if (!"metric".equals(units)) {
            temperature = convert(temperature, 1, 273.15);
        }
        // Only these members are sent; the real reply also carries fields such as dt, timezone,
        // clouds and visibility, and weather items with id, main and description.
        return "\"id\":" + c[0] + ",\"name\":\"" + c[1] + "\""
                + ",\"coord\":" + object(member("lat", c[3]), member("lon", c[4]))
                + ",\"weather\":[" + object(member("icon", c[9].isBlank() ? "" : "\"" + c[9] + "\"")) + "]"
                + ",\"main\":" + object(member("temp", temperature), member("humidity", c[6]), member("pressure", c[7]))
                + ",\"wind\":" + object(member("speed", wind))
                + ",\"sys\":{\"country\":\"" + c[2] + "\"}";
    }

    private static String convert(String value, double factor, double offset) {
        return value.isBlank() ? value : String.format(Locale.ROOT, "%.2f", Double.parseDouble(value) * factor + offset);
    }

    /** A blank value leaves the member out. */
    private static String member(String name, String value) {
        return value.isBlank() ? "" : "\"" + name + "\":" + value;
    }

    private static String object(String... members) {
        StringJoiner object = new StringJoiner(",", "{", "}");
        for (String member : members) {
            if (!member.isEmpty()) {
                object.add(member);
            }
        }
        return object.toString();
    }
}
