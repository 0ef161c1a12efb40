// Stand-in for the app's own API server (site.example, api.site.example and its media hosts, which
// can't be had here): a small HTTP server on 127.0.0.1 that answers the /api/... paths the app
// calls from data it keeps in memory, and serves uploaded media back.
package com.garralix.stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's API server, for runs and tests. ApiRequest reads its hosts from the system property
 * "garralix.server"; startForApp sets it to this server's base URL. Every answer has the shape
 * ApiResponse reads, {"success", "extras", "result"} or {"success": false, "failure": {"code",
 * "message"}}, with status 200 (ApiResponse turns any other status into a generic failure). The
 * paths some of whose callers read the whole body (ApiResponse.getJson()) rather than its result
 * give the result's fields at the top level too (Reply.atTop). Paths under /api/secure/ and
 * /api/admin/ need an "Authorization: Token ..." header; a visitor's request fails with code 401,
 * one with a token of no known session with code 6667, on which the app drops its session. The few paths outside /api/ answer text.
 * Under /v1/ it is Branch's link service (LinkService).
 */
public class StubServer {

    /** The setting the app reads its hosts from. */
    public static final String SETTING = "garralix.server";

    private final HttpServer http;
    private final Store store;
    private final Map<String, Route> routes = new HashMap<>();
    private ExecutorService executor;

    public StubServer(int port) throws IOException {
        this(port, Store.seeded());
    }

    public StubServer(int port, Store store) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.createContext("/v1/", new LinkService()::handle);
        store.baseUrl = getBaseUrl();
        new UserApi(store).register(routes);
        new ItemApi(store).register(routes);
        new SocialApi(store).register(routes);
    }

    /**
     * Starts a server and points the app at it by setting the "garralix.server" property.
     */
    public static StubServer startForApp(int port) throws IOException {
        StubServer server = new StubServer(port).start();
        System.setProperty(SETTING, server.getBaseUrl());
        return server;
    }

    public StubServer start() {
        executor = Executors.newFixedThreadPool(8);
        http.setExecutor(executor);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Store getStore() {
        return store;
    }

    /**
     * A new session for a member the server knows, as log-in answers it: {"user", "authToken"},
     * ready for SessionManager.saveSession. Null for an unknown username.
     */
    public JSONObject signIn(String username) throws JSONException {
        synchronized (store) {
            Model.User user = store.findUser(username);
            return user == null ? null : new JSONObject().put("user", store.privateUserJson(user))
                    .put("authToken", store.newSession(user));
        }
    }

    /**
     * Runs the server alone: java com.garralix.stubserver.StubServer [port]. Prints the base URL
     * and serves until the process is stopped.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = new StubServer(port).start();
        System.out.println("API server at " + server.getBaseUrl());
        Thread.currentThread().join();
    }

    /** One API path: answers with the result (or a Reply with extras), or throws a Failure. */
    interface Route {
        Object answer(Req req) throws Exception;
    }

    /** An answer the app reads as {"success": false, "failure": {"code", "message"}}. */
    public static class Failure extends Exception {
        final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A result with extras, or one whose fields also stand at the top level of the answer. */
    static class Reply {
        final Object result;
        final JSONObject extras;
        boolean atTop;

        Reply(Object result, JSONObject extras) {
            this.result = result;
            this.extras = extras;
        }

        /** The result, its fields repeated beside "success" for the callers that read them there. */
        static Reply atTop(Object result) {
            Reply reply = new Reply(result, null);
            reply.atTop = true;
            return reply;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.startsWith("/api/")) {
                Req req = Req.parse(exchange, store);
                byte[] body = answer(req).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(exchange, 200, body);
            } else if (routes.containsKey(path)) {
                Object text;
                Req req = Req.parse(exchange, store);
                synchronized (store) {
                    text = routes.get(path).answer(req);
                }
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                send(exchange, 200, String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            } else {
                Model.Media media;
                synchronized (store) {
                    media = store.mediaForPath(path);
                }
                if (media == null) {
                    send(exchange, 404, new byte[0]);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", media.contentType);
                    send(exchange, 200, media.bytes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    private JSONObject answer(Req req) throws Exception {
        JSONObject json = new JSONObject();
        Route route = routes.get(req.path);
        try {
            if (route == null) {
                throw new Failure(404, "Unknown path " + req.path);
            }
            Object result;
            synchronized (store) {
                if (req.path.startsWith("/api/secure/") || req.path.startsWith("/api/admin/")) {
                    req.me();
                }
                result = route.answer(req);
            }
            json.put("success", true);
            boolean atTop = false;
            if (result instanceof Reply) {
                json.put("extras", ((Reply) result).extras);
                atTop = ((Reply) result).atTop;
                result = ((Reply) result).result;
            }
            json.put("result", result == null ? new JSONObject() : result);
            if (atTop && result instanceof JSONObject) {
                for (String key : Store.keys((JSONObject) result)) {
                    if (!json.has(key)) {
                        json.put(key, ((JSONObject) result).get(key));
                    }
                }
            }
        } catch (Failure f) {
            json.put("success", false);
            json.put("failure", new JSONObject().put("code", f.code).put("message", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            json = new JSONObject().put("success", false)
                    .put("failure", new JSONObject().put("code", 500).put("message", "Server error: " + e));
        }
        return json;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    /**
     * One call: its path, its parameters (query, form or multipart fields; a key sent more than
     * once keeps all its values), the uploaded file and the session's user.
     */
    public static class Req {
        String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        Headers headers;
        byte[] fileBytes;
        String fileName;
        String fileType;
        Long userId;

        static Req parse(HttpExchange exchange, Store store) throws IOException {
            Req req = new Req();
            req.path = exchange.getRequestURI().getRawPath();
            req.headers = exchange.getRequestHeaders();
            req.addQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            String type = req.headers.getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                req.addMultipart(body, type);
            } else if (body.length > 0) {
                req.addQuery(new String(body, StandardCharsets.UTF_8));
            }
            String auth = req.headers.getFirst("Authorization");
            if (auth != null && auth.startsWith("Token ")) {
                synchronized (store) {
                    req.userId = store.tokens.get(auth.substring(6).trim());
                    if (req.userId != null) {
                        store.lastSeen.put(req.userId, Store.now());
                    }
                }
            }
            return req;
        }

        private void addQuery(String query) throws UnsupportedEncodingException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                add(key, value);
            }
        }

        private void add(String key, String value) {
            List<String> values = params.get(key);
            if (values == null) {
                values = new ArrayList<>();
                params.put(key, values);
            }
            values.add(value);
        }

        /** Reads the parts of a multipart body: fields become params, a part with a file name the file. */
        private void addMultipart(byte[] body, String contentType) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            if (!m.find()) {
                return;
            }
            byte[] boundary = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, boundary, 0);
            while (pos >= 0) {
                int start = pos + boundary.length + 2;
                int next = indexOf(body, boundary, start);
                if (next < 0 || start >= body.length) {
                    break;
                }
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd > 0 && headerEnd < next) {
                    String partHeaders = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                    byte[] content = new byte[Math.max(0, next - 2 - (headerEnd + 4))];
                    System.arraycopy(body, headerEnd + 4, content, 0, content.length);
                    String name = header(partHeaders, "name=\"([^\"]*)\"");
                    String filename = header(partHeaders, "filename=\"([^\"]*)\"");
                    if (filename != null) {
                        fileBytes = content;
                        fileName = filename;
                        fileType = header(partHeaders, "(?i)Content-Type:\\s*([^\\r\\n]+)");
                    } else if (name != null) {
                        add(name, new String(content, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String header(String headers, String regex) {
            Matcher m = Pattern.compile(regex).matcher(headers);
            return m.find() ? m.group(1).trim() : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }

        /** The first value of key, trimmed; null when absent. */
        String str(String key) {
            List<String> values = params.get(key);
            return values == null || values.isEmpty() ? null : values.get(0).trim();
        }

        String str(String key, String fallback) {
            String value = str(key);
            return value == null || value.isEmpty() ? fallback : value;
        }

        /** A required text field; an empty one fails with the message given. */
        String need(String key, String message) throws Failure {
            String value = str(key);
            if (value == null || value.isEmpty()) {
                throw new Failure(400, message);
            }
            return value;
        }

        long lng(String key, long fallback) {
            try {
                return Long.parseLong(str(key, "").replaceAll("\\.0+$", ""));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /**
         * The id sent under key, or else under the empty name, as the callers whose copy lost
         * the name send it (CraftItemTabActivity, EditorActivity, DeepLinkActivity).
         */
        long id(String key) {
            return lng(key, lng("", 0));
        }

        int size(int fallback) {
            return (int) Math.max(1, Math.min(500, lng("size", fallback)));
        }

        boolean bool(String key) {
            String value = str(key, "");
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        }

        /**
         * Every number in every value of key: a key sent once per id, a comma list, or a list
         * printed as "[1, 2]" all give their ids.
         */
        List<Long> longs(String key) {
            List<Long> ids = new ArrayList<>();
            List<String> values = params.get(key);
            if (values != null) {
                for (String value : values) {
                    Matcher m = Pattern.compile("-?\\d+").matcher(value);
                    while (m.find()) {
                        ids.add(Long.parseLong(m.group()));
                    }
                }
            }
            return ids;
        }

        /** Every value of key, comma lists split, empty ones left out. */
        List<String> strs(String key) {
            List<String> out = new ArrayList<>();
            List<String> values = params.get(key);
            if (values != null) {
                for (String value : values) {
                    for (String part : value.replaceAll("^\\[|\\]$", "").split(",")) {
                        if (!part.trim().isEmpty()) {
                            out.add(part.trim());
                        }
                    }
                }
            }
            return out;
        }

        /**
         * The signed-in user's id. A visitor (no token) fails with code 401; a token of no known
         * session with code 6667.
         */
        long me() throws Failure {
            if (userId == null && headers.getFirst("Authorization") == null) {
                throw new Failure(401, "Log in to continue.");
            }
            if (userId == null) {
                throw new Failure(6667, "Your session has expired. Please, log in again.");
            }
            return userId;
        }

        /** The signed-in user's id, or 0 for a visitor. */
        long viewer() {
            return userId == null ? 0 : userId;
        }

        /** The language tags the device asks for, from X-User-Locales and X-Device-Locale. */
        List<String> locales() {
            List<String> tags = new ArrayList<>();
            for (String header : new String[]{"X-User-Locales", "X-Device-Locale"}) {
                String value = headers.getFirst(header);
                if (value != null) {
                    for (String tag : value.split("[,;\\s]+")) {
                        if (!tag.isEmpty() && !"null".equals(tag) && !tags.contains(tag)) {
                            tags.add(tag.replace('_', '-'));
                        }
                    }
                }
            }
            if (tags.isEmpty()) {
                tags.add("en-US");
            }
            return tags;
        }

        /**
         * One page of items from the "start" parameter on: {"list": [...], "nextUrl": "..."},
         * nextUrl being this path with the next start, or absent on the last page.
         */
        JSONObject page(List<JSONObject> items, int defaultSize) {
            int start = (int) Math.max(0, lng("start", 0));
            int size = size(defaultSize);
            JSONArray list = new JSONArray();
            for (int i = start; i < items.size() && i < start + size; i++) {
                list.put(items.get(i));
            }
            JSONObject page = new JSONObject();
            try {
                page.put("list", list);
                if (start + size < items.size()) {
                    page.put("nextUrl", nextUrl(start + size));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return page;
        }

        String nextUrl(int start) {
            StringBuilder url = new StringBuilder(path).append("?start=").append(start);
            try {
                for (Map.Entry<String, List<String>> entry : params.entrySet()) {
                    if (!"start".equals(entry.getKey()) && !"version".equals(entry.getKey())) {
                        for (String value : entry.getValue()) {
                            url.append('&').append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                    .append('=').append(URLEncoder.encode(value, "UTF-8"));
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return url.toString();
        }

        /** The search words of a text: lower case, split on anything that is no letter or digit. */
        static List<String> words(String text) {
            List<String> words = new ArrayList<>();
            if (text != null) {
                for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                    if (!word.isEmpty()) {
                        words.add(word);
                    }
                }
            }
            return words;
        }

        static <T> List<T> reversed(List<T> list) {
            List<T> copy = new ArrayList<>(list);
            Collections.reverse(copy);
            return copy;
        }
    }
}
