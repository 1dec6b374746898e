// Stand-in for the app's own server, which can't be had here: the two API endpoints that the app
// calls, on 127.0.0.1. It keeps what it is sent (notification status by nId, positions by session
// cookie) and answers {"success":"true"} or {"success":"false"} from what the request holds.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
    public final Map<String, String> statuses = new ConcurrentHashMap<>();
    public final Map<String, List<JSONObject>> positions = new ConcurrentHashMap<>();
    private final HttpServer server;

    // address, api and realTimeSender are the app's _url, _api and _apiW2apRealTimeSender strings.
    public AppServer(String address, String api, String realTimeSender) throws IOException {
        URI uri = URI.create("http://" + address);
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/" + api + "/notification/notification/updateStatus", exchange -> {
            JSONObject body = body(exchange);
            boolean ok = has(body, "nId", "nMd");
            if (ok) {
                statuses.put(body.optString("nId"), body.optString("nMd"));
            }
            answer(exchange, ok);
        });
        server.createContext("/" + api + realTimeSender, exchange -> {
            JSONObject body = body(exchange);
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            boolean ok = cookie != null && !cookie.isEmpty()
                    && has(body, "latitude", "longitude", "module", "module_entity", "system_id", "currentTime");
            if (ok) {
                positions.computeIfAbsent(cookie, c -> new CopyOnWriteArrayList<>()).add(body);
            }
            answer(exchange, ok);
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    // Each field is there, and neither empty nor null (JSON null, or the text "null").
    private static boolean has(JSONObject body, String... fields) {
        for (String field : fields) {
            String value = body.isNull(field) ? "" : body.optString(field);
            if (value.isEmpty() || value.equals("null")) {
                return false;
            }
        }
        return true;
    }

    private static void answer(HttpExchange exchange, boolean ok) throws IOException {
        byte[] reply = new JSONObject(Map.of("success", String.valueOf(ok))).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
