/*
 * Stand-in for the push server that NotificationServiceExtension.sendPush posts to. The real one sends pushes to
 * devices and is not rebuilt: this one listens on loopback, takes POST /api/v1/push, answers 200 with a short JSON
 * when the body is a JSON object holding every field sendPush sends, with a device token to push to, an error
 * status with a JSON error otherwise, and prints each request it takes. README.md says how to start it and point sendPush at it.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushServer {
    private static final String[] FIELDS = {"code", "fcm_token", "title", "msg", "msg_id", "image_url", "is_unlock"};

    public static HttpServer start(int port, PrintStream log) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/push", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String error = "POST".equals(exchange.getRequestMethod()) ? check(body) : "method not allowed";
            int status = error == null ? 200 : "POST".equals(exchange.getRequestMethod()) ? 400 : 405;
            log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + body);
            answer(exchange, status, error == null ? "{\"code\":0,\"msg\":\"ok\"}" : "{\"error\":\"" + error + "\"}");
        });
        server.start();
        return server;
    }

    /** Returns what is wrong with the body, or null when it holds every field and a token. */
    private static String check(String body) {
        try {
            JSONObject json = new JSONObject(body);
            for (String field : FIELDS) {
                if (!json.has(field)) {
                    return "missing " + field;
                }
            }
            return json.getString("fcm_token").isEmpty() ? "no fcm_token to push to" : null;
        } catch (JSONException e) {
            return "body is not a JSON object";
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, System.out);
        System.out.println("push server stand-in on http://127.0.0.1:" + port + "/api/v1/push");
    }
}
