/*
 * Stand-in for the app's backend, run on this machine: the realtime-database REST endpoint
 * (firebase_database_url, http://127.0.0.1:8765/) and the request server with its Socket.IO push
 * (server_url, http://127.0.0.1:8766/, plain HTTP and Socket.IO on one port). Both serve one JSON tree
 * loaded from a data file: GET answers the subtree at the path (a trailing ".json" ignored, an absent path
 * answers null), PUT sets it, PATCH merges object members into it, POST adds a child under a new key
 * (answers {"name": key}), DELETE removes it. On the database port a GET with orderBy/equalTo (by name, or
 * as the first two query parameters when their names are empty) answers the children whose member named by
 * orderBy equals equalTo. On the request-server port a GET with a query answers the children of the object at
 * the path as a JSON array. POST /emit?event=NAME on port 8766 emits event NAME with the body (JSON) as its
 * data to every connected Socket.IO client. Run: java server.BackendServer data.json
 */
package server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpServer;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ResourceLeakDetector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class BackendServer {
    public static final int DATABASE_PORT = 8765, REQUEST_PORT = 8766;

    /** One request as received: the port it came to, method, decoded path, raw query (or null) and body. */
    public record Received(int port, String method, String path, String query, String body) {}

    private final List<Received> requests = new CopyOnWriteArrayList<>();
    private final AtomicLong pushes = new AtomicLong();
    private final Gson plain = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private JsonElement tree;
    private HttpServer database;
    private SocketIOServer socket;

    private BackendServer(JsonElement tree) {
        this.tree = tree;
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]));
    }

    public static BackendServer start(Path dataFile) throws IOException {
        return start(Files.readString(dataFile));
    }

    public static BackendServer start(String json) throws IOException {
        BackendServer server = new BackendServer(JsonParser.parseString(json));
        server.database = HttpServer.create(new InetSocketAddress("127.0.0.1", DATABASE_PORT), 0);
        server.database.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            String[] answer = server.handle(DATABASE_PORT, exchange.getRequestMethod(), uri.getRawPath(),
                    uri.getRawQuery(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.database.start();
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(REQUEST_PORT);
        config.getSocketConfig().setReuseAddress(true);
        ResourceLeakDetector.Level level = ResourceLeakDetector.getLevel();
        ResourceLeakDetector.setLevel(ResourceLeakDetector.Level.DISABLED); // its own initializer is replaced unused
        server.socket = new SocketIOServer(config);
        ResourceLeakDetector.setLevel(level);
        server.socket.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(PACKET_HANDLER, "requestServer", server.new RequestHandler());
            }
        });
        server.socket.start();
        System.out.println("Database on " + DATABASE_PORT + ", request server and Socket.IO on " + REQUEST_PORT);
        return server;
    }

    public void stop() {
        database.stop(0);
        socket.stop();
    }

    /** The requests received so far, oldest first. */
    public List<Received> requests() {
        return requests;
    }

    /** Emits the event to every connected client, with the JSON data (a plain string if it is not JSON; none if empty). */
    public void emit(String event, String data) {
        Object[] args = new Object[0];
        if (data != null && !data.isEmpty()) {
            try {
                args = new Object[]{plain.fromJson(data, Object.class)};
            } catch (RuntimeException notJson) {
                args = new Object[]{data};
            }
        }
        socket.getBroadcastOperations().sendEvent(event, args);
    }

    /** The subtree at the path, or null. */
    public synchronized JsonElement get(String path) {
        JsonElement node = tree;
        for (String key : segments(path)) {
            if (node instanceof JsonObject object) node = object.get(key);
            else if (node instanceof JsonArray array && key.matches("\\d+") && Integer.parseInt(key) < array.size())
                node = array.get(Integer.parseInt(key));
            else return null;
        }
        return node == null || node.isJsonNull() ? null : node;
    }

    private synchronized void set(List<String> keys, JsonElement value) {
        boolean remove = value == null || value.isJsonNull();
        if (keys.isEmpty()) {
            tree = remove ? JsonNull.INSTANCE : value;
            return;
        }
        if (!(tree instanceof JsonObject)) tree = new JsonObject();
        JsonObject parent = (JsonObject) tree;
        for (String key : keys.subList(0, keys.size() - 1)) {
            if (!(parent.get(key) instanceof JsonObject)) {
                if (remove) return;
                parent.add(key, new JsonObject());
            }
            parent = parent.getAsJsonObject(key);
        }
        if (remove) parent.remove(keys.get(keys.size() - 1));
        else parent.add(keys.get(keys.size() - 1), value);
    }

    private static List<String> segments(String path) {
        if (path.endsWith(".json")) path = path.substring(0, path.length() - 5);
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/"))
            if (!key.isEmpty()) keys.add(URLDecoder.decode(key.replace("+", "%2B"), StandardCharsets.UTF_8));
        return keys;
    }

    private static List<String> child(List<String> keys, String key) {
        List<String> path = new ArrayList<>(keys);
        path.add(key);
        return path;
    }

    private static List<String[]> queryPairs(String query) {
        List<String[]> pairs = new ArrayList<>();
        if (query != null)
            for (String pair : query.split("&", -1)) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                pairs.add(new String[]{URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8)});
            }
        return pairs;
    }

    /** The value of the named query parameter, else of the one at the position when its name is empty. */
    private static String param(List<String[]> pairs, String name, int position) {
        for (String[] pair : pairs) if (pair[0].equals(name)) return unquote(pair[1]);
        return position >= 0 && pairs.size() > position && pairs.get(position)[0].isEmpty() ? unquote(pairs.get(position)[1]) : null;
    }

    private static String unquote(String value) {
        return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"") ? value.substring(1, value.length() - 1) : value;
    }

    /** Answers {status, JSON body}. */
    private String[] handle(int port, String method, String rawPath, String query, String body) {
        String path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
        List<String> keys = segments(rawPath);
        requests.add(new Received(port, method, path, query, body));
        System.out.println(port + " " + method + " " + path + (query == null ? "" : "?" + query) + " " + body);
        try {
            if (port == REQUEST_PORT && method.equals("POST") && keys.equals(List.of("emit"))) {
                String event = param(queryPairs(query), "event", -1);
                if (event == null) throw new IllegalArgumentException("no event named");
                emit(event, body);
                return new String[]{"200", "null"};
            }
            JsonElement value = body.isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(body);
            switch (method) {
                case "GET":
                    return new String[]{"200", String.valueOf(query == null ? get(rawPath) : list(port, rawPath, queryPairs(query)))};
                case "PUT":
                    set(keys, value);
                    return new String[]{"200", value.toString()};
                case "PATCH":
                    synchronized (this) {
                        for (Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet())
                            set(child(keys, member.getKey()), member.getValue());
                    }
                    return new String[]{"200", value.toString()};
                case "POST":
                    String key = String.format("-%011x%05d", System.currentTimeMillis(), pushes.incrementAndGet() % 100000);
                    set(child(keys, key), value);
                    JsonObject name = new JsonObject();
                    name.addProperty("name", key);
                    return new String[]{"200", name.toString()};
                case "DELETE":
                    set(keys, null);
                    return new String[]{"200", "null"};
                default:
                    return new String[]{"405", "{\"error\":\"method not allowed\"}"};
            }
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e.getMessage()));
            return new String[]{"400", error.toString()};
        }
    }

    /** A GET with a query: filtered children (database) or the children as an array (request server). */
    private synchronized JsonElement list(int port, String path, List<String[]> pairs) {
        JsonElement node = get(path);
        if (port == REQUEST_PORT) {
            if (node instanceof JsonArray) return node;
            JsonArray children = new JsonArray();
            if (node instanceof JsonObject object) object.entrySet().forEach(child -> children.add(child.getValue()));
            return children;
        }
        String orderBy = param(pairs, "orderBy", 0), equalTo = param(pairs, "equalTo", 1);
        if (orderBy == null || equalTo == null || !(node instanceof JsonObject object)) return node;
        JsonObject matches = new JsonObject();
        for (Map.Entry<String, JsonElement> child : object.entrySet()) {
            JsonElement member = child.getValue() instanceof JsonObject c ? c.get(orderBy) : null;
            if (member != null && member.isJsonPrimitive() && member.getAsString().equals(equalTo))
                matches.add(child.getKey(), child.getValue());
        }
        return matches;
    }

    /** Serves the request server's plain HTTP on the Socket.IO port; /socket.io/ requests pass on. */
    private class RequestHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest request) || request.uri().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            try {
                URI uri = URI.create(request.uri());
                String[] answer = handle(REQUEST_PORT, request.method().name(), uri.getRawPath(), uri.getRawQuery(),
                        request.content().toString(StandardCharsets.UTF_8));
                DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.valueOf(Integer.parseInt(answer[0])),
                        Unpooled.copiedBuffer(answer[1], StandardCharsets.UTF_8));
                response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=utf-8");
                HttpUtil.setContentLength(response, response.content().readableBytes());
                boolean keepAlive = HttpUtil.isKeepAlive(request);
                HttpUtil.setKeepAlive(response, keepAlive);
                if (keepAlive) ctx.writeAndFlush(response);
                else ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            } finally {
                request.release();
            }
        }
    }
}
