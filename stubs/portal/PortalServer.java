// Stand-in for the member portal's server (not available here): a small replacement serving what the app calls.
// Run from the project's root as
//     java stubs/portal/PortalServer.java <uploads folder>
// It listens on port 80 of 127.0.0.1 (stubs/hosts points the app's host names there) and reads its users from
// stubs/portal/users.txt: one a line, username, password, usercode and facebookid separated by tabs; its
// restaurants from stubs/portal/restaurants.txt, one name a line. Each upload goes into a folder of its own in the
// uploads folder: the uploaded file under its own name, and its text fields in fields.txt, one name=value a line.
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {
    static final Path DIR = Path.of("stubs", "portal");
    static final AtomicInteger UPLOADS = new AtomicInteger();
    static Path uploads;

    public static void main(String[] args) throws IOException {
        uploads = Path.of(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/user_exists2.php", PortalServer::userExists);
        server.createContext("/res_list_json.php", PortalServer::restaurants);
        server.createContext("/Upload_android.php", PortalServer::upload);
        server.createContext("/comment_upload.php", PortalServer::upload);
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

    static void restaurants(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder();
        for (String name : Files.readAllLines(DIR.resolve("restaurants.txt"))) {
            json.append(json.length() == 0 ? "" : ",").append("{\"name_en\":\"").append(name).append("\"}");
        }
        answer(exchange, "{\"result\":[" + json + "]}");
    }

    // a multipart/form-data POST: saves its file and text fields
    static void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Path folder = Files.createDirectories(
                uploads.resolve(System.currentTimeMillis() + "-" + UPLOADS.incrementAndGet()));
        StringBuilder fields = new StringBuilder();
        for (String part : body.split(Pattern.quote(boundary))) {
            int blank = part.indexOf("\r\n\r\n");
            if (blank < 0) {
                continue; // before the first part, and after the last
            }
            String headers = part.substring(0, blank);
            String content = part.substring(blank + 4, part.length() - 2); // less the line end before the boundary
            String file = attribute(headers, "filename");
            if (file == null) {
                fields.append(attribute(headers, "name")).append('=').append(content).append('\n');
            } else {
                Path name = Path.of(file).getFileName();
                fields.append("file=").append(name).append('\n');
                Files.write(folder.resolve(name), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        Files.writeString(folder.resolve("fields.txt"), fields);
        System.out.println("portal: " + exchange.getRequestURI().getPath() + " " + fields.toString().replace('\n', ' '));
        answer(exchange, "Uploaded");
    }

    static String attribute(String headers, String name) {
        Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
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
