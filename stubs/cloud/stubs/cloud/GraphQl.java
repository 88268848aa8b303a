// Stand-in for the vendor's GraphQL service (not the real service): runs the app's queries on the
// data the stand-in cloud holds for it (seed graphql.json) and stores what its mutations send.
package stubs.cloud;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries: a field answers the data's field of that name; a field with arguments on a list answers
 * the item whose fields equal them ({@code controlSystemByDatabaseId(databaseId: 1)}); inline
 * fragments ({@code ... on T}) apply where "__typename" is T. Mutations, on the control system whose
 * "id" is their systemId: {@code updateEmergencyContacts} keeps the contacts sent (their authority
 * level given by id), {@code putSystemOnTest} sets the test's end that many minutes from now,
 * {@code takeSystemOffTest} clears it; each answers a "&lt;Name&gt;SuccessResponse" with the
 * integration, or a "&lt;Name&gt;ErrorResponse" for an unknown system.
 */
final class GraphQl {
    private final String s;
    private int i;

    private GraphQl(String s) {
        this.s = s;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> run(Map<String, Object> data, String query) {
        GraphQl q = new GraphQl(query);
        boolean mutation = q.word("mutation");
        if (!mutation) q.word("query");
        // After query or mutation the stub wants the opening brace at once, so an operation name
        // or variable definitions throw here, though GraphQL allows both.
        List<Object[]> selection = q.selectionSet();
        Object root = data;
        if (mutation) {
            Map<String, Object> results = new LinkedHashMap<>();
            for (Object[] field : selection) {
                String name = (String) field[0];
                Map<String, Object> args = (Map<String, Object>) field[1];
                results.put(name, mutate(data, name, args));
            }
            root = results;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("data", resolve(root, selection));
        return answer;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mutate(Map<String, Object> data, String name, Map<String, Object> args) {
        String type = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> integration = null;
        Object systems = data.get("controlSystemByDatabaseId");
        for (Object system : systems instanceof List ? (List<Object>) systems : List.of()) {
            if (String.valueOf(((Map<?, ?>) system).get("id")).equals(String.valueOf(args.get("systemId")))) {
                integration = (Map<String, Object>) ((Map<?, ?>) system).get("centralStationAutomationIntegration");
            }
        }
        if (integration == null) {
            result.put("__typename", type + "ErrorResponse");
            result.put("error", Map.of("__typename", "Error", "type", "NOT_FOUND"));
            return result;
        }
        switch (name) {
            case "updateEmergencyContacts": {
                List<Object> contacts = new ArrayList<>();
                int n = 1;
                for (Object c : (List<Object>) args.getOrDefault("contacts", List.of())) {
                    Map<String, Object> contact = new LinkedHashMap<>((Map<String, Object>) c);
                    contact.putIfAbsent("id", "ec-" + n++);
                    Object level = contact.get("authorityLevel");
                    for (Object known : (List<Object>) integration.getOrDefault("authorityLevels", List.of())) {
                        if (String.valueOf(((Map<?, ?>) known).get("id")).equals(String.valueOf(level))) contact.put("authorityLevel", known);
                    }
                    contacts.add(contact);
                }
                integration.put("emergencyContacts", contacts);
                break;
            }
            case "putSystemOnTest": {
                long minutes = ((BigDecimal) args.get("minutes")).longValue();
                integration.put("systemTestExpiresAt", Instant.now().plus(minutes, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString());
                break;
            }
            case "takeSystemOffTest":
                integration.put("systemTestExpiresAt", CloudServer.Json.NULL);
                break;
            default:
                throw new IllegalArgumentException("mutation not known here: " + name);
        }
        result.put("__typename", type + "SuccessResponse");
        result.put("integration", integration);
        return result;
    }

    /** Each selection is {name, arguments, sub-selection or null, fragment type or null}. */
    @SuppressWarnings("unchecked")
    private static Object resolve(Object value, List<Object[]> selection) {
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<Object>) value) out.add(resolve(item, selection));
            return out;
        }
        if (!(value instanceof Map)) return value == null ? CloudServer.Json.NULL : value;
        Map<String, Object> object = (Map<String, Object>) value;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Object[] field : selection) {
            if (field[3] != null) {
                // A fragment applies only where __typename equals its type exactly; GraphQL also
                // applies it where the object's type belongs to the interface or union named.
                if (field[3].equals(object.get("__typename"))) out.putAll((Map<String, Object>) resolve(object, (List<Object[]>) field[2]));
                continue;
            }
            Object v = object.get((String) field[0]);
            Map<String, Object> args = (Map<String, Object>) field[1];
            if (!args.isEmpty() && v instanceof List) {
                Object picked = null;
                for (Object item : (List<Object>) v) {
                    boolean all = item instanceof Map;
                    for (Map.Entry<String, Object> a : args.entrySet()) {
                        all &= all && String.valueOf(((Map<?, ?>) item).get(a.getKey())).equals(String.valueOf(a.getValue()));
                    }
                    if (all) picked = item;
                }
                v = picked;
            }
            out.put((String) field[0], field[2] == null || v == null ? (v == null ? CloudServer.Json.NULL : v) : resolve(v, (List<Object[]>) field[2]));
        }
        return out;
    }

    private List<Object[]> selectionSet() {
        expect('{');
        List<Object[]> fields = new ArrayList<>();
        while (!take('}')) {
            // Only inline fragments with a type condition parse here; a named fragment spread or a
            // bare "... {" throws, though GraphQL allows both.
            if (s.startsWith("...", i)) {
                i += 3;
                word("on");
                String type = name();
                fields.add(new Object[] {null, Map.of(), selectionSet(), type});
                continue;
            }
            // Aliases and directives are not read, so "alias: field" or "@include" makes the next
            // name() throw, unlike GraphQL.
            String name = name();
            Map<String, Object> args = new LinkedHashMap<>();
            if (take('(')) {
                while (!take(')')) {
                    String arg = name();
                    expect(':');
                    args.put(arg, value());
                }
            }
            ws();
            fields.add(new Object[] {name, args, i < s.length() && s.charAt(i) == '{' ? selectionSet() : null, null});
        }
        return fields;
    }

    private Object value() {
        ws();
        char c = s.charAt(i);
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            i++;
            while (s.charAt(i) != '"') {
                if (s.charAt(i) == '\\') i++;
                b.append(s.charAt(i++));
            }
            i++;
            return b.toString();
        }
        if (take('[')) {
            List<Object> list = new ArrayList<>();
            while (!take(']')) list.add(value());
            return list;
        }
        if (take('{')) {
            Map<String, Object> object = new LinkedHashMap<>();
            while (!take('}')) {
                String key = name();
                expect(':');
                object.put(key, value());
            }
            return object;
        }
        if (Character.isDigit(c) || c == '-') {
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(start, i));
        }
        // A $variable throws in name(), where GraphQL takes variables.
        String word = name();
        if (word.equals("null")) return CloudServer.Json.NULL;
        return word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word;
    }

    private String name() {
        ws();
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
        if (start == i) throw new IllegalArgumentException("GraphQL name expected at " + i + ": " + s);
        return s.substring(start, i);
    }

    private boolean word(String w) {
        ws();
        if (!s.startsWith(w, i) || (i + w.length() < s.length() && Character.isLetterOrDigit(s.charAt(i + w.length())))) return false;
        i += w.length();
        return true;
    }

    private boolean take(char c) {
        ws();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        // A syntax error throws, whereas a GraphQL service answers with an "errors" list.
        if (!take(c)) throw new IllegalArgumentException("GraphQL '" + c + "' expected at " + i + ": " + s);
    }

    /** White space and commas, which GraphQL ignores. */
    private void ws() {
        while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')) i++;
    }
}
