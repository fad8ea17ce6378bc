/*
 * Stand-in for the log upload service, a server that can't be had here. It takes
 * POST /upload?app_code=..&product_code=..&file_name=.. with the file as the body and stores it as
 * <dir>/<app_code>/<product_code>/<file_name>; without both codes it answers 400.
 * Run alone: java stubs.server.LogUploadService <port> <dir>
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public class LogUploadService {

    private final HttpServer server;
    private final File dir;

    public LogUploadService(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/upload", this::handle);
    }

    public static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String app = params.get("app_code");
        String product = params.get("product_code");
        String name = new File(String.valueOf(params.get("file_name"))).getName();
        int status = 400;
        if ("POST".equals(exchange.getRequestMethod()) && app != null && !app.isEmpty()
                && product != null && !product.isEmpty()) {
            File target = new File(dir, new File(app).getName() + "/" + new File(product).getName() + "/" + name);
            target.getParentFile().mkdirs();
            try (InputStream body = exchange.getRequestBody()) {
                Files.copy(body, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new LogUploadService(Integer.parseInt(args[0]), new File(args[1])).start();
    }
}
