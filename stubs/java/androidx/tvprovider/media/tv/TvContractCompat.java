/*
 * Small replacement for androidx.tvprovider (not served): only the members this app calls, over
 * the platform's android.media.tv.TvContract.
 */
package androidx.tvprovider.media.tv;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;

public final class TvContractCompat {
    private TvContractCompat() {
    }

    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    public static Uri buildPreviewProgramUri(long programId) {
        return TvContract.buildPreviewProgramUri(programId);
    }

    public static Uri buildWatchNextProgramUri(long programId) {
        return TvContract.buildWatchNextProgramUri(programId);
    }

    public static void requestChannelBrowsable(Context context, long channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            TvContract.requestChannelBrowsable(context, channelId);
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;
    }

    /**
     * androidx gives movie-poster its own constant, apart from 2:3; here the two are equal, so
     * rows written with either ratio can't be told apart.
     */
    public static final class PreviewProgramColumns {
        public static final int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
        /** The platform provider has no movie-poster ratio; its 2:3 poster ratio stands in. */
        public static final int ASPECT_RATIO_MOVIE_POSTER = TvContract.PreviewPrograms.ASPECT_RATIO_2_3;
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
        public static final int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
        public static final int TYPE_TV_SERIES = TvContract.PreviewPrograms.TYPE_TV_SERIES;
        public static final int TYPE_TV_SEASON = TvContract.PreviewPrograms.TYPE_TV_SEASON;
        public static final int TYPE_TV_EPISODE = TvContract.PreviewPrograms.TYPE_TV_EPISODE;
        public static final int TYPE_CHANNEL = TvContract.PreviewPrograms.TYPE_CHANNEL;
        public static final int TYPE_EVENT = TvContract.PreviewPrograms.TYPE_EVENT;
    }

    public static final class WatchNextPrograms {
        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
    }
}
