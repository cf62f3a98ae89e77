/*
 * Stand-in for the public weather service that WidgetService.updateData reads (its "weather" and
 * "forecast" calls), which these machines can't reach. Every answer is computed from the
 * request's coordinates and the clock: the nearest place of a small table, sunrise and sunset
 * from SunriseSunsetCalculator, temperatures from latitude, season and hour, and clouds,
 * humidity, wind, rain or snow derived from those.
 *
 * Start: mvn -q compile exec:java -Dexec.args=8089 (serves http://127.0.0.1:8089/data/2.5/).
 */
package weatherstub;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class WeatherServiceStub {

    private static final Object[][] PLACES = {
        { "Prague", 50.08, 14.44 }, { "London", 51.51, -0.13 }, { "Reykjavik", 64.15, -21.94 },
        { "New York", 40.71, -74.01 }, { "Quito", -0.18, -78.47 }, { "Cape Town", -33.92, 18.42 },
        { "Tokyo", 35.68, 139.69 }, { "Sydney", -33.87, 151.21 }, { "Longyearbyen", 78.22, 15.65 },
    };

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Weather service stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/");
    }

    /**
     * Serves on 127.0.0.1 at the given port, 0 for any free one.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
                String body = null;
                int status = 200;
                try {
                    // Only lat and lon are read; any key, units, lang or cnt parameter is ignored.
                    // So temperatures stay in kelvin whatever is asked, a request without a key
                    // still succeeds, and a query by city name alone gets 400. The public service,
                    // unlike this stub, rejects a missing or invalid key, converts to the
                    // requested units and accepts a city name.
                    double lat = Double.parseDouble(query.get("lat"));
                    double lon = Double.parseDouble(query.get("lon"));
                    long now = System.currentTimeMillis();
                    if (path.endsWith("/weather")) {
                        body = weather(lat, lon, now);
                    } else if (path.endsWith("/forecast")) {
                        body = forecast(lat, lon, now);
                    }
                } catch (RuntimeException e) {
                    status = 400;
                    body = "{\"cod\":400,\"message\":\"wrong latitude or longitude\"}";
                }
                if (body == null) {
                    status = 404;
                    body = "{\"cod\":404,\"message\":\"not found\"}";
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream os = exchange.getResponseBody();
                os.write(bytes);
                os.close();
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return result;
    }

    static String weather(double lat, double lon, long now) {
        int nearest = 0;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < PLACES.length; i++) {
            double dLat = (Double) PLACES[i][1] - lat;
            double dLon = Math.abs((Double) PLACES[i][2] - lon);
            dLon = Math.min(dLon, 360 - dLon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = i;
            }
        }
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(now);
        SunriseSunsetCalculator calculator = new SunriseSunsetCalculator(new Location(lat, lon), "UTC");
        Calendar sunrise = calculator.getOfficialSunriseCalendarForDate(day);
        Calendar sunset = calculator.getOfficialSunsetCalendarForDate(day);
        // The country is always "XX", where the public service gives the place's two-letter
        // country code.
        StringBuilder sys = new StringBuilder("{\"country\":\"XX\"");
        // polar day and night have no sunrise or sunset
        if (sunrise != null && sunset != null) {
            sys.append(",\"sunrise\":").append(sunrise.getTimeInMillis() / 1000)
                    .append(",\"sunset\":").append(sunset.getTimeInMillis() / 1000);
        }
        sys.append('}');
        return String.format(Locale.ROOT, "{\"coord\":{\"lat\":%.2f,\"lon\":%.2f},\"id\":%d,\"name\":\"%s\",\"sys\":%s,%s}",
                lat, lon, 1000 + nearest, PLACES[nearest][0], sys, point(lat, lon, now / 1000));
    }

    static String forecast(double lat, double lon, long now) {
        long step = 3 * 3600;
        long first = (now / 1000 / step + 1) * step;
        StringBuilder list = new StringBuilder();
        // Always 40 three-hour steps, even when the request asks for fewer with cnt, which the
        // public service honours.
        for (int i = 0; i < 40; i++) {
            long dt = first + i * step;
            list.append(i == 0 ? "" : ",").append("{\"dt\":").append(dt).append(',').append(point(lat, lon, dt)).append('}');
        }
        return "{\"cod\":\"200\",\"cnt\":40,\"list\":[" + list + "]}";
    }

    /**
     * The weather fields of one instant, without braces.
     */
    private static String point(double lat, double lon, long seconds) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(seconds * 1000);
        double season = Math.cos(2 * Math.PI * (c.get(Calendar.DAY_OF_YEAR) - 196) / 365.0) * Math.signum(lat) * Math.abs(lat) / 90;
        double localHour = c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60.0 + lon / 15;
        double temp = 273.15 + 28 - 0.45 * Math.abs(lat) + 12 * season + 4 * Math.cos(2 * Math.PI * (localHour - 15) / 24);

        double wave = Math.sin(seconds / 40000.0 + lat * 0.7 + lon * 0.3);
        int clouds = (int) Math.round(50 + 50 * wave);
        int humidity = (int) Math.round(35 + clouds * 0.6);
        double wind = 1 + 7 * Math.abs(Math.sin(seconds / 90000.0 + lon));
        double precipitation = clouds > 70 ? (clouds - 70) / 10.0 : 0;
        boolean snow = temp < 273.15;

        String main;
        String desc;
        String extra = "";
        if (precipitation > 0) {
            main = snow ? "Snow" : "Rain";
            desc = (precipitation < 1.5 ? "light " : "heavy ") + (snow ? "snow" : "rain");
            extra = String.format(Locale.ROOT, ",\"%s\":{\"3h\":%.2f}", snow ? "snow" : "rain", precipitation);
        } else if (clouds > 20) {
            main = "Clouds";
            desc = clouds > 85 ? "overcast clouds" : "scattered clouds";
        } else {
            main = "Clear";
            desc = "clear sky";
        }
        return String.format(Locale.ROOT, "\"main\":{\"temp\":%.2f,\"humidity\":%d},\"wind\":{\"speed\":%.1f},\"clouds\":{\"all\":%d},"
                + "\"weather\":[{\"main\":\"%s\",\"description\":\"%s\"}]%s", temp, humidity, wind, clouds, main, desc, extra);
    }
}
