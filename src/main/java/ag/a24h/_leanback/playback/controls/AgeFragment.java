/*
 * Builds a bare white TextView as its whole view and listens for player events. On
 * "show_channel_age" it picks the age of the current programme, falling back to the current
 * channel's age, and posts a delayed hide. "stop_play" and "hide_playback" cancel that hide and
 * clear the badge at once.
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
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;

/**
 * Age badge over the player (in R.id.player_tools): on "show_channel_age" it shows the age rating of the
 * programme now playing (or of the channel) for a few seconds. Takes no keys.
 */
public class AgeFragment extends Base24hFragment {
    private TextView badge;
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance, so that removeCallbacks can find and cancel the hide already
     * queued.
     */
    private final Runnable hide = () -> {
        if (badge != null) badge.setVisibility(View.GONE);
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        badge = new TextView(inflater.getContext());
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        badge.setVisibility(View.GONE);
        mMainView = badge;
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        // Events that come before onCreateView has made the badge are ignored.
        if (badge == null) return;
        switch (event) {
            case "show_channel_age":
                int age = 0;
                ScheduleContent schedule = ScheduleContent.getScheduleContentCurrent();
                if (schedule != null && schedule.content != null) age = schedule.content.age;
                ChannelList channel = ChannelList.getCurrent();
                // The channel's age is used only when the programme gave 0. For example, programme
                // 0 and channel 16 shows 16, while programme 18 and channel 12 shows 18.
                if (age == 0 && channel != null) age = channel.getAge();
                // A repeated event drops the earlier hide, so the new badge stays its full 5 s.
                handler.removeCallbacks(hide);
                if (age > 0) {
                    badge.setText(getString(R.string.age_title, String.valueOf(age)));
                    badge.setVisibility(View.VISIBLE);
                    handler.postDelayed(hide, 5000);
                } else badge.setVisibility(View.GONE);
                break;
            case "stop_play":
            case "hide_playback":
                handler.removeCallbacks(hide);
                badge.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys always pass through to the views behind.
        return false;
    }
}
