package ag.a24h.common;

import ag.common.models.JObject;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * A fragment on the event bus: while attached it is registered in its activity's frames, and
 * every broadcast event reaches onEvent with the object as the serializable extra "obj".
 */
public class EventsFrame extends Fragment implements Common {
    protected static final String TAG = EventsFrame.class.getSimpleName();
    protected final String key = getClass().getSimpleName() + ":" + System.identityHashCode(this);
    protected EventsHandler eventsHandler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EventsHandler) {
            eventsHandler = (EventsHandler) context;
            eventsHandler.addFrame(key, this);
        }
    }

    @Override
    public void onDetach() {
        if (eventsHandler != null)
            eventsHandler.deleteFrame(key);
        super.onDetach();
    }

    @Override
    public void call(String event, long value, JObject object) {
        if (!isAdded()) return;
        deliver(TAG, key, event, value, object, this::onEvent);
    }

    /** Where deliver hands a bus event. */
    public interface Receiver {
        void onEvent(String event, long value, Intent intent);
    }

    /** Hands a bus event on with the object as the extra "obj"; a failure there is only logged. */
    public static void deliver(String tag, String key, String event, long value, JObject object, Receiver receiver) {
        Intent intent = new Intent();
        if (object != null)
            intent.putExtra("obj", object);
        try {
            receiver.onEvent(event, value, intent);
        } catch (RuntimeException e) {
            Log.i(tag, key + " onEvent " + event, e);
        }
    }

    protected void onEvent(String event, long value, Intent intent) {
    }

    @Override
    public boolean focus() {
        View view = getMainView();
        return view != null && (view.hasFocus() || view.requestFocus());
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public View getMainView() {
        return getView();
    }
}
