/*
 * Stand-in for the BI server that fbitv signs in to: a small working server on the JDK alone,
 * serving what the app calls. Its users and monitor screens come from a data file, read anew on
 * every request; tokens live in memory, so a restart drops them.
 *
 *   java stubs/BiServer.java <port> [data file, default stubs/bi-data.txt]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BiServer {

    private final Path data;
    private final Map<String, String> userByToken = new ConcurrentHashMap<>();
    private final HttpServer server;

    public BiServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "application/json", "{\"message\":" + quote(String.valueOf(e)) + "}");
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        BiServer s = new BiServer(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/bi-data.txt"));
        System.out.println("BI server stub on http://127.0.0.1:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals("/api/rest/user/login/") && method.equals("POST")) {
            Map<String, String> form = parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = form.get("username");
            String password = lookup("user", name, 2);
            if (password == null || !password.equals(form.get("password"))) {
                send(ex, 400, "application/json", "{\"message\":\"用户名或密码错误\"}");
                return;
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            userByToken.put(token, name);
            send(ex, 200, "application/json", "{\"token\":" + quote(token) + "}");
        } else if (path.equals("/api/rest/monitor/group/mine/") && method.equals("GET")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String user = auth != null && auth.startsWith("token ") ? userByToken.get(auth.substring(6)) : null;
            if (user == null) {
                send(ex, 401, "application/json", "{\"message\":\"未登录\"}");
                return;
            }
            StringBuilder json = new StringBuilder("[");
            for (String[] screen : rows("screen")) {
                if (!screen[2].equals(user)) continue;
                if (json.length() > 1) json.append(',');
                json.append("{\"id\":").append(quote(screen[1])).append(",\"name\":").append(quote(screen[5]))
                        .append(",\"update_time\":").append(quote(screen[4])).append(",\"version\":").append(screen[3]).append('}');
            }
            send(ex, 200, "application/json", json.append(']').toString());
        } else if (path.startsWith("/bi/monitorAnimate/") || path.startsWith("/chart/ma/")) {
            String version = path.startsWith("/chart/ma/") ? "2" : "1";
            String id = path.substring(path.lastIndexOf('/') + 1);
            String user = userByToken.get(String.valueOf(parseQuery(ex.getRequestURI().getRawQuery()).get("token")));
            if (user == null) {
                ex.getResponseHeaders().add("Location", "/phone.html");
                send(ex, 302, "text/html", "");
                return;
            }
            for (String[] screen : rows("screen")) {
                if (screen[1].equals(id) && screen[2].equals(user) && screen[3].equals(version)) {
                    send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + screen[5]
                            + "</title><script>window.refreshData = function () { document.getElementById('t').textContent = new Date().toLocaleString(); };</script>"
                            + "</head><body><h1>" + screen[5] + "</h1><p id=\"t\">" + screen[4] + "</p></body></html>");
                    return;
                }
            }
            send(ex, 404, "text/html", "<h1>404</h1>");
        } else if (path.equals("/phone.html")) {
            send(ex, 200, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>登录</title></head><body>请重新登录</body></html>");
        } else {
            send(ex, 404, "application/json", "{\"message\":\"not found\"}");
        }
    }

    /** The rows of the data file of one kind, split on tabs; comments and blank lines skipped. */
    private List<String[]> rows(String kind) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t");
            if (cells[0].equals(kind)) rows.add(cells);
        }
        return rows;
    }

    private String lookup(String kind, String key, int column) throws IOException {
        for (String[] row : rows(kind)) {
            if (row[1].equals(key)) return row[column];
        }
        return null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
