import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the outside geocoding web service that be.dradenia.telin.util.GeoCoder asks
 * (GET /maps/api/geocode/xml?address=...&sensor=false). It looks the address up in
 * gazetteer.txt next to this file (address, latitude, longitude; tab-separated; case and extra
 * spaces ignored) and answers with status OK and the location, or status ZERO_RESULTS and no
 * result for an address it does not know.
 *
 * Start from the repository root: java stubs/GeocodingStub.java [port] (default 8089, on
 * 127.0.0.1), then run GeoCoder with -Dgeocoder.url=http://127.0.0.1:8089.
 */
public class GeocodingStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path source = Path.of(System.getProperty("jdk.launcher.sourcefile", "stubs/GeocodingStub.java"));
        Map<String, String[]> gazetteer = new HashMap<>();
        for (String line : Files.readAllLines(source.resolveSibling("gazetteer.txt"), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (!line.startsWith("#") && fields.length == 3) {
                gazetteer.put(normalize(fields[0]), new String[]{fields[1].trim(), fields[2].trim()});
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/maps/api/geocode/xml", exchange -> {
            String address = "";
            // GeoCoder leaves non-ASCII letters unescaped: they arrive as raw UTF-8 bytes.
            String query = exchange.getRequestURI().getRawQuery();
            for (String parameter : query == null ? new String[0] : query.split("&")) {
                if (parameter.startsWith("address=")) {
                    address = URLDecoder.decode(new String(parameter.substring("address=".length())
                            .getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), StandardCharsets.UTF_8);
                }
            }
            String[] location = gazetteer.get(normalize(address));
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n"
                    + (location == null ? " <status>ZERO_RESULTS</status>\n"
                    : " <status>OK</status>\n <result>\n  <geometry>\n   <location>\n"
                    + "    <lat>" + location[0] + "</lat>\n    <lng>" + location[1] + "</lng>\n"
                    + "   </location>\n  </geometry>\n </result>\n")
                    + "</GeocodeResponse>\n";
            System.out.println(address + " -> " + (location == null ? "ZERO_RESULTS" : location[0] + ", " + location[1]));
            byte[] body = xml.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Geocoding stand-in on http://127.0.0.1:" + port + " with " + gazetteer.size() + " addresses");
    }

    private static String normalize(String address) {
        return address.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }
}
