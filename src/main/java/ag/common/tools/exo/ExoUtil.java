/*
 * Lazily builds and keeps the media3 objects that playback and downloads share. Each getter is
 * synchronized on the class, so concurrent callers get one instance. The HTTP factory serves as
 * the download manager's source, the DRM licence callback and the upstream of the playback data
 * source. The database provider backs both the cache index and the download manager. Downloads
 * live in a never-evicting cache under the app's external files directory, or the internal one
 * when that is missing. Playback reads that cache but never writes to it.
 */
package ag.common.tools.exo;

import ag.common.wrapper.PropertyWrapper;

import android.content.Context;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.UnsupportedDrmException;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadNotificationHelper;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * The player's shared media3 objects: HTTP and data source factories (reading through the download cache),
 * the download database, cache, manager and notification helper, and DRM session managers.
 */
public final class ExoUtil {
    /**
     * Channel id the download notifications are built with.
     */
    public static final String DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_exo_channel";
    /**
     * Subdirectory of the download directory that holds the cache files.
     */
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    /**
     * Each field is created on first use by its synchronized getter and kept for the life of the
     * process.
     */
    private static HttpDataSource.Factory httpDataSourceFactory;
    private static DatabaseProvider databaseProvider;
    private static Cache downloadCache;
    private static DownloadManager downloadManager;
    private static DownloadNotificationHelper downloadNotificationHelper;

    private ExoUtil() {
    }

    public static synchronized HttpDataSource.Factory getHttpDataSourceFactory() {
        if (httpDataSourceFactory == null) {
            String ua;
            // The user agent is read once. Because the factory is cached, a later change to it is
            // not picked up. If reading it throws, "ExoPlayer" is used instead.
            try {
                ua = PropertyWrapper.getUserAgent();
            } catch (RuntimeException e) {
                ua = "ExoPlayer";
            }
            httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setUserAgent(ua)
                    .setAllowCrossProtocolRedirects(true);
        }
        return httpDataSourceFactory;
    }

    /** Reads downloaded media from the cache, everything else from the network (or local uris). */
    public static synchronized DataSource.Factory getDataSourceFactory(Context context) {
        context = context.getApplicationContext();
        // DefaultDataSource opens file, asset and content uris itself and sends http(s) to the
        // shared HTTP factory.
        DefaultDataSource.Factory upstream = new DefaultDataSource.Factory(context, getHttpDataSourceFactory());
        // A new cache factory is made on each call, but all of them read the same single cache.
        return new CacheDataSource.Factory()
                .setCache(getDownloadCache(context))
                .setUpstreamDataSourceFactory(upstream)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    public static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null)
            databaseProvider = new StandaloneDatabaseProvider(context.getApplicationContext());
        return databaseProvider;
    }

    public static synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            File dir = new File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY);
            // SimpleCache allows one instance per folder, hence the single shared one. With
            // NoOpCacheEvictor, downloaded content stays until it is removed explicitly.
            downloadCache = new SimpleCache(dir, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        if (downloadManager == null) {
            context = context.getApplicationContext();
            // Downloads run on a pool of six threads.
            downloadManager = new DownloadManager(context, getDatabaseProvider(context), getDownloadCache(context),
                    getHttpDataSourceFactory(), Executors.newFixedThreadPool(6));
        }
        return downloadManager;
    }

    public static synchronized DownloadNotificationHelper getDownloadNotificationHelper(Context context) {
        if (downloadNotificationHelper == null)
            downloadNotificationHelper = new DownloadNotificationHelper(context.getApplicationContext(), DOWNLOAD_NOTIFICATION_CHANNEL_ID);
        return downloadNotificationHelper;
    }

    /** A DRM session manager for the scheme, with licences fetched from licenseUrl. */
    public static DefaultDrmSessionManager buildDrmSessionManagerV18(UUID uuid, String licenseUrl) throws UnsupportedDrmException {
        // Throws UnsupportedDrmException when the device lacks the scheme. This method is not
        // synchronized and builds a new manager on every call.
        FrameworkMediaDrm mediaDrm = FrameworkMediaDrm.newInstance(uuid);
        HttpMediaDrmCallback callback = new HttpMediaDrmCallback(licenseUrl, getHttpDataSourceFactory());
        // AppManagedProvider makes the session manager use this one FrameworkMediaDrm instance.
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(uuid, new ExoMediaDrm.AppManagedProvider(mediaDrm))
                .build(callback);
    }

    private static File getDownloadDirectory(Context context) {
        // The external directory can be null when shared storage is unavailable, and then internal
        // storage is used.
        File dir = context.getExternalFilesDir(null);
        return dir == null ? context.getFilesDir() : dir;
    }
}
