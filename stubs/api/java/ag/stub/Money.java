// Stand-in for the app's backend (NOT the real service): a billing stand-in that answers UNPAID.
// Packets, purchases and their periods, offers, pay forms, transactions, balance and
// subscriptions. A transaction stays "in_progress" until it expires into "error"; nothing is
// ever paid and no subscription becomes active unless a test calls POST /debug/pay/{id}.
package ag.stub;

import ag.stub.BackendServer.ApiError;
import ag.stub.BackendServer.J;
import ag.stub.BackendServer.Raw;
import ag.stub.BackendServer.Req;
import ag.stub.Store.Session;
import ag.stub.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Money {
    private final Store st;
    final List<JsonObject> subs = new ArrayList<>();       // {id, user_id, packet_id, start, end, renew}
    final List<JsonObject> owned = new ArrayList<>();      // {id, user_id, purchase_id, start, end}
    final Map<String, JsonObject> txs = new LinkedHashMap<>();
    final Map<String, JsonObject> offers = new LinkedHashMap<>();

    Money(Store st) { this.st = st; }

    void reset() { subs.clear(); owned.clear(); txs.clear(); offers.clear(); }

    static String price(double p) { return p == Math.rint(p) ? String.valueOf((long) p) : String.format(java.util.Locale.ROOT, "%.2f", p); }
    static String iso(long sec) { return Instant.ofEpochSecond(sec).atOffset(ZoneOffset.UTC).toString(); }

    static long addPeriod(long from, JsonObject p) {
        JsonObject h = p.getAsJsonObject("period_human");
        return ZonedDateTime.ofInstant(Instant.ofEpochSecond(from), ZoneOffset.UTC)
                .plusYears(J.l(h, "years")).plusMonths(J.l(h, "months")).plusDays(J.l(h, "days")).toEpochSecond();
    }

    // ---------------------------------------------------------------- products

    List<JsonObject> packets() { List<JsonObject> l = new ArrayList<>(); for (JsonElement e : J.a(st.seed, "packets")) l.add(e.getAsJsonObject()); return l; }
    List<JsonObject> purchases() { List<JsonObject> l = new ArrayList<>(); for (JsonElement e : J.a(st.seed, "purchases")) l.add(e.getAsJsonObject()); return l; }
    boolean isPacket(JsonObject p) { return p.has("channels"); }

    JsonObject product(long id) {
        for (JsonObject p : packets()) if (J.l(p, "id") == id) return p;
        for (JsonObject p : purchases()) if (J.l(p, "id") == id) return p;
        throw new ApiError(404, "product_not_found", "No packet or purchase " + id);
    }

    /** Packets and purchases that would give access to the content (or its series), cheapest first. */
    List<JsonObject> optionsFor(JsonObject c) {
        if ("program".equals(J.s(c, "content_type"))) return optionsForChannel(J.l(c, "channel_id"));
        long id = J.l(c, "id"), root = st.catalog.root(c);
        List<JsonObject> out = new ArrayList<>();
        List<JsonObject> all = new ArrayList<>(purchases()); all.addAll(packets());
        for (JsonObject p : all) if (J.ids(p, "contents").contains(id) || J.ids(p, "contents").contains(root)) out.add(p);
        out.sort((a, b) -> Double.compare(J.d(a, "price"), J.d(b, "price")));
        return out;
    }

    List<JsonObject> optionsForChannel(long ch) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : packets()) if (J.ids(p, "channels").contains(ch)) out.add(p);
        return out;
    }

    List<JsonObject> activeSubs(User u) {
        List<JsonObject> out = new ArrayList<>();
        long now = Store.nowSec();
        for (JsonObject s : subs) if (J.l(s, "user_id") == u.id && J.l(s, "end") > now) out.add(s);
        return out;
    }

    /** Which active subscription or purchase of the user covers the content / channel, else null. */
    String owner(User u, long contentId, long rootId, long channelId) {
        for (JsonObject s : activeSubs(u)) {
            JsonObject p = product(J.l(s, "packet_id"));
            List<Long> cs = J.ids(p, "contents");
            if (cs.contains(contentId) || cs.contains(rootId) || J.ids(p, "channels").contains(channelId)) return "packet:" + J.s(p, "name");
        }
        long now = Store.nowSec();
        for (JsonObject o : owned)
            if (J.l(o, "user_id") == u.id && J.l(o, "end") > now) {
                JsonObject p = product(J.l(o, "purchase_id"));
                if (J.ids(p, "contents").contains(contentId) || J.ids(p, "contents").contains(rootId)) return "purchase:" + J.s(p, "name");
            }
        return null;
    }

    JsonObject packetJson(JsonObject p, Session s, boolean availables) {
        JsonArray chs = new JsonArray(), av = new JsonArray();
        for (long ch : J.ids(p, "channels")) { JsonObject c = st.catalog.channel(ch); chs.add(J.o("id", ch, "name", J.s(c, "name"))); }
        if (availables) for (JsonObject o : packets()) if (J.l(o, "id") != J.l(p, "id") && !J.b(o, "base")) av.add(packetJson(o, s, false));
        boolean payed = s != null && activeSubs(s.user).stream().anyMatch(x -> J.l(x, "packet_id") == J.l(p, "id"));
        return J.o("id", J.l(p, "id"), "name", J.s(p, "name"), "description", J.s(p, "description"), "price", J.d(p, "price"),
                "period", J.s(p, "period"), "period_human", p.get("period_human"), "base", J.b(p, "base"), "is_base", J.b(p, "base"), "agreement", p.has("agreement") ? J.s(p, "agreement") : "",
                "trial_period", null, "trial_price", 0, "trial_period_human", null, "is_used_trial", true,
                "channels", chs, "videos", new JsonArray(), "contents", p.get("contents"), "available", av, "is_payed", payed);
    }

    /** A packet or purchase in the shape of the app's v3 Purchase. */
    JsonObject purchaseJson(JsonObject p, Session s, String base) {
        long id = J.l(p, "id");
        String periodTitle = periodTitle(p);
        return J.o("id", id, "name", J.s(p, "name"), "description", J.s(p, "description"), "price", J.d(p, "price"), "period", J.s(p, "period"),
                "period_human", p.get("period_human"), "period_title", periodTitle, "base", J.b(p, "base"), "is_base", J.b(p, "base"), "store_id", null, "agreement", "",
                "type", isPacket(p) ? "packet" : "purchase", "design", J.o("mini_logo", J.o("src", base + "/media/img/product-" + id + ".png")),
                "contents", p.get("contents"), "is_payed", s != null && isOwned(s.user, p),
                "actions", s != null && isOwned(s.user, p) ? List.of() : List.of("can_subscribe"));
    }

    boolean isOwned(User u, JsonObject p) {
        long now = Store.nowSec();
        if (isPacket(p)) return activeSubs(u).stream().anyMatch(x -> J.l(x, "packet_id") == J.l(p, "id"));
        return owned.stream().anyMatch(o -> J.l(o, "user_id") == u.id && J.l(o, "purchase_id") == J.l(p, "id") && J.l(o, "end") > now);
    }

    static String periodTitle(JsonObject p) {
        JsonObject h = p.getAsJsonObject("period_human");
        if (J.l(h, "years") > 0) return J.l(h, "years") + " y";
        if (J.l(h, "months") > 0) return J.l(h, "months") + " mo";
        return J.l(h, "days") + " d";
    }

    JsonObject subJson(JsonObject s, Session ses) {
        return J.o("id", J.s(s, "id"), "name", J.s(product(J.l(s, "packet_id")), "name"), "packet", packetJson(product(J.l(s, "packet_id")), ses, true), "renew", J.b(s, "renew"),
                "is_paused", false, "type", "paid", "start_at", iso(J.l(s, "start")), "end_at", iso(J.l(s, "end")));
    }

    // ---------------------------------------------------------------- transactions

    JsonObject newTx(User u, String kind, double amount, JsonObject extra, String base) {
        String id = String.valueOf(st.next());
        long ttl = J.l(st.seed.getAsJsonObject("billing"), "transaction_ttl_sec");
        JsonObject t = J.o("id", id, "user_id", u.id, "kind", kind, "amount", amount, "status", "in_progress",
                "status_description", "Waiting for payment", "created", Store.nowSec(), "expires", Store.nowSec() + ttl,
                "invoice_id", st.next(), "full_url", base + "/pay/" + id, "qrcode_url", "/billing/transactions/" + id + "/qrcode");
        Store.merge(t, extra);
        txs.put(id, t);
        return t;
    }

    /** The transaction with its status brought up to date: unpaid ones expire into "error". */
    JsonObject tx(String id) {
        JsonObject t = txs.get(id);
        if (t == null) throw new ApiError(404, "transaction_not_found", "No transaction " + id);
        if ("in_progress".equals(J.s(t, "status")) && Store.nowSec() >= J.l(t, "expires")) {
            t.addProperty("status", "error"); t.addProperty("status_description", "Payment time expired"); t.addProperty("expired", true);
        }
        return t;
    }

    JsonObject txJson(JsonObject t) {
        return J.o("id", J.s(t, "id"), "status", J.s(t, "status"), "status_description", J.s(t, "status_description"), "amount", J.d(t, "amount"),
                "invoice_id", J.l(t, "invoice_id"), "full_url", J.s(t, "full_url"), "qrcode_url", J.s(t, "qrcode_url"), "source_tid", J.s(t, "id"),
                "account", J.o("id", String.valueOf(J.l(t, "user_id"))), "source", J.o("id", J.l(t, "pay_system_id"), "name", J.s(t, "pay_system")),
                "offer_id", J.s(t, "offer_id"), "price_change_dialog", null, "created_at", iso(J.l(t, "created")), "expires_at", iso(J.l(t, "expires")));
    }

    void grant(User u, JsonObject product) {
        long now = Store.nowSec();
        if (isPacket(product)) {
            for (JsonObject s : activeSubs(u))
                if (J.l(s, "packet_id") == J.l(product, "id")) { s.addProperty("end", addPeriod(J.l(s, "end"), product)); return; }
            subs.add(J.o("id", String.valueOf(st.next()), "user_id", u.id, "packet_id", J.l(product, "id"), "start", now, "end", addPeriod(now, product), "renew", true));
        } else owned.add(J.o("id", String.valueOf(st.next()), "user_id", u.id, "purchase_id", J.l(product, "id"), "start", now, "end", addPeriod(now, product)));
    }

    /** Tests only (POST /debug/pay/{id}): the one way a transaction becomes paid. */
    JsonObject markPaid(String id) {
        JsonObject t = tx(id);
        if (!"in_progress".equals(J.s(t, "status"))) throw new ApiError(400, "transaction_closed", "Transaction " + id + " is " + J.s(t, "status"));
        User u = st.users.get(J.l(t, "user_id"));
        t.addProperty("status", "complete"); t.addProperty("status_description", "Paid");
        if ("topup".equals(J.s(t, "kind"))) u.balance += J.d(t, "amount");
        else grant(u, product(J.l(t, "product_id")));
        return txJson(t);
    }

    /** Tests only (POST /debug/expire/{id}): lets an unpaid transaction run out now. */
    JsonObject expire(String id) {
        JsonObject t = tx(id);
        if ("in_progress".equals(J.s(t, "status"))) t.addProperty("expires", Store.nowSec());
        return txJson(tx(id));
    }

    /** Pays a product from the balance; the balance only grows through a paid top-up. */
    void payFromBalance(User u, JsonObject product) {
        if (u.balance + 1e-9 < J.d(product, "price"))
            throw new ApiError(402, "not_enough_money", "Not enough money on the balance: " + price(u.balance) + " of " + price(J.d(product, "price")));
        u.balance -= J.d(product, "price");
        grant(u, product);
    }

    List<JsonObject> debugState() {
        List<JsonObject> l = new ArrayList<>();
        for (String id : txs.keySet()) { JsonObject t = tx(id).deepCopy(); l.add(t); }
        JsonObject s = J.o("subscriptions", J.v(subs), "purchases", J.v(owned), "offers", J.v(new ArrayList<>(offers.values())));
        l.add(J.o("_summary", s));
        return l;
    }

    // ---------------------------------------------------------------- offers

    JsonObject offerJson(JsonObject offer, User u, String base) {
        JsonArray purchases = new JsonArray(), systems = new JsonArray();
        long now = Store.nowSec();
        for (JsonElement e : J.a(offer, "products")) {
            JsonObject p = product(e.getAsLong());
            String ptype = String.valueOf(J.l(p, "id"));
            purchases.add(J.o("id", J.l(p, "id"), "purchase_type_id", ptype, "title", J.s(p, "name"), "description", J.s(p, "description"),
                    "amount", J.d(p, "price"), "is_have_trial", false, "trial_period", null, "is_have_money_on_balance", u.balance + 1e-9 >= J.d(p, "price"),
                    "period", J.o("title", periodTitle(p), "human", p.get("period_human")),
                    "next_payment", isPacket(p) ? J.o("next_pay_at", addPeriod(now, p) * 1000, "amount", J.d(p, "price")) : null));
            for (JsonElement se : J.a(st.seed, "pay_systems")) {
                if (p.has("pay_systems") && !J.ids(p, "pay_systems").contains(J.l(se.getAsJsonObject(), "id"))) continue;   // a product sold by some only
                JsonObject ps = se.getAsJsonObject().deepCopy();
                ps.addProperty("id", J.l(ps, "id") * 1000 + J.l(p, "id"));
                ps.addProperty("pay_system_id", J.l(se.getAsJsonObject(), "id"));
                ps.addProperty("purchase_type_id", ptype);
                ps.addProperty("pay_form_shortname", J.s(ps, "pay_form_short_name"));
                ps.remove("pay_form_short_name");
                ps.addProperty("skip_parental_control", false);
                ps.add("data", new JsonObject()); ps.add("price_change_dialog", null);
                systems.add(ps);
            }
        }
        JsonObject first = product(J.a(offer, "products").get(0).getAsLong());
        JsonObject latest = null;
        for (JsonObject t : txs.values())                              // a paid transaction decides, else the latest one
            if (J.s(offer, "id").equals(J.s(t, "offer_id")) && (latest == null || !"complete".equals(J.s(latest, "status")))) latest = tx(J.s(t, "id"));
        // a pending transaction leaves the offer open ("new"): the app's dialogs follow their own transactions for that
        String status = latest == null || "in_progress".equals(J.s(latest, "status")) ? "new" : J.s(latest, "status");
        return J.o("id", J.s(offer, "id"), "status", status, "status_description", latest == null ? "Choose how to pay" : J.s(latest, "status_description"),
                "info", J.o("product_title", J.s(offer, "title"), "distribution_type", isPacket(first) ? "svod" : "tvod",
                        "distribution_info", J.s(first, "description"), "content_id", offer.get("content_id")),
                "purchases", purchases, "pay_systems", systems, "balance", u.balance,
                "is_have_money_on_balance", u.balance + 1e-9 >= J.d(first, "price"),
                "payment_from_balance_message", "Pay " + price(J.d(first, "price")) + " from the balance (" + price(u.balance) + ")",
                "must_show_success_text", "complete".equals(status));
    }

    JsonObject offer(String id, Session s) {
        JsonObject o = offers.get(id);
        if (o == null || J.l(o, "user_id") != s.user.id) throw new ApiError(404, "offer_not_found", "No offer " + id);
        return o;
    }

    JsonObject pickProduct(JsonObject offer, Req r) {
        String pt = r.p("purchase_type_id");
        for (JsonElement e : J.a(offer, "products")) if (pt == null || pt.equals(e.getAsString())) return product(e.getAsLong());
        throw new ApiError(400, "wrong_purchase_type", "The offer has no purchase type " + pt);
    }

    // ---------------------------------------------------------------- routes

    void register(BackendServer srv) {
        srv.on("GET", "v2/packets", (r, v) -> {
            Session s = st.session(r);
            JsonArray a = new JsonArray();
            for (JsonObject p : packets()) a.add(packetJson(p, s, String.valueOf(r.p("includes")).contains("available")));
            return a;
        });
        srv.on("GET", "v2/packets/*", (r, v) -> {
            JsonObject p = product(Catalog.id(v[0]));
            if (!isPacket(p)) throw new ApiError(404, "packet_not_found", "No packet " + v[0]);
            return packetJson(p, st.session(r), true);
        });
        srv.on("GET", "v2/purchases", (r, v) -> {             // every product on sale (purchases, then packets): the ids *_short answers name
            List<JsonObject> all = new ArrayList<>(purchases()); all.addAll(packets());
            return products(all, r);
        });
        srv.on("GET", "v2/purchases/*/periods", (r, v) -> {
            JsonObject p = product(Catalog.id(v[0]));
            return J.v(List.of(J.o("id", String.valueOf(J.l(p, "id")), "name", J.s(p, "name"), "price", J.d(p, "price"), "period", J.s(p, "period"),
                    "period_human", p.get("period_human"), "purchases_type", List.of(J.o("id", String.valueOf(J.l(p, "id")), "store_sources", new JsonArray())))));
        });
        srv.on("GET", "v2/users/self/purchases", (r, v) -> {
            Session s = st.auth(r);
            JsonArray a = new JsonArray();
            for (JsonObject o : owned)
                if (J.l(o, "user_id") == s.user.id && J.l(o, "end") > Store.nowSec()) {
                    JsonObject p = purchaseJson(product(J.l(o, "purchase_id")), s, r.base);
                    p.addProperty("end_at", iso(J.l(o, "end")));
                    a.add(p);
                }
            return a;
        });
        BackendServer.Handler current = (r, v) -> {
            Session s = st.auth(r);
            JsonArray a = new JsonArray();
            for (JsonObject sub : activeSubs(s.user)) a.add(subJson(sub, s));
            return a;
        };
        srv.on("GET", "v2/users/self/subscriptions/current", current);
        srv.on("GET", "v2/widget/users/self/subscriptions/current", current);
        srv.on("POST", "v2/users/self/subscriptions", (r, v) -> {
            Session s = st.auth(r);
            JsonArray req = r.body.isJsonArray() ? r.body.getAsJsonArray() : J.v(List.of(r.obj())).getAsJsonArray();
            double total = 0;
            for (JsonElement e : req) total += J.d(product(J.l(e.getAsJsonObject(), "packet_id")), "price");
            if (s.user.balance + 1e-9 < total)
                throw new ApiError(402, "not_enough_money", "Not enough money on the balance: " + price(s.user.balance) + " of " + price(total));
            JsonArray a = new JsonArray();
            for (JsonElement e : req) {
                JsonObject p = product(J.l(e.getAsJsonObject(), "packet_id"));
                if (!isPacket(p)) throw new ApiError(400, "not_a_packet", "Only packets can be subscribed to");
                payFromBalance(s.user, p);
                for (JsonObject sub : activeSubs(s.user)) if (J.l(sub, "packet_id") == J.l(p, "id")) a.add(subJson(sub, s));
            }
            return a;
        });
        srv.on("DELETE", "v2/users/self/subscriptions/*", (r, v) -> {
            Session s = st.auth(r);
            for (JsonObject sub : activeSubs(s.user)) if (v[0].equals(J.s(sub, "id"))) { sub.addProperty("renew", false); return subJson(sub, s); }
            throw new ApiError(404, "subscription_not_found", "No active subscription " + v[0]);
        });
        srv.on("PATCH", "v2/users/self/subscriptions/*", (r, v) -> {
            Session s = st.auth(r);
            for (JsonObject sub : activeSubs(s.user))
                if (v[0].equals(J.s(sub, "id"))) { sub.addProperty("renew", !"false".equals(r.p("renew", "true"))); return subJson(sub, s); }
            throw new ApiError(404, "subscription_not_found", "No active subscription " + v[0]);
        });
        srv.on("GET", "v2/users/self/balance", (r, v) -> J.o("balance", st.auth(r).user.balance));
        srv.on("GET", "v2/users/self/cards", (r, v) -> { st.auth(r); return new JsonArray(); });
        srv.on("GET", "v2/widget/users/self/cards", (r, v) -> { st.auth(r); return new JsonArray(); });
        srv.on("GET", "v2/users/self/transactions/*", (r, v) -> {
            Session s = st.auth(r);
            JsonObject t = tx(v[0]);
            if (J.l(t, "user_id") != s.user.id) throw new ApiError(404, "transaction_not_found", "No transaction " + v[0]);
            return txJson(t);
        });
        srv.on("GET", "v2/billing/transactions/*", (r, v) -> {
            Session s = st.auth(r);
            JsonObject t = tx(v[0]);
            if (J.l(t, "user_id") != s.user.id) throw new ApiError(404, "transaction_not_found", "No transaction " + v[0]);
            return txJson(t);
        });
        srv.on("GET", "v2/billing/transactions/*/qrcode", (r, v) -> AdsMetrics.image("qr-" + J.s(tx(v[0]), "id")));

        // products of a content / channel
        srv.on("GET", "v2/contents/*/purchases", (r, v) -> products(optionsFor(st.catalog.content(Catalog.id(v[0]))), r));
        srv.on("GET", "v2/channels/*/purchasepackets", (r, v) -> products(optionsForChannel(st.catalog.channel(Catalog.id(v[0])).get("id").getAsLong()), r));
        srv.on("GET", "v2/contents/*/purchasepacket_short", (r, v) -> idsShort(optionsFor(st.catalog.content(Catalog.id(v[0])))));
        srv.on("GET", "v2/channels/*/purchasepacket_short", (r, v) -> idsShort(optionsForChannel(J.l(st.catalog.channel(Catalog.id(v[0])), "id"))));
        srv.on("GET", "v2/contents/*/quick_sales_packets", (r, v) -> quick(optionsFor(st.catalog.content(Catalog.id(v[0]))), r));
        srv.on("GET", "v2/channels/*/quick_sales_packets", (r, v) -> quick(optionsForChannel(J.l(st.catalog.channel(Catalog.id(v[0])), "id")), r));

        // offers (PurchaseOffer): call -> transaction / pay from balance -> status
        srv.on("POST", "v2/billing/offers", (r, v) -> {
            Session s = st.auth(r);
            List<JsonObject> opts = new ArrayList<>();
            String title;
            JsonElement contentId = null;
            String productId = r.p("purchase_period_id", r.p("period_id", r.p("packet_id", r.p("purchase_id"))));
            if (productId != null) {
                JsonObject p = product(Catalog.id(productId));
                opts.add(p); title = J.s(p, "name");
            } else if (r.p("channel_id") != null) {
                JsonObject ch = st.catalog.channel(Catalog.id(r.p("channel_id")));
                if (st.catalog.channelAccess(s, ch) != null) throw new ApiError(400, "already_available", "The channel is already available");
                opts.addAll(optionsForChannel(J.l(ch, "id"))); title = J.s(ch, "name");
            } else if (r.p("content_id") != null) {
                JsonObject c = st.catalog.content(Catalog.id(r.p("content_id")));
                if (st.catalog.contentAccess(s, c) != null) throw new ApiError(400, "already_available", "The content is already available");
                opts.addAll(optionsFor(c)); title = J.s(c, "name"); contentId = c.get("id");
            } else throw new ApiError(400, "no_product", "Say what to buy: content_id, channel_id, packet_id, purchase_id or purchase_period_id");
            if (opts.isEmpty()) throw new ApiError(404, "no_tariffs", "Nothing to buy for this");
            JsonArray ids = new JsonArray();
            for (JsonObject p : opts) ids.add(J.l(p, "id"));
            JsonObject offer = J.o("id", String.valueOf(st.next()), "user_id", s.user.id, "products", ids, "title", title, "content_id", contentId, "created", Store.nowSec());
            offers.put(J.s(offer, "id"), offer);
            return offerJson(offer, s.user, r.base);
        });
        srv.on("GET", "v2/billing/offers/*", (r, v) -> { Session s = st.auth(r); return offerJson(offer(v[0], s), s.user, r.base); });
        srv.on("GET", "v2/billing/offers/*/status", (r, v) -> {
            Session s = st.auth(r);
            JsonObject o = offerJson(offer(v[0], s), s.user, r.base);
            return J.o("id", o.get("id"), "status", o.get("status"), "status_description", o.get("status_description"), "must_show_success_text", o.get("must_show_success_text"));
        });
        srv.on("POST", "v2/billing/offers/*/transactions", (r, v) -> {
            Session s = st.auth(r);
            JsonObject offer = offer(v[0], s);
            JsonObject p = pickProduct(offer, r);
            long psId = r.l("pay_system_id", r.l("pay_system", 1));
            JsonObject ps = null;
            for (JsonElement e : J.a(st.seed, "pay_systems"))
                if (J.l(e.getAsJsonObject(), "id") == psId || J.l(e.getAsJsonObject(), "id") * 1000 + J.l(p, "id") == psId) ps = e.getAsJsonObject();
            if (ps == null) throw new ApiError(400, "wrong_pay_system", "No pay system " + psId);
            JsonObject data = r.obj().has("data") && r.obj().get("data").isJsonObject() ? r.obj().getAsJsonObject("data") : r.obj();
            String phone = "phone".equals(J.s(ps, "pay_form_short_name")) ? Store.phone(J.s(data, "phone")) : null;
            JsonObject t = newTx(s.user, "offer", J.d(p, "price"), J.o("offer_id", v[0], "product_id", J.l(p, "id"),
                    "pay_system_id", J.l(ps, "id"), "pay_system", J.s(ps, "name"), "phone", phone), r.base);
            return txJson(t);
        });
        srv.on("POST", "v2/billing/offers/*/pay", (r, v) -> {
            Session s = st.auth(r);
            JsonObject offer = offer(v[0], s);
            JsonObject p = pickProduct(offer, r);
            payFromBalance(s.user, p);
            JsonObject t = newTx(s.user, "balance", J.d(p, "price"), J.o("offer_id", v[0], "product_id", J.l(p, "id"), "pay_system", "balance"), r.base);
            t.addProperty("status", "complete"); t.addProperty("status_description", "Paid from the balance");
            return J.o("id", J.s(t, "id"), "status", "complete", "message", J.s(p, "name") + " is paid", "must_show_success_text", true, "transaction", txJson(t));
        });

        // pay forms of an account (top-ups of the balance)
        srv.on("GET", "v2/users/self/accounts/*/payforms", (r, v) -> {
            account(st.auth(r), v[0]);
            JsonArray a = new JsonArray();
            int i = 0;
            for (JsonElement e : J.a(st.seed, "payforms")) { JsonObject f = e.getAsJsonObject().deepCopy(); f.addProperty("index", ++i); a.add(f); }
            return a;
        });
        srv.on("GET", "v2/users/self/accounts/*/payforms/qrcode_image", (r, v) -> { account(st.auth(r), v[0]); return AdsMetrics.image("qr-" + r.p("transaction_id", "none")); });
        srv.on("POST", "v2/users/self/accounts/*/payforms/*", (r, v) -> {
            Session s = st.auth(r);
            account(s, v[0]);
            String form = v[1];
            switch (form) {
                case "short_url": case "phone": case "qrcode_make_transaction": case "get_invoice_params": case "linkedcard": {
                    double amount = Double.parseDouble(r.p("amount", "0"));
                    if (amount <= 0) throw new ApiError(400, "wrong_amount", "The amount must be above zero");
                    if (form.equals("linkedcard")) throw new ApiError(400, "card_not_found", "No linked card " + r.p("card_id"));
                    String phone = form.equals("phone") ? Store.phone(r.p("phone")) : null;
                    JsonObject t = newTx(s.user, "topup", amount, J.o("pay_system", r.p("paysystem_shortname", form), "pay_system_id", 1, "phone", phone), r.base);
                    return J.o("account", J.o("id", v[0]), "transaction", txJson(t), "url", J.s(t, "full_url"), "full_url", J.s(t, "full_url"),
                            "invoice_id", J.l(t, "invoice_id"), "transaction_id", J.s(t, "id"));
                }
                case "confirm_by_sms": {
                    JsonObject t = tx(r.p("transaction_id", ""));
                    throw new ApiError(400, "wrong_code", "Wrong confirmation code for transaction " + J.s(t, "id"));
                }
                case "rebill": {
                    JsonArray req = r.body.isJsonArray() ? r.body.getAsJsonArray() : new JsonArray();
                    JsonArray a = new JsonArray();
                    for (JsonElement e : req) { JsonObject p = product(J.l(e.getAsJsonObject(), "packet_id")); payFromBalance(s.user, p); }
                    for (JsonObject sub : activeSubs(s.user)) a.add(subJson(sub, s));
                    return a;
                }
                default: throw new ApiError(404, "payform_not_found", "No pay form " + form);
            }
        });
        srv.on("GET", "v2/libraries/*/purchasepacket_short", (r, v) -> idsShort(libraryProducts(Catalog.id(v[0]))));
        srv.on("GET", "v2/libraries/*/quick_sales_packets", (r, v) -> quick(libraryProducts(Catalog.id(v[0])), r));
        srv.on("POST", "v2/users/self/promocodes", (r, v) -> { st.auth(r); throw new ApiError(404, "promocode_not_found", "Unknown promo code " + r.p("code", "")); });
        srv.on("GET", "v2/billing/paysystem/googleplay/check", (r, v) -> { throw new ApiError(400, "store_not_supported", "Store billing is not available here"); });
        srv.on("POST", "v2/billing/paysystem/googleplay/client", (r, v) -> { throw new ApiError(400, "store_not_supported", "Store billing is not available here"); });
        srv.on("POST", "v2/billing/paysystem/googleplay/restore", (r, v) -> { st.auth(r); return new JsonArray(); });
        srv.on("POST", "v2/billing/paysystem/*/restore", (r, v) -> { st.auth(r); return new JsonArray(); });
        srv.on("GET", "v2/billing/paysystem/*/restore", (r, v) -> { st.auth(r); return J.o("result", "ok", "is_have_subscriptions", false); });

        srv.on("GET", "pages/*", (r, v) -> new Raw(200, "text/html; charset=utf-8",          // a packet's agreement page
                "<!doctype html><html><body><h3>Terms of the packet</h3><p>Stand-in terms: " + v[0] + ".</p></body></html>"));
        srv.on("GET", "pay/*", (r, v) -> {
            JsonObject t = txs.get(v[0]);
            String state = t == null ? "unknown" : J.s(tx(v[0]), "status");
            return new Raw(t == null ? 404 : 200, "text/html; charset=utf-8", "<!doctype html><html><body><h3>Stand-in payment page</h3>"
                    + "<p>Transaction " + v[0] + ": " + state + ". This stand-in takes no money; nothing is paid here.</p></body></html>");
        });
    }

    /** Products that sell any content of the library (all contents sit in library 1). */
    List<JsonObject> libraryProducts(long lib) {
        if (st.catalog.library(lib, "") == null) throw new ApiError(404, "library_not_found", "No library " + lib);
        List<JsonObject> out = new ArrayList<>(purchases());
        for (JsonObject p : packets()) if (!J.ids(p, "contents").isEmpty()) out.add(p);
        return out;
    }

    void account(Session s, String id) {
        if (!String.valueOf(s.user.id).equals(id)) throw new ApiError(404, "account_not_found", "No account " + id);
    }

    JsonArray products(List<JsonObject> l, Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject p : l) a.add(purchaseJson(p, st.session(r), r.base));
        return a;
    }

    static JsonArray idsShort(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject p : l) a.add(J.o("id", J.l(p, "id"), "not_all_episodes_available", false));
        return a;
    }

    JsonArray quick(List<JsonObject> l, Req r) {
        JsonArray a = new JsonArray();
        for (JsonObject p : l)
            if (isPacket(p)) a.add(J.o("id", J.l(p, "id"), "name", J.s(p, "name"), "price", J.d(p, "price"), "total_price", J.d(p, "price"),
                    "period", J.s(p, "period"), "period_human", p.get("period_human"), "packets", List.of(packetJson(p, st.session(r), false))));
        return a;
    }
}
