package ag.advertising.common;

import ag.a24h.common.Common;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A non-view listener of the event bus: it registers itself as a frame of the activity (and of
 * any other handler added with addCalls) and gets every broadcast in onEvent, the payload under
 * the "obj" extra.
 */
public class Events implements Common {
    private static final AtomicLong counter = new AtomicLong();

    public final String key;
    protected EventsHandler eventsActivity;
    private final ArrayList<EventsHandler> handlers = new ArrayList<>();

    public Events(EventsHandler eventsHandler) {
        key = getClass().getSimpleName() + "_" + counter.incrementAndGet();
        onCreate(eventsHandler);
    }

    /** Binds to a (new) activity, leaving the previous one. */
    public void onCreate(EventsHandler eventsHandler) {
        if (eventsActivity != null && eventsActivity != eventsHandler) {
            eventsActivity.deleteFrame(key);
            handlers.remove(eventsActivity);
        }
        eventsActivity = eventsHandler;
        addCalls(eventsHandler);
    }

    /** Also listens to the events of another handler. */
    public void addCalls(EventsHandler eventsHandler) {
        if (eventsHandler == null) return;
        eventsHandler.addFrame(key, this);
        if (!handlers.contains(eventsHandler)) handlers.add(eventsHandler);
    }

    public void destroy() {
        for (EventsHandler one : handlers) one.deleteFrame(key);
        handlers.clear();
    }

    protected void onEvent(String name, long value, Intent intent) {
    }

    public void call(String name, long value, JObject object) {
        Intent intent = new Intent();
        if (object != null) intent.putExtra("obj", object);
        onEvent(name, value, intent);
    }

    public void action(String name, long value) {
        GlobalVar.GlobalVars().action(name, value);
    }

    public void action(String name, long value, JObject object) {
        GlobalVar.GlobalVars().action(name, value, object);
    }

    public boolean focus() {
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public View getMainView() {
        return null;
    }
}
