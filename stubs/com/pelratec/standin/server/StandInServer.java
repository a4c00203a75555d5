// Stand-in for the app's own server (the REST paths of model/ApiServer): a small working replacement on
// 127.0.0.1, built on okhttp3 MockWebServer. It keeps what the app sends in memory and serves its catalogue
// from catalogue.json next to this file.
package com.pelratec.standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.pelratec.earphone.utils.AESUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * One stand-in per JVM: {@link #start()} starts it on the port "earphone.standin.port" names, else a free one (or finds the running one through the
 * system property "earphone.standin", whichever class loader asks) and {@link #state()} is its memory, in
 * JDK types only. Paths are dispatched by group, the second segment of "api/GROUP/app/..." (or the first
 * of other paths): a group is a {@link Route}, registered in the constructor.
 */
public final class StandInServer extends Dispatcher {
    private static final String KEY = "earphone.standin";
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static StandInServer running;

    /** A path group: answers its paths, or null for a path it doesn't know. */
    interface Route {
        MockResponse handle(Call c) throws Exception;
    }

    final String base;
    final Map<String, Object> state = new ConcurrentHashMap<>();
    final Catalogue catalogue;
    private final Map<String, Route> groups = new HashMap<>();
    private final MockWebServer server = new MockWebServer();

    private StandInServer() throws IOException {
        String data = Catalogue.read();
        MOCK_LOG.setLevel(Level.WARNING);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), Integer.getInteger("earphone.standin.port", 0));
        base = "http://127.0.0.1:" + server.getPort();
        catalogue = new Catalogue(this, data);
        Accounts accounts = new Accounts(this);
        for (String g : new String[]{"user", "common", "report"}) groups.put(g, accounts);
        groups.put("device", new Devices(this));
        for (String g : new String[]{"good", "swiper", "koran", "translation", "music", "translateLanguage", "apk",
                "setting", "standin"}) groups.put(g, catalogue);
        Media media = new Media(this);
        for (String g : new String[]{"wallPaper", "card", "meeting"}) groups.put(g, media);
        groups.put("agent", new Agent(this));
        groups.put("v1", new Forecast());
    }

    /** Starts the JVM's stand-in unless one runs; returns its port. */
    public static int start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(KEY) == null) {
                try {
                    running = new StandInServer();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                System.getProperties().put(KEY + ".state", running.state);
                System.setProperty(KEY, String.valueOf(running.server.getPort()));
                System.out.println("[stand-in server] " + running.base + ", data " + Catalogue.file());
            }
            return Integer.parseInt(System.getProperty(KEY));
        }
    }

    public static String url() {
        return "http://127.0.0.1:" + start();
    }

    /** The running stand-in's memory: "users", "tokens", "codes", "devices", "reports", … */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> state() {
        start();
        return (Map<String, Object>) System.getProperties().get(KEY + ".state");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        Call c = new Call(this, request);
        try {
            Route route = groups.get(c.group);
            MockResponse response = route == null ? null : route.handle(c);
            return response != null ? response : envelope(404, "No such path: " + c.path, null).setResponseCode(404);
        } catch (Exception e) {
            return envelope(400, "Bad request: " + e, null);
        }
    }

    // ---- memory ----

    @SuppressWarnings("unchecked")
    Map<String, Map<String, Object>> table(String name) {
        return (Map<String, Map<String, Object>>) state.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    Map<String, String> strings(String name) {
        return (Map<String, String>) state.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    <T> List<T> list(String name) {
        return (List<T>) state.computeIfAbsent(name, k -> new CopyOnWriteArrayList<>());
    }

    String nextId() {
        return String.valueOf(((AtomicLong) state.computeIfAbsent("ids", k -> new AtomicLong(10000))).incrementAndGet());
    }

    /** The records of a table that belong to a user (none for null), newest first. */
    List<Map<String, Object>> owned(String table, Map<String, Object> user) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> r : table(table).values()) {
            if (user != null && user.get("id").equals(r.get("userId"))) out.add(r);
        }
        out.sort((a, b) -> Long.compare(Long.parseLong((String) b.get("id")), Long.parseLong((String) a.get("id"))));
        return out;
    }

    /** Keeps an uploaded part; returns the URL the stand-in serves it at. */
    String save(Part part, Map<String, Object> user) {
        String id = nextId();
        String name = part.filename == null ? "file" : part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        table("files").put(id, map("id", id, "userId", user == null ? null : user.get("id"), "name", name,
                "type", part.type, "data", part.data));
        return base + "/standin/files/" + id + "/" + name;
    }

    // ---- replies ----

    static MockResponse ok(Object data) {
        return envelope(0, "success", data);
    }

    static MockResponse fail(int errNo, String msg) {
        return envelope(errNo, msg, null);
    }

    static MockResponse envelope(int errNo, String msg, Object data) {
        return json(map("errNo", errNo, "errMsg", msg, "data", data));
    }

    static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(body));
    }

    static MockResponse bytes(String type, byte[] data) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(data));
    }

    /** {total, list} of the page asked for by pageSize and pageNumber (from 1). */
    static Map<String, Object> page(Call c, List<?> all) {
        int size = c.intQuery("pageSize", 10), number = Math.max(1, c.intQuery("pageNumber", 1));
        int from = Math.min(all.size(), (number - 1) * size);
        return map("total", all.size(), "list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** One request, with what the routes read from it. */
    static final class Call {
        final StandInServer server;
        final RecordedRequest request;
        final String path;
        final String group;
        final byte[] body;
        private Map<String, Object> json;

        Call(StandInServer server, RecordedRequest request) {
            this.server = server;
            this.request = request;
            HttpUrl url = request.getRequestUrl();
            path = String.join("/", url.pathSegments());
            List<String> seg = url.pathSegments();
            group = seg.get(0).equals("api") && seg.size() > 1 ? seg.get(1) : seg.get(0);
            body = request.getBody().readByteArray();
        }

        String query(String name) {
            return request.getRequestUrl().queryParameter(name);
        }

        int intQuery(String name, int otherwise) {
            String v = query(name);
            return v == null || !v.matches("\\d+") ? otherwise : Integer.parseInt(v);
        }

        /** The JSON body as a map (empty without a body). */
        @SuppressWarnings("unchecked")
        Map<String, Object> json() {
            if (json == null) {
                json = body.length == 0 ? new LinkedHashMap<>()
                        : GSON.fromJson(new String(body, StandardCharsets.UTF_8), Map.class);
            }
            return json;
        }

        String str(String key) {
            Object v = json().get(key);
            return v == null ? null : v.toString();
        }

        /** A body field the app encrypts with utils/AESUtils; empty stays empty. */
        String plain(String key) throws Exception {
            String v = str(key);
            return v == null || v.isEmpty() ? v : AESUtils.decrypt(v);
        }

        @SuppressWarnings("unchecked")
        List<String> ids() {
            Object ids = json().get("ids");
            return ids instanceof List ? (List<String>) ids : Collections.emptyList();
        }

        /** The user of the token in "Authorization: Bearer …", or null. */
        Map<String, Object> user() {
            String auth = request.getHeader("Authorization");
            if (auth == null) return null;
            Object id = server.strings("tokens").get(auth.replaceFirst("^Bearer ", ""));
            return id == null ? null : server.table("users").get(id);
        }

        /** The parts of a multipart/form-data body. */
        List<Part> parts() {
            List<Part> parts = new ArrayList<>();
            String type = request.getHeader("Content-Type");
            if (type == null || !type.contains("boundary=")) return parts;
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String section : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int head = section.indexOf("\r\n\r\n");
                if (!section.startsWith("\r\n") || head < 0) continue;
                String headers = new String(section.substring(2, head).getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8);
                byte[] data = section.substring(head + 4, section.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                parts.add(new Part(header(headers, "name=\""), header(headers, "filename=\""),
                        header(headers, "Content-Type: "), data));
            }
            return parts;
        }

        Part part(String name) {
            for (Part p : parts()) if (name.equals(p.name)) return p;
            return null;
        }

        private static String header(String headers, String prefix) {
            int i = headers.indexOf(prefix);
            if (i < 0) return null;
            int from = i + prefix.length();
            int end = prefix.endsWith("\"") ? headers.indexOf('"', from) : headers.indexOf("\r\n", from);
            return headers.substring(from, end < 0 ? headers.length() : end);
        }
    }

    static final class Part {
        final String name, filename, type;
        final byte[] data;

        Part(String name, String filename, String type, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.type = type == null ? "application/octet-stream" : type;
            this.data = data;
        }
    }
}
