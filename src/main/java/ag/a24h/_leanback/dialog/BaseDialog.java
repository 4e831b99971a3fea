/*
 * Static factories build a ConfirmDialog or ConfirmMoreDialog over WinTools' current activity. The
 * callback interfaces tell the caller which button ended the dialog. The factories return the
 * dialog without showing it, so callers chain setters and then call show.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.WinTools;

/**
 * Base of the app's message dialogs, and their factory: alert (one button), confirm (ok/cancel,
 * or ok/more/cancel) and their error variants, over the current activity.
 */
public class BaseDialog extends EventDialog {

    public interface ConfirmAction {
        void onAccept();

        void onCancel();
    }

    public interface ConfirmMoreAction extends ConfirmAction {
        void onMore();
    }

    public BaseDialog(EventsHandler activity) {
        super(activity);
    }

    public BaseDialog(EventsHandler activity, int themeResId) {
        super(activity, themeResId);
    }

    public static ConfirmDialog alert(String title, String message, String button, ConfirmAction action) {
        // A null cancel text is how alert gets a single button: ConfirmDialog hides the cancel
        // button when its text is null or empty.
        return new ConfirmDialog(WinTools.getActivity(), title, message, button, null, action);
    }

    public static ConfirmDialog alertError(String title, String message, String button, ConfirmAction action) {
        // The error variants only add the error marker. setShowError returns the same dialog, so
        // the chain keeps its ConfirmDialog type.
        return alert(title, message, button, action).setShowError(true);
    }

    public static ConfirmDialog confirm(String title, String message, String ok, String cancel, ConfirmAction action) {
        return new ConfirmDialog(WinTools.getActivity(), title, message, ok, cancel, action);
    }

    public static ConfirmDialog confirm(int title, int message, int ok, int cancel, ConfirmAction action) {
        // The resource ids are resolved to strings through WinTools at once, before the dialog
        // exists.
        return confirm(WinTools.getString(title), WinTools.getString(message), WinTools.getString(ok), WinTools.getString(cancel), action);
    }

    public static ConfirmDialog confirmError(String title, String message, String ok, String cancel, ConfirmAction action) {
        return confirm(title, message, ok, cancel, action).setShowError(true);
    }

    public static ConfirmMoreDialog confirm(String title, String message, String ok, String more, String cancel,
                                            ConfirmMoreAction action) {
        return new ConfirmMoreDialog(WinTools.getActivity(), title, message, ok, more, cancel, action);
    }
}
