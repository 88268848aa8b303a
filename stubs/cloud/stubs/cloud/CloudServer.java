// Stand-in for the vendor cloud (not the real service): a plain JSON store by host and path,
// served on 127.0.0.1 (HTTPS 443, HTTP 80) and seeded from small data files, so the app's URLs
// reach this machine through -Djdk.net.hosts.file and a trust store made by make-certs.sh.
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The store: key = host + path (the query is no part of it; repeated and trailing slashes dropped).
 * <ul>
 * <li>GET answers what is stored, else the seed file {@code <seed>/<host>/<path>.json} (or a raw
 *     file {@code <seed>/<host>/<path>}, served as bytes), else 404 {"error":"not found"}. With a
 *     {@code page} query parameter a JSON array (or an object's first array) is cut into pages of
 *     {@code page_size}/{@code per_page} (default 25), so the app's pagers reach an empty page.
 *     Plain OData queries work on a JSON array or an object's "value" array: {@code $filter}
 *     (comparisons {@code field eq|ne|lt|le|gt|ge literal} joined by and/or, "and" first; numbers,
 *     ISO date-times and 'strings' compare by kind), {@code $orderby} (one field, asc|desc),
 *     {@code $skip} and {@code $top}.</li>
 * <li>POST stores the body and answers 201 with it, or with {@code <path>.post.json} when that seed
 *     exists (canned replies for commands). POST to a key holding an array (or such an array
 *     wrapped in single-key objects) appends the body instead, giving the record an "id" when it has none plus the fields of
 *     {@code <path>.defaults.json}, and also stores it under {@code <path>/<id>}. A body that is a
 *     single-key object naming the item ({"favorite":{...}}) goes into an array of bare items as
 *     its inner record.</li>
 * <li>POST to a path with {@code <path>.accepts.json} (a list of bodies, e.g. invitation tokens) stores
 *     nothing: a listed body is answered 201 with {@code <path>.post.json}, any other 422 {"error":...}.
 *     A body listed as {"body":...,"adds":record} also adds that record to the list held at the path.</li>
 * <li>POST to {@code <list>/<id>/<name>} with a seed {@code <list>/<name>.marks.json} merges that object into the
 *     record with that id in the lists held under {@code <list>/} or at a path ending in {@code /<list's name>};
 *     a "$field" value in it is the body's field, else the record's.</li>
 * <li>GET {@code .../<list>/<id>/<sub>} that holds nothing, where the store holds a record posted at
 *     {@code .../<list>/<id>} (no seed), answers an empty list: a new record's sub-lists are empty.</li>
 * <li>PUT/PATCH store the body and answer 200 with it; DELETE removes (seed included), 200 {}; a
 *     {@code <path>.put.json}, {@code .patch.json} or {@code .delete.json} seed is the reply instead.
 *     PUT/PATCH of {@code <list>/<id>} also merge the body's fields into the record with that "id"
 *     (items and body each bare or wrapped in a single-key object) in every array held at
 *     {@code <list>}, at {@code <list>/<id>} itself, or at {@code <list>/<a,b,...>} (comma-separated
 *     ids naming it); where {@code <list>/<id>} holds such an array, the body is merged, not stored.
 *     A PATCH of a path that holds an object merges the body's fields into it and answers the whole object.</li>
 * <li>A resource stored or seeded at {@code <path>/<name>=<value>} answers every method on
 *     {@code <path>?<name>=<value>}, so one path holds a record per value of that parameter.</li>
 * <li>{@code <path>.headers.json} ({name: value}) adds those headers to every answer on that path.</li>
 * <li>Bodies: JSON as is; form-encoded ones become a flat JSON object of their fields; multipart
 *     ones an empty object. auth_token, auth_user_code and ignore_auth are not stored.</li>
 * <li>One rule beyond the store: POST .../v3/authenticate checks {"user":{email,password}} against
 *     {@code <seed>/users.json} ([{email,password,response[,status]}]) and answers the user's
 *     response (status 200 unless given), or, without "user", the response whose
 *     authentication_token equals the auth_token sent; else 401 {"error":"..."}. PUT .../v3/password
 *     with the auth_token's old_password sets new_password for later logins and answers that response; else 401.</li>
 * </ul>
 */
public final class CloudServer {
    private static final String FLAG = "stubs.cloud.started";
    private static final Object GONE = new Object();
    private static final Map<String, Object> STORE = new LinkedHashMap<>();
    private static final AtomicInteger IDS = new AtomicInteger(1000);
    private static final Set<String> AUTH_KEYS = Set.of("auth_token", "auth_user_code", "ignore_auth");
    private static final Map<String, String> PASSWORDS = new java.util.concurrent.ConcurrentHashMap<>();
    private static Path seed;
    private static boolean log;

    private CloudServer() {
    }

    /**
     * Starts the servers once per JVM. The flag is a system property so that a copy of this class
     * in another class loader (a Robolectric sandbox) sees it too; a port already in use counts as
     * this server running.
     */
    public static synchronized void ensureStarted() {
        if (System.getProperty(FLAG) != null) return;
        allowPatch();
        seed = Paths.get(System.getProperty("stubs.cloud.seed", "stubs/cloud/seed")).toAbsolutePath().normalize();
        log = Boolean.getBoolean("stubs.cloud.log");
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-cloud");
            t.setDaemon(true);
            return t;
        });
        try {
            HttpsServer https = HttpsServer.create();
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            serve(https, Integer.getInteger("stubs.cloud.https.port", 443), pool);
            serve(HttpServer.create(), Integer.getInteger("stubs.cloud.http.port", 80), pool);
        } catch (Exception e) {
            throw new IllegalStateException("stand-in cloud server did not start: " + e, e);
        }
        System.setProperty(FLAG, "true");
    }

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("stand-in cloud listening on 127.0.0.1 (seed " + seed + ")");
        new CountDownLatch(1).await();
    }

    /** Android's HttpURLConnection sends PATCH (Volley's PATCH requests); the JVM's refuses methods outside its list. */
    private static void allowPatch() {
        try {
            // initialised first: its method list is set by its static initialiser
            Class.forName(java.net.HttpURLConnection.class.getName());
            java.lang.reflect.Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
            java.lang.reflect.Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
            Object base = unsafe.staticFieldBase(methods);
            long offset = unsafe.staticFieldOffset(methods);
            String[] known = (String[]) unsafe.getObject(base, offset);
            if (List.of(known).contains("PATCH")) return;
            String[] more = java.util.Arrays.copyOf(known, known.length + 1);
            more[known.length] = "PATCH";
            unsafe.putObject(base, offset, more);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void serve(HttpServer server, int port, ExecutorService pool) throws IOException {
        try {
            server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 50);
        } catch (BindException e) {
            if (String.valueOf(e.getMessage()).contains("in use")) return;
            throw e;
        }
        server.createContext("/", CloudServer::handle);
        server.setExecutor(pool);
        server.start();
    }

    private static SSLContext sslContext() throws Exception {
        String file = System.getProperty("stubs.cloud.keystore");
        if (file == null) throw new IllegalStateException("set -Dstubs.cloud.keystore (see make-certs.sh)");
        char[] pass = System.getProperty("stubs.cloud.storepass", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(file))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String host = host(ex);
        String path = path(ex.getRequestURI().getPath());
        try {
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String text = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            Object body = body(text, ex.getRequestHeaders().getFirst("Content-Type"));
            if (log) System.err.println("[stub-cloud] " + method + " " + host + path);
            Object headers = seedFile(host, path, ".headers.json");
            if (headers instanceof Map) ((Map<?, ?>) headers).forEach((k, v) -> ex.getResponseHeaders().set(String.valueOf(k), String.valueOf(v)));
            if (method.equals("POST") && path.endsWith("/v3/authenticate")) {
                authenticate(ex, body, query);
                return;
            }
            if (method.equals("PUT") && path.endsWith("/v3/password")) {
                password(ex, query);
                return;
            }
            if (body instanceof Map) ((Map<?, ?>) body).keySet().removeAll(AUTH_KEYS);
            synchronized (STORE) {
                answer(ex, method, host, path, query, body == null ? new LinkedHashMap<String, Object>() : body);
            }
        } catch (Exception e) {
            send(ex, 500, map("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static void answer(HttpExchange ex, String method, String host, String path,
                               Map<String, String> query, Object body) throws IOException {
        // A resource kept apart by a query parameter's value: <path>/<name>=<value> (e.g. ?provider=x).
        for (Map.Entry<String, String> q : query.entrySet()) {
            String apart = path + "/" + q.getKey() + "=" + q.getValue();
            if (STORE.containsKey(host + apart) || seedFile(host, apart, ".json") != null) {
                path = apart;
                break;
            }
        }
        String key = host + path;
        switch (method) {
            case "GET":
            case "HEAD": {
                Object value = lookup(host, path);
                if (value == null && newRecordHolds(host, path)) value = new ArrayList<>();
                if (value == null) send(ex, 404, map("error", "not found"));
                else send(ex, 200, page(odata(value, query), query));
                return;
            }
            case "POST": {
                Object accepts = seedFile(host, path, ".accepts.json");
                if (accepts instanceof List) {
                    if (accepted(host, path, (List<?>) accepts, body)) send(ex, 201, seedFile(host, path, ".post.json"));
                    else send(ex, 422, map("error", "not accepted"));
                    return;
                }
                mark(host, path, body);
                Object old = lookup(host, path);
                // a list wrapped in single-key objects ({"response":{"items":[...]}}) takes the record too
                while (old instanceof Map && ((Map<?, ?>) old).size() == 1 && body instanceof Map) {
                    old = ((Map<?, ?>) old).values().iterator().next();
                }
                if (old instanceof List && body instanceof Map) {
                    Map<String, Object> record = (Map<String, Object>) body;
                    Map<String, Object> inner = (Map<String, Object>) inner(record);
                    List<Object> items = (List<Object>) old;
                    if (inner != record && !items.isEmpty() && inner(items.get(0)) == items.get(0)) record = inner;
                    inner.putIfAbsent("id", IDS.getAndIncrement());
                    Object defaults = seedFile(host, path, ".defaults.json");
                    if (defaults instanceof Map) ((Map<String, Object>) defaults).forEach(inner::putIfAbsent);
                    ((List<Object>) old).add(record);
                    STORE.put(key + "/" + inner.get("id"), record);
                } else {
                    STORE.put(key, body);
                }
                Object canned = seedFile(host, path, ".post.json");
                send(ex, 201, canned != null ? canned : body);
                return;
            }
            case "PUT":
            case "PATCH": {
                // PATCH changes the named fields of an object held there and answers the whole object.
                Object held = method.equals("PATCH") ? lookup(host, path) : null;
                if (held instanceof Map && body instanceof Map) { ((Map<String, Object>) held).putAll((Map<String, Object>) body); body = held; }
                if (!(body instanceof Map) || !merge(host, path, (Map<String, Object>) body)) STORE.put(key, body);
                Object canned = seedFile(host, path, "." + method.toLowerCase(Locale.ROOT) + ".json");
                send(ex, 200, canned != null ? canned : body);
                return;
            }
            case "DELETE": {
                STORE.put(key, GONE);
                Object canned = seedFile(host, path, ".delete.json");
                send(ex, 200, canned != null ? canned : new LinkedHashMap<>());
                return;
            }
            default:
                send(ex, 200, new LinkedHashMap<>());
        }
    }

    /** A single-key object wrapping a record ({"person":{...}}) gives that record; anything else itself. */
    private static Object inner(Object item) {
        if (item instanceof Map && ((Map<?, ?>) item).size() == 1) {
            Object only = ((Map<?, ?>) item).values().iterator().next();
            if (only instanceof Map) return only;
        }
        return item;
    }

    /**
     * PUT/PATCH of {@code <list>/<id>}: merges the body into the record with that id in each array
     * held at {@code <list>}, {@code <list>/<id>} and {@code <list>/<a,b,...>}; true when
     * {@code <list>/<id>} itself holds it.
     */
    @SuppressWarnings("unchecked")
    private static boolean merge(String host, String path, Map<String, Object> body) throws IOException {
        int slash = path.lastIndexOf('/');
        if (slash <= 0) return false;
        String list = path.substring(0, slash);
        String id = path.substring(slash + 1);
        Set<String> places = new LinkedHashSet<>(List.of(list, path));
        java.util.function.Predicate<String> naming = n -> n.contains(",") && List.of(n.split(",")).contains(id);
        for (String k : STORE.keySet()) {
            if (k.startsWith(host + list + "/") && naming.test(k.substring(host.length() + list.length() + 1))) places.add(k.substring(host.length()));
        }
        Path dir = resolve(host + list);
        if (dir != null && Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".json"))
                        .map(n -> n.substring(0, n.length() - 5)).filter(naming).forEach(n -> places.add(list + "/" + n));
            }
        }
        boolean here = false;
        for (String place : places) {
            Object held = lookup(host, place);
            while (held instanceof Map && ((Map<?, ?>) held).size() == 1) held = ((Map<?, ?>) held).values().iterator().next();
            if (!(held instanceof List)) continue;
            for (Object item : (List<Object>) held) {
                Object record = inner(item);
                if (record instanceof Map && id.equals(String.valueOf(((Map<?, ?>) record).get("id")))) {
                    ((Map<String, Object>) record).putAll((Map<String, Object>) inner(body));
                    here |= place.equals(path);
                }
            }
        }
        return here;
    }

    /** What is stored under host + path, else its seed (then kept in the store), else null. */
    private static Object lookup(String host, String path) throws IOException {
        Object value = STORE.get(host + path);
        if (value == GONE) return null;
        if (value != null) return value;
        value = seedFile(host, path, ".json");
        if (value == null) {
            Path raw = resolve(host + path);
            if (raw != null && Files.isRegularFile(raw)) value = Files.readAllBytes(raw);
        }
        if (value != null) STORE.put(host + path, value);
        return value;
    }

    private static Object seedFile(String host, String path, String suffix) throws IOException {
        Path file = resolve(host + (path.equals("/") ? "/index" : path) + suffix);
        if (file == null || !Files.isRegularFile(file)) return null;
        return readJson(file);
    }

    /** Seed files may start with "//" comment lines, which are dropped before parsing. */
    private static Object readJson(Path file) throws IOException {
        return Json.parse(Files.readString(file, UTF_8).replaceAll("(?m)^\\s*//.*$", ""));
    }

    private static Path resolve(String relative) {
        Path file = seed.resolve(relative).normalize();
        return file.startsWith(seed) ? file : null;
    }

    /** An accepted POST body: listed as is, or as {"body":...,"adds":record}, whose record then joins the list held at the path. */
    @SuppressWarnings("unchecked")
    private static boolean accepted(String host, String path, List<?> accepts, Object body) throws IOException {
        for (Object entry : accepts) {
            if (entry.equals(body)) return true;
            if (!(entry instanceof Map) || !body.equals(((Map<?, ?>) entry).get("body"))) continue;
            Object list = lookup(host, path);
            while (list instanceof Map && ((Map<?, ?>) list).size() == 1) list = ((Map<?, ?>) list).values().iterator().next();
            Object adds = ((Map<?, ?>) entry).get("adds");
            if (list instanceof List && adds != null && !((List<Object>) list).contains(adds)) ((List<Object>) list).add(adds);
            return true;
        }
        return false;
    }

    /** POST {@code <list>/<id>/<name>} with a {@code <list>/<name>.marks.json} seed: marks record <id> where the host lists it. */
    @SuppressWarnings("unchecked")
    private static void mark(String host, String path, Object body) throws IOException {
        String[] p = path.split("/");
        if (p.length < 4) return;
        String list = String.join("/", java.util.Arrays.copyOf(p, p.length - 2));
        String id = p[p.length - 2];
        Object marks = seedFile(host, list + "/" + p[p.length - 1], ".marks.json");
        if (!(marks instanceof Map)) return;
        String name = list.substring(list.lastIndexOf('/'));
        for (Map.Entry<String, Object> e : STORE.entrySet()) {
            if (!e.getKey().startsWith(host + "/") || !(e.getKey().endsWith(name) || e.getKey().startsWith(host + list + "/"))) continue;
            Object held = e.getValue();
            for (Object item : held instanceof List ? (List<Object>) held : List.of(held)) {
                Object record = inner(item);
                if (record instanceof Map && id.equals(String.valueOf(((Map<?, ?>) record).get("id")))) {
                    marked((Map<String, Object>) record, (Map<String, Object>) marks, body instanceof Map ? (Map<String, Object>) body : Map.of(), (Map<String, Object>) record);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void marked(Map<String, Object> into, Map<String, Object> marks, Map<String, Object> body, Map<String, Object> record) {
        for (Map.Entry<String, Object> m : marks.entrySet()) {
            Object v = m.getValue();
            if (v instanceof Map && into.get(m.getKey()) instanceof Map) {
                marked((Map<String, Object>) into.get(m.getKey()), (Map<String, Object>) v, body, record);
            } else if (v instanceof String && ((String) v).startsWith("$")) {
                String field = ((String) v).substring(1);
                into.put(m.getKey(), body.containsKey(field) ? body.get(field) : record.getOrDefault(field, Json.NULL));
            } else {
                into.put(m.getKey(), v);
            }
        }
    }

    /** True when the store holds a record posted (not seeded) at a path ending in the {@code /<list>/<id>} of {@code .../<list>/<id>/<sub>}. */
    private static boolean newRecordHolds(String host, String path) throws IOException {
        String[] p = path.split("/");
        if (p.length < 4) return false;
        String parent = "/" + p[p.length - 3] + "/" + p[p.length - 2];
        for (Map.Entry<String, Object> e : STORE.entrySet()) {
            if (!e.getKey().startsWith(host + "/") || !e.getKey().endsWith(parent)) continue;
            Object record = inner(e.getValue());
            if (record instanceof Map && p[p.length - 2].equals(String.valueOf(((Map<?, ?>) record).get("id")))
                    && seedFile(host, e.getKey().substring(host.length()), ".json") == null) return true;
        }
        return false;
    }

    /** PUT .../v3/password: the account of the auth_token sent takes new_password when old_password is its password. */
    @SuppressWarnings("unchecked")
    private static void password(HttpExchange ex, Map<String, String> query) throws IOException {
        for (Object o : (List<Object>) readJson(resolve("users.json"))) {
            Map<String, Object> entry = (Map<String, Object>) o;
            String email = String.valueOf(entry.get("email"));
            if (!mentions(entry.get("response"), String.valueOf(query.get("auth_token")))) continue;
            if (!PASSWORDS.getOrDefault(email, String.valueOf(entry.get("password"))).equals(query.get("old_password"))) break;
            PASSWORDS.put(email, String.valueOf(query.get("new_password")));
            send(ex, 200, entry.get("response"));
            return;
        }
        send(ex, 401, map("error", "Invalid email or password."));
    }

    @SuppressWarnings("unchecked")
    private static void authenticate(HttpExchange ex, Object body, Map<String, String> query) throws IOException {
        Path file = resolve("users.json");
        List<Object> users = file != null && Files.isRegularFile(file)
                ? (List<Object>) readJson(file) : List.of();
        Map<String, Object> b = body instanceof Map ? (Map<String, Object>) body : Map.of();
        Object given = b.get("user");
        Object token = b.containsKey("auth_token") ? b.get("auth_token") : query.get("auth_token");
        for (Object o : users) {
            Map<String, Object> entry = (Map<String, Object>) o;
            boolean match;
            if (given instanceof Map) {
                Map<String, Object> u = (Map<String, Object>) given;
                match = String.valueOf(entry.get("email")).equalsIgnoreCase(String.valueOf(u.get("email")).trim())
                        && PASSWORDS.getOrDefault(String.valueOf(entry.get("email")), String.valueOf(entry.get("password"))).equals(String.valueOf(u.get("password")));
            } else {
                match = token != null && mentions(entry.get("response"), String.valueOf(token));
            }
            if (match) {
                Object status = entry.get("status");
                send(ex, status instanceof Number ? ((Number) status).intValue() : 200, entry.get("response"));
                return;
            }
        }
        send(ex, 401, map("error", given instanceof Map ? "Invalid email or password."
                : "You need to sign in or sign up before continuing."));
    }

    private static boolean mentions(Object value, String token) {
        if (value instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) value;
            if (token.equals(m.get("authentication_token"))) return true;
            return m.values().stream().anyMatch(v -> mentions(v, token));
        }
        return value instanceof List && ((List<?>) value).stream().anyMatch(v -> mentions(v, token));
    }

    @SuppressWarnings("unchecked")
    private static Object page(Object value, Map<String, String> query) {
        if (!query.containsKey("page")) return value;
        int page;
        int size;
        try {
            page = Integer.parseInt(query.get("page"));
            size = Integer.parseInt(query.getOrDefault("page_size", query.getOrDefault("per_page", "25")));
        } catch (NumberFormatException e) {
            return value;
        }
        if (value instanceof List) return slice((List<Object>) value, page, size);
        if (value instanceof Map && !((Map<?, ?>) value).isEmpty()) {
            Map<String, Object> copy = new LinkedHashMap<>((Map<String, Object>) value);
            Map.Entry<String, Object> first = copy.entrySet().iterator().next();
            if (first.getValue() instanceof List) first.setValue(slice((List<Object>) first.getValue(), page, size));
            return copy;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Object odata(Object value, Map<String, String> query) {
        if (query.keySet().stream().noneMatch(k -> k.startsWith("$"))) return value;
        Map<String, Object> copy = null;
        List<Object> list;
        if (value instanceof List) {
            list = (List<Object>) value;
        } else if (value instanceof Map && ((Map<?, ?>) value).get("value") instanceof List) {
            copy = new LinkedHashMap<>((Map<String, Object>) value);
            list = (List<Object>) copy.get("value");
        } else {
            return value;
        }
        String filter = query.get("$filter");
        List<Object> rows = new ArrayList<>();
        for (Object row : list) if (filter == null || matches(row, filter)) rows.add(row);
        String[] order = query.getOrDefault("$orderby", "").trim().split("\\s+");
        if (!order[0].isEmpty()) {
            Comparator<Object> byField = (a, b) -> compare(field(a, order[0]), field(b, order[0]));
            rows.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? byField.reversed() : byField);
        }
        int skip = Math.min(rows.size(), Integer.parseInt(query.getOrDefault("$skip", "0")));
        long top = Long.parseLong(query.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
        rows = new ArrayList<>(rows.subList(skip, (int) Math.min(rows.size(), skip + top)));
        if (copy == null) return rows;
        copy.put("value", rows);
        return copy;
    }

    private static boolean matches(Object row, String filter) {
        for (String any : filter.split("\\s+or\\s+")) {
            boolean all = true;
            for (String term : any.split("\\s+and\\s+")) {
                String[] t = term.replaceAll("[()]", " ").trim().split("\\s+", 3);
                if (t.length < 3) throw new IllegalArgumentException("OData $filter term not understood: " + term);
                int c = compare(field(row, t[0]), literal(t[2]));
                switch (t[1]) {
                    case "eq": all &= c == 0; break;
                    case "ne": all &= c != 0; break;
                    case "lt": all &= c < 0; break;
                    case "le": all &= c <= 0; break;
                    case "gt": all &= c > 0; break;
                    case "ge": all &= c >= 0; break;
                    default: throw new IllegalArgumentException("OData operator not understood: " + t[1]);
                }
            }
            if (all) return true;
        }
        return false;
    }

    private static Object field(Object row, String name) {
        return row instanceof Map ? ((Map<?, ?>) row).get(name) : null;
    }

    private static Object literal(String text) {
        String s = text.trim();
        if (s.equals("null")) return null;
        if (s.length() > 1 && s.startsWith("'") && s.endsWith("'")) return s.substring(1, s.length() - 1).replace("''", "'");
        return s;
    }

    /** Nulls first, then numbers by value, ISO date-times by instant, else text. */
    private static int compare(Object a, Object b) {
        boolean noA = a == null || a == Json.NULL;
        boolean noB = b == null || b == Json.NULL;
        if (noA || noB) return Boolean.compare(!noA, !noB);
        String x = String.valueOf(a);
        String y = String.valueOf(b);
        try {
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        } catch (NumberFormatException ignored) {
            // not numbers
        }
        try {
            return OffsetDateTime.parse(x).toInstant().compareTo(OffsetDateTime.parse(y).toInstant());
        } catch (DateTimeParseException ignored) {
            return x.compareTo(y);
        }
    }

    private static List<Object> slice(List<Object> list, int page, int size) {
        int from = Math.max(0, Math.min(list.size(), (page - 1) * Math.max(size, 1)));
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(size, 1))));
    }

    private static Object body(String text, String contentType) {
        if (text.isBlank()) return null;
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.contains("x-www-form-urlencoded")) return new LinkedHashMap<String, Object>(form(text));
        String trimmed = text.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                return Json.parse(trimmed);
            } catch (IllegalArgumentException ignored) {
                // not JSON after all: kept as text below
            }
        }
        return type.startsWith("multipart/") ? new LinkedHashMap<String, Object>() : text;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return fields;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return fields;
    }

    private static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null || h.isEmpty()) return "localhost";
        int colon = h.lastIndexOf(':');
        if (colon > 0 && h.indexOf(']') < colon) h = h.substring(0, colon);
        return h.toLowerCase(Locale.ROOT);
    }

    private static String path(String p) {
        String s = (p == null ? "" : p).replaceAll("/{2,}", "/");
        while (s.length() > 1 && s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.startsWith("/") ? s : "/" + s;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    private static void send(HttpExchange ex, int code, Object value) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        if (value instanceof byte[]) {
            out = (byte[]) value;
            String guess = URLConnection.guessContentTypeFromName(ex.getRequestURI().getPath());
            type = guess != null ? guess : "application/octet-stream";
        } else {
            out = Json.write(value).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        boolean noBody = ex.getRequestMethod().equalsIgnoreCase("HEAD") || out.length == 0;
        ex.sendResponseHeaders(code, noBody ? -1 : out.length);
        if (!noBody) ex.getResponseBody().write(out);
    }

    /** Just enough JSON: objects keep their key order; numbers are BigDecimal; null is NULL. */
    static final class Json {
        static final Object NULL = new Object() {
            @Override
            public String toString() {
                return "null";
            }
        };
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (j.i < text.length()) throw j.err();
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                ws();
                if (take('}')) return m;
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (take(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                ws();
                if (take(']')) return l;
                do {
                    l.add(value());
                    ws();
                } while (take(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return NULL; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            try {
                return new BigDecimal(s.substring(start, i));
            } catch (NumberFormatException e) {
                throw err();
            }
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\' || i >= s.length()) {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u':
                        if (i + 4 > s.length()) throw err();
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                        break;
                    default: b.append(e);
                }
            }
            throw err();
        }

        private boolean take(char c) {
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            ws();
            if (!take(c)) throw err();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException err() {
            return new IllegalArgumentException("bad JSON at offset " + i);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                String sep = "";
                for (Object o : (List<?>) v) {
                    b.append(sep);
                    write(o, b);
                    sep = ",";
                }
                b.append(']');
            } else if (v instanceof String) {
                quote((String) v, b);
            } else {
                b.append(v == null ? "null" : v.toString());
            }
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
