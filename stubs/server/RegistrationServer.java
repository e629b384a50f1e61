/*
 * Stand-in for the registration server that Privato, EndSetup and AdvanceCliente call over HTTPS
 * (their URLs stay as they are: the JVM's https.proxyHost and https.proxyPort, set by whoever starts
 * this, point their hosts at a TlsProxy in front of it). Written from the app's calls on the JDK's HTTP server, it keeps the
 * registrations it is given and answers from them:
 *   GET /appPedalSprintBt/addSeriale.php?phone=P&mac=M&seriale=S&inc_pot_1=I1&inc_pot_2=I2&tipo=T
 *   GET /appPedalSprintBt/seriali_vis_privato.php?phone=P  (or ?sn=S): a JSON array, [] for none.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegistrationServer {

    private static final String[] FIELDS = {"seriale", "mac", "inc_pot_1", "inc_pot_2", "tipo"};

    private final HttpServer server;
    private final List<Map<String, String>> registrations = new ArrayList<>();

    public RegistrationServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/appPedalSprintBt/addSeriale.php", exchange -> {
            Map<String, String> registration = query(exchange);
            synchronized (registrations) {
                registrations.removeIf(r -> r.get("phone").equals(registration.get("phone"))
                        && r.get("seriale").equals(registration.get("seriale")));
                registrations.add(registration);
            }
            answer(exchange, json(List.of(registration)));
        });
        server.createContext("/appPedalSprintBt/seriali_vis_privato.php", exchange -> {
            Map<String, String> asked = query(exchange);
            String key = asked.containsKey("sn") ? "seriale" : "phone";
            String value = asked.containsKey("sn") ? asked.get("sn") : asked.get("phone");
            List<Map<String, String>> found = new ArrayList<>();
            synchronized (registrations) {
                for (Map<String, String> r : registrations) {
                    if (r.get(key).equals(value)) {
                        found.add(r);
                    }
                }
            }
            answer(exchange, json(found));
        });
    }

    /** Starts serving on a free port of 127.0.0.1 and returns that port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        for (String field : FIELDS) {
            values.putIfAbsent(field, "");
        }
        values.putIfAbsent("phone", "");
        return values;
    }

    private static String json(List<Map<String, String>> list) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> r : list) {
            sb.append(sb.length() > 1 ? ",{" : "{");
            for (int i = 0; i < FIELDS.length; i++) {
                sb.append(i > 0 ? "," : "").append('"').append(FIELDS[i]).append("\":\"")
                        .append(r.get(FIELDS[i]).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            sb.append('}');
        }
        return sb.append(']').toString();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
