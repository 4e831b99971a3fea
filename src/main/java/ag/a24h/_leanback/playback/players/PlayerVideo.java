/*
 * Plays a Stream through an android VideoView placed full-size in a FrameBaseLayout. playInternal
 * registers the prepared, completion and error listeners before it sets the URI. Once the stream
 * is prepared, it records the duration, seeks to the stream's start position and starts playback
 * unless the player was stopped, reporting the start once per playInternal call. Position,
 * duration, pause, seek, resume and stop map directly onto the VideoView. The view is stopped and
 * released when the fragment's view is destroyed.
 */
package ag.a24h._leanback.playback.players;

import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import ag.a24h._leanback.playback.players.models.PlaybackErrorCounter;
import ag.a24h._leanback.playback.players.models.PlaybackErrorMessage;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.system.Name;
import ag.common.widget.FrameBaseLayout;

/**
 * The platform player (android VideoView / MediaPlayer), chosen when the user turned the media3 player off
 * (pref player_type false). Plays the stream url from its start position; no track selection.
 */
public class PlayerVideo extends PlayerBase {
    private VideoView video;
    /**
     * Ensures the start actions fire only once per playInternal call, even if the prepared
     * listener runs again.
     */
    private boolean startReported = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameBaseLayout frame = new FrameBaseLayout(inflater.getContext());
        frame.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        video = new VideoView(inflater.getContext());
        frame.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mMainView = frame;
        init();
        initVideo();
        return mMainView;
    }

    @Override
    public void playInternal(Stream stream, long position) {
        super.playInternal(stream, position);
        // Nothing plays without a view or a url, and super.playInternal has already run by then.
        if (video == null || stream.url == null) return;
        startReported = false;
        // startPosition is multiplied by 1000 because MediaPlayer seeks in milliseconds, so 90
        // becomes 90000.
        long seek = stream.startPosition * 1000;
        video.setOnPreparedListener(mp -> {
            // A non-positive duration is stored as 0.
            duration = mp.getDuration() > 0 ? mp.getDuration() : 0;
            if (seek > 0) mp.seekTo((int) seek);
            // A stop that came before preparation finished keeps playback from starting.
            if (!isStop) mp.start();
            if (!startReported) {
                startReported = true;
                // The first successful prepare resets the error counter, hides the loader and
                // sends start_play with the channel id, or 0 without a channel.
                PlaybackErrorCounter.Renew();
                action("show_player_loader", 0);
                action("start_play", mChannel == null ? 0 : mChannel.getId());
            }
        });
        video.setOnCompletionListener(mp -> complete());
        video.setOnErrorListener((mp, what, extra) -> {
            // Errors after a stop are swallowed. Returning true in both paths marks the error as
            // handled, so the completion listener is not called for it.
            if (isStop) return true;
            action("playback_error", 0, new Name(0, new PlaybackErrorMessage("MediaPlayer error " + what + "/" + extra,
                    streamBase == null ? "" : streamBase.host()).getValue()));
            return true;
        });
        // The loader is shown before the URI is set, since setting it begins preparation.
        action("show_player_loader", 1);
        video.setVideoURI(Uri.parse(stream.url));
    }

    @Override
    protected long getCurrentPosition() {
        return video == null ? 0 : video.getCurrentPosition();
    }

    @Override
    public boolean isPlaying() {
        return video != null && video.isPlaying();
    }

    @Override
    protected void seekPlay(long move) {
        if (video == null) return;
        // The position is cast to int milliseconds, and playback restarts after the seek even if
        // it was paused.
        video.seekTo((int) move);
        video.start();
    }

    @Override
    protected long getDuration() {
        // Refreshes the cached duration when the view reports a positive one; otherwise the value
        // stored at prepare is returned.
        if (video != null && video.getDuration() > 0) duration = video.getDuration();
        return duration;
    }

    @Override
    public void pauseVideo() {
        super.pauseVideo();
        // Pauses the view only while it is actually playing.
        if (video != null && video.isPlaying()) video.pause();
    }

    @Override
    public void stopVideo() {
        super.stopVideo();
        if (video != null) video.stopPlayback();
    }

    @Override
    protected void resumePlay() {
        super.resumePlay();
        // Clears isStop, so a later prepare may start playback again.
        isStop = false;
        if (video != null) video.start();
    }

    @Override
    public void onDestroyView() {
        // The view is stopped and the field set to null before super runs, so later calls see a
        // null view and return early.
        if (video != null) video.stopPlayback();
        video = null;
        super.onDestroyView();
    }
}
