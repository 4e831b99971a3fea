package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.common.tools.WinTools;

/** Back on a card opened by a deep link: asks whether to leave the app; "no" (or Back) cancels and stays. */
public class DeeplinkExitDialog extends ConfirmDialog {
    public DeeplinkExitDialog(EventsHandler activity) {
        super(activity, WinTools.getString(R.string.deeplink_exit_title), null,
                WinTools.getString(R.string.bt_exit), WinTools.getString(R.string.dialog_no), null);
    }

    @Override
    protected void accept() {
        super.accept();
        WinTools.exitApp();
    }

    @Override
    protected void onCancelButton() {
        cancel();
    }
}
