/*
 * Shows a full-window text hint only while the boolean preference learning_screen_shown is unset.
 * start sets the preference before showing, so later calls return early however quickly the hint
 * is dismissed. The view is a single centred TextView on a translucent black background, and the
 * first key press closes it.
 */
package ag.a24h._leanback.playback.dialog;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * One-time hint after the first channel started from the EPG: how to reach the EPG and controls from the player
 * (pref learning_screen_shown). Any key closes it.
 */
public class LearningScreenDialog extends EventDialog {
    private static final String PREF = "learning_screen_shown";

    public LearningScreenDialog(EventsHandler activity) {
        super(activity);
    }

    public static void start() {
        // The hint was already shown once, so nothing happens.
        if (GlobalVar.GlobalVars().getPrefBoolean(PREF, false)) return;
        EventsHandler activity = WinTools.getActivity();
        if (activity == null) return;
        // The flag is written only after an activity was found, so a call with no activity leaves
        // the hint for a later call.
        GlobalVar.GlobalVars().setPrefBoolean(PREF, true);
        new LearningScreenDialog(activity).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(getContext());
        text.setText(R.string.learning_screen_text);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(0xCC000000);
        setContentView(text);
        initWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns true for every key event so none is handled further; the first key-down closes
        // the dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN) dismiss();
        return true;
    }
}
