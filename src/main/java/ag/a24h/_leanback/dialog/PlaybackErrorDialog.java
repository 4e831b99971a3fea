package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.DialogTools;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * A playback failure shown to the user: the error text of the player; "repeat" restarts the playback,
 * "close" (or Back) stops it. Registered as the current alert so a network error can replace it.
 */
public class PlaybackErrorDialog extends ConfirmDialog {
    public PlaybackErrorDialog(EventsHandler activity, Name name) {
        super(activity, WinTools.getString(R.string.error_playback_title),
                name == null || name.name == null ? "" : name.name,
                WinTools.getString(R.string.error_connection_repeat),
                WinTools.getString(R.string.button_close), new ConfirmAction() {
                    @Override
                    public void onAccept() {
                        GlobalVar.GlobalVars().action("restart_playback", 0);
                    }

                    @Override
                    public void onCancel() {
                        GlobalVar.GlobalVars().action("stop_play", 0);
                    }
                });
        setShowError(true);
    }

    @Override
    public void show() {
        DialogTools.setAlertDialog(this);
        super.show();
    }

    @Override
    public void dismiss() {
        if (DialogTools.getAlertDialog() == this) DialogTools.setAlertDialog(null);
        super.dismiss();
    }
}
