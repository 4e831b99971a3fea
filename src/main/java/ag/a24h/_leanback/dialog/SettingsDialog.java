package ag.a24h._leanback.dialog;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Base of the full-screen settings dialogs; IsShow() tells whether one is open (purchases started
 * there are counted as "subscription" rather than "pay").
 */
public class SettingsDialog extends DialogFragment {

    private static int showing = 0;

    public static boolean IsShow() {
        return showing > 0;
    }

    protected boolean isOpen = false;

    protected void opened() {
        if (!isOpen) {
            isOpen = true;
            showing++;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        closed();
    }

    protected void closed() {
        if (isOpen) {
            isOpen = false;
            showing = Math.max(0, showing - 1);
        }
    }
}
