// A stand-in for the app's own servers (the API, its CDN files and the lesson files), not the real
// service: one small HTTP server on loopback that serves the lessons in stubs/server/data and keeps
// devices, accounts and synced data in memory. Subscriptions are always unpaid.
package org.pridara.duchinese.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    static final ObjectMapper JSON = new ObjectMapper();

    /** An answer other than 200, with its JSON body. */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final JsonNode body;

        HttpError(int status, JsonNode body) {
            super(body.toString());
            this.status = status;
            this.body = body;
        }

        static HttpError of(int status, String message) {
            return new HttpError(status, JSON.createObjectNode().put("error", message));
        }
    }

    /** One request: its query parameters (first value of each name) and its JSON body. */
    static final class Req {
        final String method;
        final Map<String, String> query;
        final JsonNode body;

        Req(String method, Map<String, String> query, JsonNode body) {
            this.method = method;
            this.query = query;
            this.body = body;
        }

        String q(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        /** Device credentials, from user[uuid]/user[token] in the query or {"user":{uuid,token}}. */
        String uuid() {
            return query.containsKey("user[uuid]") ? query.get("user[uuid]") : body.path("user").path("uuid").asText(null);
        }

        String token() {
            return query.containsKey("user[token]") ? query.get("user[token]") : body.path("user").path("token").asText(null);
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private final String baseUrl;
    final Catalog catalog;
    final Accounts accounts;
    final Contentful contentful;
    final Promotions promotions;

    private StubServer(int port, Path dataDir) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        catalog = new Catalog(dataDir, baseUrl);
        accounts = new Accounts(catalog);
        contentful = new Contentful(dataDir, baseUrl);
        promotions = new Promotions(dataDir, baseUrl);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on 127.0.0.1 at the given port (0 = a free one) with the data in stubs/server/data. */
    public static StubServer start(int port) throws IOException {
        String dir = System.getProperty("stubserver.data", "stubs/server/data");
        return start(port, Paths.get(dir));
    }

    public static StubServer start(int port, Path dataDir) throws IOException {
        return new StubServer(port, dataDir);
    }

    /** For example http://127.0.0.1:41234 (no trailing slash); the API is at baseUrl()/api/v2. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println(s.baseUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                Catalog.FileBody f = name.startsWith("contentful/") ? contentful.file(name.substring(11)) : catalog.file(name);
                out = f.bytes();
                type = f.type();
            } else {
                Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
                byte[] raw;
                try (InputStream in = ex.getRequestBody()) {
                    raw = in.readAllBytes();
                }
                JsonNode body = raw.length == 0 ? JSON.createObjectNode() : JSON.readTree(raw);
                Req req = new Req(ex.getRequestMethod(), query, body == null ? JSON.createObjectNode() : body);
                String route = path.startsWith("/api/v2/") ? path.substring(8) : path.substring(1);
                JsonNode answer = api(req, route);
                out = JSON.writeValueAsBytes(answer);
            }
        } catch (HttpError e) {
            status = e.status;
            out = JSON.writeValueAsBytes(e.body);
        } catch (Exception e) {
            status = e instanceof IOException ? 400 : 500;
            out = JSON.writeValueAsBytes(JSON.createObjectNode().put("error", String.valueOf(e)));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (var os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonNode api(Req r, String route) {
        String[] s = route.split("/");
        String m = r.method;
        switch (s[0]) {
            case "user_devices":
                if (s.length == 1 && (m.equals("POST") || m.equals("PUT"))) return accounts.updateDevice(r);
                if (s.length == 2 && s[1].equals("new") && m.equals("GET")) return accounts.newDevice(r.q("vendor_id"));
                if (s.length == 2 && s[1].equals("introductory_offer")) return accounts.introductoryOffer(r.q("vendor_id"));
                break;
            case "users":
                if (s.length == 1 && m.equals("POST")) return accounts.signUp(r);
                if (s.length == 2 && s[1].equals("sign_in") && m.equals("POST")) return accounts.signIn(r);
                if (s.length == 2 && s[1].equals("sign_out") && m.equals("DELETE")) return accounts.signOut(r, false);
                if (s.length == 2 && s[1].equals("delete") && m.equals("DELETE")) return accounts.signOut(r, true);
                break;
            case "sync":
                if (s.length == 1 && m.equals("PUT")) return accounts.sync(r);
                if (s.length == 2 && s[1].equals("confirm") && m.equals("PUT")) return accounts.confirm(r);
                break;
            case "documents":
                if (s.length == 1) return catalog.list(r, accounts.readIds(r), accounts.popularity());
                switch (s[1]) {
                    case "home": case "stories": case "courses": case "articles":
                        return catalog.sections(s[1]);
                    case "next":
                        return catalog.next(r.q("studying[document_id]"), r.q("studying[course_id]"), accounts.readIds(r));
                    case "search":
                        return catalog.search(r.q("q"));
                    case "studied":
                        return catalog.studied(r, accounts.readIds(r));
                    case "my_page":
                        return promotions.myPage();
                    default:
                        return catalog.lessonJson(catalog.lesson(s[1]));
                }
            case "courses":
                if (s.length == 2) return catalog.collectionJson(catalog.collection(s[1]));
                if (s.length == 3 && s[2].equals("lessons")) return catalog.collectionLessons(catalog.collection(s[1]));
                break;
            case "statistics":
                if (s.length == 2) return accounts.chart(s[1], r);
                break;
            case "purchases":
                // Nothing is ever bought here, so every device and account stays unpaid, and no
                // store receipt can be checked.
                if (m.equals("POST")) throw HttpError.of(422, "The store did not confirm this purchase.");
                return JSON.createObjectNode().put("has_active_account_subscription", false)
                        .putNull("google_play_subscription_state").putNull("google_play_subscription_valid_until");
            case "spaces":
                return contentful.answer(r, s);
            case "export":
                accounts.device(r);
                throw HttpError.of(403, "Exporting is for subscribers only.");
            default:
                break;
        }
        throw HttpError.of(404, "No route for " + m + " /" + route);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            out.putIfAbsent(k, v);
        }
        return out;
    }

    static byte[] read(Path p) {
        try {
            return Files.readAllBytes(p);
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server data missing: " + p.toAbsolutePath(), e);
        }
    }

    static ObjectNode obj() {
        return JSON.createObjectNode();
    }
}
