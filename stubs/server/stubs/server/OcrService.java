/*
 * Stand-in for the OCR service, a server that can't be had here. It does NO character recognition:
 * it answers POST /ocr (JSON {"image": base64}, header "Authorization: APPCODE <code>") with facts it
 * computes from the image it receives: {"success":true,"width":..,"height":..,"average_color":"#rrggbb",
 * "bytes":..}. An app code it was not started with gets 403, an image it can't read 400.
 * Run alone: java stubs.server.OcrService <port> <app code>...
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

public class OcrService {

    private final HttpServer server;
    private final Set<String> appCodes;

    public OcrService(int port, String... appCodes) throws IOException {
        this.appCodes = new HashSet<>(Arrays.asList(appCodes));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/ocr", this::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("APPCODE ") || !appCodes.contains(auth.substring(8))) {
            answer(exchange, 403, "Invalid AppCode");
            return;
        }
        BufferedImage image;
        byte[] bytes;
        try {
            JsonObject body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            bytes = Base64.getDecoder().decode(body.get("image").getAsString());
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (RuntimeException e) {
            image = null;
            bytes = null;
        }
        if (image == null) {
            answer(exchange, 400, "Invalid Image");
            return;
        }
        long r = 0, g = 0, b = 0;
        int pixels = image.getWidth() * image.getHeight();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("width", image.getWidth());
        result.addProperty("height", image.getHeight());
        result.addProperty("average_color", String.format("#%02x%02x%02x", r / pixels, g / pixels, b / pixels));
        result.addProperty("bytes", bytes.length);
        answer(exchange, 200, result.toString());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new OcrService(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).start();
    }
}
