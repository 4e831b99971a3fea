/*
 * Plays one muted video that fills a plain FrameLayout, looping it and reporting start and failure
 * through action events. setPlayUrl must be called before onCreateView for anything to load; a
 * later call only changes the URL that onResume's start check looks at.
 */
package ag.a24h._leanback.system;

import ag.a24h.common.Base24hFragment;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * The login background video for old devices (below API 21) on the platform VideoView: muted, looped.
 * Sends "promo_play_start" when it plays and "playback_error" when it cannot.
 */
public class PromoVideo4Fragment extends Base24hFragment {
    protected static final String TAG = PromoVideo4Fragment.class.getSimpleName();
    protected String mediaFile;
    protected VideoView video;

    public void setPlayUrl(String url) {
        if (!url.contains("http"))
            url = "http:" + url;
        mediaFile = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        video = new VideoView(inflater.getContext());
        root.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMainView = root;
        init();
        video.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            mp.setVolume(0f, 0f);
            video.start();
            // Sent once per prepared source, not once per loop, since looping restarts the same
            // prepared player.
            action("promo_play_start", 0);
        });
        video.setOnErrorListener((mp, what, extra) -> {
            Log.i(TAG, "error " + what + "/" + extra);
            action("playback_error", 0);
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            return true;
        });
        if (mediaFile != null) video.setVideoURI(Uri.parse(mediaFile));
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (video != null) video.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts only when a source is set; pausing in onPause and starting here ties playback to
        // the fragment being visible.
        if (video != null && mediaFile != null) video.start();
    }

    @Override
    public void onDestroyView() {
        // Stops and releases the player before the base class tears the view down.
        if (video != null) video.stopPlayback();
        super.onDestroyView();
    }
}
