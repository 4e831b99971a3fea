/*
 * Builds a bottom-anchored text strip in code and switches it between shown and gone as bus events
 * reach onEvent. show records the slot the message came for and cancels any pending auto-hide. For
 * info messages it then schedules hide after INFO_TIME, while error messages stay until a
 * hideAlertError for the same slot or until the view is destroyed. errorApi is static, so
 * isErrorApi callers read it without an instance; it is true only while an error for slot 2 is on
 * screen. All timing runs on one main-looper handler, so a newly shown message always drops the
 * previous message's pending hide.
 */
package ag.a24h.common;

import ag.a24h.api.Message;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The in-window message strip (fragment R.id.messageFragment of the activity layouts). It shows
 * the bus events showAlertError / showAlertInfo (value = slot, obj = Message) and hides a slot on
 * hideAlertError. Slot 2 is the API error that a later successful request clears (isErrorApi).
 */
public class MessageFragment extends EventsFrame {
    private static final long INFO_TIME = 5000;
    private static volatile boolean errorApi = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView text;
    /**
     * -1 means no slot is shown. hideAlertError compares its value with this field, so a hide for
     * value 3 while slot is 2 leaves the strip up.
     */
    private long slot = -1;

    public static boolean isErrorApi() {
        return errorApi;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        text = new TextView(inflater.getContext());
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xCC202020);
        text.setGravity(Gravity.CENTER);
        // Converts 16 dp to pixels: at density 2 this gives 32 px at the sides and 16 px at the
        // top and bottom.
        int pad = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad / 2, pad, pad / 2);
        root.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // The strip starts hidden; only show makes it visible.
        root.setVisibility(View.GONE);
        return root;
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        switch (event) {
            case "showAlertError":
            case "showAlertInfo":
                Message message = (Message) intent.getSerializableExtra("obj");
                // A missing or empty message is ignored, so the current strip and its timer stay
                // as they are.
                if (message == null || message.getMessage().isEmpty()) return;
                show(message.getMessage(), value, "showAlertError".equals(event));
                break;
            case "hideAlertError":
                if (value == slot) hide();
                break;
        }
    }

    private void show(String message, long id, boolean error) {
        // Before onCreateView or after onDestroyView there is no strip to fill, so the message is
        // dropped.
        if (getView() == null) return;
        // Drops the pending auto-hide of an earlier info message, which would otherwise hide this
        // new message early.
        handler.removeCallbacksAndMessages(null);
        slot = id;
        // A message for any other slot, or an info message for slot 2, resets the flag to false.
        errorApi = error && id == 2;
        text.setText(message);
        getView().setVisibility(View.VISIBLE);
        getView().bringToFront();
        if (!error)
            handler.postDelayed(this::hide, INFO_TIME);
    }

    private void hide() {
        handler.removeCallbacksAndMessages(null);
        // Clears the API error flag only when the strip being hidden is the slot 2 message.
        if (slot == 2) errorApi = false;
        slot = -1;
        if (getView() != null) getView().setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Removes the pending callback, which would otherwise act on a view that is gone, and
        // resets slot and flag.
        hide();
        super.onDestroyView();
    }

    @Override
    public boolean focus() {
        // The strip never takes focus from the screen below it.
        return false;
    }
}
