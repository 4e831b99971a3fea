/*
 * Shared base for ad player screens. init reads the media file, quick packets and allowDisable
 * flag from the fragment arguments and wires the timer, skip and pay views to overridable click
 * hooks. While the fragment is resumed, a main-thread handler feeds "update_timer_action" into
 * onEvent every 500 ms. Ad session events arriving in onEvent set the skip state, change the timer
 * text or call the abstract playback controls a subclass implements.
 */
package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.common.Base24hFragment;
import ag.advertising.models.XMLVastModels;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the ad players: reads the media file and quick packets from the arguments, drives the
 * skip/pay controls and the progress timer, and maps the ad session events to play/pause/stop.
 */
public abstract class AdPlayerFragment extends Base24hFragment {

    /**
     * Ad length, set by subclasses; while it stays 0, "ad_till_end_percent" leaves the timer text
     * as it is.
     */
    protected long duration = 0;
    protected View bgSkip;
    protected XMLVastModels.MediaFile mediaFile;
    protected QuickPackets[] quickPackets;
    protected boolean allowDisable = false;
    protected boolean canSkip = false;

    private final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Posts itself again, so one post keeps ticking until onPause removes it; subclasses get each
     * tick through onEvent.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            onEvent("update_timer_action", 0, new Intent());
            timer.postDelayed(this, 500);
        }
    };

    @Override
    public void init() {
        super.init();
        Bundle args = getArguments();
        if (args != null) {
            // Expects a MediaFile under "ad_url"; a value of another type makes the cast throw.
            mediaFile = (XMLVastModels.MediaFile) args.getSerializable("ad_url");
            Object packets = args.getSerializable("ad_quick_packets");
            // Absent or of another type, this leaves quickPackets null, which showQuickPackets
            // treats as no packets.
            quickPackets = packets instanceof QuickPackets[] ? (QuickPackets[]) packets : null;
            allowDisable = args.getBoolean("allowDisable", false);
        }
        // Needs mMainView in place, since it is used from here on without a null check.
        bgSkip = mMainView.findViewById(R.id.bg_skip2);
        View time = mMainView.findViewById(R.id.time_view);
        if (time != null) time.setOnClickListener(v -> clickTime());
        View skip = mMainView.findViewById(R.id.skip);
        if (skip != null) skip.setOnClickListener(v -> clickTime());
        View payment = mMainView.findViewById(R.id.payment);
        if (payment != null) payment.setOnClickListener(v -> clickPayment());
    }

    /** Shows the pay button when the ad can be switched off by buying a packet. */
    protected void initControls() {
        if (mMainView == null) return;
        View payment = mMainView.findViewById(R.id.payment);
        // Only the allowDisable flag decides. An "allow_disable" event changes the flag, but the
        // button reflects it only when initControls runs again.
        if (payment != null) payment.setVisibility(allowDisable ? View.VISIBLE : View.GONE);
    }

    protected void disableControls() {
        if (mMainView == null) return;
        View payment = mMainView.findViewById(R.id.payment);
        if (payment != null) payment.setVisibility(View.GONE);
    }

    /** Puts the name of the first quick packet on the pay button. */
    protected void showQuickPackets() {
        if (mMainView == null || quickPackets == null || quickPackets.length == 0 || quickPackets[0] == null) return;
        View payment = mMainView.findViewById(R.id.payment);
        if (payment instanceof TextView) ((TextView) payment).setText(quickPackets[0].getTitle());
    }

    public void setAllowDisable(boolean allowDisable) {
        this.allowDisable = allowDisable;
    }

    /** A click on the timer: the session turns it into a skip once skipping is allowed. */
    protected void clickTime() {
    }

    protected void clickPayment() {
    }

    protected void showTime(String text) {
        if (mMainView == null) return;
        View time = mMainView.findViewById(R.id.time_view);
        if (time instanceof TextView) ((TextView) time).setText(text);
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        switch (event) {
            case "ad_skip_time_lost":
                canSkip = false;
                // Milliseconds left are rounded up to whole seconds: 4001 gives 5, 4000 gives 4, 0
                // gives 0.
                showTime(getString(R.string.ad_skip_after, (value + 999) / 1000));
                break;
            case "ad_skip":
                canSkip = true;
                showTime(getString(R.string.ad_skip_now));
                break;
            case "ad_till_end_percent":
                if (duration > 0) showTime("");
                break;
            case "allow_disable":
                // Only 1 allows disabling; any other value clears the flag.
                setAllowDisable(value == 1);
                break;
            case "ad_pause":
                pause();
                break;
            case "ad_resume":
                resume();
                break;
            case "ad_stop":
                stop();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing first keeps a single tick chain if onResume runs twice with no onPause between.
        timer.removeCallbacks(tick);
        timer.postDelayed(tick, 500);
    }

    @Override
    public void onPause() {
        timer.removeCallbacks(tick);
        super.onPause();
    }

    /**
     * Package-private, so subclasses must sit in this package. This class never calls play; pause,
     * resume and stop follow the session events.
     */
    abstract void play();

    abstract void resume();

    abstract void pause();

    abstract void stop();
}
