package ag.a24h._leanback.playback.players.exo;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

/**
 * Entry to the vendor's own HLS source. That fork is not available, so accept() is false and the player uses
 * the public HlsMediaSource; createVideoSource builds that same public source.
 */
public class Hls24tv {
    public static boolean accept() {
        return false;
    }

    public static MediaSource createVideoSource(DataSource.Factory dataSourceFactory, MediaItem mediaItem) {
        return new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(mediaItem);
    }
}
