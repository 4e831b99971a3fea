package ag.advertising.show;

import ag.a24h.common.EventsHandler;

/**
 * Makes the screen an ad session plays in.
 */
public class ShowFabric {
    public static ShowImplementation getInstance(EventsHandler handler) {
        return new AdShowDialog(handler);
    }
}
