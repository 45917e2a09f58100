/*
 * Stand-in for the DogUp server, which can't be had here. It serves only what the app calls:
 *   GET /api/friends/sync?after=..&chatAfter=N&giftAfter=..  with "Authorization: Bearer <token>"
 *       -> {"chatMessages": [messages whose id is above N], "chatCursor": highest id held, or N}
 *   GET /updates/<name>  -> that file of the updates folder, with Content-Length; 404 otherwise
 * Messages are read from a JSON file (an array of {id, type, text, sender {id, nickname},
 * recipientId}) at each request. Tests start it in-process; alone it runs with
 *   java -cp <android-all jar, for org.json> stubs/com/synolio/dogup/stubs/DogUpServer.java \
 *       PORT TOKEN MESSAGES_JSON UPDATES_FOLDER
 */
package com.synolio.dogup.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DogUpServer {
    private static final Pattern CHAT_AFTER = Pattern.compile("(?:^|&)chatAfter=(\\d+)");

    private final HttpServer server;

    /** Listens on the loopback address; port 0 takes a free port. */
    public DogUpServer(int port, String token, Path messagesFile, Path updatesFolder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/api/friends/sync", exchange -> {
            try {
                if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    send(exchange, 401, new byte[0]);
                    return;
                }
                String query = exchange.getRequestURI().getRawQuery();
                Matcher after = CHAT_AFTER.matcher(query == null ? "" : query);
                long chatAfter = after.find() ? Long.parseLong(after.group(1)) : 0L;
                JSONArray messages = new JSONArray(Files.readString(messagesFile));
                JSONArray newer = new JSONArray();
                long cursor = chatAfter;
                for (int index = 0; index < messages.length(); index++) {
                    JSONObject message = messages.getJSONObject(index);
                    long id = message.getLong("id");
                    cursor = Math.max(cursor, id);
                    if (id > chatAfter) newer.put(message);
                }
                JSONObject body = new JSONObject().put("chatMessages", newer).put("chatCursor", cursor);
                send(exchange, 200, body.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                send(exchange, 500, new byte[0]);
            }
        });
        server.createContext("/updates/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/updates/".length());
            Path file = updatesFolder.resolve(name).normalize();
            if (name.isEmpty() || !updatesFolder.normalize().equals(file.getParent()) || !Files.isRegularFile(file)) {
                send(exchange, 404, new byte[0]);
                return;
            }
            send(exchange, 200, Files.readAllBytes(file));
        });
        server.start();
    }

    /** host:port, the value for the app's dogup.server setting. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        DogUpServer server = new DogUpServer(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), Paths.get(args[3]));
        System.out.println("DogUp server stand-in on " + server.address());
    }
}
