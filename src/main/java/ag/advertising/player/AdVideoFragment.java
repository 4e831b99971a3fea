/*
 * Plays one ad media file in an ExoPlayer without on-screen controller and reports playback to the
 * AdPlayerFragment base through action(name, value): ad_duration, ad_progress, ad_complete,
 * ad_error, and click or skip positions. onCreateView builds the view, creates the player in
 * initVideo, and then calls play, which needs that player. Progress and duration are pushed only
 * when the base delivers "update_timer_action" through onEvent. The player is released on
 * "adv_finish" or onDetach. After that, every method that touches the player finds it null and
 * does nothing or reports 0.
 */
package ag.advertising.player;

import ag.a24h.R;
import ag.a24h.api.billing.QuickPackets;
import ag.advertising.models.XMLVastModels;
import ag.common.tools.GlobalVar;
import ag.common.tools.exo.ExoUtil;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

public class AdVideoFragment extends AdPlayerFragment implements Player.Listener{

    protected static final String TAG = AdVideoFragment.class.getSimpleName();
    private ExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Ensures ad_complete is sent at most once per play. play() clears it, and stop() sets it so
     * that an ended state after stopping is not reported as completion.
     */
    private boolean AdComplete = false;
    /**
     * Last position sent as ad_progress; -1 means nothing has been sent yet, so the first real
     * position is always reported.
     */
    private long positionPlayback = -1;

    /**
     * Arguments go into the fragment's Bundle under "ad_url", "ad_quick_packets" and
     * "allowDisable", so they survive the system recreating the fragment.
     */
    public static AdVideoFragment newInstance(XMLVastModels.MediaFile mediaFile, QuickPackets[] packets, boolean isAllowDisable) {
        AdVideoFragment fragment = new AdVideoFragment();
        Bundle args = new Bundle();
        args.putSerializable("ad_url", mediaFile);
        args.putSerializable("ad_quick_packets", packets);
        args.putBoolean("allowDisable", isAllowDisable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_ad_video, container, false);

        // Order matters: initVideo must create the player before play(), because play() returns at
        // once when player is null.
        init();
        initVideo();
        play();
        initControls();

        return mMainView;
    }

    private void initVideo(){

        // Without a context no player is created, so the later play() does nothing.
        if (getContext() == null)
            return;

        // The player view is made unfocusable so that key focus stays on the fragment's own
        // buttons.
        PlayerView playerView = mMainView.findViewById(R.id.Video);
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);

        DefaultTrackSelector.Parameters trackSelectorParameters =
                new DefaultTrackSelector.Parameters.Builder(getContext()).build();

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();

        trackSelector =
                new DefaultTrackSelector(getContext(), videoTrackSelectionFactory);

        FragmentActivity activity = getActivity();
        if (activity != null){
            trackSelector =
                    new DefaultTrackSelector(activity, videoTrackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
        }


        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(getContext());
        // PREFER makes extension renderers, when present, take precedence over the built-in
        // decoders.
        renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);

        player = new ExoPlayer.Builder(getContext(), renderersFactory)
                .build();

        // The built-in controller is hidden; playback is driven only by resume, pause, stop and
        // play below.
        playerView.setUseController(false);
        playerView.setPlayer(player);
        player.addListener(this);
    }

    @Override
    public void setAllowDisable(boolean allowDisable){
        super.setAllowDisable(allowDisable);
        // Showing or hiding the controls follows the flag each time it changes.
        if (allowDisable)
            initControls();
        else
            disableControls();
    }

    @Override
    protected void clickTime(){
        if (player != null)
            action("ad_click", player.getContentPosition());
    }

    @Override
    protected void clickPayment(){
        action("ad_payment", (player == null) ? 0 : player.getContentPosition());
    }

    @Override
    protected void onEvent(String event, long param, Intent intent){
        // The base handles the event first, then this class adds its player-specific handling.
        super.onEvent(event, param, intent);
        switch (event){
            case "adv_finish":{
                Log.i(TAG, "adv_finish");
                releasePlayer();
                break;
            }
            case "update_timer_action":
                updateTimer();
                break;
            case "ad_skip_coll_start":
                long param1 = (player == null)?0:player.getContentPosition();
                action("ad_skip_coll", param1);
                break;
        }
    }

    /**
     * Buffering counts as playing here, because only play-when-ready and a non-ended state are
     * checked.
     */
    protected boolean isPlaying(){
        if (null == player)
            return false;
        return (player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED);
    }

    protected void updateTimer() {
        if (player == null)
            return;
        if (player.getPlaybackState() == Player.STATE_ENDED) {
            return;
        }
        // Called on each "update_timer_action" tick.
        Log.i(TAG, "ad_duration: " + duration);
        // duration is reset to 0 in play(), so the first tick always reads it. Example: duration 0
        // and player reports 15000 → ad_duration 15000 is sent; on later ticks both equal 15000
        // and nothing is sent. While the player still returns its negative unset value, the
        // condition stays true and the value is re-sent every tick.
        if (duration <= 0 || duration != player.getDuration()){
            duration = player.getDuration();
            action("ad_duration", duration);
        }

        if (isPlaying()){
            long progress = player.getCurrentPosition();
            // While paused or stalled the position does not move, so no repeated ad_progress is
            // sent.
            if(progress != positionPlayback){
                Log.i(TAG, "progress: " + progress + " duration: " + duration);
                action("ad_progress", progress);
                positionPlayback = progress;
            }
        }
    }



    // Player.Listener events
    @Override
    public void onPlaybackStateChanged(int state) {

        // Only STATE_ENDED is handled; other state changes are ignored.
        if (state == Player.STATE_ENDED){
            Log.i(TAG, "ended:" + AdComplete);
            if (!AdComplete)
            {
                AdComplete = true;
                action("ad_complete", 0);
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        Log.i(TAG, "error");
        // Every playback error is reported with value 0; the player is neither stopped nor
        // released here.
        action("ad_error", 0);

    }

    @Override
    void resume(){
        if (player != null)
            player.setPlayWhenReady(true);

    }

    @Override
    void pause(){
        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    void stop() {
        Log.i(TAG, "stop");
        AdComplete = true;
        if (player != null)
            player.setPlayWhenReady(false);
    }

    @Override
    public void onDetach() {
        releasePlayer();
        super.onDetach();
    }

    /**
     * Safe to call twice, from both "adv_finish" and onDetach, because the second call finds
     * player null.
     */
    private void releasePlayer() {
        Log.i(TAG, "releasePlayer");
        if (player != null) {
            player.release();
            player = null;
            trackSelector = null;
        }
    }

    @Override
    void play() {
        if (getActivity() == null || player == null)
            return;

        initControls();
        // Resets per-ad state so that a replay reports completion and duration again.
        AdComplete = false;
        duration = 0;
        // bgSkip is moved to a scaled offset of -150 before each play.
        bgSkip.setTranslationX(GlobalVar.scaleVal(-150.0f));
        GlobalVar.GlobalVars().setActivity(getActivity());

        Uri uri = Uri.parse(mediaFile.getValue());
        Log.i(TAG, "play: " + mediaFile.getValue());
        DataSource.Factory dataSourceFactory = ExoUtil.getDataSourceFactory(getContext());
        // A progressive source plays a single media file from its URI rather than an adaptive
        // stream manifest.
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

        player.setMediaSource(mediaSource);
        player.prepare();
        player.setPlayWhenReady(true);

        showQuickPackets();

        // Keeps focus on the payment button if it already has it; otherwise time_view receives
        // focus.
        View focusedView = mMainView.findViewById(R.id.payment);
        if (focusedView.isFocused())
            mMainView.findViewById(R.id.payment).requestFocus();
        else
            mMainView.findViewById(R.id.time_view).requestFocus();
    }
}
