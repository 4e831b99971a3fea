package ag.counters;

import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.counters.metrics.MetricsClient;
import ag.counters.metrics.MetricsPlayback;
import ag.counters.metrics.MetricsTransport;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * The app's metrics façade: keeps the page stack (current page and value in MetricsClient) and hands each
 * event, page view, ad impression and playback report on to MetricsClient / MetricsTransport.
 */
public class Metrics {
    private static final String TAG = Metrics.class.getSimpleName();
    public static boolean appIsStarted = false;

    private static MetricsClient client;
    private static final ArrayList<Page> stack = new ArrayList<>();
    private static final Set<String> unique = new HashSet<>();

    private static class Page {
        final String name;
        final long value;
        Page(String name, long value) { this.name = name; this.value = value; }
    }

    private static MetricsClient client() {
        if (client == null) client = new MetricsClient();
        else client.initData();
        return client;
    }

    private static void send(TreeMap<String, String> params) {
        try {
            client().call_event(params);
        } catch (RuntimeException e) {
            Log.i(TAG, "event", e);
        }
    }

    private static TreeMap<String, String> params(String page, String event, long value) {
        TreeMap<String, String> p = new TreeMap<>();
        p.put("p", page);
        p.put("t", event);
        p.put("v", String.valueOf(value));
        p.put("pp", MetricsClient.getLastPage());
        return p;
    }

    /** New session: page stack and counters start again. */
    public static void initState() {
        stack.clear();
        unique.clear();
        MetricsClient.setPage("start", 0);
        client().initClientStatProp();
    }

    /** The first answer of the backend reached: the app start is counted once per session. */
    public static void firstStart() {
        if (appIsStarted) return;
        appIsStarted = true;
        send(params(getCurrentPage(), "start", 0));
    }

    public static String getCurrentPage() {
        return MetricsClient.getCurrentPage();
    }

    public static boolean isCurrent(String page, long value) {
        return MetricsClient.isCurrent(page) && MetricsClient.getCurrentPageValue() == value;
    }

    public static void pageIndex(String page) {
        page(page, 0);
    }

    /** Opens a page: it goes on the stack and a page view is sent. */
    public static void page(String page, long value) {
        stack.add(new Page(page, value));
        if (stack.size() > 64) stack.remove(0);
        show(page, value);
    }

    private static void show(String page, long value) {
        MetricsClient.setPage(page, value);
        MetricsTransport.intCounter();
        unique.clear();
        send(params(page, "show", value));
    }

    /** Returns to the page (taking the stack back to it); a page not on the stack is opened. */
    public static void back(String page) {
        back(page, -1);
    }

    public static void back(String page, long value) {
        if (page == null) return;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Page p = stack.get(i);
            if (p.name.equals(page) && (value < 0 || p.value == value)) {
                while (stack.size() > i + 1) stack.remove(stack.size() - 1);
                show(p.name, p.value);
                return;
            }
        }
        page(page, Math.max(value, 0));
    }

    /** Returns to the page before the current one. */
    public static void backPage() {
        if (stack.size() > 1) {
            stack.remove(stack.size() - 1);
            Page p = stack.get(stack.size() - 1);
            show(p.name, p.value);
        }
    }

    /** Returns to the page before the current one with the given value. */
    public static void backPage(long value) {
        if (stack.size() > 1) {
            stack.remove(stack.size() - 1);
            Page p = stack.remove(stack.size() - 1);
            page(p.name, value);
        }
    }

    /** Returns to the page before the current one (MetricsClient's last page). */
    public static void backLast() {
        back(MetricsClient.getLastPage(), MetricsClient.getLastPageValue());
    }

    public static void event(String event) {
        event(event, 0L);
    }

    public static void event(String event, long value) {
        send(params(getCurrentPage(), event, value));
    }

    public static void event(String event, long value, String source) {
        event(event, value, source, "");
    }

    public static void event(String event, long value, String source, String target) {
        TreeMap<String, String> p = params(getCurrentPage(), event, value);
        if (source != null && !source.isEmpty()) p.put("s", source);
        if (target != null && !target.isEmpty()) p.put("tg", target);
        send(p);
    }

    public static void eventTarget(String event, long value, String target) {
        event(event, value, "", target);
    }

    /** Sent once per page view. */
    public static void eventUnique(String event) {
        if (unique.add(event)) event(event);
    }

    /** An event that belongs to no page. */
    public static void eventGlobal(String event) {
        send(params("global", event, 0));
    }

    public static void advertisement(String value, String event, String place, int number, long order) {
        try {
            MetricsClient.AdvertisementCounterAdd();
            client().call_advertisement(value, event, place, number, order);
        } catch (RuntimeException e) {
            Log.i(TAG, "advertisement", e);
        }
    }

    /**
     * Playback start (start 0 = auto, 1 = by the user): statId names the stream, time is the position in
     * seconds (live: now). The report is kept by MetricsPlayback for the watch-time milestones.
     */
    public static void playbackStart(String statId, long channelId, Content content, ScheduleContent scheduleContent, int start, long time, int type) {
        TreeMap<String, String> p = new TreeMap<>();
        p.put("cn", String.valueOf(channelId));
        if (scheduleContent != null) p.put("cp", String.valueOf(scheduleContent.getId()));
        if (content != null) p.put("ct", String.valueOf(content.getId()));
        p.put("st", String.valueOf(start));
        p.put("ps", String.valueOf(time * 1000));
        if (type != 0) p.put("o", String.valueOf(type));
        MetricsTransport.intCounterPlayback();
        try {
            client().call_playback(p, statId, time * 1000);
        } catch (RuntimeException e) {
            Log.i(TAG, "playback", e);
        }
    }

    /** A watch-time milestone of the current playback (type 2..7, dif in ms). */
    public static void playbackStart(MetricsPlayback playback, int type, long dif) {
        if (playback == null || playback.getParams() == null) return;
        TreeMap<String, String> p = new TreeMap<>(playback.getParams());
        p.put("st", String.valueOf(type));
        try {
            client().call_playback(p, playback.getStreamStat(), playback.getStartPosition());
        } catch (RuntimeException e) {
            Log.i(TAG, "playback", e);
        }
    }

    public static void playbackError(int code, String name, long streamType, String url, long position, String message,
                                     long libraryId, long channelId) {
        TreeMap<String, String> p = new TreeMap<>();
        p.put("hs", String.valueOf(code));
        p.put("e", name == null ? "" : name);
        p.put("sm", String.valueOf(streamType));
        p.put("url", url == null ? "" : url);
        p.put("ps", String.valueOf(position));
        p.put("m", message == null ? "" : message);
        p.put("lb", String.valueOf(libraryId));
        p.put("cn", String.valueOf(channelId));
        try {
            client().call_playback_error(p);
        } catch (RuntimeException e) {
            Log.i(TAG, "playback error", e);
        }
    }
}
