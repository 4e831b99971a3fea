/*
 * Player overlay fragment that turns string-named events and remote keys into changes to the
 * control bar, the seek/progress line, the time labels, the content info panel, the down arrow and
 * an optional playlist dialog. Views are looked up in onCreateView, so events need that to have
 * run first. Player "progress" events go through progress, then progressShow, then a per-type
 * renderer. For live TV the renderer measures against currentScheduleContent and, when that is
 * missing or stale, asks the channel through searchSchedule; the result flows through showSchedule
 * and showContent. The fields seekBarShow, seekBarShowProgressState, currentScheduleContent,
 * lastShowSchedule, currentContent, focusContent and duration are shared by these paths and decide
 * which updates are drawn or skipped.
 */
package ag.a24h._leanback.playback;

import ag.a24h.R;
import ag.a24h._leanback.playback.controls.PlayerButtonsFragment;
import ag.a24h._leanback.playback.dialog.PlaySourcesDialog;
import ag.a24h._leanback.playback.utils.DurationManager;
import ag.a24h._leanback.playback.utils.PlaybackErrorManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.FailOver;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ContentEpisode;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.ScheduleContentContent;
import ag.a24h.api.models.contents.Sources;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Обработчик событий
 */
public class ControlsFragment extends Base24hFragment {
    private static final String TAG = "ControlsFragment";
    private LinearLayout contentContainer;
    private FrameLayout contentView;
    private FrameLayout controls;
    protected ImageView down_arrow;
    private FrameLayout live_line;
    protected ImageView top_arrow;
    private FrameLayout timeLineView;
    private FrameLayout progressLine;
    protected PlayerButtonsFragment playerButtonsFragment;
    protected PlaySourcesDialog playListDialog;
    private FrameLayout progressView;
    private TextView timeText;
    private TextView timeStart;
    private TextView timeEnd;
    private FrameLayout mainTop;

    private TextView currentTime;
    private ScheduledExecutorService clockExecutor;
    /**
     * Runs on the main looper, so each message posted by the clock executor's background thread
     * updates the clock view on the UI thread.
     */
    private final Handler monitorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            currentTimer();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Stop the clock thread and drop any queued ticks, so no clock update reaches views that
        // are being torn down.
        if (clockExecutor != null) {
            clockExecutor.shutdownNow();
            clockExecutor = null;
        }
        monitorHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        mMainView = inflater.inflate(R.layout.fragment_controls, container, false);

        init();

        // The playlist dialog exists only when the host activity is an EventsActivity; every later
        // use of playListDialog checks for null.
        playListDialog = (getActivity() instanceof EventsActivity) ? new PlaySourcesDialog((EventsActivity) getActivity()) : null;

        mainTop = mMainView.findViewById(R.id.titles);

        timeLineView = mMainView.findViewById(R.id.time_line_view);
        progressLine = mMainView.findViewById(R.id.progress_line);

        contentView = mMainView.findViewById(R.id.content);
        contentContainer = mMainView.findViewById(R.id.contentContainer);
        controls = mMainView.findViewById(R.id.controls);
        live_line = mMainView.findViewById(R.id.live_line);


        top_arrow = mMainView.findViewById(R.id.top_arrow);
        down_arrow = mMainView.findViewById(R.id.down_arrow);
        progressView = mMainView.findViewById(R.id.progress);
        timeStart = mMainView.findViewById(R.id.timeStart);
        timeEnd = mMainView.findViewById(R.id.timeEnd);

        timeText = mMainView.findViewById(R.id.timeText);

        currentTime = mMainView.findViewById(R.id.current_time_view);
        // The clock view is shown only when the configuration enables it, and the clock executor
        // below is started under the same condition.
        currentTime.setVisibility(Configuration.getShowClockInPlayer() ? View.VISIBLE : View.GONE);

        // Start with the controls hidden, using the zero-duration variant so nothing animates on
        // first display.
        showControlsQuick(false);

        playerButtonsFragment = (PlayerButtonsFragment) getChildFragmentManager().findFragmentById(R.id.player_buttons);

        if (playListDialog != null) {
            // Dismissing the playlist sends lock_time_line with 0, the counterpart of the value 1
            // sent when the seek/playlist path opens.
            playListDialog.setOnDismissListener(dialog -> action("lock_time_line", 0));

            playListDialog.setOnCancelListener(dialog -> {
                // After a cancel, wait 500 ms, then leave the player with press_back if playback
                // is in an error state, and redraw the info panel for what is actually playing.
                new Handler().postDelayed(() -> {
                    if (PlaybackErrorManager.getInstance().isError())
                        action("press_back", 0);
                    restoreShowContent();
                    Log.i(TAG, "playListDialog.setOnCancelListener");
                }, 500);
            });
        }

        if (Configuration.getShowClockInPlayer()) {
            if (clockExecutor != null)
                clockExecutor.shutdownNow();
            // One thread with a fixed 5000 ms delay, starting immediately; each tick only posts a
            // message, and monitorHandler does the view work on the main thread.
            clockExecutor = Executors.newScheduledThreadPool(1);
            clockExecutor.scheduleWithFixedDelay(() -> monitorHandler.sendMessage(monitorHandler.obtainMessage()), 0, 5000, TimeUnit.MILLISECONDS);
        }

        return mMainView;
    }

    /**
     * Writes the current wall-clock time in the short time format into the clock view; an
     * OutOfMemoryError while formatting is logged and the tick is skipped.
     */
    private void currentTimer() {
        try {
            final long current = System.currentTimeMillis();
            if (currentTime != null)
                currentTime.setText(TimeFunc.timeShort2().format(current));

        } catch (OutOfMemoryError e) {
            Log.i(TAG, "OutOfMemoryError", e);
        }
    }

    /**
     * The dialog receives the current content before the type check, so it is updated even for
     * trailers, which then get no seek bar.
     */
    protected void showSeekBar(final Runnable runnable) {
        if (playListDialog != null)
            playListDialog.setCurrentContent(currentContent);

        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.trailer)
            return;

        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod || PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live || PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot) {
            final Content content = Content.getCurrent();
            // Direct path: no current content, an episode (it has a parent), or a container with
            // nested contents. The info panel slides in, the time line is locked and the runnable
            // runs synchronously.
            if (content == null || content.getParent() != null ||
                    (content.contents != null && content.contents.length != 0)) {
                contentView.animate()
                        .alpha(1)
                        .translationX(GlobalVar.scaleVal(0))
                        .setDuration(200)
                        .start();
                action("lock_time_line", 1);
                action("seek_bar_next", 0);

                if (runnable != null) runnable.run();
                return;
            }
            Log.i(TAG, "check sources");
            // A standalone title is first checked for sources asynchronously. Only a non-empty
            // result runs the runnable and then hides the controls (345 scaled px up, transparent)
            // and the title bar. An error runs nothing.
            content.sources(new Sources.Loader() {
                @Override
                public void onLoad(Sources sources) {
                    if (!sources.isEmpty()) {
                        if (runnable != null) runnable.run();

                        controls.setTranslationY(-GlobalVar.scaleVal(345));
                        controls.setAlpha(0f);
                        mainTop.setAlpha(0f);
                    }
                }

                @Override
                public void onError(int code, ag.a24h.api.Message message) {

                }
            });
            return;
        }
        // Any other playback type reaches this fallback. A visible down arrow repeats the direct
        // path above. Otherwise a channel without archive days steps back with seek_bar_prev, and
        // a channel with archive days opens the seek bar.
        if (down_arrow.getVisibility() == View.VISIBLE) {
            contentView.animate()
                    .alpha(1)
                    .translationX(GlobalVar.scaleVal(0))
                    .setDuration(200)
                    .start();
            action("lock_time_line", 1);
            action("seek_bar_next", 0);

            if (runnable != null) runnable.run();

        } else if (ChannelList.getCurrent() != null) {
            if (ChannelList.getCurrent().archivedDays == 0)
                action("seek_bar_prev", 0);
            else
                action("show_seek_bar", 0);
        }
    }

    /**
     * Runs the runnable only when there is something to open under the current content. The check
     * climbs one level to the parent: nested contents run it at once, and a title with no nested
     * contents runs it only after a non-empty sources load. Trailers and other types do nothing.
     */
    protected void checkShowSeekBar(final Runnable runnable) {
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.trailer)
            return;

        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod || PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live || PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot) {
            Content content = Content.getCurrent();
            if (content != null) {
                if (content.getParent() != null)
                    content = content.getParent();

                if (content.contents == null || content.contents.length == 0) {
                    Log.i(TAG, "check sources");
                    content.sources(new Sources.Loader() {
                        @Override
                        public void onLoad(Sources sources) {
                            if (!sources.isEmpty()) {
                                if (runnable != null) runnable.run();
                            }
                        }

                        @Override
                        public void onError(int code, ag.a24h.api.Message message) {

                        }
                    });
                    return;
                }
                runnable.run();
            }
        }
    }

    /**
     * Last value requested through seekBarShowProgress, read by its delayed clear.
     */
    private boolean willShowProgress = false;

    /**
     * Raising the flag sets seekBarShowProgressState at once. Clearing it waits 100 ms and then
     * copies the latest request. Example: false at t=0 and true at t=50 ms leaves the state true
     * at 50 ms, and the copy at 100 ms reads true again, so the state never drops.
     */
    private void seekBarShowProgress(boolean value) {
        Log.i(TAG, "seekBarShowProgress: " + value);
        willShowProgress = value;

        if (willShowProgress)
            seekBarShowProgressState = true;
        else if (seekBarShowProgressState)
            new Handler().postDelayed(() -> {
                seekBarShowProgressState = willShowProgress;
                Log.i(TAG, "seekBarShowProgressState: " + willShowProgress);
            }, 100);
    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);

        switch (action) {
            // Channel changes, a new playback type and stop all re-lay the bar out for the current
            // playback type.
            case "channel_play":
            case "playback_object_type":
            case "stop":
                playbackObjectType();
                break;
            case "current_schedule":
                // With no dialog this block is skipped and control falls into update_schedule.
                // With the dialog open the break skips update_schedule, so the panel is not
                // redrawn under the playlist.
                if (playListDialog != null) {
                    if (playListDialog.isShowing())
                        break;

                    if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                        ScheduleContent scheduleContent = (ScheduleContent) intent.getSerializableExtra("obj");

                        // A different or missing schedule entry clears both caches, so the
                        // showSchedule call below cannot short-circuit on a matching id.
                        if (currentScheduleContent == null ||
                                scheduleContent == null ||
                                scheduleContent.getId() != currentScheduleContent.getId()) {
                            currentScheduleContent = null;
                            lastShowSchedule = null;
                        }
                        contentContainer.setVisibility(scheduleContent == null ? View.GONE : View.VISIBLE);

                        if (currentScheduleContent == null)
                            down_arrow.setVisibility(View.GONE);
                    }
                }
                // then shown the same way as an updated schedule
            case "update_schedule":
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                    final ScheduleContent scheduleContent = (ScheduleContent) intent.getSerializableExtra("obj");

                    // return rather than break: an entry with no content ends event handling here.
                    if (scheduleContent == null ||
                            scheduleContent.content == null)
                        return;

                    Log.i(TAG, "action: " + action + " value:" + scheduleContent.content.name);

                    // An entry with the same id as the one already measured against needs no
                    // redraw.
                    if (currentScheduleContent != null &&
                            currentScheduleContent.getId() == scheduleContent.getId()) {
                        return;
                    }

                    if (down_arrow != null)
                        down_arrow.setVisibility(View.GONE);
                    if (contentContainer != null)
                        contentContainer.setVisibility(View.VISIBLE);

                    showSchedule(scheduleContent);
                }
                break;
            case "progress":
                // While a seek is in progress, player progress is dropped so it does not overwrite
                // the position the user is choosing.
                if (seekBarShowProgressState) {
                    break;
                }
                progress(value);
                break;
            case "start_playback_content":
                // Only acts when PlaybackManagerFragment's enable flag is set; the current content
                // is recorded as currentContent and shown with play set to true.
                if (PlaybackManagerFragment.getSelf().enable) {
                    showPlayContent(currentContent = Content.getCurrent(), true);
                }
                break;
            case "seek_bar_next_quick":
                Log.i(TAG, "show: " + action);

                // On the direct path of showSeekBar the same slide-in has already run, and the
                // runnable repeats it; on the sources path it is the only slide-in.
                showSeekBar(() -> {
                    contentView.animate()
                            .alpha(1)
                            .translationX(GlobalVar.scaleVal(0))
                            .setDuration(200)
                            .start();
                    action("lock_time_line", 1);
                });
                break;
            case "show_controls":
                setSeekBarShow(false);
                seekBarShowProgress(false);

                // will_seek_bar_next and other paths can leave the root view moved or faded, so
                // its position and opacity are restored before the controls animate; value 1 shows
                // them and any other value hides them.
                mMainView.setTranslationY(0);
                mMainView.setAlpha(1);
                showControls(value == 1);
                break;
            case "show_controls_quick":
                setSeekBarShow(false);
                seekBarShowProgress(false);

                showControlsQuick(value == 1);
                break;
            case "show_seek_bar_up":
                // Live channels without archive have nothing to seek back into, so the event is
                // turned into seek_bar_prev 40 ms later; everything else opens the seek bar.
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live &&
                        ChannelList.getCurrent() != null &&
                        ChannelList.getCurrent().archivedDays == 0) {

                    new Handler().postDelayed(() -> action("seek_bar_prev", 0), 40);
                } else
                    action("show_seek_bar", 0);
                break;
            case "show_seek_bar":
                showSeekBar(true);
                break;
            case "seek_bar_next":
                showSeekBar(false);
                break;
            case "seek_bar_prev":
                showSeekBar(false);
                setSeekBarShow(false);
                seekBarShowProgress(false);
                break;
            case "will_seek_bar_next":
                // Fail-over, trailers and a missing dialog never open the playlist.
                if (playListDialog == null || FailOver.isFailOver || PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.trailer)
                    break;

                // The playlist opening sequence: show the controls without buttons, make the root
                // opaque, refresh the dialog's content, mark the seek state, slide the controls
                // and title away over 500 ms, lock the time line, then show the dialog 100 ms
                // later with value != 1 as its argument.
                showSeekBar(() -> {
                    action("show_controls_only", 0);

                    mMainView.setAlpha(1);

                    playListDialog.setCurrentContent(currentContent);

                    action("seek_bar_next", 0);
                    setSeekBarShow(true);
                    seekBarShowProgress(true);

                    controls.animate()
                            .translationY(-GlobalVar.scaleVal(345))
                            .alpha(0)
                            .setDuration(500)
                            .start();

                    mainTop.animate()
                            .alpha(0)
                            .setDuration(500)
                            .start();

                    action("lock_time_line", 1);

                    new Handler().postDelayed(() -> playListDialog.show(value != 1), 100);
                });
                break;
            case "dismiss_playlist":
                // Reverses the 500 ms slide and fade that will_seek_bar_next applies to the
                // controls and the title bar.
                controls.animate()
                        .translationY(0)
                        .alpha(1)
                        .setDuration(500)
                        .start();

                mainTop.animate()
                        .alpha(1)
                        .setDuration(500)
                        .start();
                break;
            case "hide_buttons":
                setSeekBarShow(false);
                seekBarShowProgress(false);

                // Collapses the seek bar and, 10 ms later, moves focus back to the time line.
                showSeekBar(false);

                if (timeLineView != null)
                    new Handler().postDelayed(() -> timeLineView.requestFocus(), 10);
                break;
            case "select_content_list":
                final Content listContent = (Content) intent.getSerializableExtra("obj");

                // Selecting the item that is already focused (same id) does nothing; a null item
                // is passed through to showFocusContent.
                if (focusContent != null &&
                        listContent != null &&
                        focusContent.getId() == listContent.getId())
                    break;
                focusContent = listContent;
                showFocusContent(listContent);
                break;
            case "seek_progress":
                Log.i(TAG, "seek_progress: " + value + " seekBarShow: " + seekBarShow + " currentScheduleContent: " + (currentScheduleContent == null ? "null" : currentScheduleContent.getId() + " " + currentScheduleContent.name()));
                // Seek positions bypass progress() and its seek-state gate, so they are drawn
                // exactly while player progress is being dropped; zero or negative values are
                // ignored.
                if (seekBarShow && value > 0) {
                    progressShow(value);
                }
                break;
            case "duration":
                // Non-positive durations keep the previous value; playbackObjectType resets it to
                // 0 on each type change.
                if (value > 0) {
                    duration = value;
                    Log.i(TAG, "duration: " + duration);
                }
                break;
            case "hide_seek_bar":
                setSeekBarShow(false);
                seekBarShowProgress(false);
                break;
            default:
        }
    }

    /**
     * Pixel offset of the last progress position; the distance from it sets the animation length
     * in progressTrailer.
     */
    protected int lastPos = 0;
    /**
     * In the vod and trailer path this holds the last position value; in the live path it holds
     * the last pixel offset. Either way an unchanged value skips the redraw.
     */
    protected long currentProgress = 0;
    /**
     * Gates seek_progress events: seek positions are drawn only while this is true.
     */
    boolean seekBarShow = false;
    /**
     * Gates player progress events: while true, progress() draws nothing.
     */
    boolean seekBarShowProgressState = false;

    public void setSeekBarShow(boolean seekBarShow) {
        this.seekBarShow = seekBarShow;
        Log.i(TAG, ">scheduleContentCurrent: seekBarShow: " + seekBarShow);
    }

    /**
     * Raises or clears both seek flags together, then resizes the progress line.
     */
    protected void showSeekBar(boolean value) {
        setSeekBarShow(value);

        seekBarShowProgress(value);

        // On a live channel with no archive, player progress keeps flowing even with the bar open,
        // because there is nothing to seek back into.
        if (seekBarShowProgressState &&
                PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live &&
                ChannelList.getCurrent() != null &&
                ChannelList.getCurrent().archivedDays == 0)
            seekBarShowProgress(false);

        Log.i(TAG, "showSeekBar: " + value);

        if (progressLine != null) {
            // The open bar sits at offset 0 and is 8 scaled px tall; the closed bar is shifted 1
            // px and 6 px tall.
            progressLine.animate()
                    .translationY(GlobalVar.scaleVal(value ? 0 : 1))
                    .setDuration(200)
                    .start();

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) progressLine.getLayoutParams();
            params.height = GlobalVar.scaleVal(value ? 8 : 6);
            progressLine.setLayoutParams(params);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Enter on key down is consumed in every case and shows the buttons unless fail-over is
        // active. While the buttons are hidden, left and right open the seek bar instead of
        // reaching other views.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isEnter(event)) {
                if (!FailOver.isFailOver)
                    action("show_buttons", 0);
                return true;
            }

            if (!playerButtonsFragment.isShow()) {
                int keyCode = event.getKeyCode();
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ||
                        keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    action("show_seek_bar", 0);
                    return true;
                }
            }
        }
        // All other keys go to the base class, and its result is returned unchanged.
        if (!super.dispatchKeyEvent(event))
            return false;
        return true;
    }

    /**
     * Time of the schedule lookup in flight. A second request for the same time is skipped until
     * the lookup finishes and resets this to 0.
     */
    long searchScheduleTime = 0;

    /**
     * Builds a synthetic schedule entry with an empty id. Its content is the root ancestor of the
     * playing content, and its episode is the focused list item. The root then draws it into the
     * panel without starting playback. Nothing happens while no content is playing.
     */
    protected void showFocusContent(Content content) {
        if (currentContent != null) {
            Content getParent = currentContent;
            while (getParent.getParent() != null)
                getParent = getParent.getParent();

            ScheduleContent scheduleItem = new ScheduleContent();
            scheduleItem.setId("");
            scheduleItem.content = new ScheduleContentContent(getParent.getStringId(), getParent.name);

            // The subtitle is built once and stored on the content object. Example: season 2 and
            // series 5 give the season_n text, then ", ", then the series_n text. A season of 0
            // leaves only the series part.
            if (getContext() != null && content.subtitle == null) {
                content.subtitle = "";
                if (content.season > 0)
                    content.subtitle = getContext().getString(R.string.season_n, content.season);
                if (content.series > 0) {
                    if (!content.subtitle.isEmpty())
                        content.subtitle = content.subtitle + ", ";
                    content.subtitle = content.subtitle + getContext().getString(R.string.series_n, content.series);
                }
            }
            scheduleItem.contentEpisode = new ContentEpisode(content.getStringId(), content.name, content.subtitle, content.season, content.series);
            scheduleItem.contentEpisode.shortDescription = content.shortDescription;

            getParent.showContent(contentContainer, scheduleItem, false);
        }
    }

    /**
     * Same panel rendering as showFocusContent, but the root is taken from the given content
     * itself and the play flag is passed through; null content is ignored.
     */
    protected void showPlayContent(Content content, boolean play) {
        if (content == null) return;
        Content getParent = content;
        while (getParent.getParent() != null)
            getParent = getParent.getParent();

        ScheduleContent scheduleItem = new ScheduleContent();
        scheduleItem.setId("");
        scheduleItem.content = new ScheduleContentContent(getParent.getStringId(), getParent.name);

        if (getContext() != null && content.subtitle == null) {
            content.subtitle = "";
            if (content.season > 0)
                content.subtitle = getContext().getString(R.string.season_n, content.season);
            if (content.series > 0) {
                if (!content.subtitle.isEmpty())
                    content.subtitle = content.subtitle + ", ";
                content.subtitle = content.subtitle + getContext().getString(R.string.series_n, content.series);
            }
        }
        scheduleItem.contentEpisode = new ContentEpisode(content.getStringId(), content.name, content.subtitle, content.season, content.series);
        scheduleItem.contentEpisode.shortDescription = content.shortDescription;
        Log.i(TAG, ">showContent: " + scheduleItem.content.name);

        getParent.showContent(contentContainer, scheduleItem, play);
    }

    /**
     * True while updateCurrent's content load is in flight, so overlapping calls are dropped
     * instead of stacking requests.
     */
    protected boolean isUpdate = false;
    private boolean isShowControls = false;

    /**
     * Raw duration from the "duration" event; progressTrailer turns it into the measured length
     * through DurationManager.realDuration.
     */
    protected long duration = 0;

    /**
     * Live schedule entry the progress line is measured against; null makes the next live progress
     * update start a lookup.
     */
    protected ScheduleContent currentScheduleContent = null;

    /**
     * Resets the duration and time labels. For non-live types it parks the time text at the right
     * limit (966) and the progress fill fully off to the left (-812), so an empty bar shows until
     * the first update.
     */
    protected void playbackObjectType() {
        duration = 0;
        timeStart.setText("");
        timeEnd.setText("");

        if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live) {
            if (timeText != null)
                timeText.setTranslationX(GlobalVar.scaleVal(966));

            progressView.setTranslationX(-GlobalVar.scaleVal(812));
        }

        // The live line is toggled 100 ms later and re-reads the type at that moment, so it
        // follows the type current then.
        new Handler().postDelayed(() -> {
            live_line.setVisibility(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ? View.VISIBLE : View.GONE);
        }, 100);

        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:
                if (timeLineView != null)
                    timeLineView.setVisibility(View.VISIBLE);

                timeStart.setVisibility(View.GONE);
                if (top_arrow != null)
                    top_arrow.setVisibility(View.GONE);

                Log.i(TAG, "vod: " + (currentContent != null));

                // The time text waits hidden at the left position until the first progress update
                // shows and positions it.
                timeText.setTranslationX(GlobalVar.scaleVal(154));
                timeText.setVisibility(View.GONE);

                timeStart.setVisibility(View.VISIBLE);
                timeEnd.setVisibility(View.VISIBLE);
                break;
            case pack_shot:
                timeStart.setVisibility(View.GONE);
                timeEnd.setVisibility(View.VISIBLE);

                if (timeLineView != null)
                    timeLineView.setVisibility(View.VISIBLE);
                break;
            case trailer:
                timeLineView.setVisibility(View.VISIBLE);

                down_arrow.setVisibility(View.GONE);
                top_arrow.setVisibility(View.GONE);
                timeStart.setVisibility(View.GONE);
                break;
            case live:
                if (timeLineView != null) {
                    timeLineView.setVisibility(View.VISIBLE);
                    top_arrow.setVisibility(View.VISIBLE);
                    timeStart.setVisibility(View.VISIBLE);
                    timeEnd.setVisibility(View.VISIBLE);
                }

                // Clearing the entry makes the progress update just below, or the next one, start
                // a schedule lookup for the new channel.
                currentScheduleContent = null;

                if (top_arrow != null)
                    top_arrow.setVisibility(View.VISIBLE);
                if (timeStart != null)
                    timeStart.setVisibility(View.VISIBLE);
                if (timeEnd != null)
                    timeEnd.setVisibility(View.VISIBLE);

                // Draws the live bar for the current wall-clock time without animation, unless the
                // user is seeking.
                if (!seekBarShowProgressState)
                    progressLive(System.currentTimeMillis(), false);
                break;
            default:
        }

    }

    /**
     * Обработчик прогресса медиа плеера: обновляет полосу прогресса, если не идёт перемотка
     */
    protected void progress(long value) {
        if (!seekBarShowProgressState) {
            progressShow(value);
        }
    }

    /**
     * vod and pack_shot use the animated renderer, trailers the immediate one, live the
     * schedule-based one; other types are ignored.
     */
    protected void progressShow(long value) {
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:
            case pack_shot:
                progressVod(value);
                break;
            case trailer:
                progressTrailer(value);
                break;
            case live:
                progressLive(value);
        }
    }

    /**
     * Восстанавливаем отображаемый контент
     */
    protected void restoreShowContent() {
        // Both schedule caches are cleared first, so showSchedule redraws even when the current
        // entry has the same id as the one last shown.
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            lastShowSchedule = null;
            currentScheduleContent = null;
            final ScheduleContent scheduleContent = ScheduleContent.getScheduleContentCurrent();
            showSchedule(scheduleContent);

        } else {
            focusContent = Content.getCurrent();
            showPlayContent(Content.getCurrent(), true);
        }
    }


    /**
     * Отображение полосы прогресса воспроизведения видео
     */
    protected void progressVod(long value) {
        progressTrailer(value, true);
    }

    protected void progressTrailer(long value) {
        progressTrailer(value, false);
    }

    /**
     * Splits seconds into hh:mm:ss, dropping the hour field when zero. Example: 3725 gives
     * 01:02:05, and 125 gives 02:05.
     */
    private String showTime(long sec) {
        long hours = sec / 3600;
        long minutes = (sec % 3600) / 60;
        long seconds = sec % 60;

        return hours > 0 ?
                String.format("%02d:%02d:%02d", hours, minutes, seconds) :
                String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * The elapsed text shows value/1000 and the end label shows the remainder with a minus sign.
     * The bar and text move only when the duration is positive and the value has changed. The
     * remaining-time label hides once the unfilled part shrinks to 120 units or less, e.g. at 90%
     * played 812 - 730.8 = 81.2, so it is hidden.
     */
    protected void progressTrailer(long value, boolean isVod) {
        final long durationSec = DurationManager.realDuration(duration);

        timeText.setText(showTime(value / 1000));
        timeStart.setVisibility(View.GONE);

        if (durationSec > 0)
            timeEnd.setText("-" + showTime((durationSec - value) / 1000));
        else
            timeEnd.setText("");
        if (durationSec > 0) {
            // Fraction played times the bar width, scaled. Example: 30000 of 120000 gives 203.25
            // before scaling; the fill view is then shifted to pos - 812 so it slides in from the
            // left.
            int pos = GlobalVar.scaleVal(((float) value * 813 / durationSec));

            if (currentProgress != value) {
                // The animation lasts 10 ms per pixel moved, so small steps are quick and long
                // jumps are slower.
                int anim = Math.abs(pos - lastPos) * 10;

                if (anim < 0) anim = -anim;

                // The time text follows the fill 194 scaled px to the right and is clamped between
                // 234 and 966 so it stays over the bar.
                int textLeft = pos + GlobalVar.scaleVal(194);
                if (textLeft < GlobalVar.scaleVal(234))
                    textLeft = GlobalVar.scaleVal(234);
                if (textLeft > GlobalVar.scaleVal(966))
                    textLeft = GlobalVar.scaleVal(966);


                timeText.setVisibility(View.VISIBLE);

                if (isVod) {
                    progressView.animate()
                            .setDuration(anim)
                            .translationX(pos - GlobalVar.scaleVal(812))
                            .start();

                    timeText.animate()
                            .setDuration(anim)
                            .translationX(textLeft)
                            .start();
                } else {
                    progressView.setTranslationX(pos - GlobalVar.scaleVal(812));
                    timeText.setTranslationX(textLeft);
                }

                currentProgress = value;

                showViewAlpha(timeEnd, 812 - ((float) value * 812 / durationSec));

                lastPos = pos;
            }
        }
    }


    /**
     * telecast
     */
    protected void progressLive(long value) {
        // Defaults: animate the move, and allow a schedule lookup when the playing time leaves the
        // current entry.
        progressLive(value, true);
    }

    protected void progressLive(long value, boolean anim) {
        progressLive(value, anim, true);
    }

    protected void progressLive(long value, boolean anim, boolean openDialog) {
        final Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            // Player callbacks can arrive off the UI thread, so the work is posted to the current
            // activity; with no current activity the update is dropped.
            activity.runOnUiThread(() -> progressLiveInternal(value, anim, openDialog));
        }
    }

    protected void progressLiveInternal(long value, boolean anim, boolean openDialog) {
        if (timeStart == null) return;
        // value is a wall-clock time in ms; 0 means no position and is ignored.
        if (value == 0) return;

        timeStart.setVisibility(View.VISIBLE);
        if (timeText == null) return;
        timeText.setText(TimeFunc.timeShort().format(value));

        // With no entry to measure against, a lookup starts without a follow-up redraw; the bar
        // stays as it is until the next update.
        if (currentScheduleContent == null) {
            searchSchedule(value, false);
        } else {
            long scheduleCurrent = (value / 1000);
            // Offset into the entry scaled to 812 units, using realDuration when it is non-zero.
            // Example: start 1000 s, now 1600 s, duration 3600 s gives (600 * 812) / 3600 = 135.3.
            float v = (scheduleCurrent - currentScheduleContent.startTime()) * 812.0f / (currentScheduleContent.realDuration == 0 ? currentScheduleContent.duration : currentScheduleContent.realDuration);
            int pos = GlobalVar.scaleVal(v);
            int textLeft = pos + GlobalVar.scaleVal(199);
            if (textLeft < GlobalVar.scaleVal(234))
                textLeft = GlobalVar.scaleVal(234);
            if (textLeft > GlobalVar.scaleVal(966))
                textLeft = GlobalVar.scaleVal(966);

            // Here currentProgress stores the pixel offset, so repeated times that map to the same
            // pixel do not restart the animation. The start label fades at v ≤ 120 and the end
            // label when 812 - v ≤ 120.
            if (currentProgress != pos) {
                progressView.animate()
                        .setDuration(anim ? 300 : 0)
                        .translationX(pos - GlobalVar.scaleVal(812))
                        .start();

                timeText.animate()
                        .setDuration(anim ? 300 : 0)
                        .translationX(textLeft)
                        .start();

                currentProgress = pos;
                showViewAlpha(timeStart, v);
                showViewAlpha(timeEnd, 812 - v);
            }

            if (currentScheduleContent != null && value > 1000) {
                // Once the time passes outside [start, end) the entry is dropped. A new lookup
                // with a follow-up redraw runs only when a channel is known, openDialog is set and
                // the playlist is not open.
                if (currentScheduleContent.startTime() > scheduleCurrent
                        || currentScheduleContent.endTime() <= scheduleCurrent) {

                    currentScheduleContent = null;

                    if (ChannelList.getCurrent() != null && openDialog) {
                        if (playListDialog == null || !playListDialog.isShowing()) {
                            searchSchedule(value, true);
                            return;
                        }
                    }
                }
                if (currentScheduleContent != null && currentScheduleContent.content != null) {
                    // When the entry's program is not the current content, the entry becomes the
                    // current schedule if it belongs to the current channel, and the full content
                    // is loaded unless fail-over is active.
                    if (Content.getCurrent() == null || !Content.isCurrent(currentScheduleContent.content.getId())) {
                        if (ChannelList.getCurrent() != null && currentScheduleContent.channel_id == ChannelList.getCurrent().id) {
                            ScheduleContent.setScheduleContentCurrent(false, currentScheduleContent);
                        }
                        if (!FailOver.isFailOver)
                            updateCurrent(currentScheduleContent, currentScheduleContent.content.getStringId());
                    }
                }
            }
        }
    }

    /**
     * time is in ms and the channel is asked for the entry at time/1000 seconds.
     */
    protected void searchSchedule(long time, final boolean search) {
        if (ChannelList.getCurrent() == null) return;
        if (searchScheduleTime == time) return;
        searchScheduleTime = time;

        ChannelList.getCurrent().currentSchedule(0, time / 1000, new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(final ScheduleContent scheduleContent) {
                searchScheduleTime = 0;
                // showSchedule runs while currentScheduleContent still holds the previous entry,
                // so its isChange checks compare against that entry; the new one is stored
                // afterwards.
                showSchedule(scheduleContent);
                currentScheduleContent = scheduleContent;

                // With search set, the same time is rendered again, now against the loaded entry,
                // unless the user is seeking.
                if (!seekBarShowProgressState && search) {
                    progress(time);
                }
            }

            @Override
            public void onError(int code, ag.a24h.api.Message message) {
                searchScheduleTime = 0;
                GlobalVar.GlobalVars().error(message, 4);
                currentScheduleContent = null;

                showSchedule(null);
            }
        });
    }

    /**
     * The first call starts a load, and calls made while it is running are dropped. Success makes
     * the loaded content current; failure falls back to the content embedded in the schedule
     * entry.
     */
    protected void updateCurrent(final ScheduleContent scheduleContent, final String id) {
        if (!isUpdate) {
            isUpdate = true;
            Content.one(id, new Content.LoaderOne() {
                @Override
                public void onLoad(Content content) {
                    Content.setCurrent(content);
                    isUpdate = false;
                }

                @Override
                public void onError(int code, ag.a24h.api.Message message) {
                    Content.setCurrent(scheduleContent.content);
                    isUpdate = false;
                }
            });
        }
    }

    /**
     * Threshold of 120 unscaled units, applied with no animation: more than 120 is fully opaque,
     * 120 or less is fully transparent.
     */
    protected void showViewAlpha(View view, float y) {
        if (y > 120)
            view.setAlpha(1);
        else
            view.setAlpha(0);
    }

    /**
     * Instant version of showControls. When hiding, the controls drop 120 scaled px, the title bar
     * rises 120 and the info panel moves 120 to the left. When showing, focus is requested 10 ms
     * later so it lands after the layout change.
     */
    protected void showControlsQuick(boolean value) {
        isShowControls = value;
        if (controls != null) {

            controls.animate()
                    .alpha(isShowControls ? 1 : 0)
                    .translationY(GlobalVar.scaleVal(isShowControls ? 0 : 120))
                    .setDuration(0)
                    .start();


            mainTop.animate()
                    .alpha(isShowControls ? 1 : 0)
                    .translationY(GlobalVar.scaleVal(isShowControls ? 0 : -120))
                    .setDuration(0)
                    .start();


            contentView.animate()
                    .alpha(isShowControls ? 1 : 0)

                    .translationX(GlobalVar.scaleVal(isShowControls ? 0 : -120))
                    .setDuration(0)
                    .start();


            if (value) new Handler().postDelayed(this::focus, 10);
            showDownArrow();
        }
    }

    /**
     * Same targets as showControlsQuick over 200 ms. Showing also brings up the player buttons and
     * sends show_buttons, unless fail-over is active.
     */
    protected void showControls(boolean value) {
        isShowControls = value;
        if (controls != null) {

            controls.animate()
                    .alpha(isShowControls ? 1 : 0)
                    .translationY(GlobalVar.scaleVal(isShowControls ? 0 : 120))
                    .setDuration(200)
                    .start();


            mainTop.animate()
                    .alpha(isShowControls ? 1 : 0)
                    .translationY(GlobalVar.scaleVal(isShowControls ? 0 : -120))
                    .setDuration(200)
                    .start();


            contentView.animate()
                    .alpha(isShowControls ? 1 : 0)

                    .translationX(GlobalVar.scaleVal(isShowControls ? 0 : -120))
                    .setDuration(200)
                    .start();


            if (value) new Handler().postDelayed(this::focus, 10);
            showDownArrow();

            if (value && !FailOver.isFailOver) {
                playerButtonsFragment.showButtons(0);
                action("show_buttons", 0);
            }
        }
    }

    /**
     * For vod and pack_shot the down arrow is revealed once checkShowSeekBar finds something to
     * open; this method never hides it.
     */
    protected void showDownArrow() {
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:
            case pack_shot:
                checkShowSeekBar(() -> down_arrow.setVisibility(View.VISIBLE));
                break;
        }
    }


    /**
     * True whenever the current entry, the focused content or s is missing. An entry with an
     * episode is compared by episode id. Otherwise a focused id different from s's id counts as a
     * change; else the result is whether s's id equals the id of the current entry's content.
     */
    protected boolean isChange(ScheduleContent s) {
        if (currentScheduleContent == null)
            return true;

        if (focusContent == null)
            return true;

        if (s == null)
            return true;

        if (s.contentEpisode != null)
            return currentScheduleContent.contentEpisode == null || currentScheduleContent.contentEpisode.getId() != s.contentEpisode.getId();

        if (focusContent.getId() != s.getId())
            return true;

        if (currentScheduleContent == null)
            return true;

        return s.getId() == currentScheduleContent.content.getId();
    }

    protected Content currentContent = null;
    protected Content focusContent = null;
    protected ScheduleContent prevContent;


    protected void showContent(Content current, ScheduleContent s) {
        // On live playback, entries from a channel other than the current one are ignored so the
        // panel does not show a foreign programme.
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live &&
                s != null &&
                (ChannelList.getCurrent() == null || s.channel_id != ChannelList.getCurrent().id))
            return;
        if (isChange(s)) {
            prevContent = s;
            currentContent = current;
            focusContent = currentContent;

            if (current == null)
                contentContainer.setVisibility(View.GONE);
            else {
                if (contentContainer != null) {
                    contentContainer.setVisibility(View.VISIBLE);
                    current.showContent(contentContainer, s);
                }
            }
            currentScheduleContent = s;
        }

        loadShowArrow();

        // Second pass for entries isChange accepts as unchanged but whose string id differs from
        // the last shown entry; a null entry goes through both passes.
        if (prevContent == null || s == null || !prevContent.getStringId().equals(s.getStringId())) {
            prevContent = s;
            currentContent = current;
            focusContent = currentContent;

            if (current == null)
                contentContainer.setVisibility(View.GONE);
            else {
                contentContainer.setVisibility(View.VISIBLE);
                current.showContent(contentContainer, s);
            }
            loadShowArrow();
        }
    }

    /**
     * Async results for content that is no longer current are ignored by the id match. The arrow
     * hides when there are fewer than two episodes and no sources; otherwise it is shown. It also
     * hides when no content is playing.
     */
    protected void showArrow(long id) {
        if (down_arrow == null) return;

        if (currentContent != null) {
            if (currentContent.getId() == id) {
                if (currentContent.getEpisodes().length < 2 && currentContent.sourcesIsEmpty()) {
                    Log.i(TAG, "down_arrow GONE");

                    down_arrow.setVisibility(View.GONE);
                } else {
                    Log.i(TAG, "down_arrow VISIBLE");

                    down_arrow.setVisibility(View.VISIBLE);
                }
            }

        } else {
            Log.i(TAG, "down_arrow GONE");

            down_arrow.setVisibility(View.GONE);
        }
    }

    protected void loadShowArrow() {
        Log.i(TAG, "loadShowArrow");
        if (currentContent != null) {
            // The id is captured before the episode load so showArrow can tell whether the content
            // changed while loading; a load error leaves the arrow unchanged.
            long id = currentContent.getId();

            currentContent.loadEpisodes(new Content.LoaderEpisodesContents() {
                @Override
                public void onLoad(Content[] contents) {
                    showArrow(id);
                }

                @Override
                public void onError(int code, ag.a24h.api.Message mess) {

                }
            });
        } else {
            Log.i(TAG, "down_arrow GONE");

            if (down_arrow != null)
                down_arrow.setVisibility(View.GONE);
        }
    }

    /**
     * Last entry passed to showSchedule; receiving the same id again only refreshes the arrow.
     */
    protected ScheduleContent lastShowSchedule = null;

    protected void showSchedule(ScheduleContent schedule) {

        if (schedule != null) {
            Log.i(TAG, "showSchedule: " + schedule.getContentId());
        }
        if (schedule != null) {
            // A repeated entry refreshes the arrow but skips the dialog, the content load and the
            // label updates.
            if (lastShowSchedule != null && lastShowSchedule.getId() == schedule.getId()) {
                if (schedule.content != null) {
                    showArrow(schedule.content.getId());
                }
                return;
            }
            lastShowSchedule = schedule;
            if (playListDialog != null)
                playListDialog.setCurrentScheduleContent(schedule);

            if (schedule.content != null) {
                if (isChange(schedule)) {
                    // The full content is loaded, and isChange is checked again on arrival because
                    // other updates may have moved the state during the request. A fresh result is
                    // announced with show_content and drawn.
                    Content.one(schedule.content.getStringId(), new Content.LoaderOne() {
                        @Override
                        public void onLoad(final Content content) {
                            if (isChange(schedule)) {
                                Log.i(TAG, "isChange: " + schedule.content.getId());
                                if (playListDialog != null)
                                    playListDialog.setCurrentContent(content);
                                if (content != null) action("show_content", content.getId(), content);
                                showContent(content, schedule);
                            }
                        }

                        @Override
                        public void onError(int code, ag.a24h.api.Message mess) {
                            // On failure the panel falls back to content built from the entry's
                            // own data, the entry is kept as current, the dialog's content is
                            // cleared and the error is shown.
                            focusContent = Content.fromScheduleContentContent(schedule.content);
                            showContent(focusContent, schedule);
                            currentScheduleContent = schedule;
                            if (playListDialog != null)
                                playListDialog.setCurrentContent(null);
                            GlobalVar.GlobalVars().error(mess, 4);
                            loadShowArrow();
                        }
                    });
                } else
                    loadShowArrow();
            } else {
                showContent(currentContent, schedule);
                loadShowArrow();
                if (playListDialog != null)
                    playListDialog.setCurrentContent(null);
            }

            // Entry times are in seconds and are turned into ms for the short date format.
            timeStart.setText(TimeFunc.dataShort().format(schedule.startTime() * 1000L));
            timeEnd.setText(TimeFunc.dataShort().format(schedule.endTime() * 1000L));
        } else if (currentScheduleContent != null) {
            currentScheduleContent = null;

            timeEnd.setText("");
            timeStart.setText("");
        }
    }

    /**
     * Called 10 ms after the controls are shown; here it moves no focus and only returns true.
     */
    @Override
    public boolean focus() {
        return true;
    }
}
