/*
 * Stand-in for the Las Vegas open-data service, out of reach here: the JDK's HTTP server on the
 * loopback address serves /resource/86jg-3buh.json from records.json beside this file. It evaluates
 * $where=starts_with(UPPER(<field>),'<literal>'), the one query the app sends, and answers any other
 * with HTTP 400. start() sends the service's https address to it, so the app's URL stays as it is.
 */
package opendata;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OpenDataService {
    static final String HOST = "opendata.lasvegasnevada.gov";
    private static final Pattern STARTS_WITH =
            Pattern.compile("starts_with\\(UPPER\\((\\w+)\\),'((?:[^']|'')*)'\\)");
    private static HttpServer server;

    /** Starts the stand-in at a free port and sends the service's https address to it. */
    public static synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/resource/86jg-3buh.json", OpenDataService::answer);
        server.start();
        InetSocketAddress address = server.getAddress();
        System.setProperty("opendata.address",
                address.getAddress().getHostAddress() + ":" + address.getPort());
        // The factory can be set once per JVM; it reads the address above at each connection.
        if (System.getProperty("opendata.routed") == null) {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new Route() : null);
            System.setProperty("opendata.routed", "true");
        }
    }

    /** Stops it: the service's address then refuses connections, as an unreachable service does. */
    public static synchronized void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        // Only a query that begins with $where= is read, and everything after it is decoded as one
        // clause, so a request with any other parameter gets 400 here, whereas the real service
        // also accepts parameters such as $limit and $order.
        String where = query == null || !query.startsWith("$where=")
                ? "" : URLDecoder.decode(query.substring("$where=".length()), StandardCharsets.UTF_8);
        Matcher clause = STARTS_WITH.matcher(where);
        int status = 400;
        String body = "{\"error\":true,\"message\":\"query not understood\"}";
        if (clause.matches()) {
            String field = clause.group(1);
            String prefix = clause.group(2).replace("''", "'");
            JSONArray found = new JSONArray();
            try {
                JSONArray records =
                        new JSONArray(Files.readString(Path.of("stubs/opendata/records.json")));
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    if (record.has(field)
                            && record.getString(field).toUpperCase(Locale.ROOT).startsWith(prefix)) {
                        found.put(record);
                    }
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            status = 200;
            body = found.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Opens the service's https address at the stand-in; no other host is reachable here. */
    private static final class Route extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!HOST.equals(url.getHost())) {
                throw new IOException("No network here but the open-data stand-in: " + url);
            }
            return new URL("http://" + System.getProperty("opendata.address") + url.getFile())
                    .openConnection();
        }
    }
}
