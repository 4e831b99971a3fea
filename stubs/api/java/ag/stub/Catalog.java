// Stand-in for the app's backend (NOT the real service): the catalog. Channels with a schedule
// built from each channel's program list around the current time (yesterday, today, tomorrow),
// streams that point at the served clip, contents with seasons and episodes, persons, rows and
// row sets, search, and the per-user content metadata computed from what the user owns.
package ag.stub;

import ag.stub.BackendServer.ApiError;
import ag.stub.BackendServer.J;
import ag.stub.BackendServer.Req;
import ag.stub.Store.Session;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {
    static final long DAY = 86400;
    private final Store st;
    final Map<Long, JsonObject> channels = new LinkedHashMap<>();
    final Map<Long, JsonObject> contents = new LinkedHashMap<>();
    final Map<Long, JsonObject> persons = new LinkedHashMap<>();
    final Map<Long, JsonObject> rows = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> dayCache = new HashMap<>();

    Catalog(Store st) { this.st = st; }

    void reset() {
        channels.clear(); contents.clear(); persons.clear(); rows.clear(); dayCache.clear();
        for (JsonElement e : J.a(st.seed, "persons")) persons.put(J.l(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : J.a(st.seed, "rows")) rows.put(J.l(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : J.a(st.seed, "contents")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("library_id", 1);
            contents.put(J.l(c, "id"), c);
            for (JsonElement se : J.a(c, "seasons")) {                      // series -> seasons -> episodes
                JsonObject s = se.getAsJsonObject();
                JsonObject season = J.o("id", J.l(s, "id"), "content_type", "season", "name", J.s(c, "name") + ". Season " + J.l(s, "season"),
                        "season", J.l(s, "season"), "parent_id", J.l(c, "id"), "root_id", J.l(c, "id"), "age", J.l(c, "age"),
                        "genres", c.get("genres"), "year", J.s(c, "year"), "library_id", 1, "description", J.s(c, "description"));
                contents.put(J.l(s, "id"), season);
                for (JsonElement ee : J.a(s, "episodes")) {
                    JsonObject ep = ee.getAsJsonObject().deepCopy();
                    ep.addProperty("content_type", "episode"); ep.addProperty("parent_id", J.l(s, "id")); ep.addProperty("root_id", J.l(c, "id"));
                    ep.addProperty("season", J.l(s, "season")); ep.addProperty("age", J.l(c, "age")); ep.add("genres", c.get("genres"));
                    ep.addProperty("library_id", 1); ep.addProperty("year", J.s(c, "year"));
                    ep.addProperty("description", J.s(c, "name") + ", season " + J.l(s, "season") + ", episode " + J.l(ep, "series") + ".");
                    contents.put(J.l(ep, "id"), ep);
                }
            }
            c.remove("seasons");
        }
        for (JsonElement e : J.a(st.seed, "channels")) {
            JsonObject ch = e.getAsJsonObject();
            channels.put(J.l(ch, "id"), ch);
            JsonArray progs = J.a(ch, "programs");
            for (int i = 0; i < progs.size(); i++) {                          // programmes without a catalog content get their own
                JsonObject p = progs.get(i).getAsJsonObject();
                if (p.has("content_id")) continue;
                long id = 500000 + J.l(ch, "id") * 100 + i;
                p.addProperty("content_id", id);
                contents.put(id, J.o("id", id, "content_type", "program", "name", J.s(p, "title"), "channel_id", J.l(ch, "id"),
                        "age", p.has("age") ? J.l(p, "age") : J.l(ch, "rating_age"), "duration", J.l(p, "minutes") * 60,
                        "description", J.s(p, "title") + " on " + J.s(ch, "name") + ".", "genres", new JsonArray()));
            }
        }
    }

    // ---------------------------------------------------------------- lookups

    JsonObject channel(long id) {
        JsonObject c = channels.get(id);
        if (c == null) throw new ApiError(404, "channel_not_found", "No channel " + id);
        return c;
    }

    JsonObject content(long id) {
        JsonObject c = contents.get(id);
        if (c == null) throw new ApiError(404, "content_not_found", "No content " + id);
        return c;
    }

    static long id(String s) {
        try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { throw new ApiError(404, "not_found", "Wrong id " + s); }
    }

    boolean playable(JsonObject c) { String t = J.s(c, "content_type"); return "film".equals(t) || "episode".equals(t); }
    long root(JsonObject c) { return c.has("root_id") ? J.l(c, "root_id") : J.l(c, "id"); }
    boolean visible(Session s, JsonObject c) { return J.l(c, "age") <= st.ageLimit(s); }
    boolean channelVisible(Session s, JsonObject ch) { return J.l(ch, "rating_age") <= st.ageLimit(s); }

    JsonObject library(long id, String base) {
        for (JsonElement e : J.a(st.seed, "libraries"))
            if (J.l(e.getAsJsonObject(), "id") == id) {
                JsonObject l = e.getAsJsonObject();
                return J.o("id", id, "title", J.s(l, "title"), "logo", J.o("src", base + "/media/img/library-" + id + ".png", "tv_width", 320, "tv_height", 180), "cover", null);
            }
        return null;
    }

    /** How the session may watch a content: "free", "packet:<name>", "purchase:<name>" or null (must buy). */
    String contentAccess(Session s, JsonObject c) {
        if (J.b(c, "free")) return "free";
        if ("program".equals(J.s(c, "content_type"))) return channelAccess(s, channel(J.l(c, "channel_id")));
        if (s == null) return null;
        return st.money.owner(s.user, J.l(c, "id"), root(c), -1);
    }

    String channelAccess(Session s, JsonObject ch) {
        if (J.b(ch, "free")) return "free";
        return s == null ? null : st.money.owner(s.user, -1, -1, J.l(ch, "id"));
    }

    // ---------------------------------------------------------------- schedule

    /** The programmes of one channel on one UTC day, built from its program list (rotated per day). */
    List<JsonObject> daySlots(JsonObject ch, long day) {
        String key = J.l(ch, "id") + ":" + day;
        List<JsonObject> cached = dayCache.get(key);
        if (cached != null) return cached;
        List<JsonObject> out = new ArrayList<>();
        JsonArray progs = J.a(ch, "programs");
        long t = day * DAY, end = t + DAY;
        int i = (int) Math.floorMod(day * 2 + J.l(ch, "id"), (long) progs.size());
        while (t < end) {
            JsonObject p = progs.get(i++ % progs.size()).getAsJsonObject();
            long dur = Math.min(J.l(p, "minutes") * 60, end - t);
            JsonObject c = content(J.l(p, "content_id"));
            out.add(J.o("id", J.l(ch, "id") * 10_000_000_000L + t, "channel_id", J.l(ch, "id"), "timestamp", t, "duration", dur,
                    "real_timestamp", t, "real_duration", dur, "name", J.s(p, "title"), "content_id", J.l(c, "id"), "content_episode", null));
            t += dur;
        }
        dayCache.put(key, out);
        return out;
    }

    /** Programmes overlapping [start, end); only yesterday, today and tomorrow have any. */
    List<JsonObject> schedule(JsonObject ch, long start, long end) {
        long today = Math.floorDiv(Store.nowSec(), DAY);
        List<JsonObject> out = new ArrayList<>();
        for (long d = Math.max(today - 1, Math.floorDiv(start, DAY)); d <= Math.min(today + 1, Math.floorDiv(end - 1, DAY)); d++)
            for (JsonObject s : daySlots(ch, d))
                if (J.l(s, "timestamp") < end && J.l(s, "timestamp") + J.l(s, "duration") > start) out.add(s);
        return out;
    }

    /** A schedule entry as answered: the cached slot plus its content for this request's host. */
    JsonObject slot(JsonObject raw, String base) {
        if (raw == null) return null;
        JsonObject o = raw.deepCopy();
        o.add("content", brief(content(J.l(raw, "content_id")), base));
        return o;
    }

    JsonArray slots(List<JsonObject> raw, String base) {
        JsonArray a = new JsonArray();
        for (JsonObject s : raw) a.add(slot(s, base));
        return a;
    }

    JsonObject slotAt(long ch, long ts) {
        for (JsonObject s : schedule(channel(ch), ts, ts + 1)) return s;
        return null;
    }

    JsonObject slotById(long id) {
        long ch = id / 10_000_000_000L, ts = id % 10_000_000_000L;
        if (!channels.containsKey(ch)) return null;
        JsonObject s = slotAt(ch, ts);
        return s != null && J.l(s, "id") == id ? s : null;
    }

    /** Schedule entries already aired (inside the channel's archive) that show content id. */
    List<JsonObject> catchUps(long contentId) {
        List<JsonObject> out = new ArrayList<>();
        long now = Store.nowSec();
        for (JsonObject ch : channels.values()) {
            long from = now - J.l(ch, "archived_days") * DAY;
            for (JsonObject s : schedule(ch, from, now))
                if (J.l(s, "content_id") == contentId && J.l(s, "timestamp") <= now) out.add(s);
        }
        return out;
    }

    // ---------------------------------------------------------------- JSON views

    JsonObject brief(JsonObject c, String base) {
        long id = J.l(c, "id");
        String img = base + "/media/img/content-" + id + ".png";
        JsonArray genres = new JsonArray();
        for (JsonElement g : J.a(c, "genres"))
            for (JsonElement sg : J.a(st.seed, "genres"))
                if (J.l(sg.getAsJsonObject(), "id") == g.getAsLong()) genres.add(genre(sg.getAsJsonObject()));
        String desc = J.s(c, "description");
        return J.o("id", id, "name", J.s(c, "name"), "original", J.s(c, "name"), "content_type", J.s(c, "content_type"),
                "parent_id", c.has("parent_id") ? String.valueOf(J.l(c, "parent_id")) : null, "year", J.s(c, "year"),
                "age", J.l(c, "age"), "motion_rating", J.o("text", J.l(c, "age") + "+"), "duration", J.l(c, "duration"),
                "season", J.l(c, "season"), "series", J.l(c, "series"), "library_id", J.l(c, "library_id"),
                "subtitle", "episode".equals(J.s(c, "content_type")) ? J.s(c, "name") : null,
                "short_description", desc, "description", desc, "is_announcement", false, "is_free", J.b(c, "free"),
                "cover", J.o("src2x3", img, "src16x9", img), "images", List.of(J.o("src", img, "type", "cover", "ar", "2x3"), J.o("src", img, "type", "cover", "ar", "16x9")),
                "background", J.o("tv", img), "genres", genres, "ratings", c.has("ratings") ? c.get("ratings") : new JsonArray());
    }

    static JsonObject genre(JsonObject g) { return J.o("id", J.l(g, "id"), "name", J.s(g, "name")); }

    /** An old catalogue video (seed "videos"); 404 when unknown. */
    JsonObject video(long id) {
        for (JsonElement e : J.a(st.seed, "videos")) if (J.l(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        throw new ApiError(404, "video_not_found", "No video " + id);
    }

    JsonObject genreById(long id) {
        for (JsonElement e : J.a(st.seed, "genres")) if (J.l(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        throw new ApiError(404, "filter_not_found", "No filter " + id);
    }

    JsonObject full(JsonObject c, Session s, String base) {
        JsonObject o = brief(c, base);
        long id = J.l(c, "id");
        JsonArray ppl = new JsonArray(), countries = new JsonArray(), kids = new JsonArray();
        for (JsonElement p : J.a(c, "persons")) ppl.add(person(persons.get(p.getAsLong()), s, base, false));
        int n = 0;
        for (JsonElement cn : J.a(c, "countries")) countries.add(J.o("id", ++n, "name", cn.getAsString()));
        for (JsonObject k : children(id)) kids.add(brief(k, base));
        JsonObject hist = st.historyOf(s, id);
        o.add("persons", ppl); o.add("countries", countries); o.add("contents", kids);
        o.add("videos", new JsonArray());
        o.add("trailers", playable(c) || "serial".equals(J.s(c, "content_type"))     // every film and series has a trailer: the clip
                ? J.v(List.of(J.o("id", 900000 + id, "name", "Trailer", "url", base + "/media/clip.mp4?trailer=" + id, "duration", 4))) : new JsonArray());
        o.add("history", hist); o.addProperty("resume", hist == null ? 0 : J.l(hist, "seconds"));
        o.add("favorite", st.favoriteOf(s, "program".equals(J.s(c, "content_type")) ? "program" : "content", id));
        o.add("libraries", c.has("library_id") ? J.v(List.of(library(J.l(c, "library_id"), base))) : new JsonArray());
        o.add("top_parent", root(c) != id ? brief(content(root(c)), base) : null);
        JsonArray cu = new JsonArray();
        for (JsonObject slot : catchUps(id)) cu.add(catchUp(slot, c, base));
        o.add("catchups", cu);
        return o;
    }

    JsonObject catchUp(JsonObject slot, JsonObject c, String base) {
        return J.o("id", J.l(slot, "id"), "channel_id", J.l(slot, "channel_id"), "timestamp", J.l(slot, "timestamp"), "duration", J.l(slot, "duration"),
                "content", brief(c, base), "schedule", slot(slot, base));
    }

    List<JsonObject> children(long id) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject k : contents.values()) if (k.has("parent_id") && J.l(k, "parent_id") == id) out.add(k);
        return out;
    }

    List<JsonObject> episodes(JsonObject c) {
        String t = J.s(c, "content_type");
        List<JsonObject> out = new ArrayList<>();
        if ("serial".equals(t)) for (JsonObject season : children(J.l(c, "id"))) out.addAll(children(J.l(season, "id")));
        else if ("season".equals(t)) out.addAll(children(J.l(c, "id")));
        else if ("episode".equals(t)) out.addAll(children(J.l(c, "parent_id")));
        return out;
    }

    JsonObject person(JsonObject p, Session s, String base, boolean withContents) {
        if (p == null) throw new ApiError(404, "person_not_found", "No such person");
        long id = J.l(p, "id");
        JsonObject o = J.o("id", id, "name", J.s(p, "name"), "role", J.s(p, "role"), "cover", J.o("src", base + "/media/img/person-" + id + ".png"),
                "favorite", st.favoriteOf(s, "person", id));
        if (withContents) {
            JsonArray a = new JsonArray();
            for (JsonObject c : contents.values())
                for (JsonElement pe : J.a(c, "persons")) if (pe.getAsLong() == id && visible(s, c)) a.add(brief(c, base));
            o.add("contents", a);
        }
        return o;
    }

    JsonObject channelJson(JsonObject ch, Session s, String base) {
        long id = J.l(ch, "id"), now = Store.nowSec();
        JsonObject lang = s == null ? null : s.user.channelLanguages.get(id);
        List<JsonObject> cur = schedule(ch, now, now + 1);
        JsonObject current = cur.isEmpty() ? null : slot(cur.get(0), base);
        JsonArray currents = new JsonArray();
        if (current != null) {
            currents.add(current);
            long end = J.l(current, "timestamp") + J.l(current, "duration");
            for (JsonObject nx : schedule(ch, end, end + 1)) currents.add(slot(nx, base));
        }
        String img = base + "/media/img/channel-" + id + ".png";
        return J.o("id", id, "name", J.s(ch, "name"), "num", J.l(ch, "num"), "rating_age", J.l(ch, "rating_age"), "age", J.l(ch, "rating_age"),
                "is_4k", false, "is_hd", J.b(ch, "is_hd"), "archived_days", J.l(ch, "archived_days"), "parent_id", 0, "category_id", J.l(ch, "category_id"),
                "is_free", J.b(ch, "free"), "cover", J.o("full", img, "color_bg", img, "dark_bg", img, "bg", img),
                "audio_language", lang == null ? null : J.s(lang, "audioLanguage"), "audio_codec", lang == null ? null : J.s(lang, "audioCodec"),
                "subtitle_language", lang == null ? null : J.s(lang, "subtitleLanguage"), "aspect_ratio", "16:9", "resume", 0,
                "current_schedule", current, "current_schedules", currents);
    }

    List<JsonObject> visibleChannels(Session s, long category) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject ch : channels.values())
            if (channelVisible(s, ch) && (category == 0 || J.l(ch, "category_id") == category)) out.add(ch);
        return out;
    }

    /** The object a favorite points at (404 when it does not exist). */
    JsonObject favoriteTarget(String type, long id, Session s, String base) {
        switch (type) {
            case "channel": return channelJson(channel(id), s, base);
            case "person": return person(persons.get(id), s, base, false);
            case "video": { JsonObject vd = video(id); return J.o("id", id, "name", J.s(vd, "name"), "favorite", st.favoriteOf(s, "video", id)); }
            default: return brief(content(id), base);
        }
    }

    // ---------------------------------------------------------------- metadata (buttons computed from what the user owns)

    JsonObject metadata(Session s, JsonObject c, String base) {
        long id = J.l(c, "id");
        String access = contentAccess(s, c);
        JsonObject hist = st.historyOf(s, id);
        JsonObject next = null, streamUsing;
        List<JsonObject> eps = "serial".equals(J.s(c, "content_type")) || "season".equals(J.s(c, "content_type")) ? episodes(c) : List.of();
        if (!eps.isEmpty()) {                                         // next to play: the last watched unfinished episode, else the first unwatched
            JsonObject pick = null;
            for (JsonObject ep : eps) {
                JsonObject h = st.historyOf(s, J.l(ep, "id"));
                if (h != null && J.l(h, "seconds") < J.l(ep, "duration") - 60) { pick = ep; hist = h; break; }
                if (h == null && pick == null) pick = ep;
            }
            if (pick == null) pick = eps.get(0);
            next = J.o("id", J.l(pick, "id"), "season", J.l(pick, "season"), "series", J.l(pick, "series"), "history", st.historyOf(s, J.l(pick, "id")));
            if (access == null) access = contentAccess(s, pick);
        }
        if ("program".equals(J.s(c, "content_type"))) {                 // a TV programme plays from the channel's archive
            List<JsonObject> aired = catchUps(id);
            JsonObject slot = aired.isEmpty() ? null : aired.get(aired.size() - 1);
            streamUsing = J.o("id", id, "content_schedule", slot(slot, base), "library_id", 0, "content", null);
        } else {                                                        // an episode's content names its series (top_parent), as in full()
            streamUsing = J.o("id", id, "content_schedule", null, "library_id", J.l(c, "library_id"), "content", brief(c, base));
            if (root(c) != id) streamUsing.getAsJsonObject("content").add("top_parent", brief(content(root(c)), base));
        }
        JsonArray buttons = new JsonArray();
        List<JsonObject> options = st.money.optionsFor(c);
        double min = 0;
        for (JsonObject p : options) min = min == 0 ? J.d(p, "price") : Math.min(min, J.d(p, "price"));
        boolean cont = hist != null && J.l(hist, "seconds") > 0;
        if (access != null) {
            buttons.add(J.o("id", "1", "caption", cont ? "Continue" : "Watch", "icon", "play", "button_type", "play", "show_options", false,
                    "play_after", true, "button_data", J.o("content_id", id)));
        } else if (!options.isEmpty()) {
            buttons.add(J.o("id", "1", "caption", "Buy from " + Money.price(min) + " " + J.s(st.network().getAsJsonObject("currency"), "UTF_NAME"),
                    "icon", "pay", "button_type", "pay", "show_options", options.size() > 1, "play_after", true,
                    "button_data", J.o("content_id", id, "library_id", J.l(c, "library_id"), "offer_type", "content")));
        }
        JsonObject license = access == null ? null
                : J.o("text", access.equals("free") ? "Free to watch" : "Included: " + access.substring(access.indexOf(':') + 1), "color", "#4CAF50");
        return J.o("id", id, "is_available", access != null || !options.isEmpty(), "is_purchased", access != null, "user_license_info", license,
                "buttons", buttons, "favorite", st.favoriteOf(s, "content", id), "is_continuation", cont, "next_to_play", next,
                "min_price", min, "stream_using", streamUsing, "history", hist);
    }

    // ---------------------------------------------------------------- streams

    JsonObject channelStream(Session s, long chId, Req r) {
        JsonObject ch = channel(chId);
        if (!channelVisible(s, ch)) throw new ApiError(403, "permission_denied", "This channel is not available in a child profile");
        String access = channelAccess(s, ch);
        if (access == null) throw new ApiError(403, "Subscription_needed", "This channel needs a subscription");
        long ts = r.l("ts", 0), now = Store.nowSec();
        if (ts > 0 && (ts > now || ts < now - J.l(ch, "archived_days") * DAY))
            throw new ApiError(400, "archive_unavailable", "This time is outside the channel's archive");
        if (s != null && "true".equals(r.p("history"))) {
            JsonObject slot = slotAt(chId, ts > 0 ? ts : now);
            if (slot != null) st.recordHistory(s, "channel:" + chId + ":" + J.l(slot, "id"),
                    J.o("channel_id", chId, "schedule_id", J.l(slot, "id"), "duration", J.l(slot, "duration"), "seconds", (ts > 0 ? ts : now) - J.l(slot, "timestamp")));
        }
        String url = r.base + "/media/clip.mp4?channel=" + chId + (ts > 0 ? "&ts=" + ts : "");
        return J.o("id", String.valueOf(st.next()), "url", url, "hls", url, "type", r.p("type", "hls"), "start_position", 0,
                "is_archive", ts > 0, "ts", ts, "config", null, "drm", null, "img", null, "stat", J.o("id", String.valueOf(chId)),
                "trackers", new JsonObject(), "img_src", null,
                "ad_links", access.equals("free") && J.b(ch, "ads") ? st.ads.adLinks(r.base, "channel", chId) : null);
    }

    JsonObject contentStream(Session s, JsonObject c, Req r) {
        if (!playable(c)) throw new ApiError(400, "not_playable", "Pick a film or an episode");
        if (!visible(s, c)) throw new ApiError(403, "permission_denied", "This content is not available in a child profile");
        String access = contentAccess(s, c);
        if (access == null) throw new ApiError(403, "Subscription_needed", "This content needs a purchase");
        long id = J.l(c, "id");
        JsonObject hist = st.historyOf(s, id);
        if (s != null) st.recordHistory(s, "content:" + id, J.o("content_id", id, "library_id", J.l(c, "library_id"), "duration", J.l(c, "duration")));
        String url = r.base + "/media/clip.mp4?content=" + id;
        return J.o("id", String.valueOf(st.next()), "url", url, "hls", url, "start_position", hist == null ? 0 : J.l(hist, "seconds"),
                "schedule", null, "library", library(J.l(c, "library_id"), r.base), "content", brief(c, r.base), "drm", null,
                "trackers", new JsonObject(), "ad_links", access.equals("free") ? st.ads.adLinks(r.base, "content", id) : null);
    }

    // ---------------------------------------------------------------- rows

    JsonObject rowHead(JsonObject row) {
        return J.o("id", J.l(row, "id"), "row_type", "row", "library_id", 0, "person_id", 0, "title", J.s(row, "title"), "description", "",
                "template", J.s(row, "template"), "slug", "row-" + J.l(row, "id"), "cache_timeout", 0, "content_type", J.s(row, "content_type"),
                "is_empty", false, "loop_count", 0, "more_count", 0);
    }

    JsonObject row(long id, Session s, Req r) {
        JsonObject row = rows.get(id);
        if (row == null) throw new ApiError(404, "row_not_found", "No row " + id);
        String text = r.p("text", "").toLowerCase(Locale.ROOT).trim();
        long lib = r.l("library_id", 0), person = r.l("person_id", 0);
        JsonArray items = new JsonArray();
        String key;
        switch (J.s(row, "source")) {
            case "channels":
                key = "channels";
                for (JsonObject ch : visibleChannels(s, J.l(row, "category_id")))
                    if (text.isEmpty() || J.s(ch, "name").toLowerCase(Locale.ROOT).contains(text)) items.add(channelJson(ch, s, r.base));
                break;
            case "favorite_channels":                                       // the profile's favourite channels only
                key = "channels";
                if (s != null) for (JsonObject f : st.profile(s).favorites)
                    if ("channel".equals(J.s(f, "content_type")) && channelVisible(s, channel(J.l(f, "object_id")))) items.add(channelJson(channel(J.l(f, "object_id")), s, r.base));
                break;
            case "history":
                key = "histories";
                if (s != null) items = st.historyList(s, r.base);
                break;
            case "persons":
                key = "persons";
                for (JsonObject p : persons.values())
                    if (text.isEmpty() || J.s(p, "name").toLowerCase(Locale.ROOT).contains(text)) items.add(person(p, s, r.base, false));
                break;
            case "promotions":
                key = "promotions";
                for (JsonElement e : J.a(row, "promotions")) {
                    JsonObject p = e.getAsJsonObject().deepCopy();
                    p.addProperty("image", r.base + "/media/img/promo-" + J.l(p, "id") + ".png");
                    p.addProperty("library_id", lib);
                    items.add(p);
                }
                break;
            default:
                key = "contents";
                List<JsonObject> src = new ArrayList<>();
                if ("favorites".equals(J.s(row, "source"))) {
                    if (s != null) for (JsonObject f : st.profile(s).favorites)
                        if ("content".equals(J.s(f, "content_type"))) src.add(content(J.l(f, "object_id")));
                } else if ("search".equals(J.s(row, "source"))) {
                    if (!text.isEmpty()) for (JsonObject c : contents.values()) if (!"program".equals(J.s(c, "content_type"))) src.add(c);
                } else for (JsonElement e : J.a(row, "ids")) src.add(content(e.getAsLong()));
                for (JsonObject c : src) {
                    boolean inPerson = person == 0;
                    for (JsonElement pe : J.a(c, "persons")) inPerson |= pe.getAsLong() == person;
                    if (!visible(s, c) || !inPerson || (lib != 0 && lib != J.l(c, "library_id"))) continue;
                    if (!text.isEmpty() && !J.s(c, "name").toLowerCase(Locale.ROOT).contains(text)) continue;
                    JsonObject b = brief(c, r.base);
                    b.add("favorite", st.favoriteOf(s, "content", J.l(c, "id")));
                    items.add(b);
                }
        }
        JsonArray pageItems = Store.page(items, r);
        JsonObject o = rowHead(row);
        o.addProperty("library_id", lib); o.addProperty("person_id", person);
        o.addProperty("is_empty", items.size() == 0);
        o.addProperty("more_count", items.size() - pageItems.size() - r.l("offset", 0) > 0 ? items.size() - pageItems.size() - r.l("offset", 0) : 0);
        o.add(key, pageItems);
        return o;
    }

    JsonObject rowSet(JsonObject rs, String base, boolean withRows) {
        long id = J.l(rs, "id");
        JsonObject o = J.o("id", id, "title", J.s(rs, "title"), "template", J.s(rs, "template"), "library_id", J.l(rs, "library_id"),
                "icon", base + "/media/img/rowset-" + id + ".png", "icon_select", base + "/media/img/rowset-" + id + "-select.png",
                "image", base + "/media/img/rowset-" + id + ".png", "image_select", base + "/media/img/rowset-" + id + "-select.png");
        if (withRows) {
            JsonArray a = new JsonArray();
            for (JsonElement e : J.a(rs, "rows")) a.add(rowHead(rows.get(e.getAsLong())));
            o.add("rows", a);
        }
        return o;
    }

    // ---------------------------------------------------------------- search

    JsonArray found(String text, Session s) {
        String t = text == null ? "" : text.toLowerCase(Locale.ROOT).trim();
        JsonArray a = new JsonArray();
        if (t.isEmpty()) return a;
        for (JsonObject c : contents.values())
            if (!"program".equals(J.s(c, "content_type")) && !"season".equals(J.s(c, "content_type")) && visible(s, c) && J.s(c, "name").toLowerCase(Locale.ROOT).contains(t))
                a.add(J.o("id", J.l(c, "id"), "text", J.s(c, "name"), "title", J.s(c, "name"), "content_type", "content", "object_id", J.l(c, "id")));
        for (JsonObject ch : visibleChannels(s, 0))
            if (J.s(ch, "name").toLowerCase(Locale.ROOT).contains(t))
                a.add(J.o("id", J.l(ch, "id"), "text", J.s(ch, "name"), "title", J.s(ch, "name"), "content_type", "channel", "object_id", J.l(ch, "id")));
        for (JsonObject p : persons.values())
            if (J.s(p, "name").toLowerCase(Locale.ROOT).contains(t))
                a.add(J.o("id", J.l(p, "id"), "text", J.s(p, "name"), "title", J.s(p, "name"), "content_type", "person", "object_id", J.l(p, "id")));
        return a;
    }

    void rememberSearch(Session s, String text) {
        if (s == null || text == null || text.trim().isEmpty()) return;
        s.user.searches.remove(text.trim());
        s.user.searches.add(0, text.trim());
        while (s.user.searches.size() > 20) s.user.searches.remove(20);
    }

    // ---------------------------------------------------------------- routes

    void register(BackendServer srv) {
        srv.on("GET", "v2/channels/channel_list", (r, v) -> {
            Session s = st.session(r);
            JsonArray a = new JsonArray();
            for (JsonObject ch : visibleChannels(s, 0)) a.add(channelJson(ch, s, r.base));
            return a;
        });
        srv.on("GET", "v2/channels/categories", (r, v) -> {
            Session s = st.session(r);
            JsonArray a = new JsonArray();
            for (JsonElement e : J.a(st.seed, "categories")) {
                JsonObject cat = e.getAsJsonObject();
                JsonArray chs = new JsonArray();
                for (JsonObject ch : visibleChannels(s, J.l(cat, "id"))) chs.add(J.o("id", J.l(ch, "id"), "name", J.s(ch, "name"), "num", J.l(ch, "num")));
                a.add(J.o("id", J.l(cat, "id"), "name", J.s(cat, "name"), "channels", chs));
            }
            return a;
        });
        srv.on("GET", "v2/channels/*", (r, v) -> channelJson(channel(id(v[0])), st.session(r), r.base));
        srv.on("GET", "v2/channels/*/content_schedule", (r, v) -> {
            JsonObject ch = channel(id(v[0]));
            long now = Store.nowSec(), day = Math.floorDiv(now, DAY) * DAY;
            long start = r.l("start", day), end = r.l("end", day + DAY);
            if (end <= start || end - start > 14 * DAY) throw new ApiError(400, "wrong_period", "start must be before end, at most 14 days apart");
            return slots(schedule(ch, start, end), r.base);
        });
        srv.on("GET", "v2/channels/*/stream", (r, v) -> channelStream(st.session(r), id(v[0]), r));
        srv.on("GET", "v2/users/self/channels", (r, v) -> {
            Session s = st.auth(r);
            JsonArray a = new JsonArray();
            for (JsonObject ch : channels.values()) {
                String acc = channelAccess(s, ch);
                double min = 0;
                for (JsonObject p : st.money.optionsForChannel(J.l(ch, "id"))) min = min == 0 ? J.d(p, "price") : Math.min(min, J.d(p, "price"));
                a.add(J.o("id", J.l(ch, "id"), "channel_id", J.l(ch, "id"), "is_purchased", acc != null, "min_price", min,
                        "favorite", st.favoriteOf(s, "channel", J.l(ch, "id")), "available_archived_days", acc == null ? 0 : J.l(ch, "archived_days"),
                        "access_error", channelVisible(s, ch) ? null : "Not available in a child profile", "overlay_icon", null, "is_vitrina", false));
            }
            return a;
        });
        srv.on("GET", "v2/users/self/channels/recommended", (r, v) -> {
            Session s = st.auth(r);
            Map<Long, Integer> watched = new HashMap<>();
            for (JsonObject h : st.profile(s).history.values()) if (h.has("channel_id")) watched.merge(J.l(h, "channel_id"), 1, Integer::sum);
            List<JsonObject> l = visibleChannels(s, 0);
            l.sort((a, b) -> watched.getOrDefault(J.l(b, "id"), 0) - watched.getOrDefault(J.l(a, "id"), 0));
            JsonArray a = new JsonArray();
            for (JsonObject ch : l) if (a.size() < r.l("limit", 30)) a.add(channelJson(ch, s, r.base));
            return a;
        });
        srv.on("GET", "v2/users/self/programs/recommended", (r, v) -> {
            Session s = st.auth(r);
            JsonArray a = new JsonArray();
            for (JsonObject ch : visibleChannels(s, 0)) if (channelAccess(s, ch) != null) { JsonElement c = channelJson(ch, s, r.base).get("current_schedule"); if (!c.isJsonNull()) a.add(c); }
            return a;
        });
        srv.on("POST", "v2/users/self/channels/*/language", (r, v) -> {
            Session s = st.auth(r);
            long id = J.l(channelJson(channel(id(v[0])), s, r.base), "id");
            JsonObject b = r.obj();
            s.user.channelLanguages.put(id, J.o("audioLanguage", J.s(b, "audioLanguage"), "audioCodec", J.s(b, "audioCodec"), "subtitleLanguage", J.s(b, "subtitleLanguage")));
            return J.o("result", "ok", "channel_id", id, "languages", s.user.channelLanguages.get(id));
        });

        srv.on("GET", "v2/contents/search", (r, v) -> {
            Session s = st.session(r);
            JsonArray a = new JsonArray();
            for (JsonElement e : found(r.p("text"), s))
                if ("content".equals(J.s(e.getAsJsonObject(), "content_type")) && a.size() < r.l("limit", 20)) a.add(brief(content(J.l(e.getAsJsonObject(), "id")), r.base));
            return J.o("success", true, "result", a);
        });
        srv.on("GET", "v2/contents/*", (r, v) -> {
            Session s = st.session(r);
            JsonObject c = content(id(v[0]));
            if (!visible(s, c)) throw new ApiError(403, "permission_denied", "Not available in a child profile");
            return full(c, s, r.base);
        });
        srv.on("GET", "v2/contents/*/episodes", (r, v) -> {
            Session s = st.session(r);
            JsonArray a = new JsonArray();
            for (JsonObject ep : episodes(content(id(v[0])))) {
                JsonObject b = brief(ep, r.base);
                b.add("history", st.historyOf(s, J.l(ep, "id")));
                b.addProperty("is_available", contentAccess(s, ep) != null);
                a.add(b);
            }
            return a;
        });
        srv.on("GET", "v2/contents/*/similar", (r, v) -> {
            Session s = st.session(r);
            JsonObject c = content(id(v[0]));
            JsonArray a = new JsonArray();
            for (JsonObject o : contents.values()) {
                String t = J.s(o, "content_type");
                if (J.l(o, "id") == J.l(c, "id") || !("film".equals(t) || "serial".equals(t)) || !visible(s, o)) continue;
                boolean shared = false;
                for (JsonElement g : J.a(o, "genres")) shared |= J.a(c, "genres").contains(g);
                if (shared) a.add(brief(o, r.base));
            }
            return a;
        });
        srv.on("GET", "v2/contents/*/sources", (r, v) -> {
            JsonObject c = content(id(v[0]));
            JsonArray a = new JsonArray();
            for (JsonObject slot : catchUps(J.l(c, "id"))) a.add(catchUp(slot, c, r.base));
            return J.o("id", J.l(c, "id"), "catch_ups", a);
        });
        srv.on("GET", "v2/contents/*/stream", (r, v) -> contentStream(st.session(r), content(id(v[0])), r));
        srv.on("GET", "v2/users/self/content_metadata/*", (r, v) -> metadata(st.auth(r), content(id(v[0])), r.base));
        srv.on("GET", "v2/libraries", (r, v) -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : J.a(st.seed, "libraries")) a.add(library(J.l(e.getAsJsonObject(), "id"), r.base));
            return a;
        });
        srv.on("GET", "v2/filters", (r, v) -> { JsonArray a = new JsonArray(); for (JsonElement e : J.a(st.seed, "genres")) a.add(genre(e.getAsJsonObject())); return a; });   // filters are the genres
        srv.on("GET", "v2/filters/*", (r, v) -> {
            Session s = st.session(r);
            JsonObject g = genreById(id(v[0]));
            JsonArray a = new JsonArray();
            for (JsonObject c : contents.values())
                if (("film".equals(J.s(c, "content_type")) || "serial".equals(J.s(c, "content_type"))) && visible(s, c) && J.ids(c, "genres").contains(J.l(g, "id"))) a.add(brief(c, r.base));
            JsonObject o = genre(g);
            o.add("contents", a);
            return o;
        });
        srv.on("GET", "v2/trailers/*/stream", (r, v) -> {
            long cid = id(v[0]) - 900000;
            content(cid);
            String url = r.base + "/media/clip.mp4?trailer=" + cid;
            return J.o("id", v[0], "url", url, "hls", url, "start_position", 0, "drm", null, "ad_links", null, "trackers", new JsonObject());
        });
        srv.on("GET", "v2/videos/*", (r, v) -> favoriteTarget("video", id(v[0]), st.session(r), r.base));
        srv.on("GET", "v2/external/*/*", (r, v) -> {           // old ids -> the new catalogue (null fields: nothing there)
            long oid = id(v[1]);
            switch (v[0]) {
                case "filter": {                                 // a genre -> its row or row set, when the seed gives one
                    JsonObject g = genreById(oid);
                    return J.o("content_id", null, "row_id", g.has("row_id") ? String.valueOf(J.l(g, "row_id")) : null,
                            "rowset_id", g.has("rowset_id") ? String.valueOf(J.l(g, "rowset_id")) : null);
                }
                case "video": {
                    JsonObject vd = video(oid);
                    return J.o("content_id", vd.has("content_id") && !vd.get("content_id").isJsonNull() ? String.valueOf(J.l(vd, "content_id")) : null, "row_id", null, "rowset_id", null);
                }
                case "program": {                                // a schedule entry (or a programme content) -> its content
                    JsonObject slot = slotById(oid);
                    long cid = slot != null ? J.l(slot, "content_id") : J.l(content(oid), "id");
                    return J.o("content_id", String.valueOf(cid), "row_id", null, "rowset_id", null);
                }
                default: throw new ApiError(404, "not_found", "Unknown object type " + v[0]);
            }
        });
        srv.on("GET", "v2/persons/*", (r, v) -> person(persons.get(id(v[0])), st.session(r), r.base, true));

        srv.on("GET", "v2/rows/*", (r, v) -> row(id(v[0]), st.session(r), r));
        srv.on("GET", "v2/public/rows/*", (r, v) -> row(id(v[0]), null, r));
        srv.on("GET", "v2/rowsets", (r, v) -> {
            JsonArray a = new JsonArray();
            for (JsonElement e : J.a(st.seed, "rowsets")) a.add(rowSet(e.getAsJsonObject(), r.base, false));
            return a;
        });
        srv.on("GET", "v2/rowsets/*", (r, v) -> {
            if ("search".equals(v[0])) return rowSet(st.seed.getAsJsonObject("search_rowset"), r.base, true);
            for (JsonElement e : J.a(st.seed, "rowsets"))
                if (String.valueOf(J.l(e.getAsJsonObject(), "id")).equals(v[0])) return rowSet(e.getAsJsonObject(), r.base, true);
            throw new ApiError(404, "rowset_not_found", "No row set " + v[0]);
        });

        srv.on("GET", "v2/search/suggest", (r, v) -> {
            Session s = st.session(r);
            String text = r.p("text", "");
            if (!text.isEmpty()) return found(text, s);
            JsonArray a = new JsonArray();                                  // no text: recent searches, then titles
            if (s != null) for (String q : s.user.searches) a.add(J.o("id", 0, "text", q, "title", q, "content_type", "query"));
            for (JsonObject c : contents.values())
                if (("film".equals(J.s(c, "content_type")) || "serial".equals(J.s(c, "content_type"))) && visible(s, c) && a.size() < 10)
                    a.add(J.o("id", J.l(c, "id"), "text", J.s(c, "name"), "title", J.s(c, "name"), "content_type", "content"));
            return a;
        });
        srv.on("GET", "v2/search/found", (r, v) -> {
            Session s = st.session(r);
            rememberSearch(s, r.p("text"));
            return found(r.p("text"), s);
        });
        srv.on("POST", "v2/search/found", (r, v) -> {
            Session s = st.auth(r);
            rememberSearch(s, r.p("text"));
            return found(r.p("text"), s);
        });
        srv.on("GET", "v2/search/found/text", (r, v) -> J.v(st.auth(r).user.searches));
    }
}
