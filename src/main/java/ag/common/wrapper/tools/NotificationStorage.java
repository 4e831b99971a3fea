package ag.common.wrapper.tools;

import ag.a24h.api.models.system.PushNotification;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of push notifications waiting to be shown, oldest first.
 */
public class NotificationStorage {
    private final List<PushNotification> items = new ArrayList<>();

    /** A push handed over again while queued (a push's intent carries it twice) is queued once. */
    public synchronized void add(PushNotification notification) {
        if (notification == null) return;
        Gson gson = new Gson();
        String json = gson.toJson(notification);
        for (PushNotification item : items)
            if (json.equals(gson.toJson(item))) return;
        items.add(notification);
    }

    public synchronized PushNotification get() {
        return items.isEmpty() ? null : items.get(0);
    }

    public synchronized void remove(PushNotification notification) {
        items.remove(notification);
    }

    public synchronized int size() {
        return items.size();
    }
}
