package ag.a24h._leanback.playback.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.TextView;

import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

/**
 * Channel switching by number: digit keys in the player collect up to 4 digits, shown in a small dialog;
 * 2 s after the last digit (or on Enter) the channel with that number starts ("start_object"). Channel up/down
 * take the next/previous channel of the catalog, the last-channel key the one played before.
 */
public class ChannelNumberDialog extends EventDialog {
    private static ChannelNumberDialog instance;
    /** The channel played before the last switch made here (KEYCODE_LAST_CHANNEL returns to it). */
    private static ChannelList previous;
    private final StringBuilder number = new StringBuilder();
    private final Handler handler = new Handler();
    private final Runnable apply = this::apply;
    private TextView text;

    private ChannelNumberDialog(EventsHandler activity) {
        super(activity);
    }

    public static void clearInstance() {
        if (instance != null && instance.isShowing()) instance.dismiss();
        instance = null;
    }

    /** true when the key was a digit taken for the number (or Enter/Back while one is being typed). */
    public static boolean dispatch(KeyEvent event) {
        int code = event.getKeyCode();
        boolean digit = code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9;
        if (instance != null && instance.isShowing()) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            if (digit) instance.add(code - KeyEvent.KEYCODE_0);
            else if (GlobalVar.isEnter(event)) instance.apply();
            else if (GlobalVar.isBack(event)) instance.dismiss();
            else return false;
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && step(code) != 0) return start(step(code));
        if (!digit || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        EventsHandler activity = WinTools.getActivity();
        if (activity == null) return false;
        instance = new ChannelNumberDialog(activity);
        instance.show();
        instance.add(code - KeyEvent.KEYCODE_0);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = new TextView(getContext());
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);
        text.setTextColor(0xFFFFFFFF);
        text.setGravity(Gravity.END | Gravity.TOP);
        int pad = GlobalVar.scaleVal(60);
        text.setPadding(pad, pad, pad, pad);
        setContentView(text);
        initWindow();
        text.setText(number);
    }

    private void add(int digit) {
        if (number.length() >= 4) number.setLength(0);
        number.append(digit);
        if (text != null) text.setText(number);
        handler.removeCallbacks(apply);
        handler.postDelayed(apply, 2000);
    }

    private void apply() {
        handler.removeCallbacks(apply);
        String value = number.toString();
        dismiss();
        if (value.isEmpty()) return;
        play(ChannelList.getNumber(Long.parseLong(value)));
    }

    /** +1 channel up, -1 down, 2 the previous channel, 0 another key. */
    private static int step(int code) {
        if (code == KeyEvent.KEYCODE_CHANNEL_UP) return 1;
        if (code == KeyEvent.KEYCODE_CHANNEL_DOWN) return -1;
        return code == KeyEvent.KEYCODE_LAST_CHANNEL ? 2 : 0;
    }

    /** Channel up/down in the catalog's order (round), or back to the channel played before. */
    private static boolean start(int step) {
        ChannelList[] all = ChannelList.getAllChannelList();
        ChannelList current = ChannelList.getCurrent();
        if (step == 2 || all == null || all.length == 0 || current == null) return play(step == 2 ? previous : null);
        int i = 0;
        while (i < all.length && all[i].getId() != current.getId()) i++;
        return play(all[((i == all.length ? 0 : i) + step + all.length) % all.length]);
    }

    private static boolean play(ChannelList channel) {
        if (channel == null) return true;
        if (ChannelList.getCurrent() != null && ChannelList.getCurrent().getId() != channel.getId()) previous = ChannelList.getCurrent();
        WillPlay.set(true);
        GlobalVar.GlobalVars().action("start_object", channel.getId(), channel);
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return dispatch(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(apply);
        if (instance == this) instance = null;
        super.dismiss();
    }
}
