/*
 * Stand-in for the weather feed server that WeatherRequest (weather-data.asp) and
 * SearchCityLocationRequest (city-find.asp) call on the internet. The app's URLs stay as written:
 * the JVM's http.proxyHost/http.proxyPort setting sends them here, and this server answers by
 * path. Each answer is computed from the request and the cities in cities.txt beside this file:
 * the city by location=cityId:N or the nearest one to slat/slon, Celsius for metric=1 and
 * Fahrenheit for metric=0, obsdate and daycode from today's date; city-find matches names without
 * regard to case. An unknown city gets an answer without data.
 *
 * On its own: java stubs/feed-server/feedserver/FeedServer.java [port] [cities file]
 */
package feedserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedServer {
    public static final Path DEFAULT_CITIES = Paths.get("stubs/feed-server/cities.txt");
    private static final String SITE = "http://www.accuweather.com/m/en-us/";

    private final List<String[]> cities = new ArrayList<String[]>();
    private final HttpServer server;

    public FeedServer(int port, Path citiesFile) throws IOException {
        for (String line : Files.readAllLines(citiesFile, StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                cities.add(line.split(";"));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/widget/ztedesktopwidget/weather-data.asp", this::weatherData);
        server.createContext("/widget/ztedesktopwidget/city-find.asp", this::cityFind);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void weatherData(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String[] city = null;
        if (query.containsKey("location")) {
            for (String[] c : cities) {
                if (query.get("location").equals("cityId:" + c[0])) {
                    city = c;
                }
            }
        } else if (query.containsKey("slat") && query.containsKey("slon")) {
            city = nearest(Double.parseDouble(query.get("slat")), Double.parseDouble(query.get("slon")));
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>\n");
        if (city == null) {
            xml.append("<local><city></city><cityId></cityId></local>\n");
        } else {
            boolean celsius = !"0".equals(query.get("metric"));
            String loc = "cityId:" + city[0];
            xml.append("<local><city>").append(city[1]).append("</city><cityId>").append(city[0])
                    .append("</cityId><lat>").append(city[3]).append("</lat><lon>").append(city[4])
                    .append("</lon></local>\n<currentconditions>\n");
            element(xml, "url", SITE + "current-weather.aspx?loc=" + loc);
            element(xml, "weathertext", city[6]);
            element(xml, "weathericon", city[5]);
            element(xml, "temperature", temperature(city[7], celsius));
            element(xml, "apparenttemp", temperature(city[8], celsius));
            element(xml, "humidity", city[9] + "%");
            element(xml, "windspeed", city[10]);
            element(xml, "visibility", city[11]);
            xml.append("<uvindex index=\"").append(city[12]).append("\">").append(city[12]).append("</uvindex>\n");
            xml.append("</currentconditions>\n<forecast>\n");
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(System.currentTimeMillis());
            String[] days = city[13].split(",");
            for (int i = 0; i < days.length; i++) {
                String[] reading = days[i].split("/");
                xml.append("<day number=\"").append(i + 1).append("\">\n");
                element(xml, "url", SITE + "forecast-details.aspx?loc=" + loc + "&amp;day=" + (i + 1));
                element(xml, "obsdate", new SimpleDateFormat("M/d/yyyy", Locale.US).format(day.getTime()));
                element(xml, "daycode", new SimpleDateFormat("EEEE", Locale.US).format(day.getTime()));
                element(xml, "weathericon", reading[0]);
                element(xml, "hightemperature", temperature(reading[1], celsius));
                element(xml, "lowtemperature", temperature(reading[2], celsius));
                xml.append("</day>\n");
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
            xml.append("</forecast>\n");
        }
        answer(exchange, xml.append("</adc_database>\n"));
    }

    private void cityFind(HttpExchange exchange) throws IOException {
        String name = query(exchange).getOrDefault("location", "").trim().toLowerCase(Locale.ROOT);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<adc_database>\n<citylist>\n");
        for (String[] c : cities) {
            if (!name.isEmpty() && c[1].toLowerCase(Locale.ROOT).contains(name)) {
                xml.append("<location city=\"").append(c[1]).append("\" state=\"").append(c[2])
                        .append("\" location=\"cityId:").append(c[0]).append("\"/>\n");
            }
        }
        answer(exchange, xml.append("</citylist>\n</adc_database>\n"));
    }

    private String[] nearest(double lat, double lon) {
        String[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (String[] c : cities) {
            double dLat = Math.toRadians(Double.parseDouble(c[3]) - lat);
            double dLon = Math.toRadians(Double.parseDouble(c[4]) - lon);
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(Double.parseDouble(c[3]))) * Math.pow(Math.sin(dLon / 2), 2);
            if (a < bestDistance) {
                bestDistance = a;
                best = c;
            }
        }
        return best;
    }

    private static String temperature(String celsius, boolean inCelsius) {
        int c = Integer.parseInt(celsius);
        return String.valueOf(inCelsius ? c : Math.round(c * 9 / 5.0 + 32));
    }

    private static void element(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>').append(value).append("</").append(name).append(">\n");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, CharSequence xml) throws IOException {
        byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = args.length > 1 ? Paths.get(args[1]) : DEFAULT_CITIES;
        FeedServer server = new FeedServer(port, file);
        System.out.println("Feed stand-in on 127.0.0.1:" + server.getPort()
                + "; point -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort() + " at it");
    }
}
