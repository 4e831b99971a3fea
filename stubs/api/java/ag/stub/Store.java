// Stand-in for the app's backend (NOT the real service): in-memory state (users, tokens,
// SMS codes, devices, profiles, parental code, favorites, history) and the sign-in, user,
// device, profile, favorite, history and debug endpoints. A restart begins from the seed.
package ag.stub;

import ag.stub.BackendServer.ApiError;
import ag.stub.BackendServer.J;
import ag.stub.BackendServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {
    static final SecureRandom RND = new SecureRandom();

    JsonObject seed;
    long seq, clockSkew;                                   // clockSkew: seconds the server clock is ahead (debug/clock)
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, JsonObject> codes = new LinkedHashMap<>();   // phone -> pending login code
    final JsonArray smsLog = new JsonArray();
    final Catalog catalog = new Catalog(this);
    final Money money = new Money(this);
    final AdsMetrics ads = new AdsMetrics(this);

    static final class Profile {
        String id, name, pin; long avatarId; int type;
        final List<JsonObject> favorites = new ArrayList<>();
        final Map<String, JsonObject> history = new LinkedHashMap<>();
    }

    static final class User {
        long id; String phone, username, password, first = "", last = "", email = "", parentalCode, tz = "UTC";
        int tzOffset; boolean guest; double balance;
        final List<JsonObject> devices = new ArrayList<>();
        final List<Profile> profiles = new ArrayList<>();
        final Map<Long, JsonObject> channelLanguages = new LinkedHashMap<>();
        final List<String> searches = new ArrayList<>();
    }

    static final class Session { String token; User user; String profileId; String deviceId; }

    Store() { reset(); }

    /** Drops every change and loads the seed again. */
    void reset() {
        try (InputStream in = Store.class.getResourceAsStream("/ag/stub/seed.json")) {
            if (in == null) throw new IllegalStateException("seed /ag/stub/seed.json not on the classpath");
            seed = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) { throw new UncheckedIOException(e); }
        seq = 10000; clockSkew = 0;
        users.clear(); sessions.clear(); codes.clear();
        while (smsLog.size() > 0) smsLog.remove(0);
        for (JsonElement e : J.a(seed, "users")) {
            JsonObject s = e.getAsJsonObject();
            User u = new User();
            u.id = J.l(s, "id"); u.phone = J.s(s, "phone"); u.username = J.s(s, "username"); u.password = J.s(s, "password");
            u.first = J.s(s, "first_name"); u.last = J.s(s, "last_name"); u.email = J.s(s, "email");
            u.parentalCode = J.s(s, "parental_code");
            for (JsonElement pe : J.a(s, "profiles")) {
                JsonObject ps = pe.getAsJsonObject();
                addProfile(u, J.s(ps, "name"), (int) J.l(ps, "type"), J.l(ps, "avatar_id"));
            }
            users.put(u.id, u);
        }
        catalog.reset(); money.reset(); ads.reset();
    }

    long next() { return ++seq; }
    static String now() { return Instant.now().toString(); }
    static long nowSec() { return System.currentTimeMillis() / 1000; }
    JsonObject network() { return seed.getAsJsonObject("network"); }

    static String token() {
        byte[] b = new byte[20]; RND.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---------------------------------------------------------------- sessions

    Session session(Req r) {
        String t = r.q.get("access_token");
        String h = r.header("Authorization");
        if ((t == null || t.isEmpty()) && h != null && h.toLowerCase().startsWith("bearer ")) t = h.substring(7).trim();
        return t == null ? null : sessions.get(t);
    }

    /** The caller's session; 401 (which makes the app drop its token) when missing or unknown. */
    Session auth(Req r) {
        Session s = session(r);
        if (s == null) throw new ApiError(401, "auth_required", "Authorization required");
        return s;
    }

    Profile profile(Session s) {
        if (s == null) return null;
        for (Profile p : s.user.profiles) if (p.id.equals(s.profileId)) return p;
        return s.user.profiles.isEmpty() ? null : s.user.profiles.get(0);
    }

    JsonObject profileType(int type) {
        for (JsonElement e : J.a(seed, "profile_types")) if (J.l(e.getAsJsonObject(), "id") == type) return e.getAsJsonObject();
        throw new ApiError(400, "wrong_profile_type", "Unknown profile type " + type);
    }

    /** Age limit of the session's profile (a child profile sees nothing above it). */
    int ageLimit(Session s) {
        Profile p = profile(s);
        return p == null ? 99 : J.b(profileType(p.type), "is_adult") ? 99 : (int) J.l(profileType(p.type), "age");
    }

    Profile addProfile(User u, String name, int type, long avatarId) {
        profileType(type);
        Profile p = new Profile();
        p.id = String.valueOf(next()); p.name = name == null || name.isEmpty() ? "Profile " + (u.profiles.size() + 1) : name;
        p.type = type; p.avatarId = avatarId == 0 ? 1 : avatarId;
        u.profiles.add(p);
        return p;
    }

    JsonObject tokenJson(Session s, boolean isNew) {
        return J.o("access_token", s.token, "refresh_token", null, "token_type", "bearer", "expires_in", 2592000, "user_id", s.user.id,
                "is_guest", s.user.guest, "is_new_user", isNew, "profile_id", s.profileId, "device_id", s.deviceId);
    }

    Session login(User u, Req r) {
        Session s = new Session();
        s.token = token(); s.user = u; s.deviceId = r.p("device_id");
        s.profileId = u.profiles.isEmpty() ? null : u.profiles.get(0).id;
        sessions.put(s.token, s);
        return s;
    }

    static String phone(String raw) {
        String d = raw == null ? "" : raw.replaceAll("[^0-9]", "");
        if (d.length() == 11 && d.startsWith("8")) d = "7" + d.substring(1);
        if (d.length() == 10) d = "7" + d;
        if (d.length() < 11 || d.length() > 15) throw new ApiError(400, "wrong_phone", "Wrong phone number");
        return d;
    }

    User byPhone(String phone) { for (User u : users.values()) if (phone.equals(u.phone)) return u; return null; }
    User byLogin(String login) {
        for (User u : users.values()) if (login != null && (login.equals(u.username) || login.equals(u.phone))) return u;
        return null;
    }

    /** Stand-in for the SMS the stand-in cannot send: one console line, also kept for /debug/state. */
    void sms(String phone, String code, String purpose) {
        System.out.println("[SMS] to=+" + phone + " code=" + code + " purpose=" + purpose);
        smsLog.add(J.o("phone", phone, "code", code, "purpose", purpose, "at", now()));
    }

    // ---------------------------------------------------------------- JSON views

    JsonObject userJson(User u, String base) {
        JsonObject provider = network().getAsJsonObject("provider");
        return J.o("id", u.id, "username", u.username, "first_name", u.first, "last_name", u.last, "phone", u.phone,
                "email", u.email, "is_guest", u.guest, "is_testuser", false,
                "parental_status", u.parentalCode == null ? "notset" : "set", "parental_code", u.parentalCode,
                "parental_dialogue", null, "provider", provider, "provider_uid", String.valueOf(u.id),
                "accounts", List.of(J.o("id", String.valueOf(u.id), "amount", u.balance, "is_payment_allowed", !u.guest)),
                "sources", new JsonArray(), "timezone", u.tz, "timezone_utcoffset", u.tzOffset,
                "profiles_count", u.profiles.size());
    }

    JsonObject avatarJson(long id, String base) {
        for (JsonElement e : J.a(seed, "avatars")) {
            JsonObject a = e.getAsJsonObject();
            if (J.l(a, "id") == id) return J.o("id", id, "name", J.s(a, "name"), "src", base + "/media/img/avatar-" + id + ".png", "url", base + "/media/img/avatar-" + id + ".png");
        }
        throw new ApiError(404, "avatar_not_found", "No avatar " + id);
    }

    JsonObject profileJson(Profile p, Session s, String base) {
        JsonObject t = profileType(p.type);
        return J.o("id", p.id, "name", p.name, "icon", base + "/media/img/avatar-" + p.avatarId + ".png", "avatar_id", p.avatarId,
                "avatar", avatarJson(p.avatarId, base),
                "profile", J.o("id", p.type, "name", J.s(t, "name"), "is_adult", J.b(t, "is_adult"), "age", J.l(t, "age")),
                "is_adult", J.b(t, "is_adult"), "age", J.l(t, "age"), "has_pincode", p.pin != null,
                "is_current", s != null && p.id.equals(profile(s).id));
    }

    // ---------------------------------------------------------------- routes

    void register(BackendServer srv) {
        srv.on("GET", "v2/users/self/network", (r, v) -> {
            JsonObject n = network().deepCopy();
            n.addProperty("timestamp", nowSec() + clockSkew);
            n.addProperty("ip", "127.0.0.1");
            n.addProperty("remote", "127.0.0.1");              // the caller's address, shown on the splash
            n.getAsJsonObject("login_background").addProperty("tv_video", r.base + "/media/clip.mp4?promo=1");   // behind the login screen
            return n;
        });

        // platform settings and texts; the first-time slides' images are served by media/img/
        srv.on("GET", "v2/platform/configuration", (r, v) -> seed.getAsJsonObject("configuration").deepCopy());
        srv.on("GET", "v2/platform/resources", (r, v) -> {
            JsonObject res = seed.getAsJsonObject("resources").deepCopy();
            for (Map.Entry<String, JsonElement> e : res.getAsJsonObject("hotfix_fte").entrySet())
                e.getValue().getAsJsonObject().addProperty("src", r.base + "/media/img/fte-" + e.getKey() + ".png");
            return res;
        });
        srv.on("GET", "v2/users/self/messages", (r, v) -> { auth(r); return new JsonArray(); });   // no messages for the user

        srv.on("GET", "v2/app/version", (r, v) -> seed.getAsJsonObject("app").deepCopy());   // App.checkUpdate: no newer build

        // --- sign-in: phone -> one-time code (printed) -> token; guest; device login/password
        srv.on("POST", "v2/auth/phone", (r, v) -> {
            String phone = phone(r.p("phone"));
            if (byPhone(phone) == null && !J.b(network(), "is_registration_allowed"))
                throw new ApiError(404, "user_not_found", "No account with this phone number");
            String code = String.format("%04d", RND.nextInt(10000));
            codes.put(phone, J.o("code", code, "until", nowSec() + J.l(seed.getAsJsonObject("billing"), "sms_code_ttl_sec"), "tries", 0));
            sms(phone, code, "login");
            return J.o("result", "ok", "type", "sms", "phone", phone, "code_length", 4, "resend_after", 60,
                    "title", "Code sent", "message", "A code was sent to +" + phone);
        });
        srv.on("POST", "v2/auth/code", (r, v) -> {
            String phone = phone(r.p("phone"));
            JsonObject c = codes.get(phone);
            if (c == null || J.l(c, "until") < nowSec()) { codes.remove(phone); throw new ApiError(400, "code_expired", "The code has expired, request a new one"); }
            if (!J.s(c, "code").equals(r.p("code", "").trim())) {
                c.addProperty("tries", J.l(c, "tries") + 1);
                if (J.l(c, "tries") >= 3) codes.remove(phone);
                throw new ApiError(400, "wrong_code", "Wrong code");
            }
            codes.remove(phone);
            User u = byPhone(phone);
            boolean isNew = u == null;
            if (isNew) {
                u = new User(); u.id = next(); u.phone = phone; u.username = phone; u.password = token();
                addProfile(u, "Profile 1", 1, 1);
                users.put(u.id, u);
            }
            return tokenJson(login(u, r), isNew);
        });
        srv.on("POST", "v2/auth/guest", (r, v) -> {
            if (!J.b(network(), "is_guest_allowed")) throw new ApiError(403, "guest_not_allowed", "Guest access is not allowed in this network");
            User u = byLogin(r.p("username"));                  // this device's guest account signs in again
            if (u != null) {
                if (!u.guest || r.p("password") == null || !r.p("password").equals(u.password)) throw new ApiError(401, "wrong_credentials", "Wrong login or password");
                return tokenJson(login(u, r), false);
            }
            return tokenJson(login(newGuest(r.p("username"), r.p("password")), r), true);
        });
        srv.on("POST", "v2/auth/device", (r, v) -> {
            String login = r.p("login", r.p("username")), pass = r.p("password");
            User u = byLogin(login);
            if (u == null || pass == null || !pass.equals(u.password)) throw new ApiError(401, "wrong_credentials", "Wrong login or password");
            return tokenJson(login(u, r), false);
        });
        srv.on("POST", "v2/auth/logout", (r, v) -> {
            Session s = auth(r);
            sessions.remove(s.token);
            return J.o("result", "ok");
        });
        srv.on("POST", "v2/users", (r, v) -> {           // Users.create: by phone, or a guest with username/password
            if ("true".equals(r.p("is_guest"))) {
                if (!J.b(network(), "is_guest_allowed")) throw new ApiError(403, "guest_not_allowed", "Guest access is not allowed in this network");
                return userJson(newGuest(r.p("username"), r.p("password")), r.base);
            }
            if (!J.b(network(), "is_registration_allowed")) throw new ApiError(403, "registration_not_allowed", "Registration is closed");
            String phone = phone(r.p("phone", r.p("username")));
            if (byPhone(phone) != null) throw new ApiError(400, "user_exists", "This phone number is already registered");
            User u = new User(); u.id = next(); u.phone = phone; u.username = phone; u.password = token();
            addProfile(u, "Profile 1", 1, 1);
            users.put(u.id, u);
            return userJson(u, r.base);
        });

        // --- the user
        srv.on("GET", "v2/users/self", (r, v) -> userJson(auth(r).user, r.base));
        srv.on("GET", "v2/widget/users/self", (r, v) -> userJson(auth(r).user, r.base));
        srv.on("PATCH", "v2/users/self", (r, v) -> {
            User u = auth(r).user;
            String code = r.p("parental_code", r.p("pincode"));
            if (code != null) {
                if (!code.matches("[0-9]{4}")) throw new ApiError(400, "wrong_parental_code", "The parental code must be 4 digits");
                u.parentalCode = code;
            }
            if (r.p("timezone") != null) u.tz = r.p("timezone");
            if (r.p("timezone_utcoffset") != null) u.tzOffset = (int) r.l("timezone_utcoffset", 0);
            if (r.p("phone") != null) u.phone = phone(r.p("phone"));
            if (r.p("first_name") != null) u.first = r.p("first_name");
            if (r.p("last_name") != null) u.last = r.p("last_name");
            if (r.p("email") != null) u.email = r.p("email");
            return userJson(u, r.base);
        });
        srv.on("POST", "v2/users/self/parental_code/send", (r, v) -> {
            User u = auth(r).user;
            if (u.phone == null || u.guest) throw new ApiError(400, "no_phone", "The account has no phone number");
            if (u.parentalCode == null) u.parentalCode = String.format("%04d", RND.nextInt(10000));
            sms(u.phone, u.parentalCode, "parental_code");
            return J.o("result", "ok", "type", "sms", "title", "Parental code sent", "message", "The parental code was sent to +" + u.phone);
        });
        srv.on("POST", "v2/users/self/parental_code/check", (r, v) -> {
            User u = auth(r).user;
            String code = r.p("code", r.p("parental_code", r.p("pincode", "")));
            if (u.parentalCode == null) throw new ApiError(400, "parental_code_not_set", "No parental code is set");
            if (!u.parentalCode.equals(code)) throw new ApiError(403, "wrong_parental_code", "Wrong parental code");
            return J.o("result", true);
        });

        // --- devices
        srv.on("GET", "v2/users/self/devices", (r, v) -> J.v(auth(r).user.devices));
        srv.on("POST", "v2/users/self/devices", (r, v) -> {
            Session s = auth(r);
            String serial = r.p("serial");
            for (JsonObject d : s.user.devices)
                if (serial != null && serial.equals(J.s(d, "serial"))) { s.deviceId = J.s(d, "id"); return d; }
            if (s.user.devices.size() >= J.l(network(), "device_limit")) throw new ApiError(400, "device_limit", "Too many devices on this account");
            JsonObject d = J.o("id", String.valueOf(next()), "name", r.p("name", "Device"), "device_type", r.p("device_type", "stb"),
                    "serial", serial, "vendor", r.p("vendor"), "model", r.p("model"), "application_type", r.p("application_type"),
                    "version", r.p("version"), "created_at", now(), "login_at", now(), "profile_id", null, "profile", null,
                    "timezone", null, "timezone_utcoffset", 0, "store_source", null, "codec_structure_exist", false,
                    "settings", null, "interfaces", new JsonArray(), "notification", null);
            s.user.devices.add(d);
            s.deviceId = J.s(d, "id");
            return d;
        });
        srv.on("GET", "v2/users/self/devices/*", (r, v) -> device(auth(r), v[0]));
        srv.on("PATCH", "v2/users/self/devices/*", (r, v) -> {
            Session s = auth(r);
            JsonObject d = device(s, v[0]);
            merge(d, r.obj());
            if (r.obj().has("profile_id")) {
                String pid = r.p("profile_id");
                Profile p = pid == null ? null : findProfile(s.user, pid);
                d.add("profile", p == null ? null : J.o("id", p.id, "name", p.name));
            }
            d.addProperty("login_at", now());
            return d;
        });
        srv.on("DELETE", "v2/users/self/devices/*", (r, v) -> {
            Session s = auth(r);
            JsonObject d = device(s, v[0]);
            s.user.devices.remove(d);
            if (v[0].equals(s.deviceId)) s.deviceId = null;
            return d;
        });

        // --- profiles, profile types, avatars
        srv.on("GET", "v2/avatars", (r, v) -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : J.a(seed, "avatars")) a.add(avatarJson(J.l(e.getAsJsonObject(), "id"), r.base));
            return a;
        });
        srv.on("GET", "v2/users/self/profile_types", (r, v) -> J.a(seed, "profile_types"));
        srv.on("GET", "v2/users/self/profiles", (r, v) -> {
            Session s = auth(r);
            JsonArray a = new JsonArray();
            for (Profile p : s.user.profiles) a.add(profileJson(p, s, r.base));
            return a;
        });
        srv.on("GET", "v2/users/self/profiles/*", (r, v) -> { Session s = auth(r); return profileJson(profile(s, v[0]), s, r.base); });
        srv.on("POST", "v2/users/self/profiles", (r, v) -> {
            Session s = auth(r);
            if (s.user.profiles.size() >= J.l(network(), "profile_limit")) throw new ApiError(400, "profile_limit", "No more profiles can be created");
            long avatar = r.l("avatar_id", 1);
            avatarJson(avatar, r.base);
            Profile p = addProfile(s.user, r.p("name"), (int) r.l("profile_type_id", r.l("type", 1)), avatar);
            if (r.p("pincode") != null) p.pin = pin(r.p("pincode"));
            return profileJson(p, s, r.base);
        });
        srv.on("PATCH", "v2/users/self/profiles/*", (r, v) -> {
            Session s = auth(r);
            Profile p = profile(s, v[0]);
            if (r.p("name") != null) {
                String n = r.p("name").trim();
                if (n.isEmpty() || n.length() > 63) throw new ApiError(400, "wrong_name", "The name must be 1 to 63 characters");
                p.name = n;
            }
            if (r.p("avatar_id") != null) { avatarJson(r.l("avatar_id", 0), r.base); p.avatarId = r.l("avatar_id", 0); }
            if (r.p("profile_type_id") != null) { profileType((int) r.l("profile_type_id", 1)); p.type = (int) r.l("profile_type_id", 1); }
            if (r.obj().has("pincode")) p.pin = r.p("pincode") == null || r.p("pincode").isEmpty() ? null : pin(r.p("pincode"));
            return profileJson(p, s, r.base);
        });
        srv.on("DELETE", "v2/users/self/profiles/*", (r, v) -> {
            Session s = auth(r);
            Profile p = profile(s, v[0]);
            if (s.user.profiles.size() == 1) throw new ApiError(400, "last_profile", "The last profile cannot be deleted");
            JsonObject out = profileJson(p, s, r.base);
            s.user.profiles.remove(p);
            for (Session o : sessions.values()) if (p.id.equals(o.profileId)) o.profileId = s.user.profiles.get(0).id;
            return out;
        });
        srv.on("POST", "v2/users/self/profiles/*/select", (r, v) -> {
            Session s = auth(r);
            Profile p = profile(s, v[0]);
            if (p.pin != null && !p.pin.equals(r.p("pincode")))
                throw new ApiError(403, r.p("pincode") == null ? "pincode_required" : "wrong_pincode", "This profile is protected by a PIN");
            s.profileId = p.id;
            return profileJson(p, s, r.base);
        });

        // --- favorites
        srv.on("GET", "v2/users/self/favorites", (r, v) -> {
            Session s = auth(r);
            String type = r.p("content_type");
            JsonArray a = new JsonArray();
            for (JsonObject f : profile(s).favorites)
                if (type == null || type.equals(J.s(f, "content_type"))) a.add(favoriteJson(f, s, r.base));
            return a;
        });
        srv.on("POST", "v2/users/self/favorites", (r, v) -> {
            Session s = auth(r);
            String type; String id;
            if (r.p("channel_id") != null) { type = "channel"; id = r.p("channel_id"); }
            else if (r.p("program_id") != null) { type = "program"; id = r.p("program_id"); }
            else if (r.p("video_id") != null) { type = "video"; id = r.p("video_id"); }
            else if (r.p("person_id") != null) { type = "person"; id = r.p("person_id"); }
            else if (r.p("content_id") != null) { type = "content"; id = r.p("content_id"); }
            else throw new ApiError(400, "no_object", "Say what to add: content_id, channel_id, program_id, video_id or person_id");
            long oid;
            try { oid = Long.parseLong(id.trim()); } catch (NumberFormatException e) { throw new ApiError(400, "wrong_id", "Wrong id " + id); }
            catalog.favoriteTarget(type, oid, s, r.base);   // 404 when the object does not exist
            List<JsonObject> favs = profile(s).favorites;
            for (JsonObject f : favs) if (type.equals(J.s(f, "content_type")) && J.l(f, "object_id") == oid) return favoriteJson(f, s, r.base);
            JsonObject f = J.o("id", String.valueOf(next()), "content_type", type, "object_id", oid, "created_at", now());
            favs.add(0, f);
            return favoriteJson(f, s, r.base);
        });
        srv.on("DELETE", "v2/users/self/favorites/*", (r, v) -> {
            Session s = auth(r);
            for (JsonObject f : profile(s).favorites)
                if (v[0].equals(J.s(f, "id"))) { profile(s).favorites.remove(f); return favoriteJson(f, s, r.base); }
            throw new ApiError(404, "favorite_not_found", "No favorite " + v[0]);
        });

        // --- history (what was played, with the positions the app saved)
        srv.on("GET", "v2/users/self/history", (r, v) -> {
            Session s = auth(r);
            return page(historyList(s, r.base), r);
        });
        srv.on("POST", "v2/users/self/history", (r, v) -> {
            Session s = auth(r);
            return saveHistory(s, r, r.base);
        });
        srv.on("DELETE", "v2/users/self/history/*", (r, v) -> {
            Session s = auth(r);
            for (Map.Entry<String, JsonObject> e : profile(s).history.entrySet())
                if (v[0].equals(J.s(e.getValue(), "id"))) { profile(s).history.remove(e.getKey()); return historyJson(e.getValue(), r.base); }
            throw new ApiError(404, "history_not_found", "No history entry " + v[0]);
        });

        // --- debug (tests only): read state, mark a transaction paid, reset to the seed, set network flags,
        //     the server clock skew (debug/clock) and the published app build (debug/app)
        srv.on("GET", "debug/state", (r, v) -> {
            JsonArray us = new JsonArray();
            for (User u : users.values()) {
                JsonObject o = userJson(u, r.base);
                o.addProperty("devices", u.devices.size());
                JsonArray ps = new JsonArray();
                for (Profile p : u.profiles) ps.add(J.o("id", p.id, "name", p.name, "type", p.type, "favorites", p.favorites.size(), "history", p.history.size()));
                o.add("profiles", ps);
                us.add(o);
            }
            return J.o("time", nowSec(), "sms", smsLog, "sessions", sessions.size(), "users", us,
                    "transactions", money.debugState(), "metrics", ads.metrics, "ad_trackers", ads.hits);
        });
        srv.on("POST", "debug/pay/*", (r, v) -> money.markPaid(v[0]));
        srv.on("POST", "debug/expire/*", (r, v) -> money.expire(v[0]));
        srv.on("PATCH", "debug/clock", (r, v) -> {     // a test sets the server clock off: {"skew_sec": 600}
            clockSkew = r.l("skew_sec", 0);
            return J.o("skew_sec", clockSkew);
        });
        srv.on("PATCH", "debug/app", (r, v) -> {       // a test publishes another build (App.checkUpdate reads it)
            merge(seed.getAsJsonObject("app"), r.obj());
            return seed.getAsJsonObject("app").deepCopy();
        });
        srv.on("POST", "debug/reset", (r, v) -> { reset(); return J.o("result", "ok"); });
        srv.on("PATCH", "debug/fault", (r, v) -> {     // a test makes one path fail or answer late: {"path": "/v2/packets", "status": 500, "delay_ms": 0}
            srv.faults.put(r.p("path"), new long[]{r.l("status", 0), r.l("delay_ms", 0)});
            return J.o("path", r.p("path"));
        });
        srv.on("PATCH", "debug/network", (r, v) -> {   // a test sets network flags, e.g. is_guest_allowed
            for (Map.Entry<String, JsonElement> e : r.obj().entrySet()) network().add(e.getKey(), e.getValue());
            return network().deepCopy();
        });

        catalog.register(srv);
        money.register(srv);
        ads.register(srv);
    }

    User newGuest(String username, String password) {
        User u = new User(); u.id = next(); u.guest = true;
        u.username = username == null || username.isEmpty() ? "guest" + u.id : username;
        if (byLogin(u.username) != null) throw new ApiError(400, "user_exists", "This login is taken");
        u.password = password == null || password.isEmpty() ? token() : password;
        addProfile(u, "Guest", 1, 1);
        users.put(u.id, u);
        return u;
    }

    static String pin(String p) {
        if (!p.matches("[0-9]{4}")) throw new ApiError(400, "wrong_pincode", "The PIN must be 4 digits");
        return p;
    }

    JsonObject device(Session s, String id) {
        for (JsonObject d : s.user.devices) if (id.equals(J.s(d, "id"))) return d;
        throw new ApiError(404, "device_not_found", "No device " + id);
    }

    Profile findProfile(User u, String id) { for (Profile p : u.profiles) if (p.id.equals(id)) return p; return null; }

    Profile profile(Session s, String id) {
        Profile p = findProfile(s.user, id);
        if (p == null) throw new ApiError(404, "profile_not_found", "No profile " + id);
        return p;
    }

    static void merge(JsonObject into, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement cur = into.get(e.getKey());
            if (cur != null && cur.isJsonObject() && e.getValue().isJsonObject()) merge(cur.getAsJsonObject(), e.getValue().getAsJsonObject());
            else into.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    static JsonArray page(JsonArray all, Req r) {
        long off = r.l("offset", 0), lim = r.l("limit", 1000);
        JsonArray a = new JsonArray();
        for (int i = (int) off; i < all.size() && a.size() < lim; i++) a.add(all.get(i));
        return a;
    }

    JsonObject favoriteJson(JsonObject f, Session s, String base) {
        JsonObject o = f.deepCopy();
        JsonObject target = catalog.favoriteTarget(J.s(f, "content_type"), J.l(f, "object_id"), s, base);
        String key = J.s(f, "content_type");
        o.add(key, target);
        return o;
    }

    JsonObject favoriteOf(Session s, String type, long id) {
        if (s == null) return null;
        for (JsonObject f : profile(s).favorites)
            if (type.equals(J.s(f, "content_type")) && J.l(f, "object_id") == id) return J.o("id", J.s(f, "id"));
        return null;
    }

    // ---------------------------------------------------------------- history

    JsonObject saveHistory(Session s, Req r, String base) {
        long seconds = Math.max(0, r.l("seconds", r.l("position", 0)));
        JsonObject h;
        if (r.p("channel_id") != null) {
            long ch = r.l("channel_id", 0);
            JsonObject slot = r.p("schedule_id") != null ? catalog.slotById(r.l("schedule_id", 0)) : catalog.slotAt(ch, r.l("ts", nowSec()));
            if (slot == null) throw new ApiError(404, "schedule_not_found", "No programme at that time");
            h = recordHistory(s, "channel:" + ch + ":" + J.l(slot, "id"), J.o("channel_id", ch, "schedule_id", J.l(slot, "id")));
            h.addProperty("duration", J.l(slot, "duration"));
        } else {
            long cid = r.l("content_id", 0);
            JsonObject c = catalog.content(cid);
            if (!catalog.playable(c)) throw new ApiError(400, "not_playable", "Only films and episodes keep a position");
            h = recordHistory(s, "content:" + cid, J.o("content_id", cid, "library_id", r.l("library_id", 1)));
            h.addProperty("duration", r.l("duration", J.l(c, "duration")));
        }
        h.addProperty("seconds", seconds);
        return historyJson(h, base);
    }

    /** Creates or refreshes a history entry under key and moves it to the front. */
    JsonObject recordHistory(Session s, String key, JsonObject fields) {
        Map<String, JsonObject> hist = profile(s).history;
        JsonObject h = hist.remove(key);
        if (h == null) { h = J.o("id", String.valueOf(next()), "seconds", 0); }
        merge(h, fields);
        h.addProperty("updated_at", now());
        h.addProperty("updated", System.nanoTime());
        hist.put(key, h);
        return h;
    }

    JsonObject historyOf(Session s, long contentId) {
        if (s == null) return null;
        JsonObject h = profile(s).history.get("content:" + contentId);
        return h == null ? null : J.o("id", J.s(h, "id"), "seconds", J.l(h, "seconds"), "duration", J.l(h, "duration"), "updated_at", J.s(h, "updated_at"));
    }

    JsonArray historyList(Session s, String base) {
        List<JsonObject> l = new ArrayList<>(profile(s).history.values());
        l.sort(Comparator.comparingLong((JsonObject h) -> J.l(h, "updated")).reversed());
        JsonArray a = new JsonArray();
        for (JsonObject h : l) a.add(historyJson(h, base));
        return a;
    }

    JsonObject historyJson(JsonObject h, String base) {
        JsonObject o = J.o("id", J.s(h, "id"), "seconds", J.l(h, "seconds"), "duration", J.l(h, "duration"), "updated_at", J.s(h, "updated_at"));
        if (h.has("content_id")) {
            JsonObject c = catalog.content(J.l(h, "content_id"));
            o.add("content", catalog.brief(c, base));
            o.add("content_episode", "episode".equals(J.s(c, "content_type"))
                    ? J.o("id", J.l(c, "id"), "name", J.s(c, "name"), "subtitle", J.s(c, "name"), "season", J.l(c, "season"), "series", J.l(c, "series"), "short_description", J.s(c, "description"))
                    : null);
            o.addProperty("library_id", J.l(h, "library_id"));
            o.add("library", catalog.library(J.l(h, "library_id"), base));
            o.add("schedule", null);
        } else {
            JsonObject slot = catalog.slotById(J.l(h, "schedule_id"));
            o.add("content", slot == null ? null : catalog.brief(catalog.content(J.l(slot, "content_id")), base));
            o.add("content_episode", null);
            o.add("schedule", catalog.slot(slot, base));
            o.addProperty("channel_id", J.l(h, "channel_id"));
            o.addProperty("library_id", 0);
        }
        return o;
    }
}
