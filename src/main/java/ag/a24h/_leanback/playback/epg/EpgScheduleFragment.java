/*
 * Shows a channel's schedule in a one-column grid inside the player's EPG and talks to the
 * neighbouring columns only through named actions. show_schedule loads the channel's schedule
 * asynchronously; the result replaces the rows and selects the programme whose real start and end
 * span the current time. Each selection change waits 150 ms before schedule_view is sent. Keys
 * move focus left or right, or play the selected programme. The channel field holds the latest
 * request, so answers for earlier channels are dropped.
 */
package ag.a24h._leanback.playback.epg;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.OnChildViewHolderSelectedListener;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.epg.presenters.EpgCardPresenterSelector;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;

/**
 * The schedule column of the player's EPG (EpgPlayDialog), between channels and programme info.
 * "show_schedule" loads the channel's schedule and selects the programme on air; each selected programme is
 * sent as "schedule_view". Keys: LEFT back to the channels, RIGHT to the info buttons, Enter plays the
 * programme (on air: live; past, with an archive: from its start).
 */
public class EpgScheduleFragment extends Base24hFragment {
    private VerticalGridView grid;
    private DataObjectAdapter adapter;
    private ChannelList channel;
    /**
     * Array backing the adapter. Grid positions index into it, so show replaces it together with
     * the adapter data.
     */
    private ScheduleContent[] list = new ScheduleContent[0];
    /**
     * Last selected programme, used by RIGHT and Enter. It is null after show until the grid
     * reports a selection.
     */
    private ScheduleContent selected;
    /**
     * Holds the pending schedule_view post so a newer selection can cancel it.
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grid = new VerticalGridView(inflater.getContext());
        grid.setNumColumns(1);
        grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new DataObjectAdapter(EpgCardPresenterSelector.getPresenter());
        grid.setAdapter(new ItemBridgeAdapter(adapter));
        grid.setOnChildViewHolderSelectedListener(new OnChildViewHolderSelectedListener() {
            @Override
            public void onChildViewHolderSelected(RecyclerView parent, RecyclerView.ViewHolder child, int position, int subposition) {
                // Ignores positions outside the current list, for example while the adapter is
                // being updated.
                if (position < 0 || position >= list.length) return;
                selected = list[position];
                // Copied to a local, so the delayed action sends this programme even if selected
                // changes before it runs.
                ScheduleContent s = selected;
                // Drops any pending post, so when scrolling fast only a programme held for 150 ms
                // is sent.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(() -> action("schedule_view", s.getId(), s), 150);
            }
        });
        FrameBaseLayout frame = new FrameBaseLayout(inflater.getContext());
        frame.addView(grid);
        mMainView = frame;
        init();
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        switch (event) {
            case "show_schedule":
            case "show_schedule_channel":
                // Both events carry the channel in the obj extra, and load ignores a null channel.
                load((ChannelList) intent.getSerializableExtra("obj"));
                break;
            case "focus_schedule":
            case "return_schedule":
                // Focus stays here only when there are rows. An empty schedule hands focus back to
                // the channel column, if one is known.
                if (grid != null && list.length > 0) grid.requestFocus();
                else if (channel != null) action("return_channel", channel.getId(), channel);
                break;
            case "clear_channel":
            case "clear_schedule":
                // Clears the rows and the selection, but keeps channel.
                show(new ScheduleContent[0]);
                break;
        }
    }

    private void load(ChannelList ch) {
        if (ch == null) return;
        // Set before the request, so a later load replaces it and earlier callbacks fail the
        // channel == ch check.
        channel = ch;
        ch.scheduleContent(new ScheduleContent.Loader() {
            @Override
            public void onLoad(ScheduleContent[] result) {
                // Reference comparison: only the response for the most recent channel is shown,
                // and a null result shows an empty list.
                if (channel == ch) show(result == null ? new ScheduleContent[0] : result);
            }

            @Override
            public void onError(int code, Message error) {
                if (channel == ch) show(new ScheduleContent[0]);
            }
        });
    }

    /**
     * list and selected are reset even before the adapter exists; only the adapter update needs
     * it.
     */
    private void show(ScheduleContent[] result) {
        list = result;
        selected = null;
        if (adapter == null) return;
        adapter.setData(list);
        // Times are compared in seconds, and the first programme with start <= now < end is
        // selected. For example, with programmes 10:00-11:00 and 11:00-12:00 at 11:00, the second
        // is selected. With no match, no position is set here.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < list.length; i++)
            if (list[i].startTimeReal() <= now && now < list[i].endTimeReal()) {
                grid.setSelectedPosition(i);
                break;
            }
    }

    private void play(ScheduleContent s) {
        if (channel == null || s == null) return;
        long now = System.currentTimeMillis() / 1000;
        long position;
        // A programme on air plays live at position 0. A finished programme plays from its start
        // only when the channel has archivedDays above zero. Future programmes, and past ones
        // without an archive, do nothing.
        if (s.startTimeReal() <= now && now < s.endTimeReal()) position = 0;
        else if (s.endTimeReal() <= now && channel.archivedDays > 0) position = s.startTimeReal();
        else return;
        ChannelList ch = channel;
        // The first callback records the EPG as the start source and hides the EPG. No second
        // callback is given.
        PlaybackManager.getPlaybackManager().playbackChannel(true, position, ch, () -> {
            PlayStartStatus.setStatus(PlayStartStatus.epg);
            GlobalVar.GlobalVars().action("hide_epg", 0);
        }, null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys are handled only while the grid has focus, and false leaves them to other handlers.
        if (grid == null || !grid.hasFocus()) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (channel != null) action("return_channel", channel.getId(), channel);
                // LEFT and RIGHT return true even when there is no channel or selection to send.
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (selected != null) action("select_info", selected.getId(), selected);
                return true;
        }
        if (GlobalVar.isEnter(event)) {
            play(selected);
            return true;
        }
        return false;
    }
}
