package ag.a24h.common;

import ag.a24h.api.models.system.Destination;
import ag.common.models.JObject;

import android.app.Activity;

/**
 * The activity side of the event bus (EventsActivity): it keeps the registered frames and
 * broadcasts every event to them through callMain.
 */
public interface EventsHandler {
    boolean launch(Runnable runnable);

    void addFrame(String frame, Common events);

    void deleteFrame(String frame);

    void freeMemory();

    void callMain(String event, long value, JObject object);

    void setDestination(Destination destination);

    boolean getMessageAllowShow();

    Activity getActivity();

    boolean isPlayActivity();

    void restore();
}
