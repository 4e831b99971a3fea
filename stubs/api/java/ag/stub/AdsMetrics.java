// Stand-in for the app's backend (NOT the real service): the metrics endpoints (they record
// what they receive and answer the config call), a plain VAST ad service whose InLine ads play
// the served clip and whose trackers point back here and are recorded, the media clip itself
// (with byte ranges) and generated placeholder images.
package ag.stub;

import ag.stub.BackendServer.J;
import ag.stub.BackendServer.Raw;
import ag.stub.BackendServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

final class AdsMetrics {
    private final Store st;
    final JsonArray metrics = new JsonArray();   // every metrics call received
    final JsonArray hits = new JsonArray();      // every ad tracker hit received
    private byte[] clip;

    AdsMetrics(Store st) { this.st = st; }

    void reset() {
        while (metrics.size() > 0) metrics.remove(0);
        while (hits.size() > 0) hits.remove(0);
    }

    /** The Stream ad_links block (AdLinks): one VAST URL per place, served by this stand-in. */
    JsonObject adLinks(String base, String kind, long id) {
        JsonObject ads = st.seed.getAsJsonObject("ads");
        JsonObject o = J.o("allow_disable", J.b(ads, "allow_disable"), "max_advertising", J.l(ads, "max_advertising"),
                "middle_roll_period", J.l(ads, "middle_roll_period"), "log_vast", false);
        for (String place : new String[]{"pre_roll", "middle_roll", "post_roll", "post_pause_roll"}) {
            JsonArray a = new JsonArray();
            for (JsonElement e : J.a(ads, "banners"))
                if (place.equals(J.s(e.getAsJsonObject(), "place")))
                    a.add(J.o("url", base + "/vast/" + J.s(e.getAsJsonObject(), "id") + "?place=" + place + "&" + kind + "=" + id));
            o.add(place, a);
        }
        return o;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static final String[] LEGACY_IMPRESSION = {"ad", "as", "a", "gi", "e", "did", "n", "o", "p", "pt", "prv", "sid", "c", "u", "us", "vd", "ver"};

    private JsonObject record(String call, Req r) {
        JsonObject params = new JsonObject();
        TreeMap<String, String> sorted = new TreeMap<>(r.q);
        String sig = sorted.remove("sig");
        StringBuilder signed = new StringBuilder(J.s(st.seed.getAsJsonObject("metrics"), "key"));
        for (Map.Entry<String, String> e : sorted.entrySet()) { params.addProperty(e.getKey(), e.getValue()); signed.append(e.getValue()); }
        // The older request format (the client's own "impression" URLs) signs its values in an order of its own.
        StringBuilder legacy = new StringBuilder(J.s(st.seed.getAsJsonObject("metrics"), "key"));
        for (String k : LEGACY_IMPRESSION) legacy.append(sorted.getOrDefault(k, ""));
        boolean valid = sig != null && (sig.equals(md5(signed.toString())) || call.equals("impression") && !sorted.containsKey("ab") && sig.equals(md5(legacy.toString())));
        JsonObject m = J.o("call", call, "params", params, "sig", sig, "sig_valid", valid,
                "user_agent", r.header("User-Agent"), "at", Store.now());
        metrics.add(m);
        StringBuilder line = new StringBuilder("[metrics] " + call + (sig != null && m.get("sig_valid").getAsBoolean() ? "" : " (sig not valid)"));
        for (Map.Entry<String, String> e : sorted.entrySet())   // the call's own values; the common ones (ids, versions) only in /debug/state
            if (!java.util.Set.of("ab", "as", "a", "did", "sid", "vd", "ver", "prv", "gi", "c").contains(e.getKey())) line.append(' ').append(e.getKey()).append('=').append(e.getValue());
        System.out.println(line);
        return J.o("result", "ok", "received", metrics.size());
    }

    /** The seed's banner of this id, or null. */
    private JsonObject banner(String bannerId) {
        JsonObject banner = null;
        for (JsonElement e : J.a(st.seed.getAsJsonObject("ads"), "banners"))
            if (bannerId.equals(J.s(e.getAsJsonObject(), "id"))) banner = e.getAsJsonObject();
        return banner;
    }

    private String vast(String base, String bannerId, Req r) {
        JsonObject banner = banner(bannerId);
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"3.0\">\n";
        if (banner == null) return head + "<Error><![CDATA[" + base + "/vast/track/none/error?t=1&code=[ERRORCODE]]]></Error>\n</VAST>\n";
        String adId = bannerId + "-" + st.next();
        String broken = J.s(banner, "broken");   // "xml": an answer that is no VAST; "media": a media file that does not play ("redirect": the vast/* route)
        if ("xml".equals(broken)) return head + "<Ad id=\"" + adId + "\"><InLine><AdSystem>broken</Ad>\n";
        String skip = J.s(banner, "skip_offset");
        String t = base + "/vast/track/" + adId + "/";
        StringBuilder tr = new StringBuilder();
        for (String ev : new String[]{"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume", "skip", "close", "mute", "unmute"})
            tr.append("<Tracking event=\"").append(ev).append("\"><![CDATA[").append(t).append(ev).append("?t=1]]></Tracking>\n");
        long d = J.l(banner, "duration");
        return head + "<Ad id=\"" + adId + "\" sequence=\"1\">\n<InLine>\n<AdSystem version=\"1\">Stand-in ad service</AdSystem>\n"
                + "<AdTitle>" + J.s(banner, "title") + "</AdTitle>\n"
                + "<Impression id=\"stub\"><![CDATA[" + t + "impression?t=1]]></Impression>\n"
                + "<Error><![CDATA[" + t + "error?t=1&code=[ERRORCODE]]]></Error>\n"
                + "<Creatives>\n<Creative id=\"" + adId + "-c\" sequence=\"1\">\n<Linear skipoffset=\"" + (skip == null ? "00:00:03" : skip) + "\">\n"
                + String.format("<Duration>00:00:%02d</Duration>\n", d)
                + "<TrackingEvents>\n" + tr + "</TrackingEvents>\n"
                + "<VideoClicks>\n<ClickThrough><![CDATA[" + base + "/pay/ad-" + adId + "]]></ClickThrough>\n"
                + "<ClickTracking><![CDATA[" + t + "click?t=1]]></ClickTracking>\n</VideoClicks>\n"
                + "<MediaFiles>\n<MediaFile id=\"clip\" delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"180\" bitrate=\"300\" scalable=\"true\" maintainAspectRatio=\"true\">"
                + "<![CDATA[" + base + ("media".equals(broken) ? "/media-none/" : "/media/clip.mp4?ad=") + adId + "]]></MediaFile>\n</MediaFiles>\n"
                + "</Linear>\n</Creative>\n</Creatives>\n</InLine>\n</Ad>\n</VAST>\n";
    }

    byte[] clip() {
        if (clip == null) try (InputStream in = AdsMetrics.class.getResourceAsStream("/ag/stub/clip.mp4")) {
            if (in == null) throw new IllegalStateException("/ag/stub/clip.mp4 not on the classpath");
            clip = in.readAllBytes();
        } catch (IOException e) { throw new UncheckedIOException(e); }
        return clip;
    }

    /** The clip, honouring a single "Range: bytes=a-b" request as players send it. */
    Raw media(Req r) {
        byte[] all = clip();
        String range = r.header("Range");
        Raw out;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] p = range.substring(6).split("-", -1);
            long from, to;
            if (p[0].isEmpty()) { from = Math.max(0, all.length - Long.parseLong(p[1])); to = all.length - 1; }
            else { from = Long.parseLong(p[0]); to = p.length > 1 && !p[1].isEmpty() ? Math.min(Long.parseLong(p[1]), all.length - 1) : all.length - 1; }
            if (from >= all.length || from > to) {
                out = new Raw(416, "video/mp4", new byte[0]);
                out.headers.put("Content-Range", "bytes */" + all.length);
                return out;
            }
            byte[] part = java.util.Arrays.copyOfRange(all, (int) from, (int) to + 1);
            out = new Raw(206, "video/mp4", part);
            out.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
        } else out = new Raw(200, "video/mp4", all);
        out.headers.put("Accept-Ranges", "bytes");
        return out;
    }

    /** A generated placeholder PNG (a colour from the name, with a band), standing in for posters and logos. */
    static Raw image(String name) {
        BufferedImage img = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int h = name.hashCode();
        g.setColor(new Color(0x40 + (h & 0x7f), 0x40 + ((h >> 8) & 0x7f), 0x40 + ((h >> 16) & 0x7f)));
        g.fillRect(0, 0, 320, 180);
        g.setColor(new Color(255, 255, 255, 90));
        g.fillRect(0, 120, 320, 30);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", bo); } catch (IOException e) { throw new UncheckedIOException(e); }
        Raw raw = new Raw(200, "image/png", bo.toByteArray());
        raw.headers.put("Cache-Control", "max-age=3600");
        return raw;
    }

    void register(BackendServer srv) {
        for (String call : new String[]{"event", "impression", "playback"}) {
            srv.on("GET", "metrics/" + call, (r, v) -> record(call, r));
            srv.on("POST", "metrics/" + call, (r, v) -> record(call, r));
        }
        srv.on("GET", "metrics/playback/error", (r, v) -> record("playback/error", r));
        srv.on("POST", "metrics/playback/error", (r, v) -> record("playback/error", r));
        srv.on("GET", "metrics/config", (r, v) -> st.seed.getAsJsonObject("metrics").getAsJsonObject("config").deepCopy());

        srv.on("GET", "v2/advertisement/instructions", (r, v) -> J.o("instructions", new JsonArray()));   // no outside pixels
        srv.on("POST", "v2/users/self/advertisement_ids", (r, v) -> {
            st.auth(r);
            hits.add(J.o("ad_id", r.p("id"), "event", "advertisement_id", "query", J.o("type", r.p("type")), "at", Store.now()));
            return J.o("result", "ok");
        });
        srv.on("PATCH", "debug/ads", (r, v) -> {       // a test changes the ad settings or banners (seed "ads")
            for (Map.Entry<String, JsonElement> e : r.obj().entrySet()) st.seed.getAsJsonObject("ads").add(e.getKey(), e.getValue());
            return st.seed.getAsJsonObject("ads").deepCopy();
        });
        srv.on("GET", "vast/adfox/getid", (r, v) -> J.o("lpd_id", "stub-lpd-" + st.next()));   // the ad network's id (AdFoxUnique)
        srv.on("GET", "vast/adfox/mapuid/*", (r, v) -> {
            hits.add(J.o("ad_id", v[0], "event", "mapuid", "query", new JsonObject(), "at", Store.now()));
            System.out.println("[ad] mapuid id=" + v[0]);
            return new Raw(200, "image/gif", new byte[0]);
        });
        srv.on("GET", "vast/*", (r, v) -> {
            JsonObject banner = banner(v[0]);
            if (banner != null && "redirect".equals(J.s(banner, "broken"))) {   // sent back and forth between two addresses
                hits.add(J.o("ad_id", v[0], "event", "redirect", "query", new JsonObject(), "at", Store.now()));
                Raw moved = new Raw(302, "text/plain", "");
                moved.headers.put("Location", r.base + "/vast/" + v[0] + "?place=" + r.q.get("place") + ("a".equals(r.q.get("hop")) ? "&hop=b" : "&hop=a"));
                return moved;
            }
            return new Raw(200, "application/xml; charset=utf-8", vast(r.base, v[0], r));
        });
        srv.on("GET", "vast/track/*/*", (r, v) -> {
            JsonObject q = new JsonObject();
            r.q.forEach(q::addProperty);
            hits.add(J.o("ad_id", v[0], "event", v[1], "query", q, "at", Store.now()));
            System.out.println("[ad] " + v[1] + " ad=" + v[0] + (r.q.containsKey("code") ? " code=" + r.q.get("code") : ""));
            Raw gif = new Raw(200, "image/gif", java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw=="));
            return gif;
        });
        srv.on("GET", "media/clip.mp4", (r, v) -> media(r));
        srv.on("HEAD", "media/clip.mp4", (r, v) -> media(r));
        srv.on("GET", "media/img/*", (r, v) -> image(v[0]));
        srv.on("GET", "media/*", (r, v) -> image(v[0]));       // channel logos by id from the app's media domain ({id}.jpeg)
    }
}
