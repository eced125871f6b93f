package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server, on the JDK's HttpServer, bound to 127.0.0.1. API routes live
 * under /api/ (GET: query string, POST: JSON body, header userToken) and always answer HTTP 200
 * with a status block {code, detail, serverResponseTime}; web pages and uploads are served by
 * PageRoutes. Run: java -cp classes:gson.jar stubserver.StubServer [port] (default 9000, or the
 * system property stubserver.port).
 */
public class StubServer {

    /** One API route: answers with the reply body, without its status block. */
    interface Route {
        JsonObject handle(Call call);
    }

    /** Ends a route with an error status. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private final StubState state;
    private final Map<String, Route> routes = new HashMap<String, Route>();
    private final PageRoutes pages;
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(int port) {
        this(port, new StubState());
    }

    public StubServer(int port, StubState state) {
        this.requestedPort = port;
        this.state = state;
        new AccountRoutes(state).register(routes);
        OrderRoutes orders = new OrderRoutes(state);
        orders.register(routes);
        new PaymentRoutes(state, orders).register(routes);
        new SocialRoutes(state, orders).register(routes);
        pages = new PageRoutes(state);
        pages.register(routes);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0])
                : Integer.getInteger("stubserver.port", 9000);
        StubServer server = new StubServer(port);
        server.start();
        System.out.println("[stubserver] listening on http://127.0.0.1:" + server.getPort());
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public StubState getState() {
        return state;
    }

    private void serve(HttpExchange ex) throws IOException {
        long start = System.currentTimeMillis();
        String path = ex.getRequestURI().getRawPath();
        String line;
        try {
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/api/")) {
                line = "code=" + serveApi(ex, path, body);
            } else {
                line = "HTTP " + pages.serve(ex, path, body);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
            line = "HTTP 500 " + e;
        } finally {
            ex.close();
        }
        System.out.println("[stubserver] " + ex.getRequestMethod() + " " + path + " " + line
                + " (" + (System.currentTimeMillis() - start) + " ms)");
    }

    private int serveApi(HttpExchange ex, String path, byte[] body) throws IOException {
        Route route = routes.get(path.substring("/api/".length()));
        JsonObject reply;
        int code = 0;
        if (route == null) {
            code = 1002;
            reply = failure(code, "参数异常：未知接口 " + path);
        } else {
            Map<String, JsonElement> params = parseQuery(ex.getRequestURI().getRawQuery());
            if (body.length > 0) {
                try {
                    JsonElement json = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
                    if (json.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                            params.put(e.getKey(), e.getValue());
                        }
                    }
                } catch (RuntimeException e) {
                    code = 1002;
                }
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            Call call = new Call(state, params, ex.getRequestHeaders().getFirst("userToken"),
                    "http://" + (host != null ? host : "127.0.0.1:" + getPort()));
            if (code != 0) {
                reply = failure(code, "参数异常：请求内容不是 JSON");
            } else {
                try {
                    synchronized (state) {
                        reply = route.handle(call);
                        reply.add("status", statusBlock(state, 0, "成功"));
                    }
                } catch (Fail f) {
                    code = f.code;
                    reply = failure(f.code, f.getMessage());
                }
            }
        }
        send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        return code;
    }

    private JsonObject failure(int code, String detail) {
        JsonObject o = new JsonObject();
        o.add("status", statusBlock(state, code, detail));
        return o;
    }

    static JsonObject statusBlock(StubState state, int code, String detail) {
        return obj("code", code, "detail", detail, "serverResponseTime", state.now());
    }

    static void send(HttpExchange ex, int httpCode, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(httpCode, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, JsonElement> parseQuery(String rawQuery) {
        Map<String, JsonElement> params = new LinkedHashMap<String, JsonElement>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.put(key, new JsonPrimitive(value));
        }
        return params;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** A JSON object from key, value pairs; null values are left out. */
    static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    static void put(JsonObject o, String key, Object v) {
        if (v == null) {
            return;
        }
        if (v instanceof JsonElement) {
            o.add(key, (JsonElement) v);
        } else if (v instanceof Number) {
            o.addProperty(key, (Number) v);
        } else if (v instanceof Boolean) {
            o.addProperty(key, (Boolean) v);
        } else {
            o.addProperty(key, v.toString());
        }
    }

    /** One API request: its parameters (query and JSON body alike), read leniently. */
    static class Call {
        final StubState state;
        final Map<String, JsonElement> params;
        final String token;
        /** http://host:port as the client addressed this server. */
        final String baseUrl;

        Call(StubState state, Map<String, JsonElement> params, String token, String baseUrl) {
            this.state = state;
            this.params = params;
            this.token = token;
            this.baseUrl = baseUrl;
        }

        /** The caller, or null when the userToken header is missing or unknown. */
        StubState.User caller() {
            return state.userByToken(token);
        }

        /** The caller; 6002 without a valid userToken. */
        StubState.User user() {
            StubState.User u = caller();
            if (u == null) {
                throw new Fail(6002, "用户无权访问，请重新登录");
            }
            return u;
        }

        /** A parameter as text ("" and JSON null read as null). */
        String str(String key) {
            JsonElement e = params.get(key);
            if (e == null || e.isJsonNull()) {
                return null;
            }
            String s = e.isJsonPrimitive() ? e.getAsString() : e.toString();
            s = s.trim();
            return s.isEmpty() ? null : s;
        }

        String need(String key) {
            String s = str(key);
            if (s == null) {
                throw new Fail(1002, "参数异常：缺少 " + key);
            }
            return s;
        }

        BigDecimal decimal(String key) {
            try {
                return new BigDecimal(need(key));
            } catch (NumberFormatException e) {
                throw new Fail(1002, "参数异常：" + key + " 不是数字");
            }
        }

        long number(String key) {
            try {
                return new BigDecimal(need(key)).longValueExact();
            } catch (ArithmeticException | NumberFormatException e) {
                throw new Fail(1002, "参数异常：" + key + " 不是整数");
            }
        }

        Long optNumber(String key) {
            return str(key) == null ? null : number(key);
        }

        boolean bool(String key) {
            return "true".equalsIgnoreCase(str(key)) || "1".equals(str(key));
        }

        /** An array parameter; a JSON array sent as a string is parsed too. */
        JsonArray array(String key) {
            JsonElement e = params.get(key);
            if (e != null && e.isJsonPrimitive()) {
                try {
                    e = new JsonParser().parse(e.getAsString());
                } catch (RuntimeException ignored) {
                    e = null;
                }
            }
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        }
    }
}
