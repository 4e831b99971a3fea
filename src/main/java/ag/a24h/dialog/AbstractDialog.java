package ag.a24h.dialog;

import ag.a24h.common.EventsActivity;

/**
 * A bus dialog opened over an EventsActivity; setupDialog() gives it the app's full-screen window.
 */
public class AbstractDialog extends EventDialog {
    public AbstractDialog(EventsActivity activity) {
        super(activity);
    }

    protected void setupDialog() {
        initWindow();
    }
}
