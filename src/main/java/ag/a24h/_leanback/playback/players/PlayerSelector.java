/*
 * Picks a player implementation for whatever is being played and mounts it as a fragment in the
 * videoHolder container. createPlayer branches on the playback object type: live objects go
 * through selectPlayer, which tries vitrina, then cast, then a choice by stream type, the
 * "player_type" preference and SDK level; every other type goes through selectPlayerVod. Either
 * selector returns null to mean "keep the running player"; otherwise it stops the old player and
 * returns a new one, which create swaps into the container. restartPlayback uses the position
 * stored by setProgress to start playback again, and sends age-restricted starts through a
 * parental PIN check first.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.players.exo.CastPlayerState;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.UsersChannel;
import ag.advertising.AdManager;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class PlayerSelector {

    private final static String TAG = "PlayerSelector";
    private PlayerBase videoHolder;
    /**
     * Set only in create(), so it stays null until some selector has mounted a player; the static
     * helpers read it.
     */
    private static PlayerSelector playerSelector;
    protected final FragmentManager fragmentManager;
    /**
     * Stored by setProgress and read only by restartPlayback, which divides it by 1000 for vod and
     * trailer and turns it into a multiple of ten for live.
     */
    protected long progress = 0;

    public PlayerSelector(final FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public static PlayerSelector getPlayerSelector() {
        return playerSelector;
    }

    /**
     * Returns false until create() has run on some selector, and again after stop() on that
     * selector clears its videoHolder.
     */
    public static boolean isPlay(){
        boolean isPlay = false;
        if ( playerSelector != null && playerSelector.videoHolder != null )
            isPlay = playerSelector.videoHolder.isPlaying();
        return isPlay;
    }

    public PlayerBase getVideoHolder() {
        return this.videoHolder;
    }

    /**
     * Reads the player's currentProgress field directly, and gives 0 in the same cases where
     * isPlay gives false.
     */
    public static long currentTime(){
        long currentTime = 0;
        if ( playerSelector != null && playerSelector.videoHolder != null )
            currentTime = playerSelector.videoHolder.currentProgress;
        return currentTime;
    }

    /**
     * Expects createPlayer to have set videoHolder already. commitAllowingStateLoss lets the
     * fragment swap go through even after the activity has saved its state, where a plain commit
     * would throw.
     */
    protected void create() {
        try {
            playerSelector = this;
            Log.i(TAG, "Create player: " + videoHolder.getClass());
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.videoHolder, videoHolder);
            ft.commitAllowingStateLoss();
            GlobalVar.GlobalVars().action("showFirstView", (long) 0);
        } catch ( IllegalArgumentException | IllegalStateException e ) {
            Log.i(TAG, "IllegalArgumentException | IllegalStateException", e);
        }
    }

    /**
     * True only when the use_vitrina resource flag is on and the current holder is a
     * PlayerVitrine; if that class cannot be loaded, the NoClassDefFoundError is caught and the
     * result is false.
     */
    public boolean isVitrine() {
        boolean isVitrine = false;
        try {
            final Context context = WinTools.getContext();
            final Resources resources = context.getResources();
            if ( resources.getBoolean(R.bool.use_vitrina) ) {
                if ( videoHolder != null ) {
                    isVitrine = videoHolder instanceof PlayerVitrine;
                }
            }
        } catch (NoClassDefFoundError e) {
            Log.i(TAG, "exception", e);
        }
        return isVitrine;
    }

    /**
     * Checks run in this order, and the first match wins. With notChange set, it returns null when
     * the holder already has the type that would be picked, so the caller keeps that player;
     * otherwise any old player is stopped before it is replaced.
     */
    protected PlayerBase selectPlayer(boolean notChange){

        Activity activity = WinTools.CurrentActivity();

        // Vitrina needs all of these: a current stream, a current activity, the resource flag, and
        // a stream marked as vitrina.
        if ( Stream.current != null && activity != null && activity.getResources().getBoolean(R.bool.use_vitrina) &&
                Stream.current.isVitrina() ) {
            if ( notChange && isVitrine() ) {
                return null;
            } else {
                if (videoHolder != null) videoHolder.stopVideo();
                videoHolder = new PlayerVitrine();
            }
        } else

        if (CastPlayerState.getEnable()) {
            if ( notChange && videoHolder != null && videoHolder instanceof PlayerCast ) {
                return null;
            } else {
                if (videoHolder != null) videoHolder.stopVideo();
                videoHolder = new PlayerCast();
            }
        } else
        if ( Stream.streamType().getId() == 1L ) {
            Log.i(TAG, "createPlayer:HLS");

            if ( GlobalVar.GlobalVars().getPrefBoolean("player_type") ) {
                Log.i(TAG, "createPlayer:VideoEXO");

                // Below API 21, PlayerIJK is used in place of PlayerExo.
                if (Build.VERSION.SDK_INT < 21) {
                    if ( notChange && videoHolder != null && videoHolder instanceof PlayerIJK ) {
                        return null;
                    } else {
                        if (videoHolder != null) videoHolder.stopVideo();
                        videoHolder = new PlayerIJK();
                    }
                } else {
                    if ( notChange && videoHolder != null && videoHolder instanceof PlayerExo ) {
                        return null;
                    } else {
                        if (videoHolder != null) videoHolder.stopVideo();
                        videoHolder = new PlayerExo();
                    }
                }
            } else {
                Log.i(TAG, "createPlayer:Video");

                if ( notChange && videoHolder != null && videoHolder instanceof PlayerVideo ) {
                    return null;
                } else {
                    if (videoHolder != null) videoHolder.stopVideo();
                    videoHolder = new PlayerVideo();
                }
            }
        } else {

            Log.i(TAG, "createPlayer:UDP");

            if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                // With no current activity, neither inner branch runs, so the method returns the
                // existing videoHolder unchanged, or null, which createPlayer treats as "no
                // change".
                if( activity != null ) {
                    Log.i(TAG, "createPlayer:SDK:" + activity.getResources().getInteger(R.integer.max_ijk_sdk));
                    // Here the IJK cutoff comes from the max_ijk_sdk resource, not the fixed 21
                    // used for stream type 1.
                    if (Build.VERSION.SDK_INT < activity.getResources().getInteger(R.integer.max_ijk_sdk)) {
                        Log.i(TAG, "createPlayer:VideoIJK");

                        if (notChange && videoHolder != null && videoHolder instanceof PlayerIJK) {
                            return null;
                        } else {
                            // Calls stop(), not stopVideo(), so the old fragment is also removed
                            // and videoHolder is cleared before the new player is made.
                            if (videoHolder != null) stop();
                            videoHolder = new PlayerIJK();
                        }
                    } else {
                        Log.i(TAG, "createPlayer:VideoEXO");
                        // Stream type 3 always gets a fresh PlayerExo, even when notChange is set
                        // and a PlayerExo is already mounted.
                        if (notChange && Stream.streamType().getId() != 3L && videoHolder != null && videoHolder instanceof PlayerExo) {
                            return null;
                        } else {
                            if (videoHolder != null) videoHolder.stopVideo();
                            videoHolder = new PlayerExo();
                        }
                    }
                }
            } else {
                if (notChange && videoHolder != null && videoHolder instanceof PlayerVideo) {
                    return null;
                }
                Log.i(TAG, "createPlayer:Video");
                if (videoHolder != null) videoHolder.stopVideo();
                videoHolder = new PlayerVideo();
            }
        }
        return videoHolder;
    }

    /**
     * An existing PlayerExo is kept only when the stream has no DRM; with DRM a new one is always
     * built.
     */
    protected PlayerBase selectPlayerVod(boolean notChange){
        Log.i(TAG, "createPlayer:VideoEXO");
        if ( notChange &&  videoHolder != null && videoHolder instanceof PlayerExo && !Stream.isDRM()) {
            Log.i(TAG, "playerUsePlayer:VideoEXO");
            return null;
        }

        // Unlike other matches, an existing PlayerIJK is returned itself rather than null, so
        // createPlayer still calls create() and mounts the same instance again.
        if ( Build.VERSION.SDK_INT < 21 ) {
            if ( notChange && videoHolder != null && videoHolder instanceof PlayerIJK ) {
                return videoHolder;
            }
        }

        if (videoHolder != null) videoHolder.stopVideo();
        if (Build.VERSION.SDK_INT < 21) {
            videoHolder = new PlayerIJK();
        } else {
            videoHolder = new PlayerExo();
        }
        return videoHolder;
    }

    /**
     * Does nothing without a current activity. A null result from a selector returns before
     * create(), so the running fragment stays as it is.
     */
    public void createPlayer(boolean notChange) {
        Log.i(TAG, "createPlayer()");

        if ( WinTools.CurrentActivity() != null ) {
            try {
                PlayerBase player;
                switch ( PlaybackObjectType.getPlaybackObjectType() ) {
                    case live:
                        player = selectPlayer(notChange);
                        if ( player == null ) return;
                        videoHolder = player;
                        break;
                    case trailer:
                    case vod:
                    case pack_shot:
                    default:
                        player = selectPlayerVod(notChange);
                        if ( player == null ) return;
                        videoHolder = player;

                }
                create();
            } catch (IllegalArgumentException | IllegalStateException e) {
                Log.i(TAG, "IllegalArgumentException | IllegalStateException", e);
            }
        }
    }

    public void stopVideo() {
        if (videoHolder != null) videoHolder.stopVideo();
    }

    /**
     * Unlike stopVideo, this also removes the fragment and drops the reference, after which isPlay
     * and currentTime give their defaults.
     */
    public void stop() {
        Log.i(TAG, "stop");
        if (videoHolder != null) {
            videoHolder.stopVideo();
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(videoHolder);
            ft.commitAllowingStateLoss();
            videoHolder = null;
        }
    }

    /**
     * Updates are ignored once the player reports isStop, so the stored value stays at the last
     * position seen before stopping.
     */
    public void setProgress(long progress) {
        if ( videoHolder != null && !videoHolder.isStop )
            this.progress = progress;
    }
    // перезапуск воспроизведения с сохранённой позиции
    public void restartPlayback(){
        Log.i(TAG, "resumeVideo: " + PlaybackObjectType.getPlaybackObjectType());

        switch ( PlaybackObjectType.getPlaybackObjectType() ) {
            case live:
                // Integer division drops the remainder. For example, progress 123456 gives 12 * 10
                // = 120.
                final long newTime = (progress / 10000) * 10;
                Log.i(TAG, "resume: "+ newTime);
                final ChannelList channellist = ChannelList.getCurrent();
                if( channellist != null ) {
                    long startTime;

                    // On live playback the start is 0, unless the list has archived days and the
                    // user channel is either unknown or has nonzero availableArchivedDays; then
                    // newTime is used. Outside live playback newTime is always used.
                    if (ChannelList.playbackLive) {
                        startTime = 0;
                        if (channellist.archivedDays != 0 ) {
                            // значит есть архив но запрошен эфир
                            final UsersChannel channel = UsersChannel.get(channellist.id);
                            if (channel == null || channel.availableArchivedDays != 0) {
                                startTime = newTime; // смотрим эфир но активен архив
                            }
                        }
                    } else
                        startTime = newTime;
                    channellist.startPlayBack(startTime, true, Content.getCurrent(), null, (startType) -> {
                        Log.i(TAG, "resume: " + startType);
                        // For age, the PIN is asked for and the whole restart runs again after
                        // success. For ad, the ad time and WillPlay are recorded and start_object
                        // is fired for the channel list. For ok, only a log line is written.
                        switch (startType) {
                            case ok:
                                Log.i(TAG, "resumeVideo");
                                break;
                            case age:
                                parentControl(this::restartPlayback);
                                break;
                            case ad:
                                AdManager.setLastTimeAdvertising(System.currentTimeMillis());
                                WillPlay.set(true);
                                GlobalVar.GlobalVars().action("start_object", channellist.getId(), channellist);
                        }
                    });
                } else {
                    // Without a current channel list there is nothing to resume, so playback is
                    // hidden.
                    GlobalVar.GlobalVars().action("hide_playback", (long) 0);
                }
                break;
            case trailer:
                Content content = Content.getCurrent();
                if (content != null)
                    GlobalVar.GlobalVars().action("play_trailer_position", progress/1000 , content );
                break;

            case vod:
            case pack_shot:
                content = Content.getCurrent();
                if( content != null )
                    content.startPlayBack(progress/1000, (startType) -> {
                        switch (startType) {
                            case age:
                                parentControl(this::restartPlayback);
                        }
                    }, false);
        }
    }
    /**
     * The default error callback does nothing.
     */
    public void parentControl(Runnable runnable) {
        parentControl(runnable, () -> {
        });
    }

    public void parentControl(Runnable runnable, Runnable error) {
        // Uses "channel_password_dialog" as the parental control key.
        parentControl("channel_password_dialog", runnable, error);
    }

    /**
     * On success the access time is recorded before runnable runs. On cancel, key events are
     * blocked before error runs.
     */
    public void parentControl(final String key, Runnable runnable, Runnable error) {
        ParentControl.parentControlCheck(true,
                key, WinTools.getContext().getString(R.string.pincode_parent_access),
                WinTools.getContext().getString(R.string.pincode_access_channel_description),
                new ParentControlCallback() {
                    @Override
                    public void success() {
                        AgeTime.setAccessTime();
                        runnable.run();
                    }

                    @Override
                    public void cancel() {
                        WinTools.blockKeyEvents(true);
                        error.run();
                    }
                }
        );
    }
}
