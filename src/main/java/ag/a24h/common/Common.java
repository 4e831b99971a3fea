package ag.a24h.common;

import ag.common.models.JObject;

import android.view.KeyEvent;
import android.view.View;

/**
 * A receiver on the app's event bus: activities, fragments, dialogs and views that take events
 * (call), keys and focus, and name the view they own.
 */
public interface Common {
    boolean focus();

    boolean dispatchKeyEvent(KeyEvent event);

    void call(String event, long value, JObject object);

    View getMainView();
}
