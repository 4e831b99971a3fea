/*
 * Keeps the host activity through a weak reference and the last shown alert dialog in a static
 * field. alert and confirm build dialogs through BaseDialog and wrap the caller's listener in a
 * ConfirmAction. show publishes the dialog here, and also on the activity's alertDialog field when
 * the activity is an EventsActivity. With confirm the listener gets which 0 on accept and 1 on
 * cancel. With alert it gets only the accept, with a null dialog.
 */
package ag.a24h.dialog;

import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.common.EventsActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import java.lang.ref.WeakReference;

/**
 * The activity that hosts alert dialogs and the alert dialog now shown over it; plain alert and
 * confirm prompts with DialogInterface callbacks (which: 0 = ok, 1 = no).
 */
public class DialogTools {
    /**
     * Holds an empty reference at first, so getActivity returns null until setActivity is called.
     */
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static Dialog alertDialog;

    public static void setActivity(Activity a) {
        activity = new WeakReference<>(a);
    }

    public static Activity getActivity() {
        return activity.get();
    }

    public static Dialog getAlertDialog() {
        return alertDialog;
    }

    public static void setAlertDialog(Dialog dialog) {
        alertDialog = dialog;
    }

    public static ConfirmDialog alert(String title, String message, DialogInterface.OnClickListener listener) {
        return show(BaseDialog.alert(title, message, null, action(listener, null)));
    }

    /** focus: 1 puts the focus on ok, any other value on the no button. */
    public static ConfirmDialog confirm(String title, String message, String no, String ok, int focus,
                                       DialogInterface.OnClickListener listener) {
        // The one-element array lets the ConfirmAction, which is built before the dialog exists,
        // reach the dialog once it is assigned.
        ConfirmDialog[] d = new ConfirmDialog[1];
        // BaseDialog takes ok before no, the reverse of this method's parameter order.
        d[0] = BaseDialog.confirm(title, message, ok, no, action(listener, d));
        // For example, focus 1 gives setFocusCancel(false), which focuses ok; 0 or 2 focuses the
        // no button.
        d[0].setFocusCancel(focus != 1);
        return show(d[0]);
    }

    private static BaseDialog.ConfirmAction action(DialogInterface.OnClickListener listener, ConfirmDialog[] d) {
        return new BaseDialog.ConfirmAction() {
            @Override
            public void onAccept() {
                if (listener != null) listener.onClick(d == null ? null : d[0], 0);
            }

            @Override
            public void onCancel() {
                // Reports which 1 only for confirm dialogs whose isCancel is false at this point;
                // alert dialogs never report a cancel.
                if (listener != null && d != null && !d[0].isCancel()) listener.onClick(d[0], 1);
            }
        };
    }

    private static ConfirmDialog show(ConfirmDialog dialog) {
        // Replaces any earlier alert reference without closing that dialog.
        alertDialog = dialog;
        if (activity.get() instanceof EventsActivity)
            ((EventsActivity) activity.get()).alertDialog = dialog;
        dialog.show();
        return dialog;
    }
}
