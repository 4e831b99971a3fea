/*
 * Small replacement for media3-exoplayer-hls (not served): the factory hands the item to the
 * served ProgressiveMediaSource, which plays single-file streams (e.g. the stand-in's mp4); HLS
 * playlists themselves are not parsed. As a live HLS playlist's program date-time does, the window
 * carries its wall-clock start (the time the source was made, plus the window's duration, the form
 * the player reads it in). A live channel's stream (the stand-in's channel clip without an archive
 * time) plays on: the clip repeats, each repeat a window that starts where the one before ended.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ForwardingTimeline;
import androidx.media3.exoplayer.source.LoopingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.WrappingMediaSource;

public final class HlsMediaSource {
    private HlsMediaSource() {
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setAllowChunklessPreparation(boolean allow) {
            return this;
        }

        public MediaSource createMediaSource(MediaItem mediaItem) {
            long made = System.currentTimeMillis();
            MediaSource clip = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            Uri uri = mediaItem.localConfiguration == null ? null : mediaItem.localConfiguration.uri;
            boolean live = uri != null && uri.getQueryParameter("channel") != null && uri.getQueryParameter("ts") == null;
            return new WrappingMediaSource(live ? new LoopingMediaSource(clip, 1_000_000) : clip) {
                @Override
                protected void onChildSourceInfoRefreshed(Timeline timeline) {
                    refreshSourceInfo(new ForwardingTimeline(timeline) {
                        @Override
                        public Window getWindow(int index, Window window, long defaultPositionProjectionUs) {
                            super.getWindow(index, window, defaultPositionProjectionUs);
                            if (window.getDurationMs() != C.TIME_UNSET) window.windowStartTimeMs = made + (index + 1) * window.getDurationMs();
                            return window;
                        }
                    });
                }
            };
        }
    }
}
