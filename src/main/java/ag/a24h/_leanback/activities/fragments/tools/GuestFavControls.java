package ag.a24h._leanback.activities.fragments.tools;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Users;
import ag.common.data.DataObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

/**
 * Gate in front of favourites: a signed-in user goes on (allowed); a guest is told that favourites need an
 * account and the action is dropped (cancelled).
 */
public class GuestFavControls {
    public static void start(DataObject target, String type, long id, Runnable allowed, Runnable cancelled) {
        if (!Users.isGuest()) {
            if (allowed != null) allowed.run();
            return;
        }
        Metrics.event("guest_favorite_" + type, id);
        BaseDialog.alert(WinTools.getString(R.string.guest_fav_title), WinTools.getString(R.string.guest_fav_message),
                WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        if (cancelled != null) cancelled.run();
                    }

                    @Override
                    public void onCancel() {
                        if (cancelled != null) cancelled.run();
                    }
                }).show();
    }
}
