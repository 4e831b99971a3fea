package ag.a24h.api.v3.tools;

import java.util.HashMap;
import java.util.Map;

import ag.a24h.api.Message;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

/**
 * Session cache of content data: loaded episode lists (per content and library) and the playback
 * positions reached in this session (which take priority over the server's history when resuming);
 * positions are also saved on the server.
 */
public class ContentManger {
    private static final Map<String, Content[]> episodes = new HashMap<>();
    private static final Map<Long, History> histories = new HashMap<>();
    private static final Map<Long, Long> sent = new HashMap<>();

    /** Forgets everything (profile switch / renew). */
    public static synchronized void init() {
        episodes.clear();
        histories.clear();
        sent.clear();
    }

    public static synchronized Content[] getEpisodes(long contentId, long libraryId) {
        return episodes.get(contentId + ":" + libraryId);
    }

    public static synchronized void putEpisodes(long contentId, Content[] list, long libraryId) {
        episodes.put(contentId + ":" + libraryId, list);
    }

    public static synchronized History getHistory(long contentId) {
        return histories.get(contentId);
    }

    /** Position of the current content (Content.getCurrent()), in seconds. */
    public static void savePlayBack(long seconds, long duration) {
        Content content = Content.getCurrent();
        if (content != null) savePlayBack(content.getId(), seconds, duration);
    }

    public static synchronized void savePlayBack(long contentId, long seconds, long duration) {
        if (contentId == 0) return;
        History history = histories.get(contentId);
        if (history == null) {
            history = new History();
            history.setId(Long.toUnsignedString(contentId));
            histories.put(contentId, history);
        }
        history.seconds = seconds;
        history.duration = duration;
        // The server keeps the position too (POST users/self/history), at most once per 30 s of playback,
        // and at once when the player stops (its stream's last update was a stop).
        Long last = sent.get(contentId);
        if (last != null && Math.abs(seconds - last) < 30 && !(Stream.current != null && Stream.current.isStopped())) return;
        sent.put(contentId, seconds);
        Map<String, String> params = new HashMap<>();
        params.put("content_id", Long.toUnsignedString(contentId));
        params.put("seconds", String.valueOf(seconds));
        params.put("duration", String.valueOf(duration));
        DataSource.post(new String[]{"users", "self", "history"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
            }

            @Override
            public void onError(int code, Message message) {
            }
        }, params);
    }
}
