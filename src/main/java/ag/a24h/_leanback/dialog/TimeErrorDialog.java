package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.common.tools.WinTools;

/** Tells that the device clock is off by 5 minutes or more against the server; closing it goes on. */
public class TimeErrorDialog extends ConfirmDialog {
    public TimeErrorDialog(EventsHandler activity) {
        super(activity, WinTools.getString(R.string.time_error_title), WinTools.getString(R.string.time_error_message),
                WinTools.getString(R.string.dialog_ok), null, null);
        setShowError(true);
    }
}
