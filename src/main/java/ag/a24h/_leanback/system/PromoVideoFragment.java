/*
 * Plays a single promo video in a loop inside a PlayerView, streaming it through a disk cache that
 * is shared by every instance of this fragment. onCreateView inflates the layout, then initVideo
 * builds a fresh ExoPlayer and play() attaches a cached progressive source for mediaFile, so
 * setPlayUrl must be called before the view is created. Player callbacks make the view visible on
 * the first tracks, restart playback at the end and retry up to five times on errors. cacheUsers
 * counts the instances that hold a player, and releasePlayer frees the static cache once that
 * count drops to zero.
 */
package ag.a24h._leanback.system;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.common.system.DeviceType;
import ag.common.tools.GlobalVar;
import ag.common.tools.exo.ExoUtil;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.Metrics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.RenderersFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.gson.Gson;

import java.io.File;

public class PromoVideoFragment extends Base24hFragment implements Player.Listener {

    protected static final String TAG =    PromoVideoFragment.class.getSimpleName();
    protected int    errorCount = 0;
    protected PlayerView mVideo;
    protected String mediaFile;
    protected boolean startPlay = false;
    private DefaultTrackSelector trackSelector;

    private ExoPlayer player;
    private static SimpleCache simpleCache;
    /**
     * Number of instances that currently hold a player and may use simpleCache.
     */
    private static int cacheUsers = 0;
    /**
     * The product is computed in int, but 1000 * 1024 * 1024 = 1,048,576,000 stays below
     * Integer.MAX_VALUE, so it does not overflow before widening to long.
     */
    private static final long MAX_CACHE_SIZE = 1000 * 1024 * 1024;
    /**
     * Kept so that initVideo can apply the mode when setScaleType was called before mVideo
     * existed.
     */
    private int scaleType;

    public void setPlayUrl( String url) {
        if( ! url.contains("http"))
            url = "http:" + url;
        mediaFile = url;
    }

    /**
     * Lets the player fall back to another decoder when one fails to initialise, and prefers
     * extension renderers over the platform ones when both can play a format.
     */
    class Renderer extends DefaultRenderersFactory {
        Renderer(Context context) {
            super(context);
            this.setEnableDecoderFallback(true);
            this.setExtensionRendererMode(EXTENSION_RENDERER_MODE_PREFER);

        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
        // Reports 1 when playback starts and 0 when it stops, under the same action name.
        action("promo_play_start", isPlaying ? 1 : 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public void setScaleType( int scale){
        scaleType = scale;
        if( mVideo != null ) {
            // On mobile 0 fits the height and any other value fits the width; other devices always
            // fit the width.
            if (DeviceType.isMobile())
                mVideo.setResizeMode(scale == 0 ? AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT : AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
            else
                mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_promo_video, container, false);

        init();

        // On OutOfMemoryError the activity is asked to free memory and setup is tried once more. A
        // second failure is not caught, and without an EventsActivity the view is returned with no
        // player.
        try {
            initPlayback();
        } catch (OutOfMemoryError e) {
            if (getActivity() instanceof EventsActivity) {
                ((EventsActivity) getActivity()).freeMemory();
                initPlayback();
            }
        }
        return mMainView;
    }

    private void initPlayback(){
        initVideo();
        play();
    }

    private void initVideo() {

        // Without a context nothing is created, so player stays null and play() returns at once.
        if (getContext() == null)
            return;
        mVideo = mMainView.findViewById(R.id.video);
        mVideo.setFocusable(false);
        mVideo.setFocusableInTouchMode(false);
        DefaultTrackSelector.Parameters parameters = new DefaultTrackSelector.Parameters.Builder( getContext() )
                .build();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        if( getActivity() != null) {
            trackSelector = new DefaultTrackSelector( getActivity(), videoTrackSelectionFactory);
            trackSelector.setParameters(parameters);
        }
        RenderersFactory renderersFactory = new Renderer(getContext());

        mVideo.setRepeatToggleModes(Player.REPEAT_MODE_ALL);
        // Only a new player raises cacheUsers; replacing an existing one releases it instead, so
        // each instance counts once and releasePlayer's single decrement balances it.
        if (player != null)
            player.release();
        else
            cacheUsers++;
        player = new ExoPlayer.Builder(getContext(), renderersFactory)
                .build();
        mVideo.setUseController(false);
        mVideo.setPlayer(player);
        player.addListener(this);
        if (DeviceType.isMobile())
            mVideo.setResizeMode(scaleType == 0 ? AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT : AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
        else
            mVideo.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException error) {

        // Errors while errorCount is 0 to 4 retry play() after 1000 ms; the metric is sent only
        // for the first. On the sixth error the count is 5, and the video is hidden and reported
        // instead.
        if( errorCount < 5) {
            if( 0 == errorCount) {
                // метрика ошибки
                String message = error.getCause() == null ? error.getMessage() : error.getCause().getMessage();
                Class<?> cl = error.getCause() == null ? error.getClass() : error.getCause().getClass();
                Metrics.playbackError(error.errorCode,
                        cl.getName(),
                        0,
                        mediaFile,
                        player.getCurrentPosition() / 1000,
                        message,
                        0,
                        0
                );
            }
            errorCount ++;
            new Handler().postDelayed(this::play, 1000);
            Log.i(TAG, "error");
            return;
        }
        action("playback_error", 0);
        mMainView.findViewById(R.id.video).setVisibility(View.GONE);
    }

    @Override
    public void onTracksChanged(@NonNull Tracks tracks) {
        Player.Listener.super.onTracksChanged(tracks);
        // play() resets startPlay, so the view is shown once, on the first track change after each
        // new source.
        if( ! startPlay) {
            startPlay = true;
            if( mVideo != null )
                mVideo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.i(TAG, "playbackState: " + playbackState);
        // Restarts the video from its start on every end, which keeps it looping.
        if( Player.STATE_ENDED == playbackState) {
            if( player != null) {
                player.seekTo(0,0);
                player.setPlayWhenReady(true);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (player != null)
            player.setPlayWhenReady(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "stop");
        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    public void onDetach() {
        // Also releases the static cache and clears it when no other instance uses it, so the
        // next play() creates a new one on the folder.
        releasePlayer();
        super.onDetach();
    }

    private void releasePlayer() {
        Log.i(TAG, "releasePlayer");
        // Decrements only when this instance held a player, matching the increment in initVideo.
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
            cacheUsers--;
        }
        // The cache stays open while any other instance still counts as a user.
        if (simpleCache != null && cacheUsers == 0) {
            simpleCache.release();
            simpleCache = null;
        }
    }
    void play() {

        startPlay = false;
        // Skipped before initVideo has built a player or once the fragment is detached; a retry
        // posted by onPlayerError then does nothing.
        if( getActivity() == null || player == null)
            return;
        GlobalVar.GlobalVars().setActivity( getActivity() );
        if( mediaFile != null) {
            Log.i(TAG, "play: " + mediaFile);

            Uri secondVideoFileUri = Uri.parse(mediaFile);

            // Не больше 1Гб на диске
            LeastRecentlyUsedCacheEvictor cacheLuRuCacheEvictor =
                    new LeastRecentlyUsedCacheEvictor(MAX_CACHE_SIZE);

            // Папка для кэша в каталоге приложения.
            File folder = new File(GlobalVar.GlobalVars().app().getApplicationContext().getCacheDir(), "media");

            try {
                // SimpleCache allows only one instance per folder, so one static instance is
                // shared and created lazily; the evictor removes least recently used entries
                // beyond MAX_CACHE_SIZE.
                if (simpleCache == null)
                    simpleCache = new SimpleCache(
                            folder, //Директория
                            cacheLuRuCacheEvictor,
                            ExoUtil.getDatabaseProvider(getContext()));

                DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setUserAgent(PropertyWrapper.getUserAgent())
                        .setAllowCrossProtocolRedirects(true);

                // If reading from the cache fails, data is read from the network instead,
                // bypassing the cache.
                CacheDataSource.Factory cacheDataSourceFactory =
                        new CacheDataSource
                                .Factory()
                                .setCache(simpleCache)
                                .setUpstreamDataSourceFactory(dataSourceFactory)
                                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                ProgressiveMediaSource.Factory videoSourceProgresFactory  = new ProgressiveMediaSource.Factory(cacheDataSourceFactory);

                MediaItem mediaItem = MediaItem.fromUri(secondVideoFileUri);
                ProgressiveMediaSource progressiveMediaSource = videoSourceProgresFactory.createMediaSource(mediaItem);
                player.setMediaSource(progressiveMediaSource);
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                player.prepare();
                player.setPlayWhenReady(true);
                Log.i(TAG, "cache: " + new Gson().toJson(simpleCache.getKeys()));
            }catch (IllegalStateException ignored){
                Log.i( TAG, "IllegalStateException", ignored);
            }
        }
    }


}
