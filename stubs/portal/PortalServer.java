// Stand-in for the member portal's server (not available here): a small replacement serving what the app calls.
// Run from the project's root as
//     java stubs/portal/PortalServer.java <uploads folder>
// It listens on port 80 of 127.0.0.1 (stubs/hosts points the app's host names there) and reads its users from
// stubs/portal/users.txt: one a line, username, password, usercode and facebookid separated by tabs.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class PortalServer {
    static final Path DIR = Path.of("stubs", "portal");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/user_exists2.php", PortalServer::userExists);
        server.start();
        System.out.println("portal: listening on 127.0.0.1:80");
    }

    // by facebook id when app_fblogin is "nigolbf", else by username and password
    static void userExists(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        boolean byFacebook = "nigolbf".equals(query.get("app_fblogin"));
        for (String line : Files.readAllLines(DIR.resolve("users.txt"))) {
            String[] user = line.split("\t");
            if (byFacebook ? user[3].equals(query.get("app_fbid"))
                    : user[0].equals(query.get("app_username")) && user[1].equals(query.get("app_password"))) {
                answer(exchange, "{\"user_exists\":1,\"usercode\":\"" + user[2] + "\",\"username\":\"" + user[0]
                        + "\",\"facebookid\":\"" + user[3] + "\"}");
                return;
            }
        }
        answer(exchange, "{\"user_exists\":0}");
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
