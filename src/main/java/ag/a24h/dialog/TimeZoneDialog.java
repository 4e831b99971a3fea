/*
 * Asks whether to set the account's time zone to the device's default, naming that zone id in the
 * message. Accepting sends TimeZone.getDefault() to Users.user.timeZone. A failure is passed to
 * GlobalVar's error with a second argument of 2; a success or a refusal does nothing more.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.EventsHandler;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import java.util.TimeZone;

/** The account's time zone differs from the device's: offers to take the device's one (PATCH users/self). */
public class TimeZoneDialog extends ConfirmDialog {
    public TimeZoneDialog(EventsHandler activity) {
        // The zone id is read when the dialog is built, so the message names the default zone at
        // that moment.
        super(activity, WinTools.getString(R.string.timezone_title),
                WinTools.getContext().getString(R.string.timezone_message, TimeZone.getDefault().getID()),
                WinTools.getString(R.string.dialog_ok), WinTools.getString(R.string.NO_NOW), new ConfirmAction() {
                    @Override
                    public void onAccept() {
                        // With no user, accepting sends no request.
                        if (Users.user != null)
                            Users.user.timeZone(TimeZone.getDefault(), new Users.UserLoad() {
                                @Override
                                public void onLoad(Users user) {
                                }

                                @Override
                                public void onError(int code, Message message) {
                                    GlobalVar.GlobalVars().error(message, 2);
                                }
                            });
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }
}
