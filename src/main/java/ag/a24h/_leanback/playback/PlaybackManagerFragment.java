/*
 * Hosts the video surface and its overlays for both full-screen and preview playback. onCreate
 * makes a PlaybackManager, and onCreateView builds the PlayerSelector through createPlayer and
 * hands it to that manager. Remote keys go through a fixed chain: ads, the restart prompt, the
 * channel logo, KeyManager, channel-number entry, then EPG and on-screen controls. Most work is
 * driven by string actions arriving in onEvent; these start channels, streams, trailers and
 * library content, resize the player between preview and full screen, and open or close the EPG
 * dialog. A one-second tick runs updateTimer on the main thread to auto-hide controls. Shared
 * state includes the static self reference, the static progress in milliseconds, and the flags
 * enable, isControlsShow and epgIsShow.
 */
package ag.a24h._leanback.playback;

import ag.a24h.Managers.DeepLinkManger;
import ag.a24h.Managers.InfoDialogManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.playback.controls.AgeFragment;
import ag.a24h._leanback.playback.controls.RestartPlaybackFragment;
import ag.a24h._leanback.playback.controls.SeekBarFragment;
import ag.a24h._leanback.playback.controls.tools.PlaybackSchedule;
import ag.a24h._leanback.playback.dialog.ChannelNumberDialog;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.dialog.PlayerMoreDialog;
import ag.a24h._leanback.playback.models.SaveState;
import ag.a24h._leanback.playback.players.PlayerBase;
import ag.a24h._leanback.playback.players.PlayerExo;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h._leanback.playback.players.ad.AdOverlay;
import ag.a24h._leanback.playback.players.ad.AdState;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.PlaybackErrorManager;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h._leanback.system.ScreenServer;
import ag.a24h._leanback.system.audio.AudioFocusManager;
import ag.a24h.api.FailOver;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.History;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.Trailers;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.StreamContent;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.system.DeviceType;
import ag.common.system.SysKey;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PlaybackManagerFragment extends Base24hFragment {

    protected static final String TAG = PlaybackManagerFragment.class.getSimpleName();

    /**
     * Set in onCreateView to the fragment whose view was created last. The static helpers isPlay
     * and getEpgIsShow and the monitor handler reach the instance only through this field, so they
     * act on that fragment and not on the one calling them.
     */
    private static PlaybackManagerFragment self;
    /**
     * Built lazily by createPlayer and passed to playbackManager. Its video holder can be null
     * before a player exists, so most callers check getVideoHolder() before using it.
     */
    protected PlayerSelector playerSelector;
    /**
     * Created in onCreateView. clearTimeout uses it only as a presence check, because the clear
     * itself goes through the static TimeoutControl.clearTimeout.
     */
    protected TimeoutControl timeoutControl;
    /**
     * Created in onCreate, which runs before onCreateView, so it already exists when createPlayer
     * gives it the new PlayerSelector.
     */
    protected PlaybackManager playbackManager;

    /**
     * Last size reported by the "video_size" event. updateVideoSize uses it to keep the aspect
     * ratio of non-live content in preview.
     */
    protected PlayerExo.VideoSizeObject currentVideoSize;
    /**
     * The autoplay question shown after an episode ends. It is kept so that a second completion
     * does not open another dialog while one is showing. It is set back to null on accept and on
     * cancel.
     */
    private ConfirmDialog confirmDialog;

    /**
     * Executor that drives the one-second updateTimer tick. initSchedules replaces it and
     * onDestroy shuts it down.
     */
    private ScheduledExecutorService  myScheduledExecutorService;

    /**
     * When false, dispatchKeyEvent hands every key straight to the superclass. The hider and fade
     * stay hidden, and previewSize keeps the container at full size without animating.
     */
    protected boolean enable = true;

    protected FrameLayout controls;
    /**
     * Overlay shown by "stop_play" and by "return_playback", and hidden again when playback starts
     * or the fragment resumes.
     */
    protected FrameLayout hider;
    /**
     * playbackManager is created here rather than in onCreateView so it exists before createPlayer
     * calls setPlayerSelector on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playbackManager = new PlaybackManager();
    }

    public static PlaybackManagerFragment getSelf() {
        return self;
    }
    /**
     * Returns true only when a fragment instance exists, its selector has a video holder, and that
     * holder reports that it is playing; otherwise it returns false.
     */
    public static boolean isPlay(){
        if (getSelf() !=null && getSelf().playerSelector.getVideoHolder() != null)
            return getSelf().playerSelector.getVideoHolder().isPlaying();
        return false;
    }

    protected RelativeLayout playerContainer;
    protected ImageView fade;
    /**
     * Time of the last key press or idle reset, in milliseconds. showControls(false) sets it 5 s
     * into the future so that quick-shown controls stay up longer.
     */
    protected long idleTime;
    /**
     * Created once in onCreateView, and only when the host is an EventsActivity; otherwise it
     * stays null and the EPG paths that check for null skip it.
     */
    private EpgPlayDialog epgDialog;

    /**
     * Writes an explicit pixel size onto the container. The cast assumes the container's parent is
     * a FrameLayout.
     */
    public void setSize(int width, int height){
        FrameLayout.LayoutParams drawerParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
        drawerParams.width = width;
        drawerParams.height = height;
        playerContainer.setLayoutParams(drawerParams);
        playerContainer.invalidate();
        Log.i(TAG, "enable: " + "w: " + width + " h: " + height);
    }

    /**
     * Disabling hides the hider and fade, stops the main view taking focus, and stretches the
     * container to MATCH_PARENT. Enabling only sets the flag and leaves the views as they are.
     */
    public void setEnable(boolean enable){
        this.enable = enable;
        Log.i(TAG, "enable: " + enable);
        if (!enable) {
            hider(false);
            if (fade != null) fade.setVisibility(View.GONE);
            if (mMainView != null) mMainView.setFocusable(false);
            if (playerContainer != null) {
                FrameLayout.LayoutParams drawerParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
                drawerParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                drawerParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
                playerContainer.setLayoutParams(drawerParams);
                playerContainer.invalidate();
            }
        }
    }

    /**
     * Only forwards to the static clear once timeoutControl has been created in onCreateView.
     */
    protected void clearTimeout(){
        if (timeoutControl != null) TimeoutControl.clearTimeout();
    }

    /**
     * Builds the view. The order matters: self and timeoutControl are set before init, the EPG
     * dialog exists before any key can ask for it, and createPlayer runs after the container views
     * are found.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_playback_manager, container, false);
        Context context = getContext();
        if (context != null) {
            Log.i(TAG, "create audioFocusManager");
            // An AudioFocusManager is created only when a context is available and the use_audio
            // resource is true; onDestroy closes it only if it was created.
            if (mMainView.getResources().getBoolean(R.bool.use_audio)) {
                audioFocusManager = new AudioFocusManager(context);
            }
        }

        // From here on, static callers such as isPlay and the monitor handler reach this instance.
        self = this;
        timeoutControl = new TimeoutControl();
        init();
        // The EPG dialog is shown and then dismissed at once. Later showEpg calls reuse this same
        // instance rather than creating a new one.
        if (getActivity() instanceof EventsActivity) {
            epgDialog = new EpgPlayDialog((EventsActivity) getActivity());
            epgDialog.show();
            epgDialog.dismiss();
        }

        playerContainer = mMainView.findViewById(R.id.videoHolder);
        controls = mMainView.findViewById(R.id.player_controls);
        fade = mMainView.findViewById(R.id.player_fade);
        hider = mMainView.findViewById(R.id.hider);
        // The stop overlay starts hidden.
        hider(false);

        ChannelNumberDialog.clearInstance();
        createPlayer();

        // Runs 100 ms later without animation. hideControls returns early unless isControlsShow is
        // true, so this does nothing unless controls were shown during that delay.
        new Handler().postDelayed(()->{
            hideControls(false, true);
        }, 100);

        FragmentManager fm = getChildFragmentManager();
        // Taken from the layout. dispatchKeyEvent calls isActive on it with no null check, so the
        // layout must contain play_from_begin.
        restartPlaybackFragment = (RestartPlaybackFragment) fm.findFragmentById(R.id.play_from_begin);
        initSchedules();
        // When the channel-logo resource is true, an AgeFragment is added into player_tools.
        // Otherwise the controls frame is removed from main; the controls field still holds it, so
        // later visibility and alpha calls act on the detached view.
        if (WinTools.getContext().getResources().getBoolean(R.bool.player_channel_logo)) {
            channelView = new AgeFragment();
            fm.beginTransaction().add(R.id.player_tools, channelView, channelView.getClass().getName()).commitAllowingStateLoss();
        }else {
            ((ViewGroup) mMainView.findViewById(R.id.main)).removeView(controls);
        }

        // Re-applies a flag that may have been set before the views existed, so the newly found
        // views match it.
        setEnable(enable);
        return mMainView;
    }

    /**
     * Stops the one-second tick and releases audio focus when a manager was created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (myScheduledExecutorService != null) myScheduledExecutorService.shutdownNow();
        if (audioFocusManager != null) audioFocusManager.close();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sends a pause action before picture-in-picture starts, but only when a holder exists and is
     * playing.
     */
    private void willStartPipMode(){
        if (playerSelector.getVideoHolder() != null && playerSelector.getVideoHolder().isPlaying()) {
            action("player_pause_on_stop", 0);
        }
    }

    /**
     * Snapshot of the playing state, separate from the static isPlay(). It is written in onStop
     * and when the EPG is dismissed, and read by "app_restart2" to decide whether to restart
     * playback.
     */
    boolean isPlay = false;

    /**
     * Marks the fragment inactive and records whether playback should resume. On devices that are
     * not mobile it pauses playback, and it also stops the player unless the current object is an
     * ad.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "OnStop");
        isActive = false;
        if (playerSelector != null && playerSelector.getVideoHolder() != null) {
            isPlay =playerSelector.getVideoHolder().isPlaying();
            try {
                // A vitrine player counts as playing. If the check throws NoClassDefFoundError,
                // the error is logged and the snapshot keeps the value read from the holder.
                if (playerSelector.isVitrine())
                    isPlay = true;
            }catch (NoClassDefFoundError e) {
                Log.i(TAG, "NoClassDefFoundError", e);
            }
            Log.i(TAG, "isPause> isPlay: " + isPlay);

            if (isPlay && !DeviceType.isMobile()) action("player_pause", 0);
            if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.ad && !DeviceType.isMobile())
                (playerSelector).stop();
        }
    }

    public PlaybackManagerFragment(){
        super();
    }

    /**
     * Idle period before controls auto-hide: 10 × 1000 = 10000 ms.
     */
    protected final long showTime = 10 * 1000;

    /**
     * Marks the fragment active again and hides the stop overlay. Clearing AdStarter.isLoad means
     * keys are no longer routed to "ad_focus".
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        isActive = true;
        hider(false);
        AdStarter.isLoad = false;
    }

    /**
     * True while the on-screen controls are shown. Back, Enter, arrow keys and the idle timer all
     * branch on this flag.
     */
    private boolean isControlsShow = false;
    /**
     * Set as soon as an EPG open is requested, before the dialog actually appears. The dialog's
     * cancel and dismiss listeners and "hide_epg" clear it.
     */
    protected boolean epgIsShow = false;
    protected boolean seekIsShow = false;
    /**
     * Runs on the main looper, so updateTimer touches views on the UI thread. It calls getSelf(),
     * not the enclosing instance.
     */
    private final Handler monitorHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            PlaybackManagerFragment.getSelf().updateTimer();
        }
    };


    /**
     * Replaces any running executor with a single-thread one. The actual scheduling is posted
     * through a Handler and is skipped if the executor was shut down before the post ran. After
     * that, a message is sent to the main looper immediately and then every 1000 ms.
     */
    private void initSchedules(){
        try {
            if (myScheduledExecutorService != null) myScheduledExecutorService.shutdownNow();
            final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
            myScheduledExecutorService = executor;

            new Handler().post(()->{
                if (!executor.isShutdown()) executor.scheduleWithFixedDelay(()->{
                    monitorHandler.sendMessage(monitorHandler.obtainMessage());
                }, 0, 1000, TimeUnit.MILLISECONDS);
            });
        }catch (OutOfMemoryError e){
            // If memory runs out while creating the executor, the error is only logged and no idle
            // tick runs.
            Log.i(TAG, "OutOfMemoryError", e);
        }
    }
    protected RestartPlaybackFragment restartPlaybackFragment;
    protected AgeFragment channelView;
    private AudioFocusManager audioFocusManager;
    protected PlayerMoreDialog playerMoreDialog;

    /**
     * The selector is built once and given to playbackManager. Later calls only rebuild the player
     * inside it, with reset passed through.
     */
    private void createPlayer(boolean reset){
        if (playerSelector == null) {
            playerSelector = new PlayerSelector(getChildFragmentManager());
            playbackManager.setPlayerSelector(playerSelector);
        }
        playerSelector.createPlayer(reset);
    }

    /**
     * A plain create asks the selector for a reset.
     */
    private void createPlayer(){
        createPlayer(true);
    }
    /**
     * Acts only in full screen and then always returns true, so Back is consumed; in preview it
     * returns false so the caller passes the key on. The priority is: close the EPG, then hide the
     * controls, then exit handling.
     */
    protected boolean processBack(){
        boolean toRet = false;

        if (ScreenState.isFullScreen()) {
            if (epgIsShow) {
                action("hide_epg", 0);
            } else if (isControlsShow) {
                action("hide_controls", 0);
            }else {
                Log.i(TAG, "processBack isActive: " + OnlyTV.isActive() + " DeepLinkManger: " + DeepLinkManger.isUse());
                // Exit handling applies when only-TV mode is active, failover is on, or playback
                // did not come from a deep link. Otherwise, with a deep link in use, playback is
                // hidden back to the caller.
                if (OnlyTV.isActive() || FailOver.isFailOver || !DeepLinkManger.isUse()) {
                    if (DeepLinkManger.exitAppQuit){
                        WinTools.exitApp();
                    }else {
                        // A second Back while the exit menu is showing closes it. When the host is
                        // not an EventsActivity, the player is closed instead of showing a menu.
                        if (playerMoreDialog != null && playerMoreDialog.isShowing()) {
                            playerMoreDialog.dismiss();
                        } else {
                            FragmentActivity activity = getActivity();
                            if (activity instanceof EventsActivity) {
                                Metrics.pageIndex("playback_exit");
                                playerMoreDialog = new PlayerMoreDialog((EventsActivity) activity);
                                // The dismiss listener acts only when the menu was cancelled. It
                                // restores the "play" metrics page and, for a vitrine player,
                                // restarts at the stored progress.
                                playerMoreDialog.setOnDismissListener(arg0 -> {
                                    if (playerMoreDialog.isCancel()) {
                                        if (!"play".equals(Metrics.getCurrentPage()))
                                            Metrics.back("play");
                                        if (PlayerSelector.getPlayerSelector().isVitrine())
                                            restartPlayback(progress, false);
                                    }
                                });

                                // Cancelling restores the metrics page and restarts at the stored
                                // progress, but only when a holder exists and is not playing.
                                playerMoreDialog.setOnCancelListener(arg0 -> {
                                    if (!"play".equals(Metrics.getCurrentPage()))
                                        Metrics.back("play");
                                    if (playerSelector.getVideoHolder() != null && !playerSelector.getVideoHolder().isPlaying()) {
                                        restartPlayback(progress, false);
                                    }
                                });
                                playerMoreDialog.show();
                                // The menu is given the holder's current position just after it is
                                // shown.
                                if (playerSelector.getVideoHolder() != null)
                                    playerMoreDialog.setProgress(playerSelector.getVideoHolder().getPosition());
                            } else {
                                action("player_close", 0);
                            }
                        }
                    }
                } else hidePlayback();
            }
            toRet = true;
        }
        return toRet;
    }
    /**
     * Returns true only when it actually opened the EPG. That happens only for live playback: it
     * clears the ad flag, hides controls at once, and opens type 0 if the dialog is not already
     * showing.
     */
    protected boolean showEPG(){
        boolean one = false;
        if (!epgIsShow) {
            if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                AdState.adShow = false;
                hideControls(false, true);

                if (epgDialog != null) {
                    Log.i(TAG, "epgDialog: " + epgDialog.isShowing());
                    if (!epgDialog.isShowing()) {
                        one = true;
                        showEpg(0);
                        action("show_epg", 0);

                    }
                }
            } else {
                // Non-live content asks for an animated hide that respects the idle check. When
                // called from dispatchKeyEvent, idleTime was just set to now, so 0 ms is less than
                // 10000 ms and the controls stay as they are.
                hideControls(true, false);
            }
        }
        return one;
    }
    /**
     * Counter sent with each "epg_show" metrics event, then incremented. It only advances while
     * the current page is "play".
     */
    protected int   epg_show = 0;
    /**
     * Every key press resets the idle timer. Only ACTION_DOWN events are handled here; other
     * actions fall through to the superclass at the end.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!enable) return super.dispatchKeyEvent(event);
        idleTime = System.currentTimeMillis();
        clearTimeout();
        boolean processed = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            Log.i(TAG, ">keyCode: " + keyCode + " screen: " + ScreenState.isFullScreen());
            // Outside full screen the first key asks for full screen and is reported as not
            // handled, without reaching the superclass.
            if (!ScreenState.isFullScreen()){
                action("full_screen", 0);
                return false;
            }
            if (SysKey.isSysKey(keyCode)) return super.dispatchKeyEvent(event);
            // An ad overlay takes every non-system key while it shows. While an ad is still
            // loading, focus is moved to it and the key goes to the superclass.
            if (AdState.adShow && AdOverlay.getCurrent() != null) {
                Log.i(TAG, "AdOverlay.adShow: skip");
                return AdOverlay.getCurrent().dispatchKeyEvent(event);
            }else if (AdStarter.isLoad) {
                Log.i(TAG, "AdStarter.isLoad");
                action("ad_focus", 0);
                return super.dispatchKeyEvent(event);
            }
            // The restart prompt, the channel logo, KeyManager and channel-number entry each get
            // the key in turn; the first one that handles it ends dispatch.
            if (restartPlaybackFragment.isActive())
                return restartPlaybackFragment.dispatchKeyEvent(event);

            if (channelView != null && (channelView).dispatchKeyEvent(event)) return true;
            if (KeyManager.press(event.getKeyCode())) return true;
            if (ChannelNumberDialog.dispatch(event)){
                Log.i(TAG, "channelNumber: skip: "  + event.getKeyCode());
                return true;
            }
            Log.i(TAG, "keyCode: " + keyCode  + " isBlockKey: " + WinTools.isBlockKeyEvents());
            // Back and Enter are checked before the key switch. Enter shows animated controls only
            // when neither the controls nor the EPG are showing.
            if (GlobalVar.isBack(event)) processed = processBack();
            if (GlobalVar.isEnter(event)) {
                Log.i(TAG, "isEnter isControlsShow: " + isControlsShow + " epgIsShow: " + epgIsShow);
                if (!isControlsShow && !epgIsShow) {
                    showControls(true);
                    processed = true;
                }
            }
            if (!processed) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                    {
                        // With controls allowed and hidden: if the seek bar is in its hide-time
                        // state, quick controls appear after 100 ms and the seek bar after another
                        // 100 ms; otherwise focus is only retried. When controls are already
                        // showing, the key is left for them. With controls disallowed, focus is
                        // retried and the key is consumed.
                        if (allowControls) {
                            if (!isControlsShow) {
                                if (SeekBarFragment.isHideTime()) {
                                    new Handler().postDelayed(() -> {
                                        Log.i(TAG, ">>show_seek_bar: " + isControlsShow);
                                        showControls(false);
                                        new Handler().postDelayed(() -> action("show_seek_bar", 0), 100);
                                    }, 100);
                                }else
                                    focus(0);
                                processed = true;
                            }
                        }else{
                            focus(0);
                            processed = true;
                        }
                        break;
                    }
                    // Down always asks the controls to move to the next seek-bar row (value 1) and
                    // consumes the key.
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    {
                        action("will_seek_bar_next", 1);
                        processed = true;
                        break;
                    }
                    // Up is consumed only when showEPG actually opened the EPG.
                    case KeyEvent.KEYCODE_DPAD_UP: {
                        processed = showEPG();
                        break;
                    }
                    // Any other key shows controls if they are hidden and is consumed. While the
                    // EPG shows, it falls through to the superclass.
                    default:{
                        if (!epgIsShow){
                            if (!isControlsShow) {
                                showControls(true);
                            }
                            processed = true;
                        }
                    }
                }

            }
        }
        return processed ? processed : super.dispatchKeyEvent(event);
    }

    /**
     * Called once per second by the tick. It hides controls with animation after 10 s idle while
     * playing. A quick show sets idleTime = now + 5000, so those controls stay up about 15 s.
     * While nothing plays, it clears the timeout on every tick.
     */
    protected void updateTimer() {
        if (System.currentTimeMillis() - idleTime >= showTime && isControlsShow && isPlay()) {
            hideControls(true, false);
        }
        if (!isPlay()) {
            clearTimeout();
        }
    }

    /**
     * Set true in onResume and false in onStop. "play_stream" starts a stream only while this is
     * true.
     */
    protected boolean isActive = false;
    /**
     * Set true by each play request. The EPG dismiss listener reads it to decide between starting
     * or hiding playback and just refocusing.
     */
    protected boolean playNotStart = true;
    /**
     * Static last position in milliseconds, written by the "progress" event. It is shared by all
     * instances and read by restarts and getSaveState. For live archive it is compared with the
     * wall clock.
     */
    protected static long progress = 0;

    /**
     * While true, hideControls returns at once. "lock_time_line" with value 1 sets it, and
     * "hide_controls" clears it.
     */
    protected boolean lockTimeLine = false;
    /**
     * Hides only when controls are shown and either now is true or 10 s have passed since the last
     * key. The work is posted 10 ms later when animated, or at 0 ms otherwise, so it runs after
     * the current message.
     */
    protected void hideControls(boolean animate, boolean now) {
        if (lockTimeLine) return;
        if (isControlsShow) {
            Log.i(TAG, "seekIsShow:" + animate + " immediately: " + now + " seekIsShow:" + seekIsShow);
            if (System.currentTimeMillis() - idleTime >= showTime || now) {
                new Handler().postDelayed(() -> {


                    action("hide_buttons", 0);
                    action("hide_all_controls", 0);
                    showFide(false, animate);
                    controls.animate().alpha(0f).setDuration(animate ? 300 : 0).start();
                    // The frame is set to GONE 300 ms later even when not animated; only the alpha
                    // fade takes 0 ms in that case.
                    new Handler().postDelayed(() -> controls.setVisibility(View.GONE), 300);
                    isControlsShow = false;
                    Log.i(TAG, "hide isControlsShow: " + animate);
                    if (!epgIsShow) {
                        // Focus returns to the player unless the EPG is showing.
                        focus(0);
                    }
                }, animate ? 10 : 0);
            }
        }

    }

    /**
     * Fades the controls and dim layer in without setting isControlsShow or sending any action, so
     * key handling still treats the controls as hidden.
     */
    protected void showControlsOnly(){
        showFide(true, true);
        controls.setAlpha(0);
        controls.setVisibility(View.VISIBLE);
        controls.animate().alpha(1f).setDuration(200).start();
    }

    /**
     * Does nothing while the EPG shows, outside full screen, or when controls are already showing.
     * Animated shows fade in over 200 ms; quick shows appear at once and add 5 s to the idle time.
     * When controls are not allowed, the EPG opens instead. "show_channel_age" is sent in every
     * case.
     */
    protected void showControls(boolean animate) {
        if (epgIsShow) return;
        if (!ScreenState.isFullScreen()) return;
        if (isControlsShow) return;
        String tag = TAG;
        Log.i(tag, "showControls: " + animate);

        if (animate) {
            showFide(true, true);
            controls.setAlpha(0);
            controls.setVisibility(View.VISIBLE);
            controls.animate().alpha(1f).setDuration(200).start();

        } else {
            idleTime = System.currentTimeMillis() + 5000;
            showFide(true, false);
            controls.setVisibility(View.VISIBLE);
            controls.setAlpha(1f);

        }
        isControlsShow = true;
        Log.i(tag, ">isControlsShow: " + (!animate ? "show_controls_quick" : "show_controls"));
        if (allowControls) {
            action(animate ? "show_controls" : "show_controls_quick", 1);
        }else
            showEpg(0);
        action("show_channel_age", 1);
    }

    /**
     * state true means preview, since full screen is set to !state. When enabled it resizes with
     * animation. When disabled it keeps the container full size and centred, clears padding, and
     * broadcasts "screen_state" with 1 for full screen or 0 for preview.
     */
    protected void previewSize(boolean state){
        Log.i(TAG, "previewSize enable: " + enable);
        if (enable)
            previewSize(state, true);
        else {
            FrameLayout.LayoutParams drawerParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            drawerParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            drawerParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            playerContainer.setLayoutParams(drawerParams);
            playerContainer.setGravity(Gravity.CENTER);
            ScreenState.setFullScreen(!state);
            mMainView.setPadding(0,0,0,0);
            action("screen_state", (!state)? 1 : 0);
        }
    }
    /**
     * On mobile the container always fills the screen. On other devices, while enabled, full
     * screen uses 1280×720 through GlobalVar.scaleVal. Live preview keeps the current size.
     */
    protected void updateVideoSize(){
        if (DeviceType.isMobile()){
            FrameLayout.LayoutParams drawerParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            drawerParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            drawerParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            mMainView.setPadding(0,0,0,0);
            playerContainer.setLayoutParams(drawerParams);
        }else {
            if (enable) {
                FrameLayout.LayoutParams drawerParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();

                if (ScreenState.isFullScreen()) {
                    drawerParams.height = GlobalVar.scaleVal(720);
                    drawerParams.width = GlobalVar.scaleVal(1280);
                } else if (currentVideoSize != null && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live) {
                    drawerParams.height = GlobalVar.scaleVal(506);
                    drawerParams.width = GlobalVar.scaleVal(currentVideoSize.width * 506f / currentVideoSize.height);

                }
                playerContainer.setLayoutParams(drawerParams);
                Log.i(TAG, "updateVideoSize width: " + drawerParams.width + " height: " + drawerParams.height);
            }
        }
    }

    /**
     * Switches the holder's player property, updates ScreenState, and resizes the container to a
     * preview of 900×506 (through scaleVal) or to the display size. Controls are visible only in
     * full screen. It ends by broadcasting the new state.
     */
    protected void previewSize(boolean state, boolean animate){
        if (enable) {

            if (playerSelector.getVideoHolder() != null) {
                if (state) {
                    playerSelector.getVideoHolder().playerProperty(3);
                } else {
                    playerSelector.getVideoHolder().playerProperty();
                }
            }
            ScreenState.setFullScreen(!state);
            // Entering full screen while the EPG is marked shown closes it without animation.
            if (ScreenState.isFullScreen() && epgIsShow) action("hide_epg_quick", 0);
            action("update_player_property", 0);

            controls.setVisibility(ScreenState.isFullScreen() ? View.VISIBLE : View.GONE);
            FrameLayout.LayoutParams drawerParams = (FrameLayout.LayoutParams) playerContainer.getLayoutParams();
            int w = drawerParams.width;
            int h = drawerParams.height;
            // The display size is read only when an activity is attached; otherwise the
            // DisplayMetrics fields stay 0 and the full-screen target is 0×0.
            DisplayMetrics metrics = new DisplayMetrics();
            if (getActivity() != null)
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int height = metrics.heightPixels;
            int width = metrics.widthPixels;
            // Interpolates from the starting params over 200 ms. Going to full screen on a
            // 1920-wide display from w = 900, the width at interpolatedTime 0.5 is 900 +
            // round(1020 × 0.5) = 1410.
            if (animate) {
                Animation a = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        if (state) {
                            drawerParams.width = w + Math.round(((GlobalVar.scaleVal(900) - w) * interpolatedTime));
                            drawerParams.height = h + Math.round(((GlobalVar.scaleVal(506) - h) * interpolatedTime));
                        } else {
                            drawerParams.width = w + Math.round(((width - w) * interpolatedTime));
                            drawerParams.height = h + Math.round(((height - h) * interpolatedTime));
                        }
                        playerContainer.setLayoutParams(drawerParams);
                    }

                };
                a.setDuration(200); // in ms
                playerContainer.startAnimation(a);
            } else {
                // Without animation, w + (target − w) simply equals the target size.
                if (state) {
                    drawerParams.width = w + (GlobalVar.scaleVal(900) - w);
                    drawerParams.height = h + (GlobalVar.scaleVal(506) - h);
                } else {
                    drawerParams.width = w + (width - w);
                    drawerParams.height = h + (height - h);
                }
                Log.i(TAG, "w: " + drawerParams.width + " h: " + drawerParams.height);
                playerContainer.setLayoutParams(drawerParams);
            }
            // Broadcasts 1 for full screen or 0 for preview. In full screen the stop overlay is
            // hidden 50 ms later.
            action("full_screen", ScreenState.isFullScreen() ? 1 : 0);
            if (ScreenState.isFullScreen())
                new Handler().postDelayed(() -> hider(false), 50);
        }
    }
    /**
     * When disabled, the overlay is always hidden, whatever show asks for.
     */
    private void hider(final boolean show){
        if (hider != null) {
            if (enable) {
                hider.setVisibility(show ? View.VISIBLE : View.GONE);
                Log.i(TAG, "HIDER: " + show);
            }else{
                hider.setVisibility(View.GONE);
            }
        }
    }
    public static boolean getEpgIsShow(){
        return self.epgIsShow;
    }

    private void showEpg(long type){
        showEpg(type, 0);
    }

    /**
     * epgIsShow is set at once so key handling switches to EPG mode, and the dialog opens 100 ms
     * later. If memory runs out, the activity is cast to EventsActivity to free memory. Any other
     * exception, including one from a null dialog, is logged.
     */
    private void showEpg(long type, long code){

        epgIsShow = true;
        new Handler().postDelayed(() -> {
            try {
                if ("play".equals(Metrics.getCurrentPage()))
                    Metrics.event("epg_show", (epg_show++));
                epgDialog.show(type, code);
            }catch (OutOfMemoryError e){
                if (getActivity() !=null)
                    ((EventsActivity) getActivity()).freeMemory();
            }catch (Exception e){
                Log.i(TAG, "Exception", e);
            }
        }, 100);
        // Both listeners are set again on every call and replace the earlier ones. They are only
        // attached when the dialog exists.
        if (epgDialog != null) {
            // Cancelling the dialog refocuses the player without hiding it only when a current
            // channel plays with no error and no ad marked. Otherwise it runs processBack, which
            // in full screen may hide controls or open the exit menu.
            epgDialog.setOnCancelListener(arg0 -> {
                epgIsShow = false;
                Log.i(TAG, "setOnCancelListener: " + PlaybackErrorManager.getInstance().isError());
                Log.i(TAG, "setOnCancelListener ChannelList: " + ChannelList.getCurrent());
                if (ChannelList.getCurrent() != null && isPlay()
                        && !PlaybackErrorManager.getInstance().isError() && !PlaybackErrorManager.getInstance().isAd())
                    focus(false);
                else
                    processBack();
            });
            // Dismissing always hides controls at once and clears the EPG flag. On a first start
            // with no current channel it sends "seek_bar_long".
            epgDialog.setOnDismissListener(arg0 -> {
                hideControls(false, true);
                epgIsShow = false;
                if (ChannelList.getCurrent() == null && getActivity() != null &&  getActivity().getIntent().getBooleanExtra("FirstStart", false))
                    action("seek_bar_long", 0);
                // Refreshes the playing snapshot first. In only-TV mode, when nothing plays,
                // nothing is about to play and the player is in preview, the profile channel is
                // started if one exists and the player is focused.
                if (playNotStart ) {
                    isPlay = playerSelector.getVideoHolder() != null && playerSelector.getVideoHolder().isPlaying();
                    if (OnlyTV.isActive()) {
                        if (!isPlay && !WillPlay.is() && !ScreenState.isFullScreen()) {
                            if (Profiles.getChannel() != null)
                                playbackChannel(Profiles.getChannel());
                            focus();
                        }
                    } else {
                        // showValue 2, which "show_epg_return" sets when there is no channel,
                        // hides playback if nothing plays or will play. Value 3 is reset to 0 so
                        // it acts once, with the same test. Any other value just refocuses.
                        if (epgDialog.showValue == 2 && !WillPlay.is() && !isPlay) {
                            hidePlayback();
                        } else if (epgDialog.showValue == 3){
                            epgDialog.showValue = 0;
                            if (!WillPlay.is() && !isPlay)
                                hidePlayback();
                        } else
                            focus();
                    }
                } else
                    focus();
            });
        }
    }


    public static long getProgress(){
        return progress;
    }

    /**
     * Used by "app_restart2" when nothing needs restarting. It re-runs only the age checks for the
     * current object and starts no stream. Trailer objects fall through the switch untouched.
     */
    protected void restartPause(){
        String tag = TAG;
        Log.i(tag,  "restartPause: " + ScreenState.isFullScreen() + "getPlaybackObjectType: " + PlaybackObjectType.getPlaybackObjectType());
        if ((ScreenState.isFullScreen() || OnlyTV.isActive()) && !isControlsShow) focus(0);

        switch (PlaybackObjectType.getPlaybackObjectType()){
            case live:
            case ad: {
                ChannelList ch =  ChannelList.getCurrent();
                if (ch == null) ch = Profiles.getChannel();
                if (ch != null) {
                    Log.i(tag, "ChannelList: " + ch.id);
                    // In live mode the static progress is zeroed, since this method has no
                    // position parameter of its own.
                    if (ChannelList.playbackLive) progress = 0;
                    ch.setIsLoad(false);
                    // Either the channel or the current schedule item failing its age check
                    // triggers the parental prompt. Success does nothing; failure blocks keys,
                    // hides playback after 10 ms, and unblocks keys after 100 ms.
                    if (!ch.ageAccess() || (ScheduleContent.getScheduleContentCurrent() != null
                            && !ScheduleContent.getScheduleContentCurrent().ageAccess())) {

                        playerSelector.parentControl(() -> {
                        }, () -> {
                            WinTools.blockKeyEvents(true);
                            new Handler().postDelayed(this::hidePlayback, 10);
                            new Handler().postDelayed(() -> {
                                WinTools.blockKeyEvents(false);
                            }, 100);
                        });
                    }
                }
                break;
            }
            // VOD and pack shots check only the current Content's age access.
            case vod:
            case pack_shot:{

                Content content =  Content.getCurrent();

                if (content != null  && !content.ageAccess()){
                    playerSelector.parentControl(()->{}, ()->{
                        WinTools.blockKeyEvents(true);
                        new Handler().postDelayed(this::hidePlayback, 10);
                        new Handler().postDelayed(() -> {
                            WinTools.blockKeyEvents(false);
                        }, 100);
                    });
                }

                break;
            }
        }
    }

    /**
     * The progress parameter hides the static field of the same name; it is reused as the live
     * start position. reload is passed to the channel request; the VOD path reads the static
     * progress instead of the parameter.
     */
    protected void restartPlayback(long progress, boolean reload) {
        String tag = TAG;
        Log.i(tag, "restartPlayback: " + ScreenState.isFullScreen()  + " PlaybackObjectType: " + PlaybackObjectType.getPlaybackObjectType());
        if ((ScreenState.isFullScreen() || OnlyTV.isActive()) && !isControlsShow) focus(0);

        switch (PlaybackObjectType.getPlaybackObjectType()){
            case ad:
                // Outside live mode, an ad is restarted by the ad starter. In live mode the static
                // progress is zeroed and the code falls into the live case.
                if (!ChannelList.playbackLive) {
                    AdStarter.instance(WinTools.getActivity()).restart();
                    break;
                }
                PlaybackManagerFragment.progress = 0;
                // fall through: live channel playback
            case live: {
                ChannelList ch =  ChannelList.getCurrent();
                if (ch == null) ch = Profiles.getChannel();
                if (ch != null) {
                    Log.i(tag, "ChannelList: " + ch.id + " progress: " + PlaybackManagerFragment.progress);
                    // The position is zeroed in live mode without reload, in live mode or on a
                    // channel with no archive, and when it is within 30 s of the clock. For
                    // example, with archive on, now − 20000 is zeroed, while now − 60000 is sent
                    // as (now − 60000) / 1000 seconds.
                    if (ChannelList.playbackLive && !reload) progress = 0;
                    if (ChannelList.playbackLive || ch.archivedDays == 0) progress = 0;
                    if (!ChannelList.playbackLive && System.currentTimeMillis() - progress < (30 * 1000)) progress = 0;
                    ch.setIsLoad(false);
                    // On failure this closes the EPG if it is marked shown; otherwise it hides
                    // playback.
                    PlaybackManager.getPlaybackManager().playbackChannel(reload, progress / 1000, ch, ()->{}, ()->{
                        if (epgIsShow)
                        action("hide_epg", 0);
                        else
                            hidePlayback();
                    });
                }
                break;
            }
            case vod:
            case pack_shot:{

                // Restarts only when both a current library and content exist, using the static
                // progress converted to seconds.
                Library section =  Library.getCurrent();
                Content content =  Content.getCurrent();
                if (section != null && content != null){
                    Log.i(tag, "playbackContentAge: " + PlaybackManagerFragment.progress);
                    PlaybackManager.getPlaybackManager().playbackContentAge(reload, PlaybackManagerFragment.progress / 1000, section, content, ()->{}, this::hidePlayback);
                }
                break;
            }
            // A trailer restarts from 0 through "play_trailer". With no current content, hiding is
            // requested instead.
            case trailer:
                Content content = Content.getCurrent();
                if (content == null)
                    action("hide_playback_call", 0);
                else
                    action("play_trailer",  content.getId(), content);
                break;
        }
    }
    /**
     * Decides whether Enter and the arrow keys show controls or open the EPG instead.
     */
    public static boolean allowControls = true;
    /**
     * hidePlayback does nothing at all while this is false.
     */
    public static boolean allowExit = true;
    public static boolean allowPlaylist = true;
    /**
     * While true, "show_epg" is ignored and focus(true) hides playback after 500 ms. "return_epg"
     * clears it.
     */
    public static boolean noPlay = false;
    /**
     * Any running fade animation is cancelled first so it cannot overwrite the new alpha. The
     * target is 0.7 when on and 0 when off, over 300 ms when animated. Nothing happens while
     * disabled.
     */
    protected void showFide(boolean on, boolean animate){
        if (enable) {
            Log.i(TAG, "showFide: " + on + " animate:" + animate);
            fade.animate().cancel();
            if (on) {
                if (animate)
                    fade.animate().alpha(0.7f).setDuration(300).start();
                else
                    fade.setAlpha(0.7f);
            } else {
                if (animate)
                    fade.animate().alpha(0f).setDuration(300).start();
                else
                    fade.setAlpha(0.0f);
            }
        }
    }
    /**
     * Replaced by "start_object_play" with the position at that moment; getSaveState creates it
     * lazily when it is still null.
     */
    protected SaveState saveState;
    /**
     * Returns saveState.clone(). If cloning throws, a new SaveState carrying only the current
     * progress is returned. The method is synchronized so that lazy creation happens once.
     */
    public synchronized SaveState getSaveState() {
        if (saveState == null){
            saveState = new SaveState();
            saveState.setPosition(progress);
        }
        try {
            return saveState.clone();
        } catch (CloneNotSupportedException e) {
            SaveState st = new SaveState();
            st.setPosition(progress);
            return st;
        }
    }

    /**
     * Stops playback, then returns to the screen playback started from: the main EPG, the controls
     * only, the next seek-bar row, or a Back press for any other status.
     */
    protected void hidePlay(){
        action("stop_play", 0);
        Log.i(TAG, "cancelDialog: " + PlayStartStatus.getCurrentStatus());

        switch (PlayStartStatus.getCurrentStatus()){
            case epg: {
                action("show_epg_main", 0);
                break;
            }
            case controls:{
                action("show_controls_only", 0);

                break;
            }
            case playlist: {
                action("will_seek_bar_next", 1);
                break;
            }
            default: {
                action("press_back", 0);
                break;
            }
        }
    }

    /**
     * Every action name is matched by exact string. val and the "obj" extra carry a different
     * meaning in each case, and names not listed are ignored after the superclass sees them.
     */
    @Override
    protected void onEvent(String action, long val, Intent intent) {
        super.onEvent(action, val, intent);
        switch (action){
            case "play_channel":
                playNotStart = true;
                playbackChannel((ChannelList) intent.getSerializableExtra("obj"));
                break;

            case "show_fide":
                showFide(true, false);
                break;

            // Also counts as activity, so the idle timer restarts.
            case "lock_time_line":
                idleTime = System.currentTimeMillis();
                lockTimeLine = val == 1;
                break;

            // Dismissing the dialog triggers its dismiss listener, which hides controls. The
            // controls frame is made visible again and focus returns after 300 ms.
            case "hide_epg":
                if (!"play".equals(Metrics.getCurrentPage()))
                    Metrics.back("play");
                epgIsShow = false;
                controls.setVisibility(View.VISIBLE);
                epgDialog.dismiss();
                new Handler().postDelayed(this::focus, 300);
                break;

            // val is the trailer start position passed to playTrailer.
            case "play_trailer_position": {
                Content content = (Content) intent.getSerializableExtra("obj");
                if (content != null)
                    playTrailer(content, val);
                break;
            }

            case "focus_playback":
                focus(0);
                break;

            // The stop overlay is hidden at once and again 50 ms later.
            case "start_play":
                Log.i(TAG, "showStopScreen:start_play");
                hider(false);
                new Handler().postDelayed(() -> hider(false), 50);
                break;

            case "show_seek_bar":
                Log.i(TAG, "show_seek_bar");
                seekIsShow = true;
                break;

                // Leaving the seek bar downward asks for the scroll-down view. Leaving it upward
                // shows the buttons unless failover is on.
                case "seek_bar_next":
                    seekIsShow = false;
                    action("show_scroll_down", 0);
                    break;

                case "seek_bar_prev":
                    seekIsShow = false;
                    if (!FailOver.isFailOver)
                    action("show_buttons", 0);
                    break;

            // Both go full screen with animation when enabled, and focus the player unless
            // controls are showing.
            case "play_library_fullScreen":
            case "start_play_live":
                previewSize(false);
                if (!isControlsShow)
                    focus();
                break;

            // val is the position to restart from, with reload false.
            case "restart_playback_continue":
            case "restart_playback_error":
                if (!"play".equals(Metrics.getCurrentPage()))
                    Metrics.back("play");
                restartPlayback(val, false);
                break;

            // Only value 0 is acted on; no value re-enables the fragment here.
            case "enable":
                if (val == 0)
                    setEnable(false);
                break;

            case "start_object_play":
                saveState = new SaveState();
                saveState.setPosition(PlaybackManagerFragment.progress);
                break;

            // Stores val as the static position. For live playback it also feeds the schedule and,
            // when enabled, the info dialog. While the EPG is hidden, each tick refreshes the
            // timeout, or clears it when an alert dialog is up.
            case "progress":
                PlaybackManagerFragment.progress = val;
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                    PlaybackSchedule.progress(val);
                    if (WinTools.getBool(R.bool.use_info_dialog) && !epgIsShow && !InfoDialogManager.isShowInfoDialog())
                        InfoDialogManager.progress(PlaybackManagerFragment.progress, () -> playbackManager.loadInfoDialog());
                }
                if (playerSelector != null)
                    playerSelector.setProgress(val);
                if (!epgIsShow) {
                    if (WinTools.getAlertDialog() == null)
                        timeoutControl.update();
                    else
                        clearTimeout();
                }
                break;

            // Ignored in preview. In full screen it reloads at the stored position.
            case "restart_playback":
                if (ScreenState.isFullScreen()) {
                    if (!"play".equals(Metrics.getCurrentPage()))
                        Metrics.back("play");
                    restartPlayback(PlaybackManagerFragment.progress, true);
                }
                break;

            // "show_epg" is dropped while noPlay is set. Both names open the EPG only for live
            // playback, with val as the dialog type.
            case "show_epg":
                if (noPlay)
                    break;
                // fall through
            case "show_epg_return":
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
                    showEpg(val);
                    epgIsShow = true;
                    controls.setVisibility(View.GONE);
                    // With no current channel, after 100 ms WillPlay is cleared and showValue set
                    // to 2, so dismissing the EPG with nothing playing hides playback.
                    if (ChannelList.getCurrent() == null) {
                        new Handler().postDelayed(() -> {
                            if (epgDialog != null) {
                                WillPlay.set(false);
                                epgDialog.showValue = 2;
                            }
                        }, 100);
                    }
                }
                break;

            case "start_object_epg":
                Log.i(TAG, "start_object_epg");
                break;

            // Opens EPG type 1 with val as the category code, after switching to full screen
            // without animation.
            case "show_epg_category":
                focus();
                previewSize(false, false);
                showEpg(1, val);
                epgIsShow = true;
                showFide(false, false);
                controls.setVisibility(View.GONE);
                break;

            case "hide_seek_bar":
                seekIsShow = false;
                hideControls(true, true);
                focus(0);
                break;

            // Closes the EPG without animation and leaves the controls frame hidden.
            case "hide_epg_quick":
                epgIsShow = false;
                controls.setVisibility(View.GONE);
                if (epgDialog != null)
                    epgDialog.dismissQuick();
                break;

            case "show_controls_only":
                showControlsOnly();
                break;

            case "hide_controls_quick":
                hideControls(false, true);
                break;

            // Starts the stream only while active and either in full screen or about to play; val
            // is the start position.
            case "play_stream": {
                playNotStart = true;
                Log.i(TAG, "play_stream:" + isActive);
                if (isActive && (ScreenState.isFullScreen() || WillPlay.is())) {
                    Stream stream = (Stream) intent.getSerializableExtra("obj");
                    if (stream != null)
                        Log.i(TAG, "play_stream getStreamContent:" + stream.getStreamContent());
                    showFide(false, true);
                    playStream(stream, val);
                }
                break;
            }

            // The stop overlay is hidden 20 ms after the start request.
            case "start_object":
                playNotStart = true;
                startObject((DataObject) intent.getSerializableExtra("obj"));
                new Handler().postDelayed(() -> hider(false), 20);
                break;

            // Focus is requested at once and again after 100 ms, and only when controls are
            // hidden.
            case "start_playback_content":
                Log.i(TAG, "start_playback_content");
                previewSize(false, false);
                if (!isControlsShow) {
                    new Handler().postDelayed(this::focus, 100);
                    focus();
                }
                break;

            case "pause_play":
                Log.i(TAG, "pause_play");
                playerSelector.stopVideo();
                break;

            // The broadcast from hidePlayback lands here. It only shrinks to preview when in full
            // screen, and val is not used.
            case "hide_playback":
                if (ScreenState.isFullScreen())
                    previewSize(true);
                break;

            // Only logs; no view changes on this action.
            case "show_player_loader":
                if (val == 0 && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live)
                    Log.i(TAG, "showStopScreen: hide");
                break;

            case "start_history_playback":
                previewSize(false);
                focus();
                hideControls(false, true);
                break;

            case "play_trailer": {
                Content content = (Content) intent.getSerializableExtra("obj");
                if (content != null)
                    playTrailer(content, 0);
                break;
            }

            case "show_epg_main":
                previewSize(false, false);
                showEpg(val);
                showFide(false, false);
                controls.setVisibility(View.GONE);
                break;

            // The flag is cleared first so showControls' own guard passes and a quick show runs.
            // The EPG and preview guards still apply.
            case "show_controls":
                isControlsShow = false;
                showControls(false);
                break;

            // Forces live playback in full screen. With no holder the player is rebuilt; otherwise
            // it is paused when there is no channel and played when there is one. noPlay is
            // cleared, then the EPG is reopened as type 1.
            case "return_epg":
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                previewSize(false);
                if (playerSelector.getVideoHolder() == null)
                    playerSelector.restartPlayback();
                else if (ChannelList.getCurrent() == null)
                    action("player_pause", 0);
                else
                    action("player_play", 0);
                noPlay = false;
                action("show_epg_return", 1);
                break;

            case "state_ready":
                Log.i(TAG, "showStopScreen:start_play");
                break;

            // Completion is handled only for object types other than live, ad and pack_shot, and
            // only in full screen.
            case "playback_ended":
                if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.live
                        && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.ad
                        && PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.pack_shot
                        && ScreenState.isFullScreen())
                    completeVOD();
                break;

            // The stop overlay is shown only when enabled. Mobile devices also fully stop the
            // player after stopping the video.
            case "stop_play":
                Log.i(TAG, "showStopScreen:stop_play");
                if (enable)
                    hider(true);
                Log.i(TAG, "stop_play");
                playerSelector.stopVideo();
                if (DeviceType.isMobile())
                    playerSelector.stop();
                break;

            // The type is set to vod before the stream is forwarded. val is the library id, which
            // playLibrary only logs.
            case "play_library": {
                Stream stream = (Stream) intent.getSerializableExtra("obj");
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.vod);
                if (stream != null)
                    playLibrary(val, stream);
                break;
            }

            // Shows the stop overlay, goes full screen, then restores the saved object. A live
            // save resumes in seconds after 300 ms. The position is zeroed when the current
            // channel, not the saved one, is missing or has no archive.
            case "return_playback": {
                hider(true);
                previewSize(false);
                focus();
                SaveState savedState = (SaveState) intent.getSerializableExtra("obj");
                if (savedState != null) {
                    Log.i(TAG, "saveState: " + savedState.getPosition());
                    if (savedState.getPlaybackObjectType() == PlaybackObjectType.live) {
                        long[] position = {savedState.getPosition() / 1000};
                        if (ChannelList.getCurrent() == null || ChannelList.getCurrent().archivedDays == 0)
                            position[0] = 0;
                        new Handler().postDelayed(() -> playbackChannel(false, position[0], savedState.getChannelList()), 300);
                        break;
                    }
                    // Content resumes from the saved library and content. On failure, full screen
                    // is set true only around hidePlayback(1) and then cleared, because the
                    // hide_playback handler here acts only while in full screen.
                    playbackManager.playbackContent(false, savedState.getPosition() / 1000,
                            savedState.getLibrary(), savedState.getContent(), () -> {
                        Log.i(TAG, "playbackChannel - Ok");
                        previewSize(false);
                        PlayStartStatus.setStatus(PlayStartStatus.home);
                    }, () -> {
                        Log.i(TAG, "playbackChannel - skip");
                        ScreenState.setFullScreen(true);
                        hidePlayback(1);
                        ScreenState.setFullScreen(false);
                    });
                }
                break;
            }

            // Unlocks the timeline, hides controls at once with animation, and refocuses after 150
            // ms.
            case "hide_controls":
                lockTimeLine = false;
                new Handler().postDelayed(() -> focus(0), 150);
                hideControls(true, true);
                break;

            case "video_size":
                currentVideoSize = (PlayerExo.VideoSizeObject)intent.getSerializableExtra("obj");
                updateVideoSize();
                break;
            case "playback_error":
                Name nameResult = (Name) intent.getSerializableExtra("obj");
                playbackError(nameResult);
                break;

            case "focus_play":
                focus();
                break;

            // The playing state is read before the player is rebuilt without a reset. If it was
            // playing, playback restarts at the stored position.
            case "update_player": {
                boolean play = isPlay();
                createPlayer(false);
                if (play)
                    restartPlayback(PlaybackManagerFragment.progress, false);
                break;
            }

            // Only rebuilds playback when there is no holder; with a holder present this handler
            // does nothing.
            case "player_play":
            case "player_play_user":
                if (playerSelector.getVideoHolder() == null) playerSelector.restartPlayback();
                break;

            case "will_start_pip_mode":
                willStartPipMode();
                break;

            case "toggle_play" : {
                if (!isControlsShow)
                    showControls(true);
                break;
            }
            // Clearing the flag makes processBack skip its hide-controls step and go on to exit
            // handling, unless the EPG is showing.
            case "press_back": {
                isControlsShow = false;
                processBack();
                break;
            }
            // Acts only in full screen. For the Kvant vendor, a channel with no archive always
            // restarts. Otherwise the player is focused after 100 ms and restarts only if nothing
            // plays.
            case "resume_activity": {
                if (Vendor.isKvant()) {
                    if (ScreenState.isFullScreen()) {
                        ChannelList chan = ChannelList.getCurrent();
                        if (chan != null && chan.archivedDays == 0)
                            action("app_restart2", 0);
                        else {
                            new Handler().postDelayed(() -> {
                                focus();
                            }, 100);
                            if (!isPlay())
                                action("app_restart2", 0);
                        }
                    }
                }else if (ScreenState.isFullScreen()) {
                    new Handler().postDelayed(() -> {
                        focus();
                    }, 100);
                    if (!isPlay())
                        action("app_restart2", 0);
                }
                break;
            }
            // These restore the "play" metrics page unless a playback error is showing.
            case "dismiss":
            case "dismiss_playlist":
            case "restore_page":
                if (!"play".equals(Metrics.getCurrentPage()) && !PlaybackErrorManager.getInstance().isError())
                    Metrics.back("play");
                break;
            case "clearIdle":
                idleTime = System.currentTimeMillis();
                clearTimeout();
                break;
            // Full screen only. It restarts when the onStop snapshot says playback was on or the
            // channel has no archive, but not while the EPG shows. Otherwise it only re-runs the
            // age checks through restartPause.
            case "app_restart2":
                if (ScreenState.isFullScreen()) {
                    String tag = TAG;
                    Log.i(tag, "app_restart: " + isPlay);
                    focus();
                    ChannelList channel = ChannelList.getCurrent();
                    boolean start = isPlay || (channel != null && channel.archivedDays == 0);
                    Log.i(tag, "app_restart: " + start);
                    if (start) {
                        if (epgDialog == null || !epgDialog.isShowing()) {
                            createPlayer(false);
                            restartPlayback(PlaybackManagerFragment.progress, false);
                            Log.i(tag, ">> hide_controls");
                            if (!isControlsShow)
                                new Handler().postDelayed(this::focus, 50);
                        }
                    } else restartPause();

                }
                break;

            // Sets enable directly, without the view changes setEnable makes on disable, then
            // opens the EPG in full screen with controls hidden.
            case "start_show_epg":
                focus();
                enable = true;
                action("hide_channel", 0);
                previewSize(false, false);
                showFide(false, false);
                controls.setVisibility(View.GONE);
                action("show_epg", 0);
                break;

            case "deep_start":
            case "def_catalog":

                showFide(false, true);
                break;

            // Value 2 turns the screen server on; any other value turns it off.
            case "playState":
                if (val == 2) {
                    ScreenServer.on();
                }else{
                    ScreenServer.off();
                }
                break;
            // Ignored while the EPG is marked shown; otherwise val is passed to hidePlayback.
            case "hide_playback_call":
                if (!epgIsShow)
                hidePlayback(val);
                break;

            // Stops playback, switches to live, and marks an ad in the error manager. In full
            // screen, focus goes to the EPG if it shows; otherwise Back is processed.
            case "skip_ad":
                action("stop_play", 0);
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                PlaybackErrorManager.getInstance().setAd(true);
                if (ScreenState.isFullScreen()) {
                    if (epgDialog != null && epgDialog.isShowing())
                        epgDialog.focus();
                    else
                        processBack();
                }
                break;

            case "seek_to":
                seekTo(val);
                break;

        }

    }

    /**
     * Live playback restarts the current channel at progress / 1000 seconds. On success the seek
     * bar hides, then the controls 100 ms later; failure does nothing. VOD forwards the position
     * in milliseconds. Other types are ignored.
     */
    private void seekTo(long progress){
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live){

            ChannelList ch = ChannelList.getCurrent();
            PlaybackManager.getPlaybackManager().playbackChannel(progress / 1000, ch, ()->{
                action("hide_seek_bar", 0);
                new Handler().postDelayed(()->{
                    action("hide_controls", 0);
                }, 100);
            }, ()->{
            });
        }
        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod) {
            action("seek_play", progress);
        }
    }

    @Override
    public boolean focus() {
        return focus(true);
    }
    /**
     * With noPlay set and showError true, playback is hidden after 500 ms. The "play" metrics page
     * is restored unless an error shows. The result is whether the main view took focus.
     */
    public boolean focus(boolean showError) {
        Log.i(TAG, "focus: " + showError);
        if (noPlay && showError) {
            new Handler().postDelayed(this::hidePlayback, 500);
        }
        if (!PlaybackErrorManager.getInstance().isError() && !"play".equals(Metrics.getCurrentPage()))
            Metrics.back("play");
        return mMainView.requestFocus();
    }

    /**
     * Retries every 10 ms until the view takes focus. Starting from 0, counts 0 to 99 each try
     * once, so at most 100 requests are made over about 1 s.
     */
    public void focus(int count){
        if (count < 100 && mMainView != null && !mMainView.requestFocus())
            new Handler().postDelayed(() -> focus(count + 1), 10);
    }

    /**
     * Does nothing unless BaseActivity.startObject is set. A DataView wrapper is unwrapped first.
     * Only channels and history are acted on; any other object only turns the fade off.
     */
    protected void startObject(DataObject dataObject){
        if (!BaseActivity.startObject) return;
        DataObject obj = null;
        if (dataObject instanceof DataObjectAdapter.DataView)
            obj = ((DataObjectAdapter.DataView) dataObject).object;
        else
            obj = dataObject;
        if (obj != null) Log.i(TAG, "start_object:" + obj.getClass());
        boolean current = true;
        showFide(false, true);
        if (obj instanceof ChannelList) {
            ChannelList channel = (ChannelList) obj;
            if (!"play".equals(Metrics.getCurrentPage()))
                Metrics.pageIndex("play");
            focus();
            PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
            String tag = TAG;
            Log.i(tag, "start_object:" + channel.id);
            // A channel is skipped only when it is already current, playing and live. A vitrine
            // player forces a restart anyway. A skipped channel just goes full screen; otherwise
            // its load state is reset and it plays from its resume position.
            current = ChannelList.isCurrent(channel) && isPlay()
                    && PlaybackObjectType.live == PlaybackObjectType.getPlaybackObjectType()
                    && ChannelList.getCurrent().isLive();
            Log.i(tag, "isCurrent:" + current);

            if (current) {
                try {
                    if (PlayerSelector.getPlayerSelector().isVitrine())
                        current = false;
                }catch (NoClassDefFoundError e) {
                    Log.i(TAG, "NoClassDefFoundError", e);
                }
            }
            if (current) {
                Log.i(tag, "start_object:" + channel.id + " skip");
                previewSize(false);
            }else {
                channel.setIsLoad(false);

                if (ChannelList.getCurrent() != null)
                    Log.i(tag, "isLive: " + PlaybackObjectType.getPlaybackObjectType() + " channel Live: "
                            + ChannelList.getCurrent().isLive() + " is current:" + ChannelList.isCurrent(channel));

                playbackChannel(channel);
            }
        }
        // History items only go full screen, 50 ms later.
        if (obj instanceof History){
            new Handler().postDelayed(()->{
                previewSize(false);
            }, 50);
        }
    }

    /**
     * Unblocks keys first, since playbackChannel and the parental prompt block them.
     */
    protected void hidePlayback(){
        WinTools.blockKeyEvents(false);
        hidePlayback(0);
    }

    /**
     * Does nothing while allowExit is false. In only-TV mode it only refocuses. A start from the
     * EPG reopens the EPG as type 3, a playlist start shows quick controls, and both set the
     * status back to home. Any other status broadcasts "hide_playback" with val.
     */
    protected void hidePlayback(long val){

        if (PlaybackManagerFragment.allowExit) {
            AdState.adShow = false;
            if (OnlyTV.isActive()) {
                mMainView.requestFocus();

            } else {
                switch (PlayStartStatus.getCurrentStatus()) {
                    case epg: {
                        PlayStartStatus.setStatus(PlayStartStatus.home);
                        showEpg(3);
                        break;
                    }
                    case playlist: {
                        PlayStartStatus.setStatus(PlayStartStatus.home);
                        showControls(false);
                        break;
                    }

                    default: {
                        action("hide_playback", val);
                    }
                }
            }
        }
    }
    /**
     * An AutoPlayback id of 2 hides playback; any other id goes to nextEpisode.
     */
    protected void completeVOD(){
        if (AutoPlayback.currentObject().getId() == 2)
            hidePlayback();
        else
            nextEpisode();

    }
    /**
     * Content with no parent and no episodes is treated as standalone and hidden. Otherwise the
     * parent, or the content itself when it has no parent, reloads its episodes before the next
     * one is chosen.
     */
    protected void nextEpisode(){
        String tag = TAG;
        Log.i(tag, "nextEpisode");
        Content currentPlayContent = Content.getCurrent();
        if (currentPlayContent == null)
            hidePlayback();
        else {
            if (currentPlayContent.getParent() == null && (currentPlayContent.episodes == null || currentPlayContent.episodes.length == 0))
                hidePlayback();
            else {
                Content parent = currentPlayContent.getParent() == null ? currentPlayContent : currentPlayContent.getParent();
                Log.i(tag, "nextEpisode: " + parent.getId());

                parent.loadEpisodes(new Content.LoaderEpisodesContents() {
                    @Override
                    public void onLoad(Content[] list) {
                        // Each loaded episode gets its parent set and the list replaces
                        // parent.episodes, so getNext and playNext search the fresh list.
                        for (Content ep : list) {
                            ep.setParent(parent);
                        }
                        parent.episodes = list;
                        Log.i(tag, "nextEpisode AutoPlayback:" + AutoPlayback.currentObject().getId());
                        // Id 0 plays the next episode at once. Other ids ask first, and only when
                        // a next episode exists and no question is already showing; declining
                        // hides playback.
                        if (AutoPlayback.currentObject().getId() == 0)
                            playNext(parent);
                        else {
                            Content next = getNext(parent);
                            if (next != null) {
                                if (confirmDialog == null || !confirmDialog.isShowing()) {
                                    confirmDialog = BaseDialog.confirm(parent.name, getString(R.string.autoplay_desciption_title, next.name), getString(R.string.dialog_ok), getString(R.string.dialog_no), new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            confirmDialog = null;
                                            playNext(parent);
                                        }

                                        @Override
                                        public void onCancel() {
                                            hidePlayback();
                                            confirmDialog = null;
                                        }
                                    });
                                    confirmDialog.show();
                                }
                            } else {
                                hidePlayback();
                            }
                        }

                    }

                    // A load failure reports the error with code 4 and hides playback.
                    @Override
                    public void onError(int error, ag.a24h.api.Message result) {
                        GlobalVar.GlobalVars().error(result, 4);
                        hidePlayback();

                    }
                });

            }
        }
    }

    protected void playbackError(Name nameResult){
        Log.i(TAG, "network_connection_error");
        PlaybackErrorManager.getInstance().show(nameResult);
    }

    /**
     * Returns the episode after the current one. For [A, B, C] with B current: after A, potential
     * is A; B does not match, so potential becomes B; at C, potential equals B and C is returned.
     * With C current, it returns null.
     */
    protected Content getNext(Content parent){
        Content currentPlayContent = Content.getCurrent();
        Content potential = null;
        for (Content ep : parent.episodes) {
            if (potential != null && potential.getId() == currentPlayContent.getId() ) return ep;
            potential = ep;
        }
        return null;
    }

    protected void playNext(Content parent){
        Log.i(TAG, "nextEpisode playNext:" + parent.getId());
        Content currentPlayContent = Content.getCurrent();
        Content potential = null;
        // The search matches getNext. If no next episode exists, or there is no current library,
        // playback returns to its start screen. An episode not bought offers its payment, as the card does;
        // an error, or the payment left, hides playback.
        for (Content ep : parent.episodes) {
            if (potential != null && potential.getId() == currentPlayContent.getId() ){
                Library section = Library.getCurrent();
                // The next episode starts from position 0 with reload false and no success
                // callback.
                if (section != null)
                    playbackManager.playbackContent(false, 0, section, ep, null, this::hidePlayback);
                else
                    hidePlay();
                return;
            }
            potential = ep;
        }
        hidePlay();
    }

    /**
     * Plays from the channel's stored resume position, with reload.
     */
    protected void playbackChannel(ChannelList channelList) {
        playbackChannel(true, channelList.resume, channelList);
    }

    /**
     * Keys are blocked and full screen is marked as pending before the request. Success clears the
     * channel's resume so a later plain start begins fresh, goes full screen, and sets status
     * home. Failure hides playback with full screen set true only around the call.
     */
    protected void playbackChannel(boolean reload, long progress, ChannelList channelList) {
        Log.i(TAG, "playbackChannel position: " + progress);
        WinTools.blockKeyEvents(true);
        ScreenState.setWillFullScreen();
        playbackManager.playbackChannel(reload, progress, channelList, ()->{
            Log.i(TAG, "playbackChannel - Ok");
            channelList.resume = 0;
            previewSize(false);
            PlayStartStatus.setStatus(PlayStartStatus.home);
        }, ()-> {
            Log.i(TAG, "playbackChannel - skip");
            ScreenState.setFullScreen(true);
            hidePlayback(1);
            ScreenState.setFullScreen(false);
        });
    }

    /**
     * Re-broadcasts the stream as "play_stream" at position 0; the library id is only logged.
     */
    protected void playLibrary(Long library, Stream stream){
        Log.i(TAG, "library:" + library + "getStreamContent: " + stream.getStreamContent());
        GlobalVar.GlobalVars().action("play_stream", 0, stream);

    }

    /**
     * Only the first trailer is used, and nothing happens when there is none. The stream is
     * requested asynchronously, and the player starts in its load callback.
     */
    protected void playTrailer(Content content, long progress){

        if (content.trailers != null && content.trailers.length > 0) {
            content.trailers[0].stream(new Stream.LoaderOne() {
                @Override
                public void onLoad(Stream streamRes) {
                    // Clears the current channel and schedule, sets the start position, marks the
                    // stream as VOD and the object as a trailer, then goes full screen before
                    // setting the current content.
                    ChannelList.setCurrent(null);
                    streamRes.startPosition = progress;
                    Trailers.setCurrentTrailerStream(streamRes);
                    streamRes.setStreamContent(StreamContent.vod);
                    ScheduleContent.setScheduleContentCurrent(null);
                    PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.trailer);
                    previewSize(false);
                    Content.setCurrent(content);
                    focus();
                    if (isControlsShow)
                        action("focus_buttons", 0);
                    // Three actions are broadcast in order, so listeners learn of the trailer and
                    // its content before the stream itself is sent with "play_stream".
                    GlobalVar.GlobalVars().action("start_play_trailer", 0);
                    GlobalVar.GlobalVars().action("start_playback_content", content.getId(), content);
                    GlobalVar.GlobalVars().action("play_stream", 0, streamRes);
                }

                // Reports the error with code 2 and logs a metrics page for the trailer. An alert
                // opens only when an activity is current, and both of its buttons hide playback.
                @Override
                public void onError(int error, ag.a24h.api.Message result) {
                    GlobalVar.GlobalVars().error(result, 2);

                    String text = WinTools.getString( R.string.error_playback_url);
                    Metrics.page("playback_trailer_load_error", content.trailers[0].getId());
                    if (WinTools.CurrentActivity() != null ) {
                        BaseDialog.alert(WinTools.getContext().getString(R.string.error_playback_title), text, WinTools.getString(R.string.button_close), new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                hidePlayback();

                            }

                            @Override
                            public void onCancel() {
                                hidePlayback();

                            }
                        }).show();
                    }
                }
            });
        }
    }

    /**
     * The main view and any holder view are made visible even when the stream is null. Only a
     * non-null stream rebuilds the player and starts it.
     */
    protected void playStream(Stream streamRes, long progress){
        mMainView.setVisibility(View.VISIBLE);
        if (playerSelector.getVideoHolder() != null && playerSelector.getVideoHolder().getMainView() != null)
            playerSelector.getVideoHolder().getMainView().setVisibility(View.VISIBLE);

        if (streamRes != null) {
            // Each stream rebuilds the player with a reset, so the holder read 10 ms later is the
            // freshly created one; if it is null, play is skipped.
            createPlayer();
            Log.i(TAG, "play_url: hls=" + streamRes.hls
                    + " udp=" + streamRes.url + " type: " + streamRes.getStreamContent());
            new Handler().postDelayed(()->{
                PlayerBase playerBase = playerSelector.getVideoHolder();
                Log.i(TAG, "playerBase: " + playerBase);
                if (playerBase != null)
                playerBase.play(streamRes, progress);

            }, 10);
        }
    }
}
