// Stand-in for the card services behind the app's payments (not the real services): Stripe's token
// service makes a card's token from the card sent, and the billing service adds a card from a token.
package stubs.cloud;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.cloud.CloudServer.STORE;
import static stubs.cloud.CloudServer.lookup;
import static stubs.cloud.CloudServer.rows;
import static stubs.cloud.CloudServer.seedFile;

/**
 * <ul>
 * <li>POST {@code api.stripe.com/v1/tokens} (the card's fields, form-encoded as {@code card[number]}
 *     ...): a token {"id":"tok_<n>", "card":{last4, brand, exp_month, exp_year}}, held at
 *     {@code /v1/tokens/<id>}; the reply is the token.</li>
 * <li>POST {@code /api/v1/cards} of the billing host with a held token's {@code stripe_token}: the
 *     token's card joins the cards held there, with the fields of {@code cards.defaults.json}, as the
 *     default where no card is; the reply is the cards.</li>
 * <li>PUT {@code /api/v1/cards/<id>} of the billing host with {"default": true}: that held card is the
 *     default and the others not; the reply is the cards.</li>
 * <li>DELETE {@code /api/v1/cards/<id>} of the billing host: that held card leaves the cards; the reply is
 *     the cards left.</li>
 * </ul>
 */
final class Payments {
    private static final String STRIPE = "api.stripe.com";
    private static final String BILLING = "payments.example";

    private Payments() {
    }

    /** The reply to a card's token, a card added, made the default or deleted, having held what it made; null for anything else. */
    @SuppressWarnings("unchecked")
    static Object command(String method, String host, String path, Object body) throws IOException {
        if (host.equals(BILLING) && path.startsWith("/api/v1/cards/")) {
            Object held = lookup(host, "/api/v1/cards");
            List<Object> cards = rows(held);
            String id = path.substring("/api/v1/cards/".length());
            if (cards == null || cards.stream().noneMatch(c -> id.equals(((Map<?, ?>) c).get("id")))) return null;
            if (method.equals("DELETE")) {
                cards.removeIf(c -> id.equals(((Map<?, ?>) c).get("id")));
            } else if (method.equals("PUT") && body instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) body).get("default"))) {
                for (Object card : cards) ((Map<String, Object>) card).put("default", id.equals(((Map<?, ?>) card).get("id")));
            } else {
                return null;
            }
            return held;
        }
        if (!method.equals("POST") || !(body instanceof Map)) return null;
        Map<String, Object> sent = (Map<String, Object>) body;
        if (host.equals(STRIPE) && path.equals("/v1/tokens") && sent.get("card[number]") != null) {
            String number = String.valueOf(sent.get("card[number]"));
            String id = "tok_" + (STORE.keySet().stream().filter(k -> k.startsWith(STRIPE + "/v1/tokens/")).count() + 1);
            Map<String, Object> card = new LinkedHashMap<>();
            card.put("object", "card");
            card.put("last4", number.substring(Math.max(0, number.length() - 4)));
            card.put("brand", brand(number));
            card.put("type", brand(number));
            card.put("exp_month", new BigDecimal(String.valueOf(sent.get("card[exp_month]"))));
            card.put("exp_year", new BigDecimal(String.valueOf(sent.get("card[exp_year]"))));
            Map<String, Object> token = new LinkedHashMap<>();
            token.put("id", id);
            token.put("object", "token");
            token.put("livemode", false);
            token.put("created", System.currentTimeMillis() / 1000);
            token.put("used", false);
            token.put("type", "card");
            token.put("card", card);
            STORE.put(STRIPE + "/v1/tokens/" + id, token);
            return token;
        }
        if (host.equals(BILLING) && path.equals("/api/v1/cards") && sent.get("stripe_token") != null) {
            Object token = STORE.get(STRIPE + "/v1/tokens/" + sent.get("stripe_token"));
            Object held = lookup(host, path);
            List<Object> cards = rows(held);
            if (!(token instanceof Map) || cards == null) return null;
            Map<String, Object> card = new LinkedHashMap<>();
            Object defaults = seedFile(host, path, ".defaults.json");
            if (defaults instanceof Map) card.putAll((Map<String, Object>) defaults);
            int next = 1;
            for (Object held1 : cards) {
                String id = String.valueOf(((Map<?, ?>) held1).get("id"));
                if (id.matches("card_\\d+")) next = Math.max(next, Integer.parseInt(id.substring(5)) + 1);
            }
            card.put("id", "card_" + next);
            card.putAll((Map<String, Object>) ((Map<?, ?>) token).get("card"));
            card.remove("object");
            card.remove("type");
            card.put("default", cards.isEmpty());
            cards.add(card);
            return held;
        }
        return null;
    }

    /** The card's brand by its first digits, as Stripe names it. */
    private static String brand(String number) {
        if (number.startsWith("4")) return "Visa";
        if (number.matches("5[1-5].*")) return "MasterCard";
        if (number.matches("3[47].*")) return "American Express";
        if (number.matches("6(011|5).*")) return "Discover";
        return "Unknown";
    }
}
