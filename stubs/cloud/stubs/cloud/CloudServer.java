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

import static java.nio.charset.StandardCharsets.ISO_8859_1;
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
 *     {@code $skip} and {@code $top} ({@code page_size} without {@code page} is a {@code $top}).
 *     Records with a "start_time" asked from a {@code start_time} by
 *     {@code count} or to an {@code end_time} give that page (a channel's clips).</li>
 * <li>Records: the items of a held array (bare or under one key, {"person":{...}}), named by their
 *     "id", "Id" or "number". A record of {@code <list>} is found in the array held at
 *     {@code <list>}, or, where none is and {@code <list>} is a shallow route {@code /<top>/<name>},
 *     in each array held at a path under {@code /<top>/} ending in {@code /<name>}; where no such
 *     array is held, in the arrays that held records keep in a field named as {@code <list>} ends or
 *     as its last word (a panel's "Events" for /api/v1/pod/Events, a device's "channels" for
 *     /v2/video_channels). GET {@code <list>/<a,b,...>} (one id or several) with nothing held at that
 *     path answers the list's shape holding just those records. Nothing held or seeded at
 *     {@code <list>/<id>/<name>} where record {@code <id>} keeps an array in its field {@code <name>}
 *     (a room's "hotspots"): that array is what is held there, to read, post to and delete from.</li>
 * <li>POST to a path holding an array appends the body (each item of an array body) as a record,
 *     giving it an "id" when it has none (or 0), its nested {@code <name>_attributes} records as
 *     {@code <name>} (each with an id and a link to it; one record sent as an object, that record), and the fields of
 *     {@code <path>.defaults.json}: "$next" is one past the list's highest value of that field,
 *     {"$new": "/list", ...} the id of a record of the other fields made in that list, a list of one
 *     record gives each record of that nested list its fields ("$inline" laying out the object sent
 *     in that field), a "/<sub>" key a record held at {@code <path>/<id>/<sub>} (a doorbell's settings). It goes in the items' shape (bare, or under their key; an empty list's under
 *     the defaults' key), also held at {@code <path>/<id>}, and joins each list kept apart by a
 *     query parameter at {@code <path>/<name>=<value>} whose value its {@code <name>} holds; the
 *     answer is the record, under its name when the request or the list wraps it. Without defaults,
 *     a record in an empty list goes in under the list's singular name where the request wraps it so. A record created with a
 *     {@code <one>_id} naming a record of the {@code <one>s} lists that lists {@code <name>_ids} joins
 *     that list (a time schedule its linked schedule's time_schedule_ids). A POST to a new record's
 *     sub-list, which answers an empty list, holds a list there. Where no list is held at
 *     {@code <list>}, a record whose field {@code <X>Id} or {@code <x>_id} names a held record that keeps
 *     a list named as {@code <list>} ends joins that list (a period its PanelOD's "Events"), taking a new
 *     "Id" (else "id") where it has none or 0. POST to
 *     {@code <list>/<id>} of a held record merges the body into it (a command to a
 *     device) and answers as GET does. POST to {@code <list>/<id>/<one>} creates the record in the
 *     list {@code <one>s} beside {@code <list>} and links it as {@code <one>_id}; it (and a "$new"
 *     record) is held at {@code <one>s/<id>} in the list's shape, as the list's records are read by ids. Any other POST
 *     stores the body and answers it. A {@code <path>.post.json} seed is the answer instead (a
 *     command to a panel), with a "$stored" string in it giving way to the answer, and "$job" to the
 *     id of a new finished job on the job host whose "response" is that answer.</li>
 * <li>POST of {"<owner>":{"<name>_attributes":{"0":{...},...}}} (its owner's nested records, as Rails takes
 *     them) to a list held at {@code .../<name>} applies them to it as a PUT's nested records do, and answers
 *     the list (a panel's notification settings).</li>
 * <li>A card's Stripe token, a card added from it, made the default or deleted (the billing service's cards): {@link Payments}.</li>
 * <li>Commands to an alarm panel (arming, outputs and doors, bypass, lockdown, favorites, Z-Wave) change
 *     the panel's records and answer from them, and the data service's door statuses read the door
 *     records, as a stored user code's details read the panel's user code: {@link Panel}.</li>
 * <li>POST to a path with {@code <path>.accepts.json} (a list of bodies, e.g. invitation tokens) stores
 *     nothing: a listed body is answered 201 with {@code <path>.post.json}, any other 422 {"error":...}.
 *     A body listed as {"body":...,"adds":record} also adds that record to the list held at the path.</li>
 * <li>POST to {@code <list>/<id>/<name>} with a seed {@code <list>/<name>.marks.json} (and no
 *     {@code .post.json} of its own) merges that object into the record with that id in the lists
 *     held under {@code <list>/} or at a path ending in {@code /<list's name>}, else where records
 *     list it; a "$field" value in it is the body's field, else the record's (in longer text, as
 *     text), "$now+field" the time now plus the body's field in seconds; {"$by": "/path field", value:
 *     marks, "*": marks} marks by that field of the record the path reads (a Ring doorbell's channel by
 *     its device's manufacturer). Without a body, nothing is stored there and the answer is the record
 *     marked (a channel's stream). A PUT/PATCH there marks the same way, stores nothing and answers the
 *     record (a device's snooze).</li>
 * <li>GET {@code .../<list>/<id>/<sub>} that holds nothing, where the store holds a record posted at
 *     {@code .../<list>/<id>} (no seed), answers an empty list: a new record's sub-lists are empty.</li>
 * <li>GET {@code <list>/new} (a new record's template): its "number" is the lowest from 1 that no record of {@code <list>} has.</li>
 * <li>A batch job POSTed to a path with {@code <path>.applies.json} ({"into": "host/path" or a list
 *     of them, "record": name, "lists": {...}, "links": {...}}) is stored and applied to the list
 *     held at "into": a record with "operation" DELETE or "_destroy" leaves, one with a held id takes
 *     its fields, others are added with a new id (the lowest free "number" in a numbered list or where sent null);
 *     nested lists of records apply the same way inside it, or to the list "lists" names for them,
 *     each linked as {@code <record>_id}; ids in a list "links" names are held as {field: id}; further
 *     "into" lists take the record's own fields under the same id. "reads": {field: "list.field"}: the
 *     record (in each "into") takes that field of the first record of its nested list, else null.</li>
 * <li>PUT/PATCH of {@code <list>/<id>} merge the body's fields (bare or under one key) into that
 *     record wherever it is held (its nested lists taking the templates of the list's defaults);
 *     else a PATCH of an object held there merges into it and answers
 *     it whole, and anything else stores the body; the answer is the body, or a
 *     {@code <path>.put.json}/{@code .patch.json} seed with "$stored" giving way to what is held.</li>
 * <li>{@code <list>.links.json} ({field: {target: {name: value}}}): a record created in, merged into or marked in
 *     the list marks the records its field names ({@code /list}, or {@code host/list} on another host: the one with that id;
 *     {@code /list?name}: those whose name equals it) with those values, "$field" being the record's
 *     field where it holds one; a record so changed follows its own list's links (a login's e-mail
 *     is its person's visible_login).</li>
 * <li>DELETE removes what is held at the path (seed included) and the record of {@code <list>/<id>}
 *     from the lists that hold it (those kept apart by a query parameter too); 200 {}. A {@code <path>.ends.json}
 *     names what the deletion ends too ({"/path": fields taken by the object held there, "/list?name": value whose records leave}).</li>
 * <li>A POST of a GraphQL {"query":...} to a host holding {@code /graphql} runs it on that data (GraphQl).</li>
 * <li>{@code <path>.view.json}: a path reading what others hold (the data service's OData reads of
 *     what the keypad API wrote): the answer's shape with {@code host/path} names in place of its
 *     array, filled with those lists' records, bare; a {"$from": "host/path", ...} item gives that
 *     path's records over the fields it adds (a record read with what it expands to), where a field's
 *     {"$from": "host/path", field: value} is that path's records with those values ("$x": the record's
 *     field x; a dotted field reads through lists, one shared value matching; a join as a value expands each record found; "$as":
 *     {field: its field} answers each record found as just those fields); a {@code host/path} name in place of a record gives the one record that path reads.
 *     {@code <name>(N).view.json} serves every {@code <name>(<key>)}, and {@code <list>/N/<name>.view.json}
 *     every {@code <list>/<id>/<name>}, "$N" standing for the key.</li>
 * <li>A resource stored or seeded at {@code <path>/<name>=<value>} answers every method on
 *     {@code <path>?<name>=<value>}, so one path holds a record per value of that parameter.</li>
 * <li>{@code <path>.headers.json} ({name: value}) adds those headers to every answer on that path.</li>
 * <li>Bodies: JSON as is; form-encoded ones become a flat JSON object of their fields; multipart
 *     ones an object of their fields nested as Rails names them ({@code room[name]}), a file part as its bytes.
 *     auth_token, auth_user_code and ignore_auth are not stored.</li>
 * <li>A file part of a record POSTed is held at {@code <path>/<id>/<field>} (a room's photo); a file PUT to {@code <list>/<id>/<name>}
 *     with {@code <list>/<name>.keeps.json} is kept under a new UUID where that names (a person's photo). GET {@code <path>/thumb}
 *     of a picture held at {@code <path>} answers the picture.</li>
 * <li>One rule beyond the store: POST .../v3/authenticate checks {"user":{email,password}} against
 *     {@code <seed>/users.json} ([{email,password,response[,status]}]) and answers the user's
 *     response (status 200 unless given), or, without "user", the response whose
 *     authentication_token equals the auth_token sent; else 401 {"error":"..."}. PUT .../v3/password
 *     with the auth_token's old_password sets new_password for later logins and answers that response; else 401.
 *     An account with "two_factor" ({uuid, two_factor_type, address, code}) answers its login 201 with that
 *     session less the code (the type the body's "2fa_type" forces); POST .../v3/2fa_validate {uuid, code}
 *     answers that account's response when the code is its code, else 401. A POST to .../v3/users/merge is held with
 *     the auth_token sent as "into_auth_token"; that token's login then answers the users of each merge's
 *     target_auth_token too.</li>
 * </ul>
 */
public final class CloudServer {
    private static final String FLAG = "stubs.cloud.started";
    private static final Object GONE = new Object();
    static final Map<String, Object> STORE = new LinkedHashMap<>();
    static final AtomicInteger IDS = new AtomicInteger(1000);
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
            Object body = body(ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Content-Type"));
            if (log) System.err.println("[stub-cloud] " + method + " " + host + path);
            Object headers = seedFile(host, path, ".headers.json");
            if (headers instanceof Map) ((Map<?, ?>) headers).forEach((k, v) -> ex.getResponseHeaders().set(String.valueOf(k), String.valueOf(v)));
            if (method.equals("POST") && path.endsWith("/v3/authenticate")) {
                authenticate(ex, body, query, host + path.replace("/v3/authenticate", "/v3/users/merge"));
                return;
            }
            if (method.equals("POST") && path.endsWith("/v3/2fa_validate")) {
                validate2fa(ex, body);
                return;
            }
            if (method.equals("PUT") && path.endsWith("/v3/password")) {
                password(ex, query);
                return;
            }
            if (method.equals("POST") && path.endsWith("/v3/users/merge") && body instanceof Map)
                ((Map<String, Object>) body).put("into_auth_token", ((Map<?, ?>) body).containsKey("auth_token") ? ((Map<?, ?>) body).get("auth_token") : query.get("auth_token"));
            Panel.CODE.set(body instanceof Map && ((Map<?, ?>) body).containsKey("auth_user_code") ? String.valueOf(((Map<?, ?>) body).get("auth_user_code")) : query.get("auth_user_code"));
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
        Object command = method.equals("GET") || method.equals("HEAD") ? null : Panel.command(method, host, path, body);
        if (command == null && !method.equals("GET") && !method.equals("HEAD")) command = Payments.command(method, host, path, body);
        if (command != null) {
            send(ex, method.equals("POST") ? 201 : 200, command);
            return;
        }
        switch (method) {
            case "GET":
            case "HEAD": {
                Object value = read(host, path);
                if (value == null) value = Panel.storedCode(host, path);
                if (value == null && newRecordHolds(host, path)) value = new ArrayList<>();
                // a picture's thumbnail is the picture as held
                Object picture = value == null && path.endsWith("/thumb") ? lookup(host, path.substring(0, path.length() - 6)) : null;
                if (picture instanceof byte[]) value = picture;
                if (value != null && path.endsWith("/new")) value = numbered(host, path, value);
                if (value == null) send(ex, 404, map("error", "not found"));
                else send(ex, 200, page(odata(since(host, path, value, query), query), query));
                return;
            }
            case "POST": {
                Object accepts = seedFile(host, path, ".accepts.json");
                if (accepts instanceof List) {
                    if (accepted(host, path, (List<?>) accepts, body)) send(ex, 201, seedFile(host, path, ".post.json"));
                    else send(ex, 422, map("error", "not accepted"));
                    return;
                }
                Object graph = body instanceof Map && ((Map<?, ?>) body).get("query") instanceof String ? lookup(host, "/graphql") : null;
                if (graph instanceof Map) {
                    send(ex, 200, GraphQl.run((Map<String, Object>) graph, (String) ((Map<?, ?>) body).get("query")));
                    return;
                }
                Object marked = mark(host, path, body);
                Map<String, Object> files = files(body);
                List<Object> items = rows(lookup(host, path));
                // a record made for another (a person for a credential, a new one too), else a list
                // that is still empty (a new record's sub-list) is held as a list
                Object reply = items == null ? createFor(host, path, body) : null;
                // else, where no list is held, a record made for the one it names keeps it (a period its PanelOD's "Events")
                List<List<Object>> owners = reply == null && items == null && body instanceof Map ? nested(host, path, (Map<?, ?>) body) : List.of();
                if (owners.size() == 1) reply = owned(owners.get(0), (Map<String, Object>) body);
                if (reply == null && items == null && !STORE.containsKey(key) && newRecordHolds(host, path)) STORE.put(key, items = new ArrayList<>());
                if (reply != null) {
                    // made by createFor
                } else if (marked != null && (body instanceof Map ? ((Map<?, ?>) body).isEmpty() : body instanceof List && ((List<?>) body).isEmpty())) {
                    // a command without a body to the record it marks (a channel's stream) is not stored: it answers that record
                    reply = marked;
                } else if (items != null && nestedInto(host, path, body)) {
                    reply = lookup(host, path);
                } else if (items != null && (body instanceof Map || body instanceof List)) {
                    List<Object> added = new ArrayList<>();
                    for (Object one : body instanceof List ? (List<Object>) body : List.of(body)) added.add(append(host, path, items, one, false));
                    reply = body instanceof List ? added : added.get(0);
                } else if (body instanceof Map && merge(host, path, body)) {
                    reply = byIds(host, path);
                } else {
                    STORE.put(key, body);
                    reply = body;
                }
                applied(host, path, body);
                Object id = inner(reply) instanceof Map ? ((Map<?, ?>) inner(reply)).get("id") : null;
                if (id != null) files.forEach((f, bytes) -> STORE.put(key + "/" + id + "/" + f, bytes));
                Object canned = seedFile(host, path, ".post.json");
                send(ex, 201, canned != null ? filled(canned, reply) : reply);
                return;
            }
            case "PUT":
            case "PATCH": {
                kept(host, path, body);
                Object marked = mark(host, path, body);
                if (marked != null) {
                    send(ex, 200, marked);
                    return;
                }
                Object held = lookup(host, path);
                boolean merged = merge(host, path, body);
                // PATCH changes the named fields of an object held there and answers the whole object.
                if (!merged && method.equals("PATCH") && held instanceof Map && body instanceof Map) {
                    putAll((Map<String, Object>) held, (Map<String, Object>) body);
                    body = held;
                } else if (!merged) {
                    STORE.put(key, body);
                }
                Object canned = seedFile(host, path, "." + method.toLowerCase(Locale.ROOT) + ".json");
                Object stored = lookup(host, path);
                send(ex, 200, canned != null ? filled(canned, stored != null ? stored : body) : body);
                return;
            }
            case "DELETE": {
                STORE.put(key, GONE);
                int slash = path.lastIndexOf('/');
                String id = path.substring(slash + 1);
                List<String> lists = new ArrayList<>(slash > 0 ? holders(host, path.substring(0, slash)) : List.of());
                if (slash > 0) lists.addAll(aparts(host, path.substring(0, slash)));
                for (String holder : lists) {
                    if (rows(lookup(host, holder)) != null) rows(lookup(host, holder)).removeIf(item -> named(item, id));
                }
                ended(host, path);
                send(ex, 200, new LinkedHashMap<>());
                return;
            }
            default:
                send(ex, 200, new LinkedHashMap<>());
        }
    }

    /** The file parts of a record sent (bare or under one key), taken out of it: a record made by a POST holds each at {@code <path>/<id>/<field>} (a room's photo). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> files(Object body) {
        Map<String, Object> files = new LinkedHashMap<>();
        if (inner(body) instanceof Map) ((Map<String, Object>) inner(body)).entrySet().removeIf(f -> f.getValue() instanceof byte[] && files.put(f.getKey(), f.getValue()) == null);
        return files;
    }

    /**
     * A file sent to {@code <list>/<id>/<name>} with a {@code <list>/<name>.keeps.json} ({"host/path": "$file" or text}, "$uuid"
     * in them a new UUID) is kept under that UUID: each path holds the file, or that text; the field sent takes the UUID (which
     * the {@code .marks.json} beside it may give the record: a person's photo_url).
     */
    @SuppressWarnings("unchecked")
    private static void kept(String host, String path, Object body) throws IOException {
        String[] p = path.split("/");
        Object keeps = p.length < 4 ? null : seedFile(host, String.join("/", java.util.Arrays.copyOf(p, p.length - 2)) + "/" + p[p.length - 1], ".keeps.json");
        if (!(keeps instanceof Map) || !(inner(body) instanceof Map)) return;
        for (Map.Entry<String, Object> f : ((Map<String, Object>) inner(body)).entrySet()) {
            if (!(f.getValue() instanceof byte[])) continue;
            String uuid = java.util.UUID.randomUUID().toString();
            ((Map<String, Object>) keeps).forEach((k, v) -> STORE.put(k.replace("$uuid", uuid), "$file".equals(v) ? f.getValue() : String.valueOf(v).replace("$uuid", uuid)));
            f.setValue(uuid);
        }
    }

    /**
     * A body {"<owner>":{"<name>_attributes":{"0":{...},...}}} POSTed to the list held at .../<name> (its
     * owner's nested records, as Rails takes them: a panel's notification settings) applies to that list
     * as {@link #putAll} does; whether it did.
     */
    @SuppressWarnings("unchecked")
    private static boolean nestedInto(String host, String path, Object body) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        Object given = inner(body) instanceof Map ? ((Map<?, ?>) inner(body)).get(name + "_attributes") : null;
        Object held = lookup(host, path);
        while (held instanceof Map && ((Map<?, ?>) held).size() == 1 && !((Map<?, ?>) held).containsKey(name)) held = ((Map<?, ?>) held).values().iterator().next();
        if (given == null || !(held instanceof Map)) return false;
        putAll((Map<String, Object>) held, map(name + "_attributes", given));
        return true;
    }

    /** A single-key object wrapping a record ({"person":{...}}) gives that record; anything else itself. */
    static Object inner(Object item) {
        if (item instanceof Map && ((Map<?, ?>) item).size() == 1) {
            Object only = ((Map<?, ?>) item).values().iterator().next();
            if (only instanceof Map) return only;
        }
        return item;
    }

    /** Whether a record is the one [key] names: its "id", "Id" or "number" (panel records such as schedules, user actions and codes). */
    static boolean named(Object item, String key) {
        Object record = inner(item);
        if (!(record instanceof Map) || key == null) return false;
        return key.equals(String.valueOf(((Map<?, ?>) record).get("id"))) || key.equals(String.valueOf(((Map<?, ?>) record).get("number")))
                || key.equals(String.valueOf(((Map<?, ?>) record).get("Id")));
    }

    /** The array a value holds, itself or inside single-key objects ({"response":{"items":[...]}}); else null. */
    @SuppressWarnings("unchecked")
    static List<Object> rows(Object value) {
        while (value instanceof Map && ((Map<?, ?>) value).size() == 1) value = ((Map<?, ?>) value).values().iterator().next();
        return value instanceof List ? (List<Object>) value : null;
    }

    /** [value] in the same single-key objects, its array (or, in a view, its one record's name) replaced by [rows]. */
    @SuppressWarnings("unchecked")
    private static Object shaped(Object value, Object rows) {
        if (!(value instanceof Map)) return rows;
        Map.Entry<String, Object> only = ((Map<String, Object>) value).entrySet().iterator().next();
        return map(only.getKey(), shaped(only.getValue(), rows));
    }

    /**
     * Copies the fields into the record; a number field given as numeric text stays a number, and
     * {@code <name>_attributes} (nested records, as Rails takes them) merge into a {@code <name>} list
     * by id (a list, or keyed "0", "1", ...), new ones taking an id and those marked "_destroy" leaving (one record, an object, into
     * the record {@code <name>}).
     */
    @SuppressWarnings("unchecked")
    private static void putAll(Map<String, Object> record, Map<String, Object> fields) {
        fields.forEach((k, v) -> {
            String base = k.replaceAll("_attributes$", "");
            boolean keyed = v instanceof Map && !((Map<?, ?>) v).isEmpty() && ((Map<?, ?>) v).keySet().stream().allMatch(n -> String.valueOf(n).matches("\\d+"));
            if (k.endsWith("_attributes") && (v instanceof List || v instanceof Map && (record.get(base) instanceof List || keyed))
                    && (record.get(base) instanceof List || !record.containsKey(base))) {
                record.putIfAbsent(base, new ArrayList<>());
                List<Object> nested = (List<Object>) record.get(base);
                // a list, or Rails' keyed form {"0": {...}, "1": {...}}
                for (Object item : v instanceof Map ? ((Map<String, Object>) v).values() : (List<Object>) v) {
                    if (!(item instanceof Map)) continue;
                    Map<String, Object> given = new LinkedHashMap<>((Map<String, Object>) item);
                    Object id = given.get("id");
                    Object held = nested.stream().filter(n -> id != null && id != Json.NULL && named(n, String.valueOf(id))).findFirst().orElse(null);
                    if (Set.of("true", "1").contains(String.valueOf(given.remove("_destroy")))) {
                        nested.remove(held);
                        continue;
                    }
                    if (!(held instanceof Map)) {
                        held = map("id", IDS.getAndIncrement());
                        nested.add(held);
                        given.remove("id");
                    }
                    putAll((Map<String, Object>) held, given);
                }
                return;
            }
            if (k.endsWith("_attributes") && v instanceof Map && !(record.get(base) instanceof List)) {
                // a record of one (a device's features) merges into <name>, which takes an id when new
                if (!(record.get(base) instanceof Map)) record.put(base, map("id", IDS.getAndIncrement()));
                putAll((Map<String, Object>) record.get(base), (Map<String, Object>) v);
                return;
            }
            if (record.get(k) instanceof BigDecimal && v instanceof String) {
                try {
                    v = new BigDecimal((String) v);
                } catch (NumberFormatException ignored) {
                    // kept as text
                }
            }
            record.put(k, v);
        });
    }

    /**
     * The lists that hold {@code <list>}'s records: {@code <list>} itself, or, where it holds none and
     * is a shallow route {@code /<top>/<name>}, every list of that name under {@code /<top>/} on the
     * host ({@code /v2/linked_profiles/<id>} names a record listed at {@code /v2/customers/1/linked_profiles}).
     */
    static List<String> holders(String host, String list) throws IOException {
        if (rows(lookup(host, list)) != null) return List.of(list);
        String[] parts = list.split("/");
        if (parts.length != 3) return List.of();
        String top = "/" + parts[1] + "/";
        String name = "/" + parts[2];
        Set<String> found = new LinkedHashSet<>();
        for (String k : STORE.keySet()) {
            String p = k.substring(Math.min(k.length(), host.length()));
            if (k.startsWith(host + top) && p.endsWith(name)) found.add(p);
        }
        Path dir = resolve(host);
        if (dir != null && Files.isDirectory(dir.resolve(parts[1]))) {
            try (java.util.stream.Stream<Path> files = Files.walk(dir.resolve(parts[1]))) {
                files.map(f -> "/" + dir.relativize(f).toString().replace('\\', '/'))
                        .filter(f -> f.endsWith(name + ".json")).forEach(f -> found.add(f.substring(0, f.length() - 5)));
            }
        }
        List<String> lists = new ArrayList<>();
        for (String p : found) if (rows(lookup(host, p)) != null) lists.add(p);
        return lists;
    }

    /**
     * Where no list holds {@code <list>}'s records: the lists that records held on the host keep in a
     * field named as {@code <list>} ends, or as its last word ("Events" for /api/v1/pod/Events,
     * a device's "channels" for /v2/video_channels), so that a record is one wherever it is listed.
     */
    private static List<List<Object>> nested(String host, String list) throws IOException {
        return nested(host, list, null);
    }

    /** Those of the records that [by] names in a field {@code <X>Id} or {@code <x>_id} (a period's PanelODId its PanelOD), or all where [by] is null. */
    private static List<List<Object>> nested(String host, String list, Map<?, ?> by) throws IOException {
        String name = list.substring(list.lastIndexOf('/') + 1);
        Set<String> paths = new LinkedHashSet<>();
        for (String k : STORE.keySet()) if (k.startsWith(host + "/")) paths.add(k.substring(host.length()));
        Path dir = resolve(host);
        if (dir != null && Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> files = Files.walk(dir)) {
                files.map(f -> "/" + dir.relativize(f).toString().replace('\\', '/')).filter(f -> f.endsWith(".json") && !f.matches(".*\\.[a-z]+\\.json"))
                        .forEach(f -> paths.add(f.substring(0, f.length() - 5)));
            }
        }
        List<List<Object>> found = new ArrayList<>();
        for (String p : paths) collect(lookup(host, p), name, by, found);
        return found;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Object value, String name, Map<?, ?> by, List<List<Object>> found) {
        if (value instanceof List) {
            for (Object item : (List<Object>) value) collect(item, name, by, found);
            return;
        }
        if (!(value instanceof Map)) return;
        boolean owner = by == null || by.entrySet().stream().anyMatch(f -> String.valueOf(f.getKey()).matches(".+(Id|_id)") && named(value, String.valueOf(f.getValue())));
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            boolean named = e.getKey().equals(name) || name.endsWith("_" + e.getKey());
            if (owner && named && e.getValue() instanceof List && found.stream().noneMatch(l -> l == e.getValue())) found.add((List<Object>) e.getValue());
            collect(e.getValue(), name, by, found);
        }
    }

    /** [record] joins [list], taking a new id where its "Id" (else "id") is none or 0; the record. */
    private static Object owned(List<Object> list, Map<String, Object> record) {
        String id = record.containsKey("Id") ? "Id" : "id";
        if (!(record.get(id) instanceof BigDecimal) || ((BigDecimal) record.get(id)).signum() == 0) record.put(id, IDS.getAndIncrement());
        list.add(record);
        return record;
    }

    /**
     * {@code <list>/<id>/<name>} where nothing is held or seeded: the list that record {@code <id>}
     * keeps in its field {@code <name>} (a room's "hotspots"), so that what is posted there or deleted
     * from there changes the record; else null.
     */
    private static Object ownList(String host, String path) throws IOException {
        String[] p = path.split("/");
        if (p.length < 4) return null;
        for (String holder : holders(host, String.join("/", java.util.Arrays.copyOf(p, p.length - 2)))) {
            for (Object item : rows(lookup(host, holder))) {
                Object list = named(item, p[p.length - 2]) ? ((Map<?, ?>) inner(item)).get(p[p.length - 1]) : null;
                if (list instanceof List) return list;
            }
        }
        return null;
    }

    /**
     * GET {@code <list>/<a,b,...>} (one id or several, an id may repeat) with nothing held at that
     * path: the list's shape holding just the records with those ids, each once (a record that only
     * other records list, asked alone, bare); null when none is held.
     */
    private static Object byIds(String host, String path) throws IOException {
        int slash = path.lastIndexOf('/');
        if (slash <= 0) return null;
        List<String> ids = List.of(path.substring(slash + 1).split(","));
        Object shape = null;
        Map<String, Object> found = new LinkedHashMap<>();
        List<Object> lists = new ArrayList<>();
        for (String holder : holders(host, path.substring(0, slash))) lists.add(lookup(host, holder));
        boolean nested = lists.isEmpty();
        if (nested) lists.addAll(nested(host, path.substring(0, slash)));
        for (Object held : lists) {
            for (Object item : rows(held)) {
                for (String id : ids) {
                    if (!named(item, id)) continue;
                    found.putIfAbsent(id, item);
                    if (shape == null) shape = held;
                }
            }
        }
        if (shape == null) return null;
        // a record that only other records list is read on its own
        if (nested && ids.size() == 1) return found.get(ids.get(0));
        List<Object> rows = new ArrayList<>();
        for (String id : ids) if (found.containsKey(id) && !rows.contains(found.get(id))) rows.add(found.get(id));
        return shaped(shape, rows);
    }

    /**
     * PUT/PATCH (or a command POSTed) to {@code <list>/<id>}: merges the body's fields (bare, under
     * one key, or that record of a list as GET gives it) into the record with that id in each list
     * that holds {@code <list>}'s records and into the record held at {@code <list>/<id>} itself;
     * true when a record took them.
     */
    @SuppressWarnings("unchecked")
    private static boolean merge(String host, String path, Object body) throws IOException {
        int slash = path.lastIndexOf('/');
        if (slash <= 0) return false;
        String id = path.substring(slash + 1);
        if (rows(body) != null) body = rows(body).stream().filter(r -> named(r, id)).findFirst().orElse(null);
        if (!(inner(body) instanceof Map)) return false;
        Map<String, Object> fields = fields((Map<String, Object>) body, path.substring(0, slash));
        boolean merged = false;
        List<String> places = new ArrayList<>(holders(host, path.substring(0, slash)));
        Object here = lookup(host, path);
        if (rows(here) != null) places.add(path);
        for (String place : places) {
            Object defaults = seedFile(host, place, ".defaults.json");
            for (Object item : rows(lookup(host, place))) {
                if (!named(item, id)) continue;
                putAll((Map<String, Object>) inner(item), fields);
                templates(defaults, (Map<String, Object>) inner(item));
                linked(host, place, (Map<String, Object>) inner(item));
                merged = true;
            }
        }
        if (rows(here) == null && named(here, id)) {
            putAll((Map<String, Object>) inner(here), fields);
            merged = true;
        }
        // else the record where another record lists it (a panel's "Events", a device's "channels")
        for (List<Object> list : merged || !places.isEmpty() ? List.<List<Object>>of() : nested(host, path.substring(0, slash))) {
            for (Object item : list) {
                if (!named(item, id)) continue;
                putAll((Map<String, Object>) inner(item), fields);
                merged = true;
            }
        }
        return merged;
    }

    /** "favorite" for a list at .../favorites. */
    private static String singular(String list) {
        return list.substring(list.lastIndexOf('/') + 1).replaceAll("s$", "");
    }

    /** A body's record: under the list's singular name ({"video_device":{...},"tz_sync":"false"}), else under its one key, else the body. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(Map<String, Object> body, String list) {
        Object named = body.get(singular(list));
        return named instanceof Map ? (Map<String, Object>) named : (Map<String, Object>) inner(body);
    }

    /**
     * A record POSTed to the list at [path] ({@code items}): its fields, bare or under the list's
     * singular name ({"favorite":{...}} to favorites), take an "id" when they have none (or 0) and the fields
     * of {@code <path>.defaults.json} (see {@link #defaults}); nested records sent as
     * {@code <name>_attributes} become {@code <name>}, each with an id and its link to this record. It
     * goes in as the list's items are (under their name when they are wrapped, or, in an empty list,
     * when the defaults are), and is also held at {@code <path>/<id>} (in the list's shape where
     * [byIds]: a record made for another, read by ids). The answer is the record under its name when
     * the request or the list wraps it, else bare.
     */
    @SuppressWarnings("unchecked")
    private static Object append(String host, String path, List<Object> items, Object one, boolean byIds) throws IOException {
        String name = singular(path);
        Map<String, Object> given = (Map<String, Object>) one;
        Map<String, Object> fields = fields(given, path);
        if (fields != given && !(given.get(name) instanceof Map)) name = given.keySet().iterator().next();
        Object defaults = seedFile(host, path, ".defaults.json");
        Object first = items.isEmpty() ? defaults : items.get(0);
        // an empty list without defaults holds the record wrapped where the request wraps it under the list's name
        boolean wrapped = first == null ? given.get(singular(path)) instanceof Map : inner(first) != first;
        if (wrapped && first != null) name = ((Map<String, Object>) first).keySet().iterator().next();
        // an id of 0 is a record not yet saved (a new contact sends "id": 0)
        if (fields.get("id") == null || fields.get("id") == Json.NULL || "0".equals(String.valueOf(fields.get("id")))) fields.put("id", IDS.getAndIncrement());
        for (String k : new ArrayList<>(fields.keySet())) {
            if (k.endsWith("_attributes") && fields.get(k) instanceof Map) putAll(fields, map(k, fields.remove(k)));
            if (!k.endsWith("_attributes") || !(fields.get(k) instanceof List)) continue;
            String base = k.replaceAll("_attributes$", "");
            Map<String, Object> nested = map(base, new ArrayList<>());
            putAll(nested, map(k, fields.remove(k)));
            for (Object item : (List<Object>) nested.get(base)) ((Map<String, Object>) item).putIfAbsent(singular(path) + "_id", fields.get("id"));
            fields.put(base, nested.get(base));
        }
        defaults(host, fields, defaults, items);
        Object record = wrapped ? map(name, fields) : fields;
        items.add(record);
        STORE.put(host + path + "/" + fields.get("id"), byIds ? shaped(lookup(host, path), new ArrayList<>(List.of(record))) : record);
        // a defaults key "/<sub>" is a record held under the new one (a doorbell's settings)
        if (inner(defaults) instanceof Map) ((Map<String, Object>) inner(defaults)).forEach((k, v) -> { if (k.startsWith("/")) STORE.put(host + path + "/" + fields.get("id") + k, copy(v)); });
        linked(host, path, fields);
        apart(host, path, record);
        joinLinked(host, path, fields);
        return wrapped || fields != given ? map(name, fields) : fields;
    }

    /**
     * The fields {@code <path>.defaults.json} gives a new record where it has none: "$next" is one
     * past the list's highest value of that field (a panel's next favorite number);
     * {"$new": "/list", ...} is the id of a record of the other fields made in that list (a code's
     * own credential); a list of one record gives each record of that nested list its fields, where
     * "$inline" lays the object sent in that field out in the record (an action's settings, as read);
     * any other value is the record's own copy (a room's empty "hotspots").
     */
    @SuppressWarnings("unchecked")
    private static void defaults(String host, Map<String, Object> fields, Object defaults, List<Object> items) throws IOException {
        if (!(defaults instanceof Map)) return;
        for (Map.Entry<String, Object> d : ((Map<String, Object>) inner(defaults)).entrySet()) {
            String k = d.getKey();
            Object v = d.getValue();
            if (rows(v) != null && rows(v).size() == 1) {
                fields.putIfAbsent(k, new ArrayList<>());
                for (Object item : (List<Object>) fields.get(k)) nestedDefaults((Map<String, Object>) item, (Map<String, Object>) rows(v).get(0));
            } else if (fields.containsKey(k) || k.startsWith("/")) {
                continue;
            } else if ("$next".equals(v)) {
                int next = 1;
                for (Object item : items) {
                    Object n = ((Map<?, ?>) inner(item)).get(k);
                    if (n instanceof BigDecimal) next = Math.max(next, ((BigDecimal) n).intValue() + 1);
                }
                fields.put(k, new BigDecimal(next));
            } else if (v instanceof Map && ((Map<?, ?>) v).get("$new") instanceof String) {
                Map<String, Object> made = new LinkedHashMap<>((Map<String, Object>) v);
                String list = (String) made.remove("$new");
                fields.put(k, ((Map<?, ?>) inner(append(host, list, rows(lookup(host, list)), made, true))).get("id"));
            } else {
                fields.put(k, Json.parse(Json.write(v)));
            }
        }
    }

    /** A changed record's nested lists take the templates that {@code <list>.defaults.json} gives them. */
    @SuppressWarnings("unchecked")
    private static void templates(Object defaults, Map<String, Object> record) {
        if (!(defaults instanceof Map)) return;
        ((Map<String, Object>) inner(defaults)).forEach((k, v) -> {
            if (rows(v) == null || rows(v).size() != 1 || !(record.get(k) instanceof List)) return;
            for (Object item : (List<Object>) record.get(k)) if (item instanceof Map) nestedDefaults((Map<String, Object>) item, (Map<String, Object>) rows(v).get(0));
        });
    }

    /** A nested record's template fields, "$inline" ones laying out the object sent in that field. */
    @SuppressWarnings("unchecked")
    private static void nestedDefaults(Map<String, Object> item, Map<String, Object> template) {
        template.forEach((k, v) -> {
            if ("$inline".equals(v) && item.get(k) instanceof Map) putAll(item, (Map<String, Object>) item.remove(k));
            else if (!"$inline".equals(v)) item.putIfAbsent(k, v);
        });
    }

    /**
     * {@code <list>.links.json} ({field: {target: {name: value}}}): a record written to the list
     * marks the records its field names: a target {@code /list} (or {@code host/list}) is the record of that list with that
     * id, {@code /list?name} those whose name equals it; each takes the values given, "$field" being
     * the written record's field where it holds one (a login's e-mail shows as its person's
     * visible_login). A record a link changes follows its own list's links.
     */
    @SuppressWarnings("unchecked")
    private static void linked(String host, String list, Map<String, Object> record) throws IOException {
        Object links = seedFile(host, list, ".links.json");
        if (!(links instanceof Map)) return;
        for (Map.Entry<String, Object> link : ((Map<String, Object>) links).entrySet()) {
            Object value = record.get(link.getKey());
            if (value == null || value == Json.NULL) continue;
            for (Map.Entry<String, Object> target : ((Map<String, Object>) link.getValue()).entrySet()) {
                String[] to = target.getKey().split("\\?");
                // a target "host/path" is on that host (a site's person listed by the data service)
                String on = to[0].startsWith("/") ? host : to[0].substring(0, to[0].indexOf('/'));
                to[0] = to[0].substring(to[0].indexOf('/'));
                for (String place : holders(on, to[0])) {
                    for (Object item : new ArrayList<>(rows(lookup(on, place)))) {
                        Map<String, Object> other = (Map<String, Object>) inner(item);
                        if (to.length > 1 ? !String.valueOf(value).equals(String.valueOf(other.get(to[1]))) : !named(other, String.valueOf(value))) continue;
                        boolean changed = false;
                        for (Map.Entry<String, Object> m : ((Map<String, Object>) target.getValue()).entrySet()) {
                            Object v = m.getValue() instanceof String && ((String) m.getValue()).startsWith("$")
                                    ? record.getOrDefault(((String) m.getValue()).substring(1), Json.NULL) : m.getValue();
                            if (v == Json.NULL || String.valueOf(v).equals(String.valueOf(other.get(m.getKey())))) continue;
                            other.put(m.getKey(), v);
                            changed = true;
                        }
                        if (changed) linked(on, place, other);
                    }
                }
            }
        }
    }

    /**
     * A record created in {@code /<top>/.../<name>s} with a {@code <one>_id} naming a record of the
     * {@code <one>s} lists under {@code /<top>/} that lists {@code <name>_ids} joins that list (a time
     * schedule made with its linked_time_schedule_id is one of that linked schedule's time_schedule_ids).
     */
    @SuppressWarnings("unchecked")
    private static void joinLinked(String host, String path, Map<String, Object> fields) throws IOException {
        String ids = singular(path) + "_ids";
        String top = path.substring(0, path.indexOf('/', 1) < 0 ? path.length() : path.indexOf('/', 1));
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (!f.getKey().endsWith("_id") || !(f.getValue() instanceof BigDecimal) || f.getKey().equals("id")) continue;
            String one = f.getKey().substring(0, f.getKey().length() - 3);
            for (String holder : holders(host, top + "/" + one + "s")) {
                for (Object item : rows(lookup(host, holder))) {
                    Object list = inner(item) instanceof Map ? ((Map<?, ?>) inner(item)).get(ids) : null;
                    if (named(item, String.valueOf(f.getValue())) && list instanceof List) ((List<Object>) list).add(fields.get("id"));
                }
            }
        }
    }

    /**
     * A record added to {@code <path>} also joins each list kept apart by a query parameter at
     * {@code <path>/<name>=<value>} whose value its field {@code <name>} holds (a Ring doorbell
     * linked through the app is listed for {@code ?manufacturer=ring}).
     */
    private static void apart(String host, String path, Object record) throws IOException {
        for (String place : aparts(host, path)) {
            String[] nv = place.substring(place.lastIndexOf('/') + 1).split("=", 2);
            Object v = ((Map<?, ?>) inner(record)).get(nv[0]);
            List<Object> list = rows(lookup(host, place));
            if (v != null && list != null && String.valueOf(v).equalsIgnoreCase(nv[1])) list.add(record);
        }
    }

    /** The resources kept apart by a query parameter under {@code <path>}, held or seeded. */
    private static Set<String> aparts(String host, String path) throws IOException {
        Set<String> found = new LinkedHashSet<>();
        for (String k : STORE.keySet()) if (k.startsWith(host + path + "/") && k.lastIndexOf('/') == (host + path).length() && k.contains("=")) found.add(k.substring(host.length()));
        Path dir = resolve(host + path);
        if (dir != null && Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                files.map(f -> f.getFileName().toString()).filter(f -> f.contains("=") && f.endsWith(".json"))
                        .forEach(f -> found.add(path + "/" + f.substring(0, f.length() - 5)));
            }
        }
        return found;
    }

    /**
     * DELETE of a path with {@code <path>.ends.json} ({"/path": fields, "/list?name": value}) ends what
     * it names too (an account's unlink): the object held at a path takes those fields; the records of
     * a list whose field name holds that value leave it and the lists kept apart from it.
     */
    @SuppressWarnings("unchecked")
    private static void ended(String host, String path) throws IOException {
        Object ends = seedFile(host, path, ".ends.json");
        if (!(ends instanceof Map)) return;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) ends).entrySet()) {
            String[] to = e.getKey().split("\\?");
            Object held = lookup(host, to[0]);
            if (to.length == 1 && held instanceof Map && e.getValue() instanceof Map) putAll((Map<String, Object>) held, (Map<String, Object>) e.getValue());
            if (to.length == 1) continue;
            List<String> lists = new ArrayList<>(aparts(host, to[0]));
            lists.add(to[0]);
            for (String list : lists) {
                if (rows(lookup(host, list)) != null) rows(lookup(host, list)).removeIf(r -> inner(r) instanceof Map && String.valueOf(e.getValue()).equalsIgnoreCase(String.valueOf(((Map<?, ?>) inner(r)).get(to[1]))));
            }
        }
    }

    /** GET {@code <list>/new}: the template's "number" becomes the lowest number from 1 that no record of {@code <list>} has. */
    @SuppressWarnings("unchecked")
    private static Object numbered(String host, String path, Object value) throws IOException {
        List<Object> held = rows(lookup(host, path.substring(0, path.length() - 4)));
        if (!path.endsWith("/new") || held == null || !(inner(value) instanceof Map) || !(((Map<?, ?>) inner(value)).get("number") instanceof BigDecimal)) return value;
        Object copy = Json.parse(Json.write(value));
        ((Map<String, Object>) inner(copy)).put("number", new BigDecimal(free(held)));
        return copy;
    }

    /** The lowest number from 1 that no record of [held] has. */
    private static int free(List<Object> held) {
        int free = 1;
        while (true) {
            String n = String.valueOf(free);
            if (held.stream().noneMatch(r -> inner(r) instanceof Map && n.equals(String.valueOf(((Map<?, ?>) inner(r)).get("number"))))) return free;
            free++;
        }
    }

    /**
     * POST {@code <list>/<id>/<one>} ({@code /v2/credentials/20/person}): creates the record in the
     * list {@code <one>s} beside {@code <list>} ({@code /v2/persons}) and links it from record
     * {@code <id>} as {@code <one>_id}; null where no such record or list is held.
     */
    @SuppressWarnings("unchecked")
    private static Object createFor(String host, String path, Object body) throws IOException {
        String[] parts = path.split("/");
        if (parts.length < 4 || !(body instanceof Map)) return null;
        String one = parts[parts.length - 1];
        String list = String.join("/", java.util.Arrays.copyOf(parts, parts.length - 2));
        Object parent = byIds(host, list + "/" + parts[parts.length - 2]);
        String target = list.substring(0, list.lastIndexOf('/') + 1) + one + "s";
        List<Object> items = rows(lookup(host, target));
        if (parent == null || items == null) return null;
        Object created = append(host, target, items, body, true);
        ((Map<String, Object>) inner(rows(parent) != null ? rows(parent).get(0) : parent)).put(one + "_id", ((Map<?, ?>) inner(created)).get("id"));
        return created;
    }

    /**
     * {@code <path>.view.json}: a path that reads what other paths hold (the data service's OData
     * reads of what the keypad API wrote): the file gives the answer's shape, with a list of
     * {@code host/path} names in place of its array; each named list's records fill it, bare; a
     * {"$from": "host/path", ...} item gives that path's records over the fields it adds.
     */
    @SuppressWarnings("unchecked")
    private static Object view(String host, String path) throws IOException {
        Object shape = seedFile(host, path, ".view.json");
        java.util.regex.Matcher keyed = java.util.regex.Pattern.compile("(.*)\\(([^()/]+)\\)").matcher(path);
        if (shape == null && keyed.matches()) shape = keyed(seedFile(host, keyed.group(1) + "(N)", ".view.json"), keyed.group(2));
        // <list>/N/<name>.view.json serves <name> of every record <list>/<id> (a channel's streaming details)
        java.util.regex.Matcher under = java.util.regex.Pattern.compile("(.*)/(\\d+)(/[^/]+)").matcher(path);
        if (shape == null && under.matches()) shape = keyed(seedFile(host, under.group(1) + "/N" + under.group(3), ".view.json"), under.group(2));
        List<Object> sources = rows(shape);
        Object one = shape;
        while (one instanceof Map && ((Map<?, ?>) one).size() == 1) one = ((Map<?, ?>) one).values().iterator().next();
        if (one instanceof String) {
            // {"video_channel": "host/path"}: the one record that path reads
            String s = (String) one;
            Object held = read(s.substring(0, s.indexOf('/')), s.substring(s.indexOf('/')));
            if (rows(held) != null) held = rows(held).size() == 1 ? rows(held).get(0) : null;
            return held == null ? null : shaped(shape, inner(held));
        }
        if (sources == null) return null;
        List<Object> records = new ArrayList<>();
        for (Object source : sources) {
            // {"$from": "host/path", ...}: that path's records, each over the other fields given
            Map<String, Object> extra = source instanceof Map ? new LinkedHashMap<>((Map<String, Object>) source) : Map.of();
            String s = String.valueOf(source instanceof Map ? extra.remove("$from") : source);
            List<Object> held = rows(read(s.substring(0, s.indexOf('/')), s.substring(s.indexOf('/'))));
            for (Object item : held != null ? held : List.of()) {
                Map<String, Object> record = new LinkedHashMap<>(extra);
                record.putAll((Map<String, Object>) inner(item));
                for (Map.Entry<String, Object> e : record.entrySet()) {
                    if (e.getValue() instanceof Map && ((Map<?, ?>) e.getValue()).containsKey("$from")) e.setValue(joined((Map<String, Object>) e.getValue(), record));
                }
                records.add(record);
            }
        }
        Panel.doorStatuses(path, records);
        return shaped(shape, records);
    }

    /** [value] with "$N" in its strings standing for [key]: the view {@code <name>(N).view.json} of {@code <name>(<key>)}. */
    @SuppressWarnings("unchecked")
    private static Object keyed(Object value, String key) {
        if (value instanceof String) return ((String) value).replace("$N", key);
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object v : (List<Object>) value) copy.add(keyed(v, key));
            return copy;
        }
        if (!(value instanceof Map)) return value;
        Map<String, Object> copy = new LinkedHashMap<>();
        ((Map<String, Object>) value).forEach((k, v) -> copy.put(k, keyed(v, key)));
        return copy;
    }

    /**
     * A view's {"$from": "host/path", field: value, ...} inside a record: that path's records (bare) with those values, "$x" being the record's
     * field x; a dotted field reads through the lists it names, matching where one value is shared; a field given a join of its own is that
     * join's records for each record found (a group's linked schedules with their time schedules); "$as" ({field: field}) names the
     * fields each record found answers, taken from its own (a written floor's record number read as the floor's number).
     */
    @SuppressWarnings("unchecked")
    private static List<Object> joined(Map<String, Object> join, Map<String, Object> record) throws IOException {
        String from = String.valueOf(join.get("$from"));
        List<Object> held = rows(read(from.substring(0, from.indexOf('/')), from.substring(from.indexOf('/'))));
        List<Object> found = new ArrayList<>();
        for (Object item : held != null ? held : List.of()) {
            Map<String, Object> r = new LinkedHashMap<>((Map<String, Object>) inner(item));
            boolean all = true;
            for (Map.Entry<String, Object> e : join.entrySet()) {
                if (e.getKey().equals("$as")) continue;
                if (e.getValue() instanceof Map) r.put(e.getKey(), joined((Map<String, Object>) e.getValue(), r));
                Object want = e.getValue() instanceof String && ((String) e.getValue()).startsWith("$") ? at(record, ((String) e.getValue()).substring(1)) : e.getValue();
                if (!e.getKey().equals("$from") && !(want instanceof Map)) all &= !java.util.Collections.disjoint(texts(at(r, e.getKey())), texts(want));
            }
            // "$as": {field: field of the record found}: each record found answers just those fields (a floor as a schedule reads it)
            Map<String, Object> as = join.get("$as") instanceof Map ? (Map<String, Object>) join.get("$as") : null;
            if (all && as != null) { Map<String, Object> a = new LinkedHashMap<>(); as.forEach((k, v) -> a.put(k, r.get(String.valueOf(v)))); found.add(a); }
            else if (all) found.add(r);
        }
        return found;
    }

    /** The value at a dotted field ("profiles.accessible_schedules"), read through each record of a list on the way. */
    private static Object at(Object value, String field) {
        for (String part : field.split("\\.")) {
            if (value instanceof List) {
                List<Object> all = new ArrayList<>();
                for (Object item : (List<?>) value) all.add(at(item, part));
                value = all;
            } else {
                value = value instanceof Map ? ((Map<?, ?>) value).get(part) : null;
            }
        }
        return value;
    }

    /** A value as text, each value of a list (and of its lists) apart. */
    private static List<String> texts(Object value) {
        List<String> all = new ArrayList<>();
        if (value instanceof List) for (Object item : (List<?>) value) all.addAll(texts(item));
        else all.add(String.valueOf(value));
        return all;
    }

    /**
     * A batch job POSTed to a path with {@code <path>.applies.json} ({"into": "host/path" or a list
     * of them, "record": name, "lists": {name: "host/path"}, "links": {name: field}}): each record
     * sent (bare or under one key) is applied to the first list "into" names: one with "operation"
     * DELETE or "_destroy" leaves it, one whose id it holds takes the fields sent, any other is added
     * with a new id. A nested list of records is applied the same way to the held record's list of
     * that name, or, where "lists" names it, to that list, each linked as {@code <record>_id} ("record",
     * else the singular of the list's name); ids sent in a list that "links" names are held as records
     * {field: id}, as the data service expands them. The other "into" lists take the record's own
     * fields (its nested lists left out) under the same id. "reads" ({field: "list.field"}) gives the
     * record, in each list, that field of the first record of its nested list, else null.
     */
    @SuppressWarnings("unchecked")
    private static void applied(String host, String path, Object body) throws IOException {
        Object spec = seedFile(host, path, ".applies.json");
        if (!(spec instanceof Map)) return;
        Object into = ((Map<?, ?>) spec).get("into");
        List<Object> intos = into instanceof List ? (List<Object>) into : List.of(String.valueOf(into));
        Object name = ((Map<?, ?>) spec).get("record");
        for (Object one : body instanceof List ? (List<Object>) body : List.of(body)) {
            if (!(inner(one) instanceof Map)) continue;
            String first = String.valueOf(intos.get(0));
            Map<String, Object> made = apply(first, name != null ? String.valueOf(name) : singular(first), copy(inner(one)), (Map<String, Object>) spec);
            // "reads": {field: "list.field"}: the record's field is that field of the first record of its nested list, else null
            Map<String, Object> reads = ((Map<?, ?>) spec).get("reads") instanceof Map ? (Map<String, Object>) ((Map<?, ?>) spec).get("reads") : Map.of();
            for (Map.Entry<String, Object> r : made == null ? Map.<String, Object>of().entrySet() : reads.entrySet()) {
                String[] at = String.valueOf(r.getValue()).split("\\.");
                List<Object> from = made.get(at[0]) instanceof List ? (List<Object>) made.get(at[0]) : List.of();
                made.put(r.getKey(), from.isEmpty() ? Json.NULL : ((Map<String, Object>) inner(from.get(0))).getOrDefault(at[1], Json.NULL));
            }
            // the lists after the first take the record's own fields, under the same id
            for (Object other : intos.subList(1, intos.size())) {
                Map<String, Object> own = copy(inner(one));
                own.values().removeIf(v -> v instanceof List && !((List<?>) v).isEmpty() && ((List<?>) v).stream().allMatch(i -> i instanceof Map));
                if (made != null) own.put("id", made.get("id"));
                if (made != null) reads.keySet().forEach(k -> own.put(k, made.get(k)));
                apply(String.valueOf(other), singular(String.valueOf(other)), own, Map.of());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copy(Object record) {
        return (Map<String, Object>) Json.parse(Json.write(record));
    }

    /** Applies [record] to the list held at [into] ("host/path"), its records named [name]; the record as held, null when it left. */
    private static Map<String, Object> apply(String into, String name, Map<String, Object> record, Map<String, Object> spec) throws IOException {
        String host = into.substring(0, into.indexOf('/'));
        String path = into.substring(into.indexOf('/'));
        List<Object> items = rows(lookup(host, path));
        return items == null ? null : applyTo(host, path, items, name, record, spec);
    }

    /**
     * Applies [record] to [items], the list held at [path] (null for a record's nested list): the
     * held record with its id (without one, with its number) takes its fields; a new record sent
     * with a null "number", or with none in a numbered list, takes the lowest free one.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> applyTo(String host, String path, List<Object> items, String name, Map<String, Object> record,
                                               Map<String, Object> spec) throws IOException {
        boolean gone = "DELETE".equals(record.remove("operation")) | "true".equals(String.valueOf(record.remove("_destroy")));
        Object id = record.get("id");
        // a record sent without an id is the held one with its number (a user code of a credential)
        String field = id != null && id != Json.NULL ? "id" : "number";
        Object key = record.get(field);
        Object held = items.stream().filter(i -> inner(i) instanceof Map && key != null && key != Json.NULL && String.valueOf(key).equals(String.valueOf(((Map<?, ?>) inner(i)).get(field)))).findFirst().orElse(null);
        if (gone) {
            items.remove(held);
            if (path != null && held != null) STORE.put(host + path + "/" + id, GONE);
            return null;
        }
        Map<String, Object> links = spec.get("links") instanceof Map ? (Map<String, Object>) spec.get("links") : Map.of();
        Map<String, Object> nested = new LinkedHashMap<>();
        for (String k : new ArrayList<>(record.keySet())) {
            Object v = record.get(k);
            if (!(v instanceof List) || ((List<?>) v).isEmpty()) continue;
            if (links.containsKey(k)) {
                List<Object> linked = new ArrayList<>();
                for (Object one : (List<Object>) v) linked.add(one instanceof Map ? one : map(String.valueOf(links.get(k)), one));
                record.put(k, linked);
            } else if (((List<?>) v).stream().allMatch(one -> one instanceof Map)) {
                nested.put(k, record.remove(k));
            }
        }
        Map<String, Object> target;
        if (held != null) {
            target = (Map<String, Object>) inner(held);
            putAll(target, record);
        } else {
            boolean numbered = record.containsKey("number") || items.stream().anyMatch(i -> inner(i) instanceof Map && ((Map<?, ?>) inner(i)).containsKey("number"));
            if (numbered && (record.get("number") == null || record.get("number") == Json.NULL)) record.put("number", new BigDecimal(free(items)));
            if (path != null) {
                target = (Map<String, Object>) inner(append(host, path, items, record, false));
            } else {
                if (id == null || id == Json.NULL) record.put("id", IDS.getAndIncrement());
                items.add(target = record);
            }
        }
        Map<String, Object> lists = spec.get("lists") instanceof Map ? (Map<String, Object>) spec.get("lists") : Map.of();
        for (Map.Entry<String, Object> e : nested.entrySet()) {
            String k = e.getKey();
            if (!lists.containsKey(k) && !(target.get(k) instanceof List)) target.put(k, new ArrayList<>());
            for (Object one : (List<Object>) e.getValue()) {
                Map<String, Object> r = copy(one);
                if (r.get(name + "_id") == null || r.get(name + "_id") == Json.NULL) r.put(name + "_id", target.get("id"));
                if (lists.containsKey(k)) apply(String.valueOf(lists.get(k)), singular(k), r, spec);
                else applyTo(host, null, (List<Object>) target.get(k), singular(k), r, spec);
            }
        }
        return target;
    }

    /** What GET answers at a path: what is held or seeded there, else its view, else the records its ids name. */
    private static Object read(String host, String path) throws IOException {
        Object value = lookup(host, path);
        if (value == null) value = view(host, path);
        return value != null ? value : byIds(host, path);
    }

    /** A canned reply with "$stored" in it: that string gives way to what the write left held. */
    @SuppressWarnings("unchecked")
    static Object filled(Object canned, Object stored) {
        if ("$stored".equals(canned)) return stored;
        if ("$job".equals(canned)) return Panel.job(stored);
        if (canned instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<String, Object>) canned).forEach((k, v) -> copy.put(k, filled(v, stored)));
            return copy;
        }
        if (canned instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object v : (List<Object>) canned) copy.add(filled(v, stored));
            return copy;
        }
        return canned;
    }

    /** What is stored under host + path, else its seed (then kept in the store), else null. */
    static Object lookup(String host, String path) throws IOException {
        Object value = STORE.get(host + path);
        if (value == GONE) return null;
        if (value != null) return value;
        value = seedFile(host, path, ".json");
        if (value == null) {
            Path raw = resolve(host + path);
            if (raw != null && Files.isRegularFile(raw)) value = Files.readAllBytes(raw);
        }
        if (value != null) STORE.put(host + path, value);
        return value != null ? value : ownList(host, path);
    }

    static Object seedFile(String host, String path, String suffix) throws IOException {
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

    /**
     * POST {@code <list>/<id>/<name>} with a {@code <list>/<name>.marks.json} seed and no seeded reply
     * of its own: marks record <id> where the host lists it (or, where no list of that name holds it,
     * where other records list it); gives the record marked, else null.
     */
    @SuppressWarnings("unchecked")
    private static Object mark(String host, String path, Object body) throws IOException {
        String[] p = path.split("/");
        if (p.length < 4 || seedFile(host, path, ".post.json") != null) return null;
        String list = String.join("/", java.util.Arrays.copyOf(p, p.length - 2));
        String id = p[p.length - 2];
        Object marks = seedFile(host, list + "/" + p[p.length - 1], ".marks.json");
        if (!(marks instanceof Map)) return null;
        String name = list.substring(list.lastIndexOf('/'));
        lookup(host, list); // a seeded list not read yet is held from now on
        List<Object> lists = new ArrayList<>();
        for (Map.Entry<String, Object> e : STORE.entrySet()) {
            if (e.getKey().startsWith(host + "/") && (e.getKey().endsWith(name) || e.getKey().startsWith(host + list + "/"))) lists.add(e.getValue());
        }
        Object first = null;
        for (int pass = 0; pass < 2 && first == null; pass++) {
            if (pass == 1) lists = new ArrayList<>(nested(host, list));
            for (Object held : lists) {
                for (Object item : held instanceof List ? (List<Object>) held : List.of(held)) {
                    Object record = inner(item);
                    if (record instanceof Map && id.equals(String.valueOf(((Map<?, ?>) record).get("id")))) {
                        marked((Map<String, Object>) record, chosen(host, (Map<String, Object>) marks, (Map<String, Object>) record), inner(body) instanceof Map ? (Map<String, Object>) inner(body) : Map.of(), (Map<String, Object>) record);
                        if (first == null) first = record;
                    }
                }
            }
        }
        if (first != null) linked(host, list, (Map<String, Object>) first);
        return first;
    }

    /**
     * The marks for [record]: with {"$by": "/path field", value: marks, ..., "*": marks}, those for that
     * field (in lower case) of the record the path reads ("$x" being the record's field x: a channel's stream by its
     * device's manufacturer), else "*"; without "$by", [marks].
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> chosen(String host, Map<String, Object> marks, Map<String, Object> record) throws IOException {
        if (!(marks.get("$by") instanceof String)) return marks;
        String[] by = String.valueOf(marking(marks.get("$by"), Map.of(), record)).split(" ");
        Object other = read(host, by[0]);
        other = inner(rows(other) != null && rows(other).size() == 1 ? rows(other).get(0) : other);
        Object value = other instanceof Map ? ((Map<?, ?>) other).get(by[1]) : null;
        return (Map<String, Object>) marks.getOrDefault(String.valueOf(value).toLowerCase(Locale.ROOT), marks.get("*"));
    }

    @SuppressWarnings("unchecked")
    private static void marked(Map<String, Object> into, Map<String, Object> marks, Map<String, Object> body, Map<String, Object> record) {
        for (Map.Entry<String, Object> m : marks.entrySet()) {
            Object v = m.getValue();
            if (v instanceof Map && into.get(m.getKey()) instanceof Map) {
                marked((Map<String, Object>) into.get(m.getKey()), (Map<String, Object>) v, body, record);
            } else {
                into.put(m.getKey(), marking(v, body, record));
            }
        }
    }

    /** A mark's value: "$field" is the body's field, else the record's; in longer text, that field as text (a stream's URL from its channel's id). */
    @SuppressWarnings("unchecked")
    private static Object marking(Object v, Map<String, Object> body, Map<String, Object> record) {
        if (v instanceof String && ((String) v).matches("\\$now\\+\\w+") && body.get(((String) v).substring(5)) instanceof BigDecimal) {
            return OffsetDateTime.now().withNano(0).plusSeconds(((BigDecimal) body.get(((String) v).substring(5))).longValue()).toString();
        }
        if (v instanceof String && ((String) v).matches("\\$\\w+")) {
            String field = ((String) v).substring(1);
            return body.containsKey(field) ? body.get(field) : record.getOrDefault(field, Json.NULL);
        }
        if (v instanceof String) {
            return java.util.regex.Pattern.compile("\\$(\\w+)").matcher((String) v)
                    .replaceAll(r -> java.util.regex.Matcher.quoteReplacement(String.valueOf(marking(r.group(), body, record))));
        }
        if (v instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<Object>) v) copy.add(marking(item, body, record));
            return copy;
        }
        if (!(v instanceof Map)) return v;
        Map<String, Object> copy = new LinkedHashMap<>();
        ((Map<String, Object>) v).forEach((k, item) -> copy.put(k, marking(item, body, record)));
        return copy;
    }

    /** True when the store holds a record posted (not seeded) at a path ending in the {@code /<list>/<id>} of {@code .../<list>/<id>/<sub>}. */
    private static boolean newRecordHolds(String host, String path) throws IOException {
        String[] p = path.split("/");
        if (p.length < 4) return false;
        String parent = "/" + p[p.length - 3] + "/" + p[p.length - 2];
        for (Map.Entry<String, Object> e : STORE.entrySet()) {
            if (!e.getKey().startsWith(host + "/") || !e.getKey().endsWith(parent)) continue;
            Object record = rows(e.getValue()) != null && rows(e.getValue()).size() == 1 ? inner(rows(e.getValue()).get(0)) : inner(e.getValue());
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
    private static void authenticate(HttpExchange ex, Object body, Map<String, String> query, String merges) throws IOException {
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
            if (match && given instanceof Map && entry.get("two_factor") instanceof Map) {
                Map<String, Object> session = new LinkedHashMap<>((Map<String, Object>) entry.get("two_factor"));
                session.remove("code");
                if (b.get("2fa_type") != null) session.put("two_factor_type", b.get("2fa_type"));
                send(ex, 201, session);
                return;
            }
            if (match) {
                Object status = entry.get("status");
                Object response = entry.get("response");
                Object held;
                synchronized (STORE) { held = STORE.get(merges); }
                for (Object m : held instanceof List ? (List<Object>) held : List.of()) {
                    if (!(m instanceof Map) || !mentions(response, String.valueOf(((Map<?, ?>) m).get("into_auth_token")))) continue;
                    for (Object other : users)
                        if (mentions(((Map<?, ?>) other).get("response"), String.valueOf(((Map<?, ?>) m).get("target_auth_token")))
                                && ((Map<?, ?>) other).get("response") instanceof List && response instanceof List) {
                            response = new ArrayList<>((List<Object>) response);
                            ((List<Object>) response).addAll((List<Object>) ((Map<?, ?>) other).get("response"));
                        }
                }
                send(ex, status instanceof Number ? ((Number) status).intValue() : 200, response);
                return;
            }
        }
        send(ex, 401, map("error", given instanceof Map ? "Invalid email or password."
                : "You need to sign in or sign up before continuing."));
    }

    /** POST .../v3/2fa_validate: the account whose two_factor session has the uuid sent gives its response for its code. */
    @SuppressWarnings("unchecked")
    private static void validate2fa(HttpExchange ex, Object body) throws IOException {
        Map<String, Object> b = body instanceof Map ? (Map<String, Object>) body : Map.of();
        for (Object o : (List<Object>) readJson(resolve("users.json"))) {
            Map<String, Object> entry = (Map<String, Object>) o;
            if (!(entry.get("two_factor") instanceof Map)) continue;
            Map<String, Object> tfa = (Map<String, Object>) entry.get("two_factor");
            if (String.valueOf(tfa.get("uuid")).equals(String.valueOf(b.get("uuid")))
                    && String.valueOf(tfa.get("code")).equals(String.valueOf(b.get("code")))) {
                send(ex, 200, entry.get("response"));
                return;
            }
        }
        send(ex, 401, map("error", "Invalid or expired code."));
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

    /**
     * Records with a "start_time" (yyyyMMddHHmmss.SSS, UTC) asked from a start_time ("now", or
     * yyyyMMdd'T'HHmmss in the zone of the record the path is under): those up to end_time, else
     * count of them from there, back in time and newest first where count is negative (a channel's
     * clip pages).
     */
    private static Object since(String host, String path, Object value, Map<String, String> query) throws IOException {
        List<Object> rows = rows(value);
        if (rows == null || !query.containsKey("start_time") || !query.containsKey("count") && !query.containsKey("end_time")) return value;
        java.time.ZoneId zone = zone(host, path.substring(0, path.lastIndexOf('/')));
        List<Object> found = new ArrayList<>();
        int count;
        try {
            java.time.Instant from = when(query.get("start_time"), zone);
            java.time.Instant to = when(query.getOrDefault("end_time", "now"), zone);
            count = Integer.parseInt(query.getOrDefault("count", "0"));
            for (Object row : rows) {
                java.time.Instant t = when(String.valueOf(field(inner(row), "start_time")), java.time.ZoneOffset.UTC);
                if (query.containsKey("end_time") ? !t.isBefore(from) && !t.isAfter(to) : count < 0 ? t.isBefore(from) : !t.isBefore(from)) found.add(row);
            }
        } catch (DateTimeParseException | NumberFormatException e) {
            return value;
        }
        Comparator<Object> byStart = Comparator.comparing(row -> when(String.valueOf(field(inner(row), "start_time")), java.time.ZoneOffset.UTC));
        found.sort(count < 0 ? byStart.reversed() : byStart);
        return shaped(value, count == 0 ? found : new ArrayList<>(found.subList(0, Math.min(found.size(), Math.abs(count)))));
    }

    private static java.time.Instant when(String time, java.time.ZoneId zone) {
        if (time.equals("now")) return java.time.Instant.now();
        String pattern = time.contains("T") ? "yyyyMMdd'T'HHmmss" : "yyyyMMddHHmmss.SSS";
        return java.time.LocalDateTime.parse(time, java.time.format.DateTimeFormatter.ofPattern(pattern)).atZone(zone).toInstant();
    }

    /** The "time_zone" of the record at [path], else of a record its {@code <one>_id} names beside its list (a channel's device); else UTC. */
    private static java.time.ZoneId zone(String host, String path) throws IOException {
        List<String> near = new ArrayList<>(List.of(path));
        for (int i = 0; i < near.size(); i++) {
            Object found = byIds(host, near.get(i));
            Object record = inner(rows(found) != null && !rows(found).isEmpty() ? rows(found).get(0) : found);
            if (!(record instanceof Map)) continue;
            if (((Map<?, ?>) record).get("time_zone") instanceof String) return java.time.ZoneId.of((String) ((Map<?, ?>) record).get("time_zone"));
            String beside = path.substring(0, path.lastIndexOf('/', path.lastIndexOf('/') - 1) + 1);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) record).entrySet()) {
                if (i == 0 && String.valueOf(e.getKey()).endsWith("_id") && e.getValue() instanceof BigDecimal) near.add(beside + String.valueOf(e.getKey()).replaceAll("_id$", "s/") + e.getValue());
            }
        }
        return java.time.ZoneOffset.UTC;
    }

    @SuppressWarnings("unchecked")
    private static Object odata(Object value, Map<String, String> query) {
        boolean sized = query.containsKey("page_size") && !query.containsKey("page");
        if (!sized && query.keySet().stream().noneMatch(k -> k.startsWith("$"))) return value;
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
        long top = Long.parseLong(query.getOrDefault("$top", sized ? query.get("page_size") : String.valueOf(Integer.MAX_VALUE)));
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

    private static Object body(byte[] raw, String contentType) {
        String text = new String(raw, UTF_8);
        if (text.isBlank()) return null;
        String type = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (type.contains("x-www-form-urlencoded")) return new LinkedHashMap<String, Object>(form(text));
        if (type.startsWith("multipart/")) return nest(parts(raw, contentType));
        String trimmed = text.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            try {
                return Json.parse(trimmed);
            } catch (IllegalArgumentException ignored) {
                // not JSON after all: kept as text below
            }
        }
        return text;
    }

    /** A multipart body's fields, a file part's as its bytes. */
    private static Map<String, Object> parts(byte[] raw, String contentType) {
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+).*", "$1");
        Map<String, Object> fields = new LinkedHashMap<>();
        // ISO-8859-1 keeps each byte as one char, so a file part's bytes come back whole
        for (String part : new String(raw, ISO_8859_1).split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("; name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (!name.find()) continue;
            byte[] value = part.substring(end + 4, part.length() - 2).getBytes(ISO_8859_1);
            fields.put(name.group(1), part.substring(0, end).contains("filename=") ? value : new String(value, UTF_8));
        }
        return fields;
    }

    /** Multipart fields named as Rails nests them ({@code room[hotspots_attributes][0][x]}) as nested objects. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> nest(Map<String, ?> flat) {
        Map<String, Object> nested = new LinkedHashMap<>();
        flat.forEach((k, v) -> {
            String[] names = k.replace("]", "").split("\\[");
            Map<String, Object> into = nested;
            for (int i = 0; i < names.length - 1; i++) into = (Map<String, Object>) into.computeIfAbsent(names[i], n -> new LinkedHashMap<String, Object>());
            into.put(names[names.length - 1], v);
        });
        return nested;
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

    static Map<String, Object> map(String key, Object value) {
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
