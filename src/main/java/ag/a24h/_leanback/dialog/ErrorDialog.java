package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.common.tools.WinTools;

/**
 * The lost-connection dialog (network_connection_error). "Repeat" closes it without cancel, so
 * the activity checks the network again; "exit" leaves the app; Back or
 * network_connection_ok cancel it.
 */
public class ErrorDialog extends ConfirmDialog {
    public ErrorDialog(EventsHandler activity) {
        super(activity, WinTools.getString(R.string.error_connection_title),
                WinTools.getString(R.string.error_connection_message),
                WinTools.getString(R.string.error_connection_repeat),
                WinTools.getString(R.string.error_connection_exit), null);
        setShowError(true);
    }

    @Override
    protected void onCancelButton() {
        super.onCancelButton();
        WinTools.exitApp();
    }
}
