// Stand-in of the taxi dispatch server: payments and payment cards (no provider behind it).
package dispatch;

import static dispatch.DispatchData.E_ORDER;
import static dispatch.DispatchData.E_PAYMENT;
import static dispatch.DispatchData.E_CARD;
import static dispatch.DispatchData.ok;
import static dispatch.DispatchData.status;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Billing commands. No payment provider stands behind the stand-in, so payments and card
 * bindings are refused, except for orders a test marked paid (DispatchServer.markPaid). The card
 * list is the rider's own, filled only by DispatchServer.addCard. A Paystack company (settings
 * id_payment_sys 4) gets a public key, and an unpaid order its card step (an access code), as
 * Paystack's charge takes them; the charge itself is Paystack's.
 */
final class BillingCommands {
    private BillingCommands() {
    }

    static void register() {
        DispatchServer.on("pay_order", BillingCommands::pay);
        DispatchServer.on("get_payment_token", "payment_token", c -> {
            if (!paystack(c)) {
                return status(-1, E_PAYMENT, "Payments are not available");
            }
            JsonObject o = ok();
            o.addProperty("token", "pk_test_dispatch");
            return o;
        });
        DispatchServer.on("get_cards", c -> {
            JsonObject o = ok();
            o.add("data", c.rider.cards);
            return o;
        });
        DispatchServer.on("check_default_card", c -> {
            for (JsonElement card : c.rider.cards) {
                if (card.getAsJsonObject().get("is_default").getAsBoolean()) {
                    return status(1, 0, null);
                }
            }
            return status(2, 0, null);
        });
        DispatchServer.on("set_default_card", c -> manageCard(c, false));
        DispatchServer.on("delete_card", c -> manageCard(c, true));
        DispatchServer.on("get_form_bind_card", BillingCommands::bindForm);
        DispatchServer.on("get_form_bind_card_v2", BillingCommands::bindFormV2);
        DispatchServer.on("get_rivhit_card", c -> {
            if (c.rider.cards.size() > 0) {
                return status(1, 0, null);
            }
            JsonObject o = status(2, 0, null);
            o.addProperty("credit_box_token", "cb_" + c.data.nextItem);
            o.addProperty("is_test", true);
            o.addProperty("verification_id", c.data.nextItem++);
            return o;
        });
        DispatchServer.on("add_rivhit_card", c -> status(-1, E_PAYMENT, "Card binding is refused"));
    }

    /** Paid only when a test marked the order paid; otherwise refused. */
    private static JsonElement pay(Call c) {
        DispatchData.Order order = c.data.orders.get((int) c.num("id_order"));
        if (order == null || order.rider != c.rider) {
            return status(-1, E_ORDER, "Order not found");
        }
        if (!order.paid && paystack(c)) {
            JsonObject o = ok();
            o.addProperty("complete", false);
            JsonObject data = new JsonObject();
            data.addProperty("access_code", "ac_" + order.id);
            data.addProperty("authorization_url", "https://checkout.paystack.com/ac_" + order.id);
            data.addProperty("reference", "ref_" + order.id);
            o.add("data", data);
            return o;
        }
        if (!order.paid) {
            JsonObject o = status(-1, E_PAYMENT, "Payment refused");
            o.addProperty("complete", false);
            return o;
        }
        JsonObject o = ok();
        o.addProperty("complete", true);
        o.addProperty("evaluate", order.company.getAsJsonObject("settings").get("use_driver_rate").getAsBoolean() && !order.rated);
        o.addProperty("url", "");
        return o;
    }

    private static boolean paystack(Call c) {
        return c.company.getAsJsonObject("settings").get("id_payment_sys").getAsInt() == 4;
    }

    private static JsonElement manageCard(Call c, boolean delete) {
        JsonObject found = null;
        for (JsonElement card : c.rider.cards) {
            if (card.getAsJsonObject().get("id").getAsString().equals(c.str("id_card"))) {
                found = card.getAsJsonObject();
            }
        }
        if (found == null) {
            return status(-1, E_CARD, "Card not found");
        }
        if (delete) {
            c.rider.cards.remove(found);
        } else {
            c.rider.cards.forEach(card -> card.getAsJsonObject().addProperty("is_default", false));
            found.addProperty("is_default", true);
        }
        return ok();
    }

    /** The binding page's address, on the company's host. */
    private static String bindPage(Call c) {
        return "https://" + c.company.getAsJsonObject("list").get("ip").getAsString() + "/taxi/client_app/bind_card.php";
    }

    /**
     * Below api 56 the app posts data.body to data.url as a form (WebPayCard), without checking
     * the reply, so the refusal carries the WayForPay form of a binding, sent to a page saying so.
     */
    private static JsonElement bindForm(Call c) {
        JsonObject o = status(-1, E_PAYMENT, "Card binding is refused");
        JsonObject body = new JsonObject();
        body.addProperty("merchantAccount", "dispatch_example");
        body.addProperty("orderReference", "bind_" + c.data.nextItem++);
        body.addProperty("amount", "1");
        body.addProperty("currency", c.company.getAsJsonObject("list").get("currency").getAsString());
        for (String key : new String[]{"productName", "productPrice", "productCount"}) {
            JsonArray values = new JsonArray();
            values.add(key.equals("productName") ? "Card binding" : "1");
            body.add(key, values);
        }
        JsonObject data = new JsonObject();
        data.addProperty("url", bindPage(c));
        data.add("body", body);
        o.add("data", data);
        return o;
    }

    /** The app opens data.url without checking the reply, so the refusal points at a page saying so. */
    private static JsonElement bindFormV2(Call c) {
        JsonObject o = status(-1, E_PAYMENT, "Card binding is refused");
        JsonObject data = new JsonObject();
        data.addProperty("url", bindPage(c));
        data.addProperty("method", "GET");
        data.addProperty("body", "");
        data.add("headers", JsonNull.INSTANCE);
        o.add("data", data);
        return o;
    }
}
