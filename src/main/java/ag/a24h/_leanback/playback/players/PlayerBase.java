/*
 * Abstract base for a player fragment that turns a concrete player's position into absolute
 * playback time, reports it as actions and routes control events. play() stores the stream, sets
 * the shared start offset, picks a PlayType from the URL and object type, then calls playInternal.
 * Subclasses supply getCurrentPosition, isPlaying, getDuration and seekPlay. initTimer (reached
 * through initVideo) drives updateTimer once a second on the main looper, which emits state,
 * duration and progress, feeds counters and blackout checks, and saves progress through
 * updateStream. onEvent maps action strings to pause, resume, seek and restart, and onDestroy
 * stops the timer.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.players.ad.AdState;
import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import ag.a24h._leanback.playback.utils.PlaybackErrorManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.audio.AudioFocusManager;
import ag.a24h._leanback.system.audio.AudioSystem;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.StreamBase;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.ScheduleContentContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.a24h.api.v3.tools.ContentManger;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.PlayState;
import ag.advertising.AdStarter;
import ag.common.system.DeviceType;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.AndroidTVWrapper;
import ag.counters.TNSCounter;
import ag.counters.metrics.MetricsPlayback;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class PlayerBase extends Base24hFragment {
    private final static String TAG = "PlayerBase";


    /**
     * Channel captured from ChannelList.getCurrent() in play(); restart and saveLanguages use it
     * only when it is non-null.
     */
    protected ChannelList mChannel;
    public PlayerBase getSelf() { return self;}

    /**
     * The tick handler reaches the fragment through getSelf(), which returns this reference.
     */
    protected final PlayerBase self = this;

    //------- timer -------//
    private final Handler monitorHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Bound to the main looper, so each executor tick becomes one main-thread call to
            // updateTimer.
            getSelf().updateTimer();
        }
    };

    /**
     * Replaced on every initTimer call and shut down and cleared in onDestroy.
     */
    private ScheduledExecutorService timerExecutor;

    /**
     * Last play state sent by playState; starting at false means the first tick that finds the
     * player playing reports PLAYING.
     */
    private boolean isPlaying = false;
    /**
     * Last absolute progress in ms; updateTimer keeps it unchanged while stopped, and restart
     * resumes from it.
     */
    protected long currentProgress = 0;
    /**
     * Last non-zero absolute live position; resumeVideoInternal prefers it over the player's
     * current position.
     */
    long livePosition = 0;
    /**
     * True until play() clears it; while true, complete() does nothing and updateTimer neither
     * advances nor reports progress.
     */
    protected boolean isStop = true;
    protected PlayType playType;
    protected StreamBase streamBase;
    /**
     * Minutes per forward or rewind jump: 5 × 60000 = 300000 ms.
     */
    long step = 5;
    protected Stream currentStream;
    /**
     * Start offset recorded in play() when a channel is current; updateTimer subtracts it to get
     * watch time for metrics.
     */
    long positionPlayback = 0;

    protected abstract long getCurrentPosition();
    public abstract boolean isPlaying();

    /**
     * Wall-clock ms of the last TNS call; play() resets it to 0 so the first live tick reports at
     * once.
     */
    protected long TNSSaveTime = 0;
    /**
     * Last reported duration; resetting it to 0 makes the next positive getDuration() be sent
     * again as "duration".
     */
    protected long duration = 0;


    //---- Timer ----

    protected void initVideo() {
        // Video setup starts the one-second progress timer.
        initTimer();
    }

    protected void initTimer() {
        try {

            Log.i(TAG, "ScheduledExecutorService:");

            // Stops the previous executor so two timers never call updateTimer for the same
            // fragment.
            if (timerExecutor != null)
                timerExecutor.shutdownNow();
            ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
            timerExecutor = executor;
            // Scheduling happens later in a posted message; if initTimer or onDestroy shuts this
            // executor down first, the isShutdown check skips scheduling.
            new Handler().post(() -> {
                try {
                    if (executor.isShutdown())
                        return;

                    // First tick runs at once, then each tick starts 1000 ms after the previous
                    // one ends; a failed send retries initTimer after 60000 ms.
                    executor.scheduleWithFixedDelay(() -> {
                        try {
                            monitorHandler.sendMessage(monitorHandler.obtainMessage());
                        } catch (OutOfMemoryError | RejectedExecutionException e) {
                            Log.i(TAG, "OutOfMemoryError", e);
                            new Handler().postDelayed(this::initTimer, 60000);
                        } catch (RuntimeException e){
                            Log.i(TAG, "RuntimeException", e);
                            new Handler().postDelayed(this::initTimer, 60000);
                        }
                    }, 0, 1000, TimeUnit.MILLISECONDS);
                } catch (RejectedExecutionException e){
                    Log.i(TAG, "RejectedExecutionException", e);
                    new Handler().postDelayed(this::initTimer, 60000);
                }

            });
        } catch (OutOfMemoryError e){
            Log.i(TAG, "OutOfMemoryError", e);
            if (WinTools.getActivity() != null)
                WinTools.getActivity().freeMemory();
        } catch (RejectedExecutionException e) {
            Log.i(TAG, "RejectedExecutionException", e);
        } catch (RuntimeException e){
            Log.i(TAG,"(RuntimeException", e);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the executor and drops queued tick messages so updateTimer cannot run after the
        // fragment is destroyed.
        if (timerExecutor != null) {
            timerExecutor.shutdownNow();
            timerExecutor = null;
        }
        monitorHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    //--------------------------------

    protected void complete(){
        // Completion is ignored once playback is stopped, for example after pauseVideo or
        // stopVideo.
        if (isStop) return;

        action("complete_playback", 0);
        boolean isBlackOut = BlackOut.getIsBlackOut();
        // During a blackout the completion action is sent again after 10 ms instead of ending
        // playback.
        if (isBlackOut) {

            Log.i(TAG,"setOnCompletionListener startBlackOut: " + this.getCurrentPosition());
            Log.i(TAG,"setOnCompletionListener startBlackOut: " + TimeFunc.fullDate().format(getStartPlayback()));

            new Handler().postDelayed(() -> action("complete_playback", 0), 10);
        } else {

            // VOD completion runs the post-roll first; if there is no current content, nothing
            // beyond the first complete_playback is sent.
            if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod) {
                Content content = Content.getCurrent();
                if (content != null) {
                    AdStarter.instance(WinTools.getActivity())
                            .postPlay(content,
                                    Stream.current,
                                    duration, (state) -> {

                                        // The object type is set back to vod after the post-roll,
                                        // and playback_ended follows 40 ms later.
                                        PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.vod);
                                        new Handler().postDelayed(() -> {
                                            action("playback_ended", 0);
                                        }, 40);
                                    });
                }
            } else {
                action("playback_ended", 0);
            }

        }
    }

    protected void playState(){
        // Sends playState only when the state changes: a switch from paused to playing sends
        // PLAYING once, and later ticks send nothing until it changes again.
        boolean p = isPlaying();
        if (isPlaying == p)
            return;
        if (isPlaying()) {
            action("playState", PlayState.PLAYING.getText());
        } else
            action("playState", PlayState.PAUSED.getText());
        isPlaying = isPlaying();
    }

    public long getPosition(){
        // Absolute position in ms: a start offset of 4000 plus a player position of 1000 gives
        // 5000.
        return getStartPlayback() + getCurrentPosition();
    }

    protected void updateTimer(){

        // While stopped the last progress is reused, so the stop point stays fixed instead of
        // being recomputed from the player.
        long currentProgress1 = isStop ? currentProgress : getStartPlayback() + getCurrentPosition();
        playState();
        if (isPlaying()) {

            // A pending playback error is cleared once the player is playing again; in full screen
            // focus returns to the play control.
            if (PlaybackErrorManager.getInstance().isError()){
                PlaybackErrorManager.getInstance().setError(false);
                if (ScreenState.isFullScreen())
                    action("focus_play", 0);
            }

            // Reports the duration only when it is positive and differs from the last value sent.
            if (duration != getDuration() && getDuration() > 0) {
                duration = getDuration();
                action("duration", duration);
            }

            if (!isStop){

                // Only live positions that are non-zero are kept as livePosition, and each one
                // resets the error counter.
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && currentProgress1 != 0) {
                    livePosition = currentProgress1;
                    PlaybackErrorCounter.Renew();
                }
                currentProgress = currentProgress1;
                action("progress", currentProgress1);
                // Watch-time milestones of the playback reported at its start (ms since positionPlayback),
                // not while another stream is being started in its place.
                if (currentStream != null && currentStream.stat != null && !ChannelList.startingPlayback)
                    MetricsPlayback.updateInner(currentStream.stat.id, currentProgress1 - positionPlayback);
            }
        }

        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live){

            // TNS is reported more than 30000 ms after the previous report, in seconds: the
            // player-relative position when not on the live edge, otherwise the absolute one.
            if (System.currentTimeMillis() - TNSSaveTime > 30000){
                    long p = !ChannelList.playbackLive ? getCurrentPosition() : currentProgress1;
                    TNSCounter.call(p / 1000);

                TNSSaveTime = System.currentTimeMillis();
            }

            if (!isStop) {
                // Blackout is checked against the absolute position only while playback is
                // running.
                BlackOut.checkBlackOut(currentProgress1);
            }
        }

        // Progress is saved on every tick; isStop=false means Notify only fires while playing.
        updateStream(false);
    }

    protected void updateStream(boolean isStop){

        try {
            if (streamBase != null) {
                long position = getCurrentPosition();
                // Negative positions clamp to 0; the overload runs only for a positive position.
                if (position < 0)
                    position = 0;
                if (position > 0)
                    updateStream(position, isStop);
            }
        } catch (OutOfMemoryError e){
            Log.i(TAG, "OutOfMemoryError", e);
        }
    }

    protected void updateStream(long position, boolean isStop){

        // Notify fires while playing or on a stop save, for live at any position and otherwise
        // only when the position is above 60.
        boolean isPlay = isPlaying();

        if ((isPlay || isStop) && ((position > 60) || PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live)) {
            AndroidTVWrapper.Notify(getPosition());
        }


        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod) {

            // VOD stores the raw player position in the stream and the absolute playback time in
            // content history.
            streamBase.update( position, isStop);
            // Saves seconds: 125000 ms with start 0 is stored as 125; start 4000 ms plus 1000 ms as 5.
            ContentManger.savePlayBack((getStartPlayback() + position) / 1000, getDuration() / 1000);

            Content content = Content.getCurrent();
            if ( content != null ) {

                // Absolute seconds rounded down to 10: 0 + 125400 ms gives 125400 / 10000 = 12, ×
                // 10 = 120.
                long start = (getStartPlayback() + getCurrentPosition()) / 10000L * 10;

                EventsHandler activity = WinTools.getActivity();
                if (activity == null)
                    return;

                AdStarter.instance(activity)
                        .midRollPlay(content, Stream.current, start,
                                state -> {
                                    if  (state == true) {
                                        // A true result from the mid-roll restarts the current
                                        // content at the same rounded second.
                                        restartPosition(start);
                                    }
                                });
            }

        } else {

            // Non-VOD streams store the position relative to their original start, converted from
            // seconds to ms.
            streamBase.update(position - streamBase.startPositionOrigin * 1000, isStop);
        }



        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live){

            // Seconds into the current program: start 1000000 ms and position 20000 ms give 1020
            // s, and a program timestamp of 900 leaves 120.
            long startTimestamp = getStartPlayback() / 1000 + position / 1000;
            ScheduleContent scheduleContent = ScheduleContent.getScheduleContentCurrent();
            if (scheduleContent != null) {
                startTimestamp -= scheduleContent.timestamp;
                    if (scheduleContent.content != null) {
                        ScheduleContentContent content = scheduleContent.content;
                        long id = content.getId();
                        // An episode id, when present, replaces the content id as the key for
                        // saved progress.
                        if (scheduleContent.contentEpisode != null) {
                            id = scheduleContent.contentEpisode.getId();
                        }
                        ContentManger.savePlayBack(id, startTimestamp, scheduleContent.getDuration());
                    }
            }

            EventsHandler activity = WinTools.getActivity();
            if (activity != null) {
                // start is relative to the player and realPosition is absolute; both are seconds
                // rounded down to 10 s steps.
                long start = getCurrentPosition() / 10000L * 10;
                long realPosition = (getStartPlayback() + getCurrentPosition()) / 10000L * 10;

                ChannelList channelList = ChannelList.getCurrent();
                AdStarter.instance(activity)
                        .midRollPlay(channelList, Stream.current, start,
                                state -> {
                                    // When the live mid-roll reports false, the channel is
                                    // replayed at realPosition; either outcome clears the resume
                                    // mark, and failure also hides playback.
                                    if  (state == false) {
                                        PlaybackManager.getPlaybackManager()
                                                .playbackChannel(false, realPosition, channelList, () -> {

                                                    channelList.resume = 0;
                                                    Log.i(TAG, "resumeVideo");

                                                }, () -> {
                                                    channelList.resume = 0;
                                                    action("hide_playback", 0);
                                                });
                                    }
                                });
            }
        }
    }

    /**
     * Position is in seconds, as computed by the mid-roll and pause-ad callers; access time is
     * refreshed before the current content restarts.
     */
    protected void restartPosition(long position){
        Content content = Content.getCurrent();
        AgeTime.setAccessTime();
        content.startPlayBack(position, state -> {
            Log.i(TAG, "content.startPlayBack: " + state);
        }, false);
    }

    /**
     * User-initiated resume; the mute runs before any branch, so audio stays off until the player
     * or an ad path turns it back on.
     */
    protected void resumeVideo(){
        AudioSystem.getInstance().muteAll();

        switch (PlaybackObjectType.getPlaybackObjectType()){
            case vod:
                if (!AdStarter.adExist())
                    resumeVideoInternal();
                else {

                    Content content = Content.getCurrent();
                    if ( content != null ) {

                        long start = (getStartPlayback() + getCurrentPosition()) / 10000L * 10;

                        // Age access is checked on the parent content when one exists; passing
                        // parental control calls resumeVideo again from the start.
                        if (!(content.getParent() != null ? content.getParent() : content).ageAccess()) {
                            PlayerSelector.getPlayerSelector().parentControl(
                                    this::resumeVideo,
                                    () -> action("hide_playback", 0));
                            return;
                        }

                        EventsHandler activity = WinTools.getActivity();
                        if (activity == null)
                            return;

                        // The pause ad runs before resuming: true restarts at the rounded second,
                        // false backs out of playback.
                        AdStarter.instance(activity)
                                .pausePlay(content, Stream.current, start, (state) -> {
                                    if (state)
                                        restartPosition(start);
                                    else
                                        action("press_back", 0);
                                });
                    } else
                        resumeVideoInternal();
                }
                break;

            default:
                resumeVideoInternal();
                break;
        }
    }

    protected void resumeVideoInternal() {

        Log.i(TAG, "resumeVideo: " + PlaybackObjectType.getPlaybackObjectType());

        AudioSystem.getInstance().muteAll();

        switch (PlaybackObjectType.getPlaybackObjectType()){
            case live:

                // Live resume position in seconds, rounded down to 10; a stored livePosition of
                // 1234567 ms gives 1230.
                long position = (getStartPlayback() + getCurrentPosition()) / 10000L * 10;
                if (livePosition != 0)
                    position = livePosition / 10000 * 10;

                Log.i(TAG,"resume: " + position);

                ChannelList channelList = ChannelList.getCurrent();

                if (channelList != null) {

                    // On the live edge the resume is reset to 0 when the channel has no archive or
                    // the user has no available archive days.
                    if (ChannelList.playbackLive) {
                        if (channelList.archivedDays != 0) {
                            UsersChannel usersChannel = UsersChannel.get(channelList.id);
                            if (usersChannel != null && usersChannel.availableArchivedDays == 0)
                                position = 0;
                        } else
                            position = 0;
                    }
                    // resume is held in ms while playbackChannel runs, and both callbacks clear
                    // it.
                    channelList.resume = position * 1000;
                    PlaybackManager.getPlaybackManager()
                            .playbackChannel(false, position, channelList, () -> {

                        channelList.resume = 0;
                        Log.i(TAG, "resumeVideo");

                    }, () -> {
                        channelList.resume = 0;
                        action("hide_playback", 0);
                    });
                } else {
                    action("hide_playback", 0);
                }
                break;

            // vod, trailer, ad and pack_shot share one path: clear the stopped flag, check age
            // access, then resume and show the loader.
            case vod:

            case trailer:
            case ad:
            case pack_shot:
                isStop = false;
                if (Content.getCurrent() != null) {
                    Content content = Content.getCurrent();
                    // If the age check fails, resumePlay runs only after parental control passes,
                    // and the loader action is not sent.
                    if (!(content.getParent() != null ? content.getParent() : content).ageAccess()) {
                        PlayerSelector.getPlayerSelector().parentControl(
                                this::resumePlay,
                                () -> action("hide_playback", 0));

                        return;
                    }
                }
                resumePlay();
                action("show_player_loader", 0);
                break;
        }
    }

    protected void resumePlay(){
        // The base resume only turns audio focus back on.
        AudioFocusManager.setEnable(true);
    }

    public void pauseVideo(){

        Log.i(TAG, "pauseVideo");

        // Progress is saved with isStop=true before the flag is set, so the stop point is saved
        // and reported even if the player has already paused.
        updateStream(true);
        isStop = true;

        AudioFocusManager.setEnable(false);
    }

    public void stopVideo(){

        // Stopping only clears the running state and releases audio focus; the current position is
        // not saved.
        isStop = true;
        AudioFocusManager.setEnable(false);

        Log.i(TAG, "stopVideo");
    }

    protected void restart() {
        // Restart starts from the last absolute progress in ms, shadowing the self field.
        long self = currentProgress;
        Log.i(TAG, "currentProgress live: check " + currentProgress);
        switch (PlaybackObjectType.getPlaybackObjectType()) {
            case vod:

                Content content = Content.getCurrent();
                Library.getCurrent()
                        .startPlayBack(content, false, self, state ->
                                Log.i(TAG, "restart state: " + state));

                break;
            case live:

                // In archive mode more than 40000 ms behind the wall clock, playback restarts 10 s
                // later: 60000 ms behind means restarting at self + 10000, passed in seconds.
                if (!ChannelList.playbackLive && (System.currentTimeMillis() - self) >= 40000) {
                    long position = self + 10000;
                    Log.i(TAG, "error playback live:" + position + " Start:" + self + " time:" + TimeFunc.fullDate().format(position));
                    action("progress", position);

                    if (mChannel != null)
                        mChannel.startPlayBack(position / 1000, false, Content.getCurrent(), null, (state) -> {

                        });
                } else {
                    // Otherwise the channel restarts at its live edge.
                    if ( mChannel != null) {
                        Log.i(TAG, "error playback live:live");
                        mChannel.startPlayBack(false, (state) -> {

                        });
                    }
                }
                break;
            default:
        }
    }

    protected void error() {

        // Errors are handled only in full screen and ignored for trailers; outside full screen the
        // error is cancelled.
        if (ScreenState.isFullScreen() ) {
            if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.trailer)
                return;

            Log.i(TAG, "PlayerExo isStop: " + isStop + " isPlaying:" + isPlaying());
            if (!isStop) {
                long position = getStartPlayback() + getCurrentPosition();
                Log.i(TAG, "error_position:" + position);

                // A running player asks to restart 10000 ms past its absolute position, so
                // playback moves past the failing point.
                action("restart_playback_error", position + 10000);
            }
        } else
            action("cancel_error", 0);

    }

    //------- event ---------//

    @Override
    protected void onEvent(String action, long long1, Intent intent) {
        super.onEvent(action, long1, intent);

        // Maps action strings to player calls; long1 carries a number whose meaning depends on the
        // action.
        switch (action) {

            case "seek_play":
                // Before a VOD seek, the target in seconds is stored as the last mid-roll point
                // for the stream.
                if (Stream.current != null && PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod)
                    AdStarter.setMidRollLastPlay(Stream.current, long1 / 1000);
                seekPlay(long1);
                break;

            case "forward":
                forward();
                break;
            case "rewind":
                rewind();
                break;
            case "player_pause":
                // The flag is set before pauseVideo, so the save inside pauseVideo runs as for a
                // stopped player.
                isStop = true;
                pauseVideo();
                break;
            case "player_play":
                // player_play resumes directly, while player_play_user goes through resumeVideo
                // with its pause-ad and age checks.
                resumeVideoInternal();
                break;
            case "player_play_user":
                resumeVideo();
                break;
            case "restart":
                restart();
                break;

            case "stop_play":
                Log.i(TAG, "stopVideo");
                stopVideo();
                break;

            case "update_player_property":
            case "change_configuration":
                playerProperty();
                break;

            case "start_history_library":
                // Clearing duration makes the next tick report the new item's duration.
                duration = 0;
                break;
            case "toggle_play":
                if (isPlaying()) {
                    // Playback pauses only where the object type allows it or on mobile; elsewhere
                    // controls are shown instead.
                    if(PlaybackObjectType.isPauseAvailable() || DeviceType.isMobile())
                        pauseVideo();
                    else
                        action("show_controls_only", 0);
                } else
                    resumeVideo();
                break;
            case "play_video":
                // Track actions carry the Track in the "obj" extra; a missing track is ignored.
                Track trackV = (Track) intent.getSerializableExtra("obj");
                if (trackV != null)
                    play_video(trackV);
                break;

            case "play_subtitle":
                Track trackS = (Track) intent.getSerializableExtra("obj");
                if (trackS != null)
                    play_subtitle(trackS);
                break;

            case "play_language":
                Track trackL = (Track) intent.getSerializableExtra("obj");
                if (trackL != null)
                    play_language(trackL);
                break;

            case "startBlackOut":
                startBlackOut();
                break;

            default:
                break;
        }
    }

    protected void rewind() {

        // Target is the absolute position minus step minutes, clamped at 0: 400000 − 300000 =
        // 100000 ms.
        long move = getCurrentPosition() + getStartPlayback() - step * 60000;
        if (move < 0)
            move = 0;

        switch (PlaybackObjectType.getPlaybackObjectType()){
            case live:
                ChannelList channelList = ChannelList.getCurrent();
                // Live checks that the target second is available, then falls through to vod's
                // break; other object types do not seek.
                if (channelList == null || channelList.NotAvailable(move / 1000))
                    return;
            case vod:

                break;
            default:
                return;
        }

        // seek_to takes milliseconds (PlaybackManagerFragment.seekTo).
        action("seek_to", move);
    }

    protected void forward() {

        // Target is the absolute position plus step minutes, checked for availability on live.
        long move = getCurrentPosition() + getStartPlayback() + step * 60000;
        if (move < 0)
            move = 0;

        switch (PlaybackObjectType.getPlaybackObjectType()){
            case live:

                ChannelList channelList = ChannelList.getCurrent();
                if (channelList == null || channelList.NotAvailable(move / 1000))
                    return;
                break;
            case vod:
                // VOD refuses to pass the duration: at 3400000 of 3600000 ms the target 3700000 is
                // dropped.
                if (move > duration)
                    return;
                break;
            default:
                return;
        }

        action("seek_to", move);
    }



    abstract protected void seekPlay(long move);

    protected void startBlackOut(){
        // Pause saves progress, the current position is folded into the start offset so the
        // absolute time survives, and then playback stops.
        pauseVideo();
        setStartPlayback(getStartPlayback() + getCurrentPosition());
        stopVideo();
    }

    //-------- function -----------//
    protected abstract long getDuration();

    protected void play_language(Track track){
        saveLanguages();
    }

    protected void play_subtitle(Track track){
       saveLanguages();
    }

    protected void play_video(Track track){
        saveLanguages();
    }

    protected void saveLanguages(){
        // Tracks are saved only for live playback with a known channel; VOD track changes do
        // nothing here.
        if(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && mChannel != null)
            mChannel.saveTracks();
    }


    //-------- play -----------//

    protected static long startPlaybackValue;

    //  ---- Player ----//
    public void setStartPlayback(long time){
        startPlaybackValue = time;
    }

    /**
     * Start offset in ms, shared by every PlayerBase through a static field; live playback started
     * at 0 uses wall-clock time.
     */
    public static long getStartPlayback(){
        return startPlaybackValue;
    }

    public void playInternal(Stream stream, long position){

        // Clearing duration means the new stream's duration is reported on the next tick.
        duration = 0;
        Log.i(TAG,"playInternal:");

        if (PlaybackErrorManager.getInstance().isAd())
            PlaybackErrorManager.getInstance().setAd(false);

        // The ad-shown flag is cleared unless an ad is what is playing.
        if ( PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.ad)
            AdState.adShow = false;

        AudioFocusManager.setEnable(true);
        AudioSystem.getInstance().muteAll();

        // A stream with a start position stores it in the stream base in ms, saved as a stopped
        // position.
        if (stream.startPosition > 0)
            streamBase.update( stream.startPosition * 1000, true);

        // The stream's start position in seconds becomes the last mid-roll point.
        AdStarter.setMidRollLastPlay(stream, stream.startPosition);
    }

    public void playerProperty(){
        // Full screen uses the chosen display format id, and any other screen state passes 3.
        if (ScreenState.isFullScreen())
            playerProperty((int)DisplayFormat.displayType().getId());
        else
            playerProperty(3);
    }

    public void playerProperty(int format){
        Log.i(TAG, "playerProperty: " + format);
    }

    public void play(Stream stream, long position){

        BlackOut.setIsBlackOut(false);

        streamBase = stream;
        duration = 0;

        BlackOut.setIsBlackOut(false);
        PlaybackOptions.clear();

        TNSSaveTime = 0;

        currentStream = stream;

        // A shown error with code 3 is hidden before the new stream starts.
        GlobalVar.GlobalVars().hideError(3);

        mChannel = ChannelList.getCurrent();
        playerProperty();

        if (stream.startPosition > 0) {

            Log.i(TAG, "currentProgress: " + position);
            streamBase.update(position*1000, true);
        }

        // Start offset: live at 0 uses the current wall-clock time, other types at 0 use 0, and
        // position 90 gives 90000 ms.
        if (position == 0){
            if (stream.getStreamContent() == StreamContent.live) {
                setStartPlayback(System.currentTimeMillis());
            }
            else setStartPlayback(0);
        } else setStartPlayback(position*1000);

        playType = PlayType.hls;

        String str = stream.url;
        Log.i(TAG, "Stream url: " + str + " position: " + position);

        switch (PlaybackObjectType.getPlaybackObjectType()){
            case live:

                // Live URLs select the format only when the stream type id is not 1: "m3u" is HLS,
                // ".mpd" is DASH, and anything else is MPEG.
                if (Stream.streamType().getId() != 1L && str != null){
                    if (str.contains("m3u")) {
                        playType = PlayType.hls;
                    }
                    else if (str.contains(".mpd")) {
                        playType = PlayType.mpd;
                    }
                    else {
                        playType = PlayType.mpeg;
                    }
                }
                break;
            case pack_shot:
                setStartPlayback(0);
                if (str != null){
                    if (str.contains("m3u")) {
                        playType = PlayType.hls;}
                    else if (str.contains(".mpd")) {
                        playType = PlayType.mpd;
                    }
                    else {
                        playType = PlayType.mpeg;
                    }
                }

                break;
            case trailer:
                // Trailers are always HLS.
                playType = PlayType.hls;
                break;
            case vod:
                if (str != null){
                    // VOD checks ".mpd" before "m3u" and ".mp4", and falls back to HLS.
                    if (str.contains(".mpd")) {
                        playType = PlayType.mpd;
                    }
                    else if (str.contains("m3u")) {
                        playType = PlayType.hls;
                    }
                    else if (str.contains(".mp4")) {
                        playType = PlayType.mp4;
                    }
                    else playType = PlayType.hls;
                }

                break;
            case ad:
                // Ads play only in full screen; otherwise the ad is cancelled and playback stays
                // stopped.
                if (!ScreenState.isFullScreen()) {
                    action("ad_cancel", 0);
                    stopVideo();
                    return;
                }
                setStartPlayback(0);
                playType = PlayType.mp4;
                break;
            default:
                break;
        }

        // The running flag is set only after the format is chosen; the early ad return never
        // reaches it.
        isStop = false;

        if (ChannelList.getCurrent() != null) {
            action("channel", ChannelList.getCurrent().id, ChannelList.getCurrent());

            Log.i(TAG, "!FixTime: server:" + TimeFunc.dateFormat().format(getStartPlayback())
                    + " second:" + PlayerBase.getStartPlayback()
                    + " || device: " + TimeFunc.timeShort().format(PlayerBase.getStartPlayback() * 1000));
            // Records the start offset for watch-time metrics and clears startingPlayback so
            // updateTimer resumes those metrics.
            positionPlayback = PlayerBase.getStartPlayback();
            action("search_schedule", getStartPlayback());
            ChannelList.startingPlayback = false;

            // On the live edge TNS gets the start time in seconds, otherwise 0.
            TNSCounter.call((ChannelList.playbackLive ? getStartPlayback() : 0)/ 1000, false);
        }


        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && position > 0) {
            // A live start inside a blackout shows the progress in ms and starts the blackout
            // instead of playInternal; progress is sent again 100 ms later.
            if (BlackOut.isBlackOutNow(position)) {
                currentProgress =  position * 1000;
                action("progress", currentProgress);
                BlackOut.setIsBlackOut(true);
                action("startBlackOut", 0);
                new Handler().postDelayed(() ->
                                action("progress", currentProgress),
                        100);
                return;
            }
        }

        playInternal(stream, position);
    }

    protected String getPlayHost(){

        String str = "";
        if (streamBase != null){
            try {
                if (streamBase.url != null) {
                    // Parsing as a URL comes first, so a malformed URL returns "" for both
                    // branches.
                    URL url = new URL(streamBase.url);

                    // With stream type id 1 the result is host:port, and the default port is used
                    // when none is given (an https URL without a port gives host:443).
                    if (Stream.StreamType.current().getId() == 1L)
                        str = url.getHost() + ":" + (url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
                    else {
                        Uri uri = Uri.parse(streamBase.url);

                        List<String> list = uri.getPathSegments();
                        // Otherwise the first path segment is returned, or "" when the path is
                        // empty.
                        if (!list.isEmpty())
                            str = list.get(0);
                    }
                }
            } catch (MalformedURLException e) {
                Log.i (TAG, "MalformedURLException", e);
            }
        }

        return str;
    }

    // ----- constant -----//

    public enum PlayType {
        /**
         * Stream formats chosen in play() from the object type and the URL.
         */
        hls, mpeg, mpd, mp4
    }
}
