/*
 * "start_play" runs check(), which shows the offer only for a live, archived channel whose current
 * programme has run long enough. check() also keeps that programme in schedule and sets active.
 * While active, dispatchKeyEvent takes every key and closes the offer before acting. "stop_play",
 * "hide_playback" and the 7 s timer all close it through hide().
 */
package ag.a24h._leanback.playback.controls;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.tools.GlobalVar;

/**
 * "Watch from the beginning" offer (R.id.play_from_begin): when a live channel with an archive starts in the
 * middle of a programme, it offers for a few seconds to replay that programme from its start. While shown it
 * takes the keys: Enter accepts, Back dismisses; any other key dismisses it and goes on.
 */
public class RestartPlaybackFragment extends Base24hFragment {
    /**
     * In seconds, that is 300. A programme that began 120 s ago gets no offer, and one that began
     * 400 s ago does.
     */
    private static final long MIN_PLAYED = 5 * 60;
    private TextView offer;
    /**
     * The programme current when the offer appeared, so Enter restarts that one even if the
     * schedule has moved on since.
     */
    private ScheduleContent schedule;
    private boolean active = false;
    private final Handler handler = new Handler();
    /**
     * Kept as one instance so removeCallbacks matches the queued hide.
     */
    private final Runnable hide = this::hide;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        offer = new TextView(inflater.getContext());
        offer.setTextColor(Color.WHITE);
        offer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        offer.setText(R.string.play_from_begin_offer);
        offer.setVisibility(View.GONE);
        mMainView = offer;
        return mMainView;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        switch (event) {
            case "start_play":
                check();
                break;
            case "stop_play":
            case "hide_playback":
                hide();
                break;
        }
    }

    private void check() {
        ChannelList channel = ChannelList.getCurrent();
        ScheduleContent current = ScheduleContent.getScheduleContentCurrent();
        // Every condition must hold: the view exists, there is a current channel and programme,
        // the channel has archive days, and live playback of a live object is running.
        if (offer == null || channel == null || current == null || channel.archivedDays == 0
                || !ChannelList.playbackLive || PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live)
            return;
        // Wall-clock time in seconds, compared with the programme's start in the same unit.
        long now = System.currentTimeMillis() / 1000;
        if (now - current.startTime() < MIN_PLAYED) return;
        schedule = current;
        active = true;
        offer.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hide);
        // The offer closes by itself after 7000 ms unless a key closes it first.
        handler.postDelayed(hide, 7000);
    }

    private void hide() {
        active = false;
        // Also cancels the pending timer, because hide() is called from keys and events too.
        handler.removeCallbacks(hide);
        if (offer != null) offer.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!active) return false;
        // While the offer is shown, key-up and repeat events are swallowed so they do not reach
        // the player.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        ScheduleContent s = schedule;
        // Every key down closes the offer first, whatever it then does.
        hide();
        if (GlobalVar.isEnter(event)) {
            // Replays the channel from the programme's start time, as a non-user start (userStart
            // false) and with no callbacks.
            if (s != null && ChannelList.getCurrent() != null)
                PlaybackManager.getPlaybackManager().playbackChannel(false, s.startTime(), ChannelList.getCurrent(), null, null);
            return true;
        }
        if (GlobalVar.isBack(event)) return true;
        // Any other key goes on to the player fragment, and is unhandled if there is none.
        PlaybackManagerFragment player = PlaybackManagerFragment.getSelf();
        return player != null && player.dispatchKeyEvent(event);
    }
}
