package ag.service.stat;

import ag.a24h.api.models.system.PushNotification;
import ag.counters.Metrics;

/**
 * Metrics events of push notifications (shown, opened, run ...) with the destination as target.
 */
public class PushNotificationStats {
    public static void action(PushNotification notification, String action) {
        if (notification == null) return;
        String type = notification.destination == null || notification.destination.type == null ? "" : notification.destination.type;
        Metrics.event(action, notification.getId(), type);
    }
}
