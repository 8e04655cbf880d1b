/*
 * Stand-in for the RetroAchievements sign-in service (dorequest.php), which can't be reached from
 * here. It answers r=login2 for the accounts given on the command line, making a fresh token for
 * each login, and a refusal with its Error text otherwise (as HTTP 200: Success carries the outcome).
 * Start: java stubs/RaStub.java PORT user:password [user:password ...]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class RaStub {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int colon = args[i].indexOf(':');
            accounts.put(args[i].substring(0, colon), args[i].substring(colon + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/dorequest.php", exchange -> answer(exchange, accounts));
        server.start();
        System.out.println("RetroAchievements stand-in on http://127.0.0.1:"
                + server.getAddress().getPort() + "/dorequest.php");
    }

    private static void answer(HttpExchange exchange, Map<String, String> accounts) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String user = form.get("u");
        String json;
        String password = form.get("p");
        // This stub accepts only r=login2 with a matching p. The real service also answers other
        // request kinds, such as startsession and awardachievement. It also lets login2 sign in
        // with an earlier token sent as t, which this stub never reads, so all of these get the
        // refusal below.
        if ("login2".equals(form.get("r")) && password != null && password.equals(accounts.get(user))) {
            byte[] token = new byte[16];
            RANDOM.nextBytes(token);
            StringBuilder hex = new StringBuilder();
            for (byte b : token) hex.append(String.format("%02x", b & 0xFF));
            json = "{\"Success\":true,\"User\":\"" + user.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"Token\":\"" + hex + "\"}";
        } else {
            json = "{\"Success\":false,\"Error\":\"Invalid username/password combination. Please try again.\"}";
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
