/*
 * A Dialog that also implements Common so the activity's broadcast can reach it. onStart registers
 * it with the EventsHandler under a key tied to this instance, and onStop removes that
 * registration. call ignores events while the dialog is not showing and passes the rest through
 * EventsFrame.deliver to onEvent. cancel() sets the flag that isCancel reports, and each start
 * clears it, so a dialog that is shown again begins uncancelled. action sends events back out
 * through GlobalVar.
 */
package ag.a24h.dialog;

import ag.a24h.common.Common;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * A dialog on the app's event bus: while shown it is registered in its activity's frames and
 * gets every broadcast event in onEvent (object as the serializable extra "obj").
 */
public class EventDialog extends Dialog implements Common {
    protected static final String TAG = EventDialog.class.getSimpleName();
    protected final EventsHandler activity;
    /**
     * Combines the class name with the identity hash, so the registration belongs to this instance
     * rather than to the class.
     */
    protected final String key = getClass().getSimpleName() + ":" + System.identityHashCode(this);
    public boolean isSystem = false;
    private boolean cancelled = false;

    public EventDialog(EventsHandler activity) {
        this(activity, 0);
    }

    public EventDialog(EventsHandler activity, int themeResId) {
        // The handler's activity is the Dialog's context, so the handler must already have one.
        super(activity.getActivity(), themeResId);
        this.activity = activity;
    }

    public EventsHandler getActivity() {
        return activity;
    }

    /** Called by subclasses once their content is set: binds their views. */
    protected void init() {
    }

    /** Full-screen transparent window without title, as the app's dialogs are drawn. */
    protected void initWindow() {
        Window window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        cancelled = false;
        // Registers after super.onStart; from this point call receives the activity's broadcasts.
        activity.addFrame(key, this);
    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop, so no broadcast is delivered while the dialog is
        // stopping.
        activity.deleteFrame(key);
        super.onStop();
    }

    @Override
    public void cancel() {
        // The flag is set before super.cancel, so cancel and dismiss listeners already see
        // isCancel as true.
        cancelled = true;
        super.cancel();
    }

    public boolean isCancel() {
        return cancelled;
    }

    protected void action(String event, long value) {
        GlobalVar.GlobalVars().action(event, value);
    }

    protected void action(String event, long value, JObject object) {
        GlobalVar.GlobalVars().action(event, value, object);
    }

    @Override
    public void call(String event, long value, JObject object) {
        // Guards against events that arrive while the dialog is registered but not showing.
        if (!isShowing()) return;
        EventsFrame.deliver(TAG, key, event, value, object, this::onEvent);
    }

    protected void onEvent(String event, long value, Intent intent) {
    }

    @Override
    public boolean focus() {
        View focus = getCurrentFocus();
        // Existing focus inside the dialog is kept. Only when nothing has focus does it ask the
        // main view, which by default is the decor view.
        if (focus != null) return true;
        View main = getMainView();
        return main != null && main.requestFocus();
    }

    @Override
    public View getMainView() {
        return getWindow() == null ? null : getWindow().getDecorView();
    }
}
