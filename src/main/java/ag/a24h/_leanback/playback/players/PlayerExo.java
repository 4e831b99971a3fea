/*
 * Plays a Stream in a Media3 ExoPlayer hosted in this fragment's view and reports state, loading
 * and errors to the rest of the app as action(...) events. initVideo builds the data source
 * factory, track selector, renderers factory and player and registers this object as the player
 * listener; playInternal then turns the Stream into a MediaSource, prepares it and starts
 * playback. Each onTracksChanged rebuilds the video, audio and subtitle lists in PlaybackOptions
 * and, during a first load, applies the saved or preferred choices through the play_* methods,
 * which write track-selector overrides. The flags isLoad, isFirst, startingPlayback,
 * playbackAudioSet and isStop carry state between these callbacks.
 */
package ag.a24h._leanback.playback.players;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.exo.Hls24tv;
import ag.a24h._leanback.playback.players.exo.PlayStatus;
import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import ag.a24h._leanback.playback.players.models.PlaybackErrorMessage;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenOrientation;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h._leanback.system.audio.AudioSystem;
import ag.a24h.api.Language;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.drm.DRMStream;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.SpeedType;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.platform.Configuration;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.PlayState;
import ag.common.data.DataObject;
import ag.common.data.HTTPStat;
import ag.common.system.DeviceType;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.tools.exo.ExoUtil;
import ag.common.wrapper.FirebaseWrapper;
import ag.common.wrapper.SentryWrapper;
import ag.counters.Metrics;
import ag.receive.Receive;
import ag.service.PlaybackOptions;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioDeviceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.manifest.DashManifestParser;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.hls24tv.extractor.VideoStreamParametersError;
import androidx.media3.exoplayer.offline.FilteringManifestParser;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.DefaultTrackNameProvider;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackNameProvider;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Fragment-side player that implements Player.Listener itself, so the callbacks below run on the
 * player's application thread and share this object's fields with the lifecycle and UI methods.
 */
public class PlayerExo extends PlayerBase implements
        Player.Listener {

    private static final String TAG = "PlayerExo";

    /**
     * Set by createPlayer. When true the player is built without the custom load control, and
     * playInternal skips the initial seekTo(0, 200).
     */
    protected boolean useDrm = false;

    boolean isAC3Support = false;
    /**
     * PlayerView from R.id.Video. The player is attached to it in createPlayer and detached in
     * releasePlayer; initVideo returns early while it is still null.
     */
    private PlayerView mVideo;
    private ExoPlayer player;

    /**
     * Mirrors the last value passed to showVideo, on both the visibility path and the overlay
     * path.
     */
    protected boolean isShowVideo = false;

    /**
     * Last size from onVideoSizeChanged. playerProperty replays it so that the mobile 16:9 margins
     * are recomputed after a layout change.
     */
    protected VideoSize videoSize;
    /**
     * Wrapper sent with the "video_size" action; replaced on every size change.
     */
    protected VideoSizeObject currentVideoSize;

    /**
     * Last audio output picked through the "output_device" event; the player is told about it as
     * well.
     */
    private AudioDeviceInfo currentOutputDevice;

    /**
     * Read and reset to null by play_subtitle when subtitles are switched off or re-enabled.
     */
    protected Track currentTrackSubtext;
    /**
     * Read by play_video in automatic mode to carry an existing override across, then reset to
     * null.
     */
    protected Track currentTrackVideo;

    /**
     * Created in initVideo with extension renderers preferred; createPlayer passes it to the
     * builder, so initVideo must run before createPlayer.
     */
    protected DefaultRenderersFactory renderersFactory;

    /**
     * Holds the negated offset of the current period inside its window; onTimelineChanged sets it,
     * playInternal resets it to 0. Example: a period starting 3000 ms before the window gives
     * exoStart 3000, so a player position of 1000 ms is reported as 4000 ms.
     */
    private long exoStart = 0; // начало потока для расчёв точки времени

    /**
     * Immutable width and height pair posted with "video_size"; the constructor logs the values.
     */
    public static class VideoSizeObject extends DataObject {
        public final int width;
        public final int height;
        public VideoSizeObject(int w, int h) {
            width = w;
            height = h;
            Log.i(PlayerExo.TAG, "VideoSizeObject w: " + w + " h: " + h);
        }
    }

    /**
     * Read from the "show_log" preference in onCreateView; when true, getCurrentPosition logs
     * every value it returns.
     */
    private boolean isLog = false;

    /**
     * Last play-when-ready value published as "playState". onPlaybackStateChanged compares it with
     * the player and emits PLAYING or PAUSED only when the two differ.
     */
    private boolean currentPlayWhenReady = false;

    /**
     * Overlay used by showVideo below API 26, where the PlayerView itself stays visible and this
     * view covers it instead.
     */
    private FrameLayout hide;
    /**
     * Set by playInternal and cleared at the end of a completed onTracksChanged. While it is true,
     * onTracksChanged starts playback, posts "start_play" and runs searchVideo, searchAudio and
     * searchText.
     */
    protected boolean isLoad = false;                 // идёт первичная загрузка
    /**
     * Allows onPlayerError to absorb one error with code 1002 per playInternal by seeking to the
     * default position and preparing again; a second such error takes the normal error path.
     */
    protected boolean fixLiveWindow = false;

    /**
     * Scale factor applied to a TextureView surface after playerProperty lays the view out; the
     * switch there resets it before choosing a mode.
     */
    private float scale = 1.0f;
    /**
     * True once an audio track (play_language) or a subtitle track (play_subtitle) has been
     * applied. searchAudio will not change the audio track while it is true; playInternal resets
     * it for each new stream.
     */
    protected boolean playbackAudioSet = false;
    /**
     * True until the first onTracksChanged completes. It gates the delayed "hidePreview" action,
     * and only later loads may post "hide_main_loader" and "show_main_loader".
     */
    protected boolean isFirst = true;
    /**
     * Set by playInternal. The next onTracksChanged shows the video 500 ms later and clears the
     * flag, so the surface stays hidden until tracks are known.
     */
    protected boolean startingPlayback = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Order matters: init() runs before the views are looked up, and mVideo and hide must be
        // assigned before initVideo, which returns at once while mVideo is null.
        Log.i(TAG, "onCreateView: " + getClass());
        mMainView = inflater.inflate(R.layout.fragment_player_exo,
                container, false);

        init();

        mVideo = (PlayerView) mMainView.findViewById(R.id.Video);
        hide = (FrameLayout) mMainView.findViewById(R.id.hide);

        isLog = GlobalVar.GlobalVars().getPrefBoolean("show_log", false);
        initVideo();

        return mMainView;
    }

    /**
     * releasePlayer is called from onDetach, onDestroy and onDestroyView; because it nulls player,
     * whichever call comes first does the work and the rest do nothing.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        releasePlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
        releasePlayer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        releasePlayer();
    }

    /**
     * Releases and detaches the player. An AbstractMethodError from release is logged so that
     * player is still set to null, which lets a later createPlayer build a fresh instance.
     */
    private void releasePlayer() {
        if (player != null) {
            try {
                Log.i(TAG, "releasePlayer");
                player.release();
            } catch (AbstractMethodError e) {
                Log.i(TAG, "AbstractMethodError", e);
            }
            player = null;
            mVideo.setPlayer(null);
        }
    }

    /**
     * Builds the player once. Without a context nothing happens; when a player already exists only
     * useDrm is updated and the existing player, with its load control, is kept. trackSelector and
     * renderersFactory must already be set by initVideo.
     */
    protected void createPlayer(boolean isDrm) {
        if (getContext() == null)
            return;

        useDrm = isDrm;

        if (player != null) {
            return;
        }

        Log.i(TAG, "useDrm: " + useDrm);

        Log.i(TAG, "createPlayer: " + isDrm);

        useDrm = isDrm;

        ExoPlayer.Builder builder = new ExoPlayer.Builder(getContext(), renderersFactory)
                .setTrackSelector(trackSelector);
        // For non-DRM streams, DefaultLoadControl gets a 50000 ms minimum and maximum buffer, 1000
        // ms buffered before playback starts and 5000 ms after a rebuffer, no byte target, and
        // time thresholds take priority over size.
        if(!useDrm)
            builder.setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        50000,
                        50000,
                        1000,
                        5000
                )
                .setTargetBufferBytes(-1)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build());

        if(!useDrm)
            Log.i(TAG, "setLoadControl");

        player = builder.build();

        // Starts at normal speed; speedPlay may change it later for non-live content on mobile.
        player.setPlaybackSpeed(1.0f);
        mVideo.setPlayer(player);

    }

    /**
     * Built once in initVideo from ExoUtil and shared by mediaSource and its DRM variants;
     * startBlackOut builds its own.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Adaptive selector shared by createPlayer, onTracksChanged and every play_* method; its
     * current mapped track info is what the Track group and track indices point into.
     */
    private DefaultTrackSelector trackSelector;

    /**
     * Created lazily in initVideo and used to name audio and subtitle tracks.
     */
    private TrackNameProvider trackNameProvider;

    @Override
    protected void initVideo() {
        if (mVideo == null)
            return;
        if (getContext() == null)
            return;

        try {
            Log.i(TAG, "initVideo");

            dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());
            // Default track selection parameters for this context; play_* methods later build on
            // them with buildUponParameters.
            DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.Parameters.Builder(getContext())
                    .build();

            mVideo.setFocusable(false);
            mVideo.setFocusableInTouchMode(false);

            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

            trackSelector = new DefaultTrackSelector(getContext(), trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);

            if (getContext() == null)
                return;

            renderersFactory = new DefaultRenderersFactory(getContext());
            renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

            // The DRM flag only affects the load control when the player is built here; if one
            // already exists createPlayer keeps it.
            createPlayer(Stream.isDRM());

            mVideo.setUseController(false);

            // Clicks on the video surface are forwarded as "ClickVideo" with id -1.
            mVideo
                    .setOnClickListener(input -> {
                        Log.i(TAG, "ClickVideo");
                        action("ClickVideo", -1);
                    });

            // The base class setup runs after the player exists and before the listener is added.
            super.initVideo();
            // From here on every Player.Listener callback in this class is driven by this player.
            player.addListener(this);

            mVideo.setClickable(false);
            mVideo.setFocusable(false);

            if(trackNameProvider == null)
                trackNameProvider = new DefaultTrackNameProvider(getResources());

        } catch (NoClassDefFoundError err) {
            Log.i(TAG, "NoClassDefFoundError", err);
        } catch (RuntimeException err) {
            Log.i(TAG, "RuntimeException", err);
        }
    }

    @Override
    public boolean isPlaying() {
        if(player == null)
            return false;

        return player.getPlayWhenReady();
    }

    @Override
    public void pauseVideo() {
        super.pauseVideo();
        Log.i(TAG, "pauseVideo");
        if (player != null) {
            if(player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
                Log.i(TAG, "pauseVideo - set");
            }
        }
    }

    @Override
    public void stopVideo() {

        super.stopVideo();

        if(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            clearScreen(true);
        }

        if(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad) {
            if (player != null) {
                super.stopVideo();
                Log.i(TAG, ">stopVideo");
                player.setPlayWhenReady(false);
            }
        } else {
            if (player != null) {
                player.setPlayWhenReady(false);

                showVideo(false);
            }
        }
    }

    /**
     * On API 26 and later, hides or shows the PlayerView itself; on earlier versions the hide
     * overlay is toggled the other way instead. Example: showVideo(false) on API 24 makes hide
     * VISIBLE and leaves the PlayerView as it was.
     */
    protected void showVideo(boolean showVideo) {
        Log.i(TAG, "showVideo: " + showVideo);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (mVideo != null) {
                isShowVideo = showVideo;
                mVideo.setVisibility(showVideo ? View.VISIBLE : View.GONE);
            }
        } else {
            Log.i(TAG, "onPlayerStateChanged showVideo: " + showVideo);
            isShowVideo = showVideo;
            if(hide != null)
                hide.setVisibility(showVideo ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        if(player != null) {
            int index = player.getCurrentPeriodIndex();

            if (index >= timeline.getPeriodCount()) {
                exoStart = 0;
            } else {
                exoStart = -timeline.getPeriod(player.getCurrentPeriodIndex(), new Timeline.Period()).getPositionInWindowMs();
            }
        }
    }

    @Override
    protected long getCurrentPosition() {
        long _position = 0;

        if(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && isPlaying()) {
            if (ChannelList.playbackLive && Stream.StreamType.current() != null && "hls".equals(Stream.StreamType.current().key)) {
                try {
                    Timeline.Window window = player.getCurrentTimeline().getWindow(player.getCurrentMediaItemIndex(), new Timeline.Window());
                    // When the window has no start time, only the player position is used inside
                    // this branch.
                    _position = (window.windowStartTimeMs != C.TIME_UNSET ? window.windowStartTimeMs - window.getDurationMs() : 0) + player.getCurrentPosition();
                    long sp = getStartPlayback();
                    return (_position - sp);
                } catch (IndexOutOfBoundsException e) {
                    Log.i(TAG, "IndexOutOfBoundsException", e);
                }
            }
        }
        _position = player != null ? exoStart + player.getCurrentPosition() : 0;

        if(isLog)
            Log.i(TAG, "position: " + _position);
        return _position;
    }


    @Override
    protected long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
        Log.i(TAG, "onPlayWhenReadyChanged: " + playWhenReady + " reason: " + reason);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        Player.Listener.super.onVideoSizeChanged(videoSize);

        this.videoSize = videoSize;
        Log.i(TAG, "width: " + videoSize.width + " height: " + videoSize.height);
        action("video_size", 0, currentVideoSize = new VideoSizeObject(videoSize.width, videoSize.height));

        if(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && mChannel != null && mChannel.getAspectRatio().equals("16:9")) {
            int dM = (int) DisplayFormat.displayType().getId();

            if(DeviceType.isMobile() && dM == 1) {
                if (mVideo != null) {
                    RelativeLayout.LayoutParams matchParentParams = ((RelativeLayout.LayoutParams) mVideo
                            .getLayoutParams());
                    int dw = GlobalVar.GlobalVars().getWidth();
                    int dh = GlobalVar.GlobalVars().getHeight();
                    if (ScreenOrientation.isFullScreen()) {
                        // The full-screen width follows a 16:9 box at screen height and is centred
                        // with equal side margins. Example: 2400x1080 gives width 1920 and margins
                        // of 240 on each side.
                        int width = dh * 16 / 9;
                        matchParentParams.setMargins((dw - width) / 2, 0, (dw - width) / 2, 0);
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                        Log.i(TAG, "width: " + width + " height: " + GlobalVar.getHeightSize());
                    } else {
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                        matchParentParams.setMargins(0, 0,0,0);
                    }
                }
            }
        }
    }

    @Override
    // Вызывается при изменении значения, возвращаемого isPlaying ().
    public void onIsPlayingChanged(boolean isPlaying) {
        // Only logs; "playState" events come from onPlaybackStateChanged.
        Player.Listener.super.onIsPlayingChanged(isPlaying);
        Log.i(TAG, "IsPlaying: " + isPlaying);
    }

        // Вызывается, когда отображается первый кадр видео после установки поверхности или после преобразования поверхности.
    @Override
    public void onRenderedFirstFrame() {
        Player.Listener.super.onRenderedFirstFrame();
        Log.i(TAG, "onRenderedFirstFrame");
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.i(TAG, "onPlayerStateChanged:" + playbackState + " startPosition:" + (Stream.current == null ? -1 : Stream.current.startPosition) + " position: " + (player == null ? -1 : player.getCurrentPosition()));

        if(playbackState == Player.STATE_READY) {
            action("state_ready", 0);
        }
        // Stream.current.startPosition is in seconds. While the position is more than 500 ms short
        // of it, the player seeks there and refreshes the stream 100 ms later; once reached, the
        // value is cleared so the seek happens once. Example: startPosition 120 at position 0
        // gives 119500 >= 0, so it seeks to 120000.
        if(Stream.current != null && Stream.current.startPosition > 0 && playbackState != Player.STATE_IDLE) {
            if (Stream.current.startPosition * 1000 - 500 >= getCurrentPosition()) {
                // A target beyond a known duration is moved 5 s before the end. Example: duration
                // 100000 and startPosition 120 give startPosition 95 and a seek to 95000.
                if(duration > 0 && Stream.current.startPosition * 1000 > duration)
                    Stream.current.startPosition = (duration - 5000)/1000;
                player.seekTo(Stream.current.startPosition * 1000);
                Log.i(TAG, "onPlayerStateChanged player.seekTo:" + Stream.current.startPosition);
                new Handler().postDelayed(() -> updateStream(true), 100);
            } else {
                Log.i(TAG, "onPlayerStateChanged:" + playbackState + " playbackState:" + (Stream.current == null ? 0 : Stream.current.startPosition) + " position:" + getCurrentPosition() + " seek finish");
                Stream.current.startPosition = 0;
                Log.i(TAG, "onPlayerStateChanged: clear");
            }
        }
        if (playbackState == Player.STATE_BUFFERING) {
            action("show_player_loader", 1);
        } else {
            action("show_player_loader", 0);
        }

        if(playbackState == Player.STATE_ENDED) {
            // During a blackout the elapsed position is folded into the start-playback offset and
            // the clip restarts from 0, so reported time keeps advancing across repeats; otherwise
            // playback completes, isStop is set and the player pauses.
            if(BlackOut.getIsBlackOut()) {
                setStartPlayback(getCurrentPosition() + getStartPlayback());
                player.seekTo(0);
            } else {
                complete();
                isStop = true;
                player.setPlayWhenReady(false);
            }
        } else if(currentPlayWhenReady != player.getPlayWhenReady()) {
            // The assignment inside the condition updates currentPlayWhenReady before choosing
            // PLAYING or PAUSED, so each change is reported once.
            if(currentPlayWhenReady = player.getPlayWhenReady()) {
                action("playState", PlayState.PLAYING.getText());
            } else {
                action("playState", PlayState.PAUSED.getText());
            }
        }
    }

    @Override
    protected void startBlackOut() {
        super.startBlackOut();

        if(player != null) {
            DataSource.Factory dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());
            if(Configuration.getCatchupBlackoutMattressUrl() != null) {
                MediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Configuration.getCatchupBlackoutMattressUrl()));
                player.setMediaSource(mediaSource);
                player.prepare();
                player.setRepeatMode(Player.REPEAT_MODE_OFF);
                showVideo(true);
                player.setPlayWhenReady(true);
                Log.i(TAG, "startBlackOut");
            }
        }
    }

    @Override
    protected void updateTimer() {
        if(player == null) {
            return;
        }

        super.updateTimer();
        if (isPlaying() && player != null) {
            Format videoFormat = player.getVideoFormat();
            if (videoFormat != null) {
                PlayStatus.height = videoFormat.height;
                PlayStatus.width = videoFormat.width;
                PlayStatus.bitrate = videoFormat.bitrate;
            }

            // show extended info
            if (GlobalVar.GlobalVars().getPrefBoolean("show_playback_info") && mMainView.findViewById(R.id.videoInfo) != null) {
                String info = "ExoPlayer2: " + getVideoString() + "\n" + "audio: " + getAudioString();
                String subtitle = getSubsString();

                // The subtitle line is added only when getSubsString returns text, i.e. when a
                // subtitle track with a format is selected.
                if(!subtitle.isEmpty())
                    info += "\nsubtitle: " + subtitle;

                info += "\n" + HTTPStat.show();

                ((TextView) mMainView.findViewById(R.id.videoInfo)).setText(info);
                if (mMainView.findViewById(R.id.videoInfo).getVisibility() == View.GONE)
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.VISIBLE);
            } else {
                if (mMainView.findViewById(R.id.videoInfo).getVisibility() != View.GONE)
                    mMainView.findViewById(R.id.videoInfo).setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void seekPlay(long position) {
        if(player != null) {
            player.seekTo(position);
            Log.i(TAG, "onPlayerStateChanged: seekPlay:" + position);
            player.setPlayWhenReady(true);
        }
    }

    @Override
    protected void resumePlay() {
        Log.i(TAG, "resumePlay:?");
        super.resumePlay();
        if(player != null) {
            player.setPlayWhenReady(true);
            Log.i(TAG, "resumePlay:");
        }
    }

    /**
     * Empty when the player has no audio format yet; otherwise delegates to the format-based
     * overload.
     */
    private String getAudioString() {
        Format audioFormat = player.getAudioFormat();
        if(audioFormat == null) // ok
            return "";
        return getAudioString(audioFormat);
    }

    /**
     * Reuses the audio formatter for the selected subtitle track; empty when none is selected or
     * it has no format.
     */
    private String getSubsString() {
        Track track = PlaybackOptions.getSubtitleTrack();
        if(track == null)
            return "";
        if(track.getFormat() == null)
            return "";
        return getAudioString(track.getFormat());
    }

    protected String getVideoString() {
        // Needs both a video format and video decoder counters, otherwise returns an empty string.
        // The bitrate is shown in kbit/s, e.g. 2500000 becomes "2500 kBit/s".
        if(player == null)
            return "";
        String res = "";
        Format videoFormat = player.getVideoFormat();
        DecoderCounters videoDecoderCounters = player.getVideoDecoderCounters();

        if (videoFormat != null && videoDecoderCounters != null) {
            res = videoFormat.sampleMimeType + " " + getPlayHost() + " type: " + Stream.StreamType.current().getName() + " " + " id: " + videoFormat.id + " " + videoFormat.width + "x"
                    + videoFormat.height;
            if (videoFormat.bitrate > 0) {
                res += " bitrate: " + Math.round((videoFormat.bitrate / 1000f)) + " kBit/s";
            }
        }
        return res;
    }

    /**
     * ensureUpdated is called first so counters written on the playback thread are visible before
     * they are read; returns an empty string for null counters.
     */
    private static String getDecoderCountersBufferCountString(DecoderCounters counters) {
        if (counters == null) {
            return "";
        }
        counters.ensureUpdated();
        return " sib:"
                + counters.skippedInputBufferCount
                + " sb:"
                + counters.skippedOutputBufferCount
                + " rb:"
                + counters.renderedOutputBufferCount
                + " db:"
                + counters.droppedBufferCount
                + " drop:"
                + counters.maxConsecutiveDroppedBufferCount
                + " dk:"
                + counters.droppedToKeyframeCount;
    }

    private String getAudioString(Format audioFormat) {
        // Returns "no" when the player has no audio decoder counters, even if a format was given.
        DecoderCounters audioDecoderCounters = player.getAudioDecoderCounters();
        if (audioDecoderCounters == null) {
            return "no";
        }
        return audioFormat.sampleMimeType
                + " (id:" + audioFormat.id
                + " language:" + audioFormat.language
                + " hz:" + audioFormat.sampleRate
                + " ch:" + audioFormat.channelCount
                + getDecoderCountersBufferCountString(audioDecoderCounters)
                + ")";
    }

    // Выбор языка звука
    @Override
    protected void play_language(Track track) {
        String sampleMimeType = track.getFormat() == null ? "!!" : track.getFormat().sampleMimeType;

        Log.i(TAG, "play_language audioCodec: > lang: " + track.lang + " label: " + track.getName() + " name: " + track.name +
                    " mimeType: " + sampleMimeType + " group: " + track.group_id + " track: " + track.track_id);

        // set track force (not adaptive)
        DefaultTrackSelector.Parameters.Builder trackSelectorParameters = trackSelector.buildUponParameters();
        // The renderer is re-enabled first in case an earlier selection disabled it.
        trackSelectorParameters.setRendererDisabled(track.render_index, false);

        if(track.track_id == -2) {
            trackSelectorParameters.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
        } else if(track.track_id == -1) {
            trackSelectorParameters.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
        } else {
            trackSelectorParameters.clearOverridesOfType(C.TRACK_TYPE_AUDIO);
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

            if (mappedTrackInfo != null) {
                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(track.render_index);
                TrackGroup trackGroup = trackGroupArray.get(track.group_id);
                trackSelectorParameters.addOverride(new TrackSelectionOverride(trackGroup, track.track_id));
                Log.i(TAG, "audioCodec: > Override: " + track.lang + " label: " + track.getTitle() + " name: " + track.name +
                        " mimeType: " + track.getFormat().sampleMimeType +
                        " group: " + track.group_id + " track: " + track.track_id);
                // For AC3 tracks the channel limit is raised to 6 and audio attributes are set
                // with audio focus handling on.
                if("audio/ac3".equals(track.getFormat().sampleMimeType)) {
                    trackSelectorParameters.setMaxAudioChannelCount(6);
                    //noinspection deprecation
                    player.setAudioAttributes(AudioAttributes.DEFAULT, true);
                }
            }
        }

        if(player != null)
            player.setTrackSelectionParameters(trackSelectorParameters.build());

        Format format = track.getFormat();
        if(track.getFormat() != null)
            Log.i(TAG, "audio  trackSelector.setParameters lang: " + format.language + " sampleMimeType:" + format.sampleMimeType);

        // Marks the audio choice as made so a later searchAudio leaves it alone; the base class is
        // called only after the selector has been updated.
        playbackAudioSet = true;    // названый звук установлен
        super.play_language(track);

        // With forced subtitles configured for the stream, the first subtitle track in that
        // language other than the "none" placeholder is applied without saving; otherwise the
        // currently stored subtitle track is re-applied, also without saving.
        if(Stream.hasForceSubtitles()) {
            Stream stream = Stream.current;

            if (stream != null) {

                if (stream.forceSubtitles()) {
                    ArrayList<Track> textTracks = PlaybackOptions.getSubtitleTracks();

                    if (textTracks != null) {
                        String s = stream.drm.forceSubtitles;
                        for (Track track1 : textTracks) {
                            if (track1.track_id != -2 && track1.lang.equals(s)) {
                                track = track1;
                                Format format1 = track.getFormat();
                                if (format1 != null) {
                                    Log.i(TAG, "forceSubtitles: " + s + "lang: " + format1.language + " sampleMimeType:" + format1.sampleMimeType);
                                }
                                play_subtitle(track, false);
                                break;
                            }
                        }
                    }
                } else {
                    track = PlaybackOptions.getSubtitleTrack();
                    if(track != null)
                        play_subtitle(track, false);
                }
            }
        }
    }

    /**
     * Appends one Track per text format that has a language, with 1-based ids taken from the list
     * size. The list is not cleared here; onTracksChanged clears PlaybackOptions before calling
     * this, so repeated calls would add duplicates.
     */
    protected void textTrack(int rendererIndex, TrackGroupArray groups) {
        Log.i(TAG, ">textTrack: " + rendererIndex);
        for (int g = 0; g < groups.length; g++) {
            TrackGroup group = groups.get(g);
            for (int t = 0; t < group.length; t++) {
                Format format = group.getFormat(t);
                // дорожки без языка пропускаем
                if (format.language != null) {
                    String name = GlobalVar.showValue(trackNameProvider.getTrackName(group.getFormat(t)));
                    ArrayList<Track> textTracks = PlaybackOptions.getSubtitleTracks();

                    Track track = new Track(PlaybackOptions.getSubtitleTracks().size() + 1, name, rendererIndex, g, t, format.language, C.TRACK_TYPE_TEXT, format);
                    textTracks.add(track);
                }
            }
        }
        PlaybackOptions
                .prepareTextTracks()
        ;
        Log.i(TAG, "SubtitleTracks: " + PlaybackOptions.getSubtitleTracks().size());
    }

    /**
     * A saved text language of "--" selects the "none" placeholder (id -2), which switches
     * subtitles off and saves "--" again. Otherwise each subtitle track in that language is stored
     * and applied in turn, so with several matches the last one stays selected.
     */
    protected void searchText() {
        String lang = Language.AudioLanguage.getTextLanguage();
        Log.i(TAG, "searchText: " + lang);
        if (lang.equals("--")) {
            play_subtitle(new Track(-2, WinTools.getString(R.string.subtitle_default), -2, -2, -2, "--", C.TRACK_TYPE_TEXT, null));
        } else {
            for (Track track : PlaybackOptions.getSubtitleTracks()) {
                Format format = track.getFormat();
                if (format.language != null && format.language.equals(lang)) {
                    Log.i(TAG, "searchText: " + lang + " lang: " + track.lang);
                    PlaybackOptions.setSubtitleTrack(track);
                    play_subtitle(track);
                }
            }
        }
    }

    /**
     * Выбор видеотрека по сохранённому качеству
     */
    protected void searchVideo() {
        int hV = GlobalVar.GlobalVars().getPrefInt("play_video_high", 0);
        Log.i(TAG, "searchVideo: " + hV);
        if(hV == 0) { // def
            play_video(new Track(-2, WinTools.getString(R.string.exo_track_selection_auto), -2, -2, -2, "--", C.TRACK_TYPE_VIDEO, null));
        } else {
            int bitrate = 0;
            for (Track track : PlaybackOptions.getVideoTracks()) {
                Format format = track.getFormat();
                if (format != null && format.height == hV && bitrate < format.bitrate) {
                    bitrate = format.bitrate;
                    Log.i(TAG, "searchText: " + hide + " lang: " + track.name);
                    PlaybackOptions.setVideoTrack(track, false);
                    play_video(track);
                }
            }
        }
    }

    /**
     * The channel's audio codec is used only for live playback; for any other type, or a channel
     * without a codec, an empty string means any codec is accepted in searchAudio.
     */
    protected String getAudioMimeType() {
        String audioCodec = "";
        if(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && mChannel != null && mChannel.audioCodec != null) { // проверяем audioCodec
            audioCodec = mChannel.audioCodec;
        }

        return audioCodec;
    }


    /**
     * Adds one Track per audio format, 1-based ids as in textTrack, naming it with the track name
     * provider cut at the first comma, e.g. "English, Stereo" becomes "English". A format whose
     * name resource is missing is skipped.
     */
    protected void audioTrack(int rendererIndex, TrackGroupArray groups) {
        Log.i(TAG, "fixAS3:" + Vendor.fixAC3());
        for (int g = 0; g < groups.length; g++) {
            TrackGroup group = groups.get(g);
            for (int t = 0; t < group.length; t++) {
                Format format = group.getFormat(t);
                getAudioString(format);
                String name;
                try {
                    name = trackNameProvider.getTrackName(group.getFormat(t));
                    if (name.contains(",")) {
                        name = name.substring(0, name.indexOf(","));
                    }
                    Log.i(TAG, "audioCodec: " + format.language + " label: "+ group.getFormat(t).label + " name: " + name + " mimeType: " + format.sampleMimeType + " groupIndex:" + g + " trackIndex: " + t);
                } catch (Resources.NotFoundException e) {
                    Log.i(TAG, "NotFoundException", e);
                    continue;
                }

                name = GlobalVar.showValue(name);
                Track track = new Track(PlaybackOptions.getAudioTracks().size() + 1, name, rendererIndex, g, t, format.language, C.TRACK_TYPE_AUDIO, format);
                PlaybackOptions.getAudioTracks().add(track);
            }
        }
        PlaybackOptions
                .prepareAudioTracks()
        ;

        Log.i(TAG, "AudioTracks: " + PlaybackOptions.getAudioTracks().size());
        Log.i(TAG, "VideoTrack:" + PlaybackOptions.getVideoTracks().size());
    }

    // TRACK_TYPE_VIDEO
    protected void videoTrack(int rendererIndex, TrackGroupArray groups) {

        PlaybackOptions.getVideoTracks().clear();

        Log.i(TAG, "videoTrack: start");
        HashMap<Integer, Integer> hs = new HashMap<>();

        for (int g = 0; g < groups.length; g++) {
            TrackGroup group = groups.get(g);
            if(group.type == C.TRACK_TYPE_VIDEO) {
                for (int t = 0; t < group.length; t++) {
                    Format format = group.getFormat(t);
                    Integer cnt = hs.get(format.height);
                    hs.put(format.height, cnt != null ? (cnt + 1) : 1);
                }
            }
        }
        for (int g = 0; g < groups.length; g++) {
            TrackGroup group = groups.get(g);
            if(group.type == C.TRACK_TYPE_VIDEO) {
                for (int t = 0; t < group.length; t++) {
                    Format format = group.getFormat(t);
                    String name;

                    name = group.getFormat(t).height + "p";

                    Log.i(TAG, "videoTrack: " + name + " bitrate:" + format.bitrate);

                    Integer cnt = hs.get(format.height);
                    if(format.bitrate > 0 && cnt != null && cnt > 1)
                        name += " (" + WinTools.getContext().getResources().getString(R.string.speed_test_KbitsNumber, ((float) format.bitrate/1000000f)) + ")";

                    name = GlobalVar.showValue(name);

                    Track track = new Track(PlaybackOptions.getVideoTracks().size() + 1, name, rendererIndex, g, t, format.language, C.TRACK_TYPE_VIDEO, format);
                    PlaybackOptions.getVideoTracks().add(track);
                }
            }
        }
        PlaybackOptions
                .prepareVideoTracks()
        ;
    }

    /**
     * True only for live playback: when there is no channel, or when the channel's id equals the
     * current list channel's id. Returns false when the list has no current channel and for every
     * other playback type.
     */
    protected boolean isCurrent() {
        if(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live) {
            if (mChannel != null) {
                if (ChannelList.getCurrent() == null) {
                    Log.i(TAG, "ChannelList.getCurrent null");
                    return false;
                }
                return mChannel.getId() == ChannelList.getCurrent().getId();
            }
            return true;
        }
        return false;
    }


    @Override
    public void onTracksChanged(Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);

        if(getActivity() == null)
            return;

        Log.i(TAG, "onTracksChanged: " + isLoad + " isStop: " + isStop + " isFirst: " + isFirst + " isLoad: " + isLoad);
        if(isStop)
            return;

        // скрывает кружок, если загрузка окончилась
        action("show_player_loader", 0);
        action("cancel_error", 0);

        // Only on the very first track change is the preview hidden, 300 ms later.
        if(isFirst)
            new Handler().postDelayed(() -> action("hidePreview", 0), 300);

        // Showing the surface 500 ms after the first track change following playInternal keeps
        // stale frames of the previous stream hidden.
        if(startingPlayback) {
            new Handler().postDelayed(() -> showVideo(true), 500);
            startingPlayback = false;
        }

        if(isLoad)
            player.setPlayWhenReady(true);

        Log.i(TAG, "PlayWhenReady: " + player.getPlayWhenReady());

        if(isLoad) {
            if(!isFirst) {
                if (ScreenState.isFullScreen()) {
                    action("hide_main_loader", 0);
                }
            }
            action("start_play", mChannel == null ? 0 : mChannel.getId());
        }

        // Clears all lists first because textTrack and audioTrack append rather than replace.
        PlaybackOptions.clear();

        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        // Returning here leaves isLoad and isFirst unchanged, so the next track change retries the
        // automatic selection.
        if (mappedTrackInfo == null) {
            Log.i(TAG, "mappedTrackInfo: null");
            return;
        }

        Log.i(TAG, "mappedTrackInfo.getRendererCount: " + mappedTrackInfo.getRendererCount());
        for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {

            TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(i);

            if (trackGroupArray.length == 0) {
                continue;
            }

            // Tracks are routed by renderer type; renderers with no track groups were skipped
            // above.
            int type = player.getRendererType(i);
            switch (type) {
                case C.TRACK_TYPE_VIDEO:
                    videoTrack(i, trackGroupArray);

                    // Pack shots keep automatic video selection instead of the saved quality.
                    if (PlaybackObjectType.getPlaybackObjectType() != PlaybackObjectType.pack_shot && isLoad)
                        searchVideo();
                    break;
                case C.TRACK_TYPE_AUDIO:
                    audioTrack(i, trackGroupArray);
                    if (isLoad)
                        searchAudio();
                    break;
                case C.TRACK_TYPE_TEXT:
                    textTrack(i, trackGroupArray);
                    if (isLoad)
                        searchText();
                    break;
            }
        }

        isLoad = false; // Загрузка прошла
        isFirst = false;
        Log.i(TAG, "Track load");
        action("track_updated", 0);
    }

    protected void searchAudio() {
        // Runs only with two or more audio tracks. A track in the preferred language matching the
        // channel codec (or any codec when none is set) wins, the last such match counting;
        // failing that, the first non-AC3 track in that language, or the first with an unknown
        // MIME type; failing that, the first track. The result is stored only while no audio was
        // chosen explicitly.
        Log.i(TAG, "searchAudio: " + PlaybackOptions.getAudioTracks().size());
        if (PlaybackOptions.getAudioTracks().size() > 1) {
            String lang_search = Language.AudioLanguage.getAudioLanguage().toLowerCase();

            Log.i(TAG, "searchAudio: " + lang_search);
            String audioCodec = getAudioMimeType();

            Log.i(TAG, "audioCodec: " + audioCodec +  " selectLanguage: " + lang_search);
            Track selectTrackAudio = null;
            for (Track track : PlaybackOptions.getAudioTracks()) {
                Format format = track.getFormat();

                Log.i(TAG, "audio:" + format.language + " search: " + lang_search);
                if (format.language != null && format.language.equals(lang_search)) {
                    if ( // трек берём если: пусто или совпал кодек
                            audioCodec.isEmpty()
                                    ||
                            audioCodec.equals(format.sampleMimeType)
                    ) {
                        selectTrackAudio = track;
                    } else if(format.sampleMimeType != null) { // пропускаем ac3
                        if(!format.sampleMimeType.contains("ac3"))
                            if( selectTrackAudio == null)
                                selectTrackAudio = track;
                    } else if( selectTrackAudio == null)
                        selectTrackAudio = track;
                }
            }

            if (selectTrackAudio == null) {
                selectTrackAudio = PlaybackOptions.getAudioTracks().get(0); // у нас как минимум 2 дорожки
                if (selectTrackAudio != null)
                    Log.i(TAG, "fixTrack default: " + selectTrackAudio.lang);
            }

            if (!playbackAudioSet && selectTrackAudio != null) {
                Format audioFormat = player.getAudioFormat();
                Format trFormat = selectTrackAudio.getFormat();

                // The chosen track is stored only if it has a MIME type and there is no current
                // audio format, or both its language and its MIME type differ from the current
                // one. Example: current English AAC and chosen Russian AAC share the MIME type, so
                // nothing changes.
                if (trFormat.sampleMimeType != null &&
                        (audioFormat == null ||
                                (
                                        !selectTrackAudio.lang.equals(audioFormat.language)
                                                &&
                                                !trFormat.sampleMimeType.equals(audioFormat.sampleMimeType)
                                )
                        )
                ) {
                    PlaybackOptions.setAudioTrack(selectTrackAudio);
                }
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.i(TAG, "onPlayerError: isStop:" + isStop + " playbackErrorCount: " + PlaybackErrorCounter.getCounterCount() + " isFull: " + ScreenState.isFullScreen());
        Log.i(TAG, "onPlayerError: " + error.getErrorCodeName()+
                        "\n url:" + (streamBase == null ? "" : streamBase.url)+
                        "\n type: " + PlaybackObjectType.getPlaybackObjectType()
                , error);

        long position = positionPlayback;           // фикс текущей позиции

        // Seeks to the default position and prepares again without reporting; fixLiveWindow makes
        // this happen once per playInternal, and it runs even when isStop is set.
        if(error.errorCode == 1002 && !fixLiveWindow) {
            Log.i(TAG, "fixLiveWindow skip");
            player.seekToDefaultPosition();
            player.prepare();
            fixLiveWindow = true;
            return;
        }
        if(isStop)
            return;

        // For live playback of stream type id 3 the player is stopped, released and rebuilt and
        // the library reloaded; handling then continues to the reporting below.
        if(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && Stream.streamType().getId() == 3) {
            player.stop();
            Log.i(TAG, "ConnectException");
            releasePlayer();
            initVideo();
            Receive.reloadLibrary();
        }

        if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad) {
            action("ad_error", 0);
            return;
        } else if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot) {
            action("pack_shot_error", 0);
            return;
        } else if(!ScreenState.isFullScreen()) {
            action("playback_error_preview", 0);
            return;
        } else {

            // Only errors that PlaybackErrorCounter treats as new are tagged, captured by Sentry
            // and sent to Metrics; repeated ones just show the message and schedule the next
            // retry.
            if(PlaybackErrorCounter.isNewError()) {
                Log.i(TAG, "NewError");
                long channel_id = 0;
                long lib_id = 0;
                String message = (error.getCause() != null && error.getCause().getMessage() != null ? error.getCause().getMessage() : error.getMessage());
                String fullName = (error.getCause() == null ? error.getClass() : error.getCause().getClass()).getName();

                if(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && ChannelList.getCurrent() != null)
                    channel_id = ChannelList.getCurrent().getId();
                if(PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod && Library.getCurrent() != null)
                    lib_id = Library.getCurrent().getId();

                switch (PlaybackObjectType.getPlaybackObjectType()) {
                    case live:
                        SentryWrapper.addTag("playback_type", ChannelList.playbackLive ? "live" : "archive");
                        SentryWrapper.addTag("channel", Long.toString(channel_id) + ":" + (ChannelList.getCurrent() == null ? "error" :
                                ChannelList.getCurrent().name));
                        break;
                    case vod:
                        SentryWrapper.addTag("playback_type", "vod");
                        SentryWrapper.addTag("library", Long.toString(lib_id) + ":" +(Library.getCurrent() == null ? "error" : Library.getCurrent().title));
                        SentryWrapper.addTag("library", Long.toString(lib_id) + ":" +(Library.getCurrent() == null ? "error" : Library.getCurrent().title));
                        break;
                    default:
                        break;
                }

                // Absolute position in ms, sent to Metrics in seconds. Example: start offset
                // 3600000 plus position 5000 gives 3605.
                long CurrentPosition = getStartPlayback() + getCurrentPosition();

                SentryWrapper.capture(error);

                Metrics.playbackError(error.errorCode, fullName, Stream.StreamType.currentType(), streamBase == null || streamBase.url == null ? "empty" : streamBase.url, CurrentPosition / 1000, message, lib_id, channel_id);

                // A VideoStreamParametersError two causes deep ends playback with a message and a
                // Firebase event, and no retry is scheduled.
                if(
                        error.getCause() != null &&
                                error.getCause().getCause() != null &&
                                error.getCause().getCause() instanceof VideoStreamParametersError
                ) {
                    PlayStartStatus.setStatus(PlayStartStatus.home);
                    String mess = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
                    String st = new PlaybackErrorMessage(mess, streamBase == null ? "" : streamBase.host()).getValue();
                    action("playback_error", 0, new Name( 0, st));
                    Bundle bundle = new Bundle();
                    bundle.putString("stream_host", streamBase == null ? "" : streamBase.host());
                    bundle.putLong("channel", channel_id);
                    bundle.putLong("provider", Users.Provider.getCurrent() == null ? 0 : Users.Provider.getCurrent().id);
                    FirebaseWrapper.logEvent("playback_error_property", bundle);
                    action("stop_play", 0);
                    return;
                }

                Log.i(TAG, "error playback live:" + ChannelList.playbackLive + " positionPlaybackStart:" + position + " positionPlayback:" + positionPlayback + " message: " + message + " StartTime:" + startingPlayback);
                if (ScreenState.isFullScreen()) {
                    if (getContext() != null)
                        GlobalVar.GlobalVars().error(new Message(new Message.Error(getString(R.string.error_playback_video_stream))), 3);
                    Log.i(TAG, "nextStart: " + PlaybackErrorCounter.nextStart() + " getMessage: " + error.getMessage());
                    // A 403 message schedules error() after 1 s; any other error waits the delay
                    // PlaybackErrorCounter.nextStart() returns.
                    if ("Response code: 403".equals(message)) {// "Response code: 403"
                        Log.i(TAG, "onPlayerError:403");
                        new Handler().postDelayed(this::error, 1000);
                    } else {
                        new Handler().postDelayed(this::error, PlaybackErrorCounter.nextStart());
                    }
                }

            } else {
                Log.i(TAG, "OldError");
                String st = new PlaybackErrorMessage(error.getCause() == null ? error.getMessage() : error.getCause().getMessage(), streamBase == null ? "" : streamBase.host()).getValue();
                action("playback_error", 0, new Name(0, st));
                Log.i(TAG, "onPlayerError: isStop:" + PlaybackErrorCounter.getCounterCount());
                new Handler().postDelayed(this::error, PlaybackErrorCounter.nextStart());
            }
        }


        Activity a = WinTools.CurrentActivity();
        if(a instanceof EventsActivity)
            ((EventsActivity)a).freeMemory();
    }

    /**
     * Only on mobile. Live, ad and pack-shot playback stay at 1x; other content uses the speed
     * type id divided by 100, e.g. id 150 gives 1.5x.
     */
    protected void speedPlay() {
        if(DeviceType.isMobile()) {
            if (player != null) {
                if (
                        PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live ||
                                PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad ||
                                PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.pack_shot
                ) {
                    player.setPlaybackSpeed(1f);
                } else {
                    player.setPlaybackSpeed(((float) SpeedType.current().getId()) / 100f);
                }
            }
        }
    }

    @Override
    public void playerProperty(int type) {
        super.playerProperty(type);
        try {
            if(mVideo != null) {

                speedPlay();

                int player_type = type;
                RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams) mVideo.getLayoutParams();

                rel.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rel.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                rel.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                rel.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                rel.setMargins(0,0,0,0);

                String ar = "16:9";
                if (mChannel != null) {
                    mChannel = ChannelList.get(mChannel.getId());
                    if (mChannel != null) {
                        Log.i(TAG, "Aspect ration:" + mChannel.getAspectRatio() + " player_type:" + type + " channel: " + mChannel.getId());
                        ar = mChannel.getAspectRatio();
                    }
                }

                // реклама всегда 16:9
                if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.ad) {
                    player_type = 1;
                    ar = "16:9";
                }

                Log.i(TAG, "player_type:" + player_type + " ar:" + ar);
                scale = 1f;
                // Mode values outside 1 to 6 keep the reset layout and leave the resize mode
                // unchanged.
                switch (player_type) {
                    case 1:
                        rel.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                        rel.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                        // On non-mobile devices 16:9 content is 1280 scaled units wide; 4:3
                        // content is 960 wide with 160 on each side, which keeps the same 1280
                        // total.
                        if (!DeviceType.isMobile()) {
                            if (ar != null && !ar.equals("4:3")) {
                                rel.width = GlobalVar.scaleVal(1280);

                                rel.setMargins(0, 0, 0, 0);
                            } else {
                                rel.width = GlobalVar.scaleVal(960);
                                rel.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                            }
                        }
                        // Replaying the stored size reapplies the mobile 16:9 margins; before any
                        // size is known the video simply fits.
                        if(videoSize != null) {
                            onVideoSizeChanged(videoSize);
                        } else
                            mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                        break;
                    case 2:
                        // 4:3 or unknown ratios are pinned to all four parent edges before
                        // zooming.
                        if (ar == null || ar.equals("4:3")) {
                            rel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            rel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            rel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            rel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }

                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                        scale = 1f;

                        break;
                    case 3:
                        if (ar == null || ar.equals("4:3")) {
                            rel.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            rel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            rel.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            rel.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        }
                        if (DeviceType.isMobile())
                            mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                        else
                            mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

                        break;
                    case 4:
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

                        if (!DeviceType.isMobile()) {
                            rel.setMargins(GlobalVar.scaleVal(160), 0, GlobalVar.scaleVal(160), 0);
                        }

                        break;
                    case 5:
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                        break;
                    case 6:
                        mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);

                        break;
                }

                if(!DeviceType.isMobile())
                    mVideo.setLayoutParams(rel);

                if(mChannel != null)
                    Log.i(TAG, "channel:" + mChannel.getId() + " name:" + mChannel.getId() + " Aspect ration:" + mChannel.getAspectRatio() + " player_type:" + player_type +
                            " margin left:" + rel.leftMargin + " right:" + rel.rightMargin +
                            " resize mode: " + mVideo.getResizeMode());

            // Runs after layout so the surface view exists; only a TextureView is scaled, other
            // surface types keep their size.
            mVideo.post(() -> {
                View surfaceView = mVideo.getVideoSurfaceView();
                Log.i(TAG, "scale: " + scale + " surfaceView:" + surfaceView);
                if (surfaceView instanceof TextureView) {
                    TextureView textureView = (TextureView) surfaceView;
                    textureView.setScaleX(scale);
                    textureView.setScaleY(scale);
                    Log.i(TAG, "scale: " + scale + " surfaceView:" + surfaceView + " set");
                }
            });
        }
        } catch (NoSuchFieldError | NoSuchMethodError | NullPointerException e) {
            Log.i(TAG, "NoSuchFieldError", e);
        }
    }

    /**
     * API 23 and later only. Remembers the device and routes player audio to it; a null device or
     * one without AudioDeviceInfo is ignored.
     */
    private void outputDevice(AudioSystem.OutputDevice outputDevice) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (outputDevice != null && outputDevice.audioDeviceInfo != null) {
                Log.i(TAG, "Switching to output device: " + outputDevice.name);
                currentOutputDevice = outputDevice.audioDeviceInfo;
                if(player != null)
                    player.setPreferredAudioDevice(outputDevice.audioDeviceInfo);
            }
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "output_device":
                // The device arrives as a Serializable extra named "obj"; any other type is
                // ignored.
                Object object = intent.getSerializableExtra("obj");

                if (object instanceof AudioSystem.OutputDevice) {
                    outputDevice((AudioSystem.OutputDevice) object);
                }
                break;
            case "show_controls_quick":
            case "show_controls":
                Log.i(TAG, "show_controls");
                break;
        }
    }

    /**
     * Builds a Widevine HLS source with the license URI in the MediaItem's DRM configuration;
     * returns null when the stream has no such entry, so mediaSource tries the next option.
     */
    protected MediaSource mediaSourceDRMHLS(DataSource.Factory dataSourceFactory, DRMStream drmStream) {
        if (drmStream != null) {
            Uri stream_uri = Uri.parse(drmStream.url);
            String license_uri = drmStream.license;

            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(stream_uri)
                    .setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(license_uri).build())
                    .build()
            ;

            return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
        }
        return null;
    }

    /**
     * Builds a Widevine DASH source with a session manager from ExoUtil. Returns null when there
     * is no entry or the DRM scheme is unsupported, letting mediaSource fall back to PlayReady.
     */
    protected MediaSource mediaSourceDRM(DataSource.Factory dataSourceFactory, DRMStream drmStream) {
        if (drmStream != null) {
            Uri stream_uri = Uri.parse(drmStream.url);
            String license_uri = drmStream.license;
            UUID uuid = Util.getDrmUuid("widevine");
            drmStream.url = stream_uri.toString();
            Log.i(TAG, "drm:" + license_uri + " url:" + stream_uri);
            try {
                DefaultDrmSessionManager defaultDrmSessionManager = ExoUtil.buildDrmSessionManagerV18(uuid, license_uri);
                MediaItem mediaItem = MediaItem.fromUri(stream_uri);

                return new DashMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManagerProvider(mf -> defaultDrmSessionManager)
                        .setManifestParser(new FilteringManifestParser<>(new DashManifestParser(), null))
                        .createMediaSource(mediaItem);
            } catch (UnsupportedDrmException e) {
                Log.i(TAG, "drm:" + license_uri + " url:" + stream_uri, e);
            }
        }
        return null;
    }



    /**
     * Same as the Widevine DASH builder but with the PlayReady scheme; null on a missing entry or
     * an unsupported scheme.
     */
    protected MediaSource mediaSourceDRMPlay(DataSource.Factory dataSourceFactory, DRMStream drmStream) {
        if (drmStream != null) {
            Uri stream_uri = Uri.parse(drmStream.url);
            String license_uri = drmStream.license;
            UUID uuid = Util.getDrmUuid("playready");

            Log.i(TAG, "drm:" + license_uri + " url:" + stream_uri);
            try {
                DefaultDrmSessionManager defaultDrmSessionManager = ExoUtil.buildDrmSessionManagerV18(uuid, license_uri);
                MediaItem mediaItem = MediaItem.fromUri(stream_uri);

                return new DashMediaSource.Factory(dataSourceFactory)
                        .setDrmSessionManagerProvider(mf -> defaultDrmSessionManager)
                        .setManifestParser(
                                new FilteringManifestParser<>(
                                        new DashManifestParser(), null
                                )
                        )
                        .createMediaSource(mediaItem);
            } catch (UnsupportedDrmException e) {
                Log.i(TAG, "drm:" + license_uri + " url:" + stream_uri, e);
            }
        }
        return null;
    }

    /**
     * Only logs here; stopVideo calls it for live playback and playInternal before every start.
     */
    protected void clearScreen(boolean show) {
        Log.i(TAG, "clearScreen: " + show);
    }

    /**
     * With DRM data, tries Widevine HLS, then Widevine DASH, then PlayReady DASH, keeping the
     * first non-null source; the result may be null. Without DRM, playType picks DASH, HLS (the
     * custom Hls24tv source when it accepts, else chunkless HLS), a UDP TS source after starting
     * the receiver, or a plain progressive source.
     */
    protected MediaSource mediaSource(Stream stream) {

        Uri uri = Uri.parse(stream.url);

        MediaItem mediaItem = MediaItem.fromUri(uri);

        MediaSource videoSource = null;
        if (stream.drm != null) {
            videoSource = mediaSourceDRMHLS(dataSourceFactory, stream.drm.get("hls_widevine"));
            // The DASH fallbacks are tried only on API 18 and later; on older versions only the
            // HLS Widevine source is attempted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (videoSource == null) {
                    videoSource = mediaSourceDRM(dataSourceFactory, stream.drm.get("dash_widevine"));
                    if (videoSource == null)
                        videoSource = mediaSourceDRMPlay(dataSourceFactory, stream.drm.get("dash_playready"));
                }
            }
        } else {
            Log.i(TAG, "playType:" + playType);
            switch (playType) {
                case mpd:
                    videoSource = new DashMediaSource
                            .Factory(dataSourceFactory)
                            .createMediaSource(mediaItem);
                    break;
                case hls:
                    Log.i(TAG, "HLS play url:" + uri);
                    if(Hls24tv.accept()) {
                        Log.i(TAG, "Hls24tv.accept: " + uri);
                        videoSource = Hls24tv.createVideoSource(dataSourceFactory, mediaItem);
                    } else
                        videoSource = new HlsMediaSource
                                .Factory(dataSourceFactory)
                                .setAllowChunklessPreparation(true) // faster start
                                .createMediaSource(mediaItem);
                    Log.i(TAG, "videoSource: " + videoSource);
                    break;
                case mpeg:
                    Receive.start();
                    Log.i(TAG, "UDP play url:" + uri);
                    // The TS extractor is allowed to treat non-IDR keyframes as keyframes for the
                    // UDP stream.
                    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                            .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
                    videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory)
                            .createMediaSource(mediaItem);
                    break;
                default:
                    videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                    break;
            }
        }
        return videoSource;
    }

    @Override
    public void playInternal(Stream stream, long pos) {
        super.playInternal(stream, pos);
        if(mVideo != null) {
            mVideo.setVisibility(View.VISIBLE);
            if (ScreenState.isFullScreen()) {
                // The main loader appears only for full-screen reloads after the first load has
                // finished.
                if(!isFirst && !isLoad)
                action("show_main_loader", 0);
            }
        }
        isLoad = true;
        startingPlayback = true;
        if (stream.url == null) {
            return;
        }
        fixLiveWindow = false;
        showVideo(false);

        clearScreen(true);

        Log.i(TAG, "play url: " + stream.url + " IsBlackOut: " + BlackOut.getIsBlackOut());

        Uri uri = Uri.parse(stream.url);

        action("loadTime", System.currentTimeMillis());

        if (player != null)  {
            // Each new stream allows automatic audio selection again and starts with no period
            // offset.
            playbackAudioSet = false;
            exoStart = 0;

            try {
                Log.i(TAG, "play url:" + uri);

                if (player != null)  {

                    if(player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                    }

                    MediaSource videoSource = mediaSource(stream);
                    // When no source could be built, the previous media stays set and nothing is
                    // prepared.
                    if (videoSource != null) {
                        player.setMediaSource(videoSource);
                        // Non-DRM, non-HLS streams start at 200 ms into window 0 instead of at its
                        // very start.
                        if(!useDrm && !stream.url.contains(".m3u8")) { // HLS не надо
                            Log.i(TAG, "seekTo: 200");
                            player.seekTo(0, 200);
                        }
                        player.prepare();
                        player.setPlayWhenReady(true);
                        Log.i(TAG, "player.prepare: " + uri);
                    }
                }
            } catch (UnsatisfiedLinkError e) {
                Log.i(TAG, e.getMessage(), e);
                if (GlobalVar.GlobalVars().getPrefBoolean("player_type")) {
                    WinTools.alert(getString(R.string.title_error), getString(R.string.error_init_play), (dialog, which) -> {
                        action("showSettings", 0);
                    });
                }
            } finally {
                Log.i(TAG, "finally start");
            }
        } else {
            Log.i(TAG, "play url: no playback ");
        }
    }


    @Override
    protected void play_subtitle(Track track) {
        play_subtitle(track, true);
    }

    @Override
    protected void play_video(Track track) {
        play_video(track, true);
    }

    // выбор видеотрека
    protected void play_video(Track track, boolean save) {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        // включаем треки (если их не было
        DefaultTrackSelector.Parameters.Builder parameters = trackSelector.buildUponParameters();
        parameters.setRendererDisabled(track.render_index, false);

        Log.i(TAG, ">play_video: " + track.track_id);

        // авто
        if (track.track_id < 0) {
            if(save) {
                GlobalVar.GlobalVars().setPrefInt("play_video_high", 0);
                GlobalVar.GlobalVars().setPrefInt("play_video_bitrate", 0);
            }
            TrackSelectionOverride trackSelectionOverride = null;
            if (mappedTrackInfo != null && currentTrackVideo != null) {
                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(track.render_index);
                TrackGroup trackGroup = trackGroupArray.get(currentTrackVideo.group_id);
                trackSelectionOverride = new TrackSelectionOverride(trackGroup, currentTrackVideo.track_id);
            }
            parameters.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true);

            parameters.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
            if(currentTrackVideo != null) {
                Log.i(TAG, "selectTrackVideo: " + currentTrackVideo.render_index);

                currentTrackVideo = null;
            } else
                Log.i(TAG, "selectTrackSubtext: NO");

            parameters = trackSelector.getParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    .setForceHighestSupportedBitrate(false)
                    .setMaxVideoBitrate(Integer.MAX_VALUE);

            if(trackSelectionOverride != null) {
                parameters.addOverride(trackSelectionOverride);
                parameters.setOverrideForType(trackSelectionOverride);
            }
        } else {
            // A fixed track saves its height and bitrate so searchVideo can find the same quality
            // on the next load.
            if(save && track.getFormat() != null) {
                GlobalVar.GlobalVars().setPrefInt("play_video_high", track.getFormat().height);
                GlobalVar.GlobalVars().setPrefInt("play_video_bitrate", track.getFormat().bitrate);
            }

            if (mappedTrackInfo != null) {
                parameters.setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false);

                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(track.render_index);

                // Group and track indices are checked against the current mapping; out-of-range
                // values leave video enabled without an override.
                if (track.group_id >= 0 && track.group_id < trackGroupArray.length) {
                    TrackGroup trackGroup = trackGroupArray.get(track.group_id);
                    if(track.track_id < trackGroup.length) {
                        Log.i(TAG, ">play_video: > " + track.track_id);

                        TrackSelectionOverride override
                                = new TrackSelectionOverride(trackGroup, ImmutableList.of(track.track_id)
                        );

                        parameters.clearOverridesOfType(C.TRACK_TYPE_VIDEO);
                        parameters.addOverride(override);
                    }
                }
            }
        }

        trackSelector.setParameters(parameters);

        if(save)
            PlaybackOptions.setVideoTrack(track, false);
    }

    protected void play_subtitle(Track track, boolean save) {
        // Id -2 switches subtitles off (saving "--"), id -1 re-enables text only when a current
        // subtitle track is remembered, and any other id overrides the given group and track.
        // Parameters are set at the end, the choice is saved when asked, and playbackAudioSet is
        // set, which also stops searchAudio from changing the audio track.
        DefaultTrackSelector.Parameters.Builder parametersBuilder = trackSelector.buildUponParameters();

        parametersBuilder.setRendererDisabled(track.render_index, false);

        Log.i(TAG, ">play_subtitle: " + track.track_id);
        if (track.track_id == -2) { // none
            if(save)
                GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", "--");                          // нет языка - сбрасываем

            // Disabling and clearing the text type forces the selector to drop the current
            // subtitle.
            parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);  // надо передернуть

            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);

            if(currentTrackSubtext != null) {

                parametersBuilder.setRendererDisabled(currentTrackSubtext.render_index, false);
                Log.i(TAG, "selectTrackSubtext: " + currentTrackSubtext.render_index);
                currentTrackSubtext = null;
            } else
                Log.i(TAG, "selectTrackSubtext: NO");
            trackSelector.setParameters(parametersBuilder);

            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        } else if(track.track_id == -1) {
            if(currentTrackSubtext != null) {
                if(save)
                    GlobalVar.GlobalVars().setPrefStr("play_subtitle_lang", "--");

                parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);  // надо передернуть
                parametersBuilder
                        .setRendererDisabled(currentTrackSubtext.render_index, false)
                ;
                Log.i(TAG, "selectTrackSubtext: " + currentTrackSubtext.render_index);

                trackSelector.setParameters(parametersBuilder);
            }
            parametersBuilder.clearOverridesOfType(C.TRACK_TYPE_TEXT);
        } else {
            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                // Text is re-enabled before the override is added so that a previous "none" choice
                // does not block the new track.
                parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);  // надо передернуть
                TrackGroupArray trackGroupArray = mappedTrackInfo.getTrackGroups(track.render_index);
                parametersBuilder.addOverride(new TrackSelectionOverride(trackGroupArray.get(track.group_id), track.track_id));
            }
        }

        trackSelector.setParameters(parametersBuilder);

        Format format = track.getFormat();
        if(track.getFormat() != null)
            Log.i(TAG, "subtitle  trackSelector.setParameters lang: " + format.language + " sampleMimeType:" + format.sampleMimeType);

        if(save)
            PlaybackOptions.setSubtitleTrack(track, false); // set current
        playbackAudioSet = true;
    }

}
