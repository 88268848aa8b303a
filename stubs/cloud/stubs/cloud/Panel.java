// Stand-in for the alarm panels behind the vendor cloud (not the real panels): what a command to a
// panel changes in the records the stand-in cloud holds, and the reply computed from them.
package stubs.cloud;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.cloud.CloudServer.IDS;
import static stubs.cloud.CloudServer.STORE;
import static stubs.cloud.CloudServer.filled;
import static stubs.cloud.CloudServer.holders;
import static stubs.cloud.CloudServer.inner;
import static stubs.cloud.CloudServer.lookup;
import static stubs.cloud.CloudServer.map;
import static stubs.cloud.CloudServer.named;
import static stubs.cloud.CloudServer.rows;
import static stubs.cloud.CloudServer.seedFile;

/**
 * Commands (the reply of arming, outputs and favorites is the path's {@code .post.json} seed where
 * one is, filled with what the command left held, else the default named here; "$job" in it is a new
 * job on the job host, finished, whose "response" is what the command left held):
 * <ul>
 * <li>POST {@code /v2/panels/<id>/arm} and {@code /disarm}: the "areas" sent join or leave the
 *     armed areas of the record held at {@code /v2/panels/<id>/armed_status}; its "armed_mode" (where
 *     it has one) is OFF with none armed, AWAY with every area of {@code area_informations} (1 and 2
 *     where none is held), else HOME, and its "area_statuses" are armed or disarmed. POST
 *     {@code armed_status} reads that record. Default reply: a job, {"job":{"uuid":"$job",...}}.</li>
 * <li>POST {@code armed_status} with a user code sent that is not among the panel's {@code user_codes}
 *     (where those are held): a job that ends in error_code 9, the code refused.</li>
 * <li>POST {@code /1/panels/<legacy>/output_statuses/<n>}: a "door" takes LOCKED for LOCK and UNLOCKED
 *     for UNLOCK (ACCESS leaves it) in the door's record at {@code /v2/panels/<id>/device_informations}
 *     (the system whose panel's account is {@code <legacy>}); any other output takes the status sent
 *     (if any) in its record at {@code output_statuses}. Default reply {"job_number":"$job"}, every output held
 *     at {@code output_statuses} listed (a door: the door).</li>
 * <li>POST {@code /v2/panels/<id>/zone_informations/<n>/bypass} ({@code reset_bypass}): zone n's
 *     record at {@code zone_statuses} takes status X (N); the reply is that record.</li>
 * <li>POST {@code /v2/panels/<id>/device_informations/lockdown}: every public door takes LOCKED; the
 *     reply is the doors.</li>
 * <li>POST {@code /api/v1/batch/x1/site_id/<id>/lockdown} ({@code /reset}): the site's record on the keypad
 *     API (in its customer's {@code sites} and held alone at {@code sites/<id>}) takes lockdown_initiated
 *     true (false); the reply is that record. A lockdown also locks every public door of the site's
 *     systems (those {@code control_systems} whose site_id is the site), as the panel lockdown does.</li>
 * <li>POST {@code /1/panels/<legacy>/favorites/<id>/activate}: each of the favorite's actions merges
 *     its fields into its node's record ({@code <node_type>_statuses}, the type from {@code nodes}).
 *     Default reply {"job_number":"$job"}, the favorite.</li>
 * <li>Z-Wave, {@code /1/panels/<legacy>/zwave_devices}: POST adds a node with the "device_name" sent,
 *     the next number and the fields of {@code zwave_devices.defaults.json}, to {@code nodes} and its
 *     status list; PUT {@code .../<n>} renames node n in both; DELETE removes the node listed last. The
 *     reply names a job ({"job_number":...}) whose response is the node list: staged for add and remove
 *     (listen_ready, then device_found, each naming the next job by job_number).</li>
 * </ul>
 * Reads: {@code vk.GetDoorStatuses()} of the data service (a {@code .view.json} of the panels' door
 * records) gives each door its record_number and its status as O (LOCKED) or S (UNLOCKED). GET
 * {@code /v2/parts_catalog/<two letters>-<panel id>-<user number>/details} (how the app reads a stored
 * user code) reads that panel's user code of that number in {@code user_codes}: {"detail":{"part_num":
 * its code, "model_num": its user_pin (else "")}}; none held, 404.
 */
final class Panel {
    private static final String JOBS = "task-status.service.example/1/jobs/";
    private static final String SITES = "api.keypad-cloud.example";
    private static final Pattern ARMING = Pattern.compile("/v2/panels/(\\d+)/(arm|disarm|armed_status)");
    private static final Pattern OUTPUT = Pattern.compile("/1/panels/([^/]+)/output_statuses/(\\d+)");
    private static final Pattern BYPASS = Pattern.compile("(/v2/panels/\\d+)/zone_informations/(\\d+)/(bypass|reset_bypass)");
    private static final Pattern LOCKDOWN = Pattern.compile("(/v2/panels/\\d+)/device_informations/lockdown");
    private static final Pattern SITE_LOCKDOWN = Pattern.compile("/api/v1/batch/x1/site_id/(\\d+)/(lockdown|reset)");
    private static final Pattern FAVORITE = Pattern.compile("(/1/panels/[^/]+)/favorites/(\\d+)/activate");
    private static final Pattern ZWAVE = Pattern.compile("(/1/panels/[^/]+)/zwave_devices(?:/(\\d+))?");
    private static final Pattern STORED_CODE = Pattern.compile("/v2/parts_catalog/[A-Za-z]{2}-(\\d+)-(\\d+)/details");

    private Panel() {
    }

    /** The reply to a command to a panel, having changed what the panel's records hold; null for anything else. */
    @SuppressWarnings("unchecked")
    static Object command(String method, String host, String path, Object body) throws IOException {
        Map<String, Object> sent = body instanceof Map ? (Map<String, Object>) body : Map.of();
        Matcher m;
        if (method.equals("POST") && (m = ARMING.matcher(path)).matches()) {
            Object held = lookup(host, "/v2/panels/" + m.group(1) + "/armed_status");
            if (!(held instanceof Map)) return null;
            if (m.group(2).equals("armed_status") && !knows(host, m.group(1))) return map("job", Map.of("uuid", refusal(), "status", "pending"));
            if (!m.group(2).equals("armed_status")) arm((Map<String, Object>) held, m.group(1), m.group(2).equals("arm"), String.valueOf(sent.get("areas")), host);
            return reply(host, path, map("job", pending()), map("response", held));
        }
        if (method.equals("POST") && (m = OUTPUT.matcher(path)).matches()) {
            Map<String, Object> output = output(host, m.group(1), m.group(2), sent);
            if (output == null) return null;
            // the app sends tracked_only and takes the reply as its list: every tracked output held (a door: the door)
            Object listed = "door".equals(sent.get("type")) ? List.of(output) : rows(lookup(host, "/1/panels/" + m.group(1) + "/output_statuses"));
            return reply(host, path, map("job_number", "$job"), map("response", map("output_statuses", listed)));
        }
        if (method.equals("POST") && (m = BYPASS.matcher(path)).matches()) {
            Object zone = record(lookup(host, m.group(1) + "/zone_statuses"), m.group(2));
            if (zone == null) return null;
            ((Map<String, Object>) inner(zone)).put("status", m.group(3).equals("bypass") ? "X" : "N");
            return List.of(zone);
        }
        if (method.equals("POST") && (m = LOCKDOWN.matcher(path)).matches()) {
            return lockDown(host, m.group(1));
        }
        if (method.equals("POST") && (m = SITE_LOCKDOWN.matcher(path)).matches()) {
            // the site's record, in its customer's list and as read alone, as the keypad API gives it
            Object site = null;
            for (String list : holders(SITES, "/v2/sites")) {
                for (Object record : java.util.Arrays.asList(record(lookup(SITES, list), m.group(1)), lookup(SITES, list + "/" + m.group(1)))) {
                    if (!(record instanceof Map)) continue;
                    ((Map<String, Object>) inner(record)).put("lockdown_initiated", m.group(2).equals("lockdown"));
                    site = record;
                }
            }
            // the lockdown locks the doors of the site's systems (those whose site_id is the site)
            for (String list : m.group(2).equals("lockdown") ? holders(SITES, "/v2/control_systems") : List.<String>of()) {
                for (Object system : rows(lookup(SITES, list))) {
                    Map<?, ?> s = (Map<?, ?>) inner(system);
                    if (m.group(1).equals(String.valueOf(s.get("site_id")))) lockDown(SITES, "/v2/panels/" + s.get("id"));
                }
            }
            return site;
        }
        if (method.equals("POST") && (m = FAVORITE.matcher(path)).matches()) {
            Object favorite = record(lookup(host, m.group(1) + "/favorites"), m.group(2));
            if (favorite == null) return null;
            for (Object action : (List<Object>) ((Map<?, ?>) inner(favorite)).get("actions")) {
                Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) action);
                Object node = node(host, m.group(1), String.valueOf(fields.remove("node_number")));
                fields.remove("id");
                if (node != null) ((Map<String, Object>) inner(node)).putAll(fields);
            }
            return reply(host, path, map("job_number", "$job"), map("response", inner(favorite)));
        }
        if ((m = ZWAVE.matcher(path)).matches()) return zwave(method, host, m.group(1), m.group(2), sent);
        return null;
    }

    /** Every public door of [panel] ({@code /v2/panels/<id>}) takes LOCKED; the panel's doors, null where none are held. */
    @SuppressWarnings("unchecked")
    private static List<Object> lockDown(String host, String panel) throws IOException {
        List<Object> doors = rows(lookup(host, panel + "/device_informations"));
        if (doors == null) return null;
        for (Object door : doors) if (Boolean.TRUE.equals(((Map<?, ?>) inner(door)).get("public_dr"))) ((Map<String, Object>) inner(door)).put("status", "LOCKED");
        return doors;
    }

    /** The user code sent with the request being answered (auth_user_code, which the store does not keep). */
    static final ThreadLocal<String> CODE = new ThreadLocal<>();

    /** Whether the panel takes the user code sent: none (a panel that needs none), or one of its user codes where the panel's list of them is held. */
    private static boolean knows(String host, String panel) throws IOException {
        List<Object> codes = rows(lookup(host, "/v2/panels/" + panel + "/user_codes"));
        String code = CODE.get();
        return codes == null || code == null || code.isEmpty() || code.equals("null") || codes.stream().anyMatch(c -> code.equals(String.valueOf(((Map<?, ?>) inner(c)).get("code"))));
    }

    /** A job that ends in the panel's refusal of the user code (error_code 9); its id. */
    private static String refusal() {
        String id = "job-" + IDS.getAndIncrement();
        Map<String, Object> doc = map("job", Map.of("uuid", id, "status", "error"));
        doc.put("error_code", new BigDecimal(9));
        STORE.put(JOBS + id + "/status", doc);
        return id;
    }

    /** The path's {@code .post.json} reply seed (else [fallback]) filled with [held]. */
    private static Object reply(String host, String path, Object fallback, Object held) throws IOException {
        Object canned = seedFile(host, path, ".post.json");
        return filled(canned != null ? canned : fallback, held);
    }

    /** A pending job's reference, "$job" standing for its id. */
    private static Map<String, Object> pending() {
        Map<String, Object> job = map("uuid", "$job");
        job.put("status", "pending");
        return job;
    }

    /** A new job on the job host, finished, its "response" what [held] holds under "response" (else [held]); its id. */
    static String job(Object held) {
        String id = "job-" + IDS.getAndIncrement();
        Map<String, Object> status = map("uuid", id);
        status.put("status", "success");
        Map<String, Object> doc = map("job", status);
        doc.put("response", held instanceof Map && ((Map<?, ?>) held).containsKey("response") ? ((Map<?, ?>) held).get("response") : held);
        STORE.put(JOBS + id + "/status", doc);
        return id;
    }

    /** A job that reports listen_ready, then device_found, then finishes with [held]; its id. */
    private static String staged(Object held) {
        String next = job(held);
        for (String stage : List.of("device_found", "listen_ready")) {
            String id = "job-" + IDS.getAndIncrement();
            Map<String, Object> doc = map("uuid", id);
            doc.put("status", "pending");
            doc.put("stage", stage);
            doc.put("job_number", next);
            STORE.put(JOBS + id + "/status", doc);
            next = id;
        }
        return next;
    }

    @SuppressWarnings("unchecked")
    private static void arm(Map<String, Object> held, String panel, boolean arm, String areas, String host) throws IOException {
        Map<String, Object> status = (Map<String, Object>) inner(held);
        TreeSet<Integer> armed = numbers(String.valueOf(status.get("armed_areas")));
        if (arm) armed.addAll(numbers(areas));
        else armed.removeAll(numbers(areas));
        status.put("armed_areas", String.join(",", armed.stream().map(String::valueOf).toList()));
        if (status.containsKey("armed_mode")) {
            TreeSet<Integer> all = new TreeSet<>(List.of(1, 2));
            List<Object> known = rows(lookup(host, "/v2/panels/" + panel + "/area_informations"));
            if (known != null) {
                all.clear();
                for (Object area : known) all.add(((BigDecimal) ((Map<?, ?>) inner(area)).get("number")).intValue());
            }
            status.put("armed_mode", armed.isEmpty() ? "OFF" : armed.containsAll(all) ? "AWAY" : "HOME");
        }
        if (status.get("area_statuses") instanceof List) {
            for (Object area : (List<Object>) status.get("area_statuses")) {
                Map<String, Object> a = (Map<String, Object>) area;
                a.put("armed_status", armed.contains(((BigDecimal) a.get("number")).intValue()) ? "armed" : "disarmed");
            }
        }
    }

    private static TreeSet<Integer> numbers(String list) {
        TreeSet<Integer> numbers = new TreeSet<>();
        for (String n : list.split(",")) if (n.trim().matches("\\d+")) numbers.add(Integer.parseInt(n.trim()));
        return numbers;
    }

    /** The record named [id] in the list [held]; null where none is. */
    private static Object record(Object held, String id) {
        List<Object> list = rows(held);
        if (list == null) return null;
        return list.stream().filter(r -> named(r, id)).findFirst().orElse(null);
    }

    /** Output [n] of panel [legacy] after the command [sent]: a door's state, or the output's record; null where none is held. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> output(String host, String legacy, String n, Map<String, Object> sent) throws IOException {
        String status = String.valueOf(sent.get("status"));
        if (!"door".equals(sent.get("type"))) {
            Object output = record(lookup(host, "/1/panels/" + legacy + "/output_statuses"), n);
            // a POST without a status asks for the output as it is (OutputAPI.get)
            if (output != null && sent.containsKey("status")) ((Map<String, Object>) inner(output)).put("status", status);
            return output == null ? null : (Map<String, Object>) inner(output);
        }
        Object door = null;
        for (String list : holders(host, "/v2/control_systems")) {
            for (Object system : rows(lookup(host, list))) {
                Map<?, ?> s = (Map<?, ?>) inner(system);
                for (Object p : s.get("panels") instanceof List ? (List<?>) s.get("panels") : List.of()) {
                    Map<?, ?> panel = (Map<?, ?>) p;
                    if (legacy.equals(panel.get("account_prefix") + "-" + panel.get("account_number")) && door == null) {
                        door = record(lookup(host, "/v2/panels/" + s.get("id") + "/device_informations"), n);
                    }
                }
            }
        }
        if (door == null) return null;
        Map<String, Object> d = (Map<String, Object>) inner(door);
        if (status.equals("LOCK") || status.equals("UNLOCK")) d.put("status", status + "ED");
        Map<String, Object> output = map("number", d.get("number"));
        output.put("name", d.get("name"));
        output.put("status", d.get("status"));
        output.put("type", "door");
        return output;
    }

    /** Z-Wave node [number]'s record in its status list ({@code <node_type>_statuses}, the type from the node list); null where none is held. */
    private static Object node(String host, String panel, String number) throws IOException {
        Object node = record(lookup(host, panel + "/nodes"), number);
        if (node == null) return null;
        return record(lookup(host, panel + "/" + statuses(node)), number);
    }

    private static String statuses(Object node) {
        return String.valueOf(((Map<?, ?>) inner(node)).get("node_type")).toLowerCase(java.util.Locale.ROOT) + "_statuses";
    }

    @SuppressWarnings("unchecked")
    private static Object zwave(String method, String host, String panel, String number, Map<String, Object> sent) throws IOException {
        Object nodesHeld = lookup(host, panel + "/nodes");
        List<Object> nodes = rows(nodesHeld);
        if (nodes == null) return null;
        if (method.equals("POST") && number == null) {
            int next = 1;
            for (Object n : nodes) next = Math.max(next, ((BigDecimal) ((Map<?, ?>) inner(n)).get("number")).intValue() + 1);
            Map<String, Object> record = map("number", new BigDecimal(next));
            record.put("name", sent.get("device_name"));
            Object defaults = seedFile(host, panel + "/zwave_devices", ".defaults.json");
            if (defaults instanceof Map) ((Map<String, Object>) defaults).forEach(record::putIfAbsent);
            Map<String, Object> node = new LinkedHashMap<>();
            for (String k : List.of("number", "name", "node_type", "node_subtype", "metered")) node.put(k, record.get(k));
            nodes.add(node);
            List<Object> list = rows(lookup(host, panel + "/" + statuses(node)));
            if (list != null) list.add(record);
            return map("job_number", staged(nodesHeld));
        }
        if (method.equals("DELETE") && number == null && !nodes.isEmpty()) {
            Object last = nodes.remove(nodes.size() - 1);
            List<Object> list = rows(lookup(host, panel + "/" + statuses(last)));
            if (list != null) list.removeIf(r -> named(r, String.valueOf(((Map<?, ?>) inner(last)).get("number"))));
            return map("job_number", staged(nodesHeld));
        }
        if (method.equals("PUT") && number != null) {
            Object node = record(nodesHeld, number);
            if (node == null) return null;
            Object status = node(host, panel, number);
            for (Object r : java.util.Arrays.asList(node, status)) if (r != null) ((Map<String, Object>) inner(r)).put("name", sent.get("device_name"));
            return map("job_number", job(nodesHeld));
        }
        return null;
    }

    /** A stored user code's details, read from the panel's user code of that number; null for another path or where none is held. */
    static Object storedCode(String host, String path) throws IOException {
        Matcher m = STORED_CODE.matcher(path);
        List<Object> codes = m.matches() ? rows(lookup(host, "/v2/panels/" + m.group(1) + "/user_codes")) : null;
        for (Object c : codes == null ? List.of() : codes) {
            Map<?, ?> code = (Map<?, ?>) inner(c);
            // the app asks by the number as a number (2 for "02")
            if (code.get("code") == null || code.get("code") == CloudServer.Json.NULL || !String.valueOf(code.get("number")).matches("0*" + Integer.parseInt(m.group(2)))) continue;
            Map<String, Object> detail = map("part_num", code.get("code"));
            detail.put("model_num", code.get("user_pin") != null && code.get("user_pin") != CloudServer.Json.NULL ? code.get("user_pin") : "");
            return map("detail", detail);
        }
        return null;
    }

    /** The data service's door statuses read from the panels' door records: record_number and O (LOCKED) or S (UNLOCKED). */
    @SuppressWarnings("unchecked")
    static void doorStatuses(String path, List<Object> records) {
        if (!path.endsWith("/vk.GetDoorStatuses()")) return;
        for (Object r : records) {
            Map<String, Object> door = (Map<String, Object>) r;
            door.put("record_number", door.get("number"));
            Object status = door.get("status");
            door.put("status", "LOCKED".equals(status) ? "O" : "UNLOCKED".equals(status) ? "S" : "");
        }
    }
}
