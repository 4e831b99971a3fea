/*
 * show(notification) records the page and a "notification_show" stat, then shows the dialog.
 * onCreate puts the notification's title and description into the vertical confirm layout and
 * hides that layout's error, ok and loader views. The ok button dismisses the dialog and runs the
 * notification, and logs "notification_click" only when run returns true. The close button and
 * Back cancel the dialog without running anything. If the plain show() is called with no
 * notification set, both texts are empty.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.common.EventsHandler;
import ag.a24h.databinding.DialogConfirmVirticalBinding;
import ag.counters.Metrics;
import ag.service.stat.PushNotificationStats;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Shows a push notification over the current screen: "ok" opens its destination, "close" or
 * Back cancel it (layout dialog_confirm_virtical).
 */
public class NotificationDialog extends EventDialog {
    private PushNotification notification;

    public NotificationDialog(EventsHandler activity) {
        super(activity);
    }

    public void show(PushNotification notification) {
        this.notification = notification;
        Metrics.pageIndex("notification");
        PushNotificationStats.action(notification, "notification_show");
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        DialogConfirmVirticalBinding b = DialogConfirmVirticalBinding.inflate(getLayoutInflater());
        setContentView(b.getRoot());
        initWindow();
        // A null notification, title or description is shown as empty text.
        b.title.setText(notification == null || notification.title == null ? "" : notification.title);
        b.description.setText(notification == null || notification.description == null ? "" : notification.description);
        b.error.setVisibility(View.GONE);
        b.ok.setVisibility(View.GONE);
        b.loader.setVisibility(View.GONE);
        b.buttonOk.setText(R.string.dialog_ok);
        b.buttonCancel.setText(R.string.dialog_close);
        b.buttonOk.setOnClickListener(v -> {
            // The dialog is dismissed before run, so the destination it opens is not covered by
            // this dialog.
            dismiss();
            if (notification != null && notification.run())
                PushNotificationStats.action(notification, "notification_click");
        });
        b.buttonCancel.setOnClickListener(v -> cancel());
        // Focus starts on ok, so one press of the remote's select button opens the destination.
        b.buttonOk.requestFocus();
    }
}
