package com.fenrerex.patchwall.support.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over ContentResolver for four media tables. Transactional videos, subscriptions
 * and history videos are matched on the media_id column, local history on the path column. Every
 * table can also be cleared by package_name.
 */
public class PatchWallUtils {
    /**
     * 本地历史记录类型
     */
    public static final String LOCAL_HISTORY = "local_history";
    /**
     * FP全网历史记录类型
     */
    public static final String VOD_HISTORY = "vod_history";

    private static final String TAG = "support-media#";

    /**
     * Insert {@link TransactionalVideo} information to PatchWall.
     *
     * @param context the context
     * @param video   the {@link TransactionalVideo} to be inserted
     * @return the {@link Uri} of the TransactionalVideo, null if insertion fails
     */
    public static Uri insertTransactionalVideo(Context context, TransactionalVideo video) {
        // Transaction id, app link and age are all required, and at least one poster must be set.
        // Nothing is written if either check fails, and null is returned.
        if (TextUtils.isEmpty(video.getTransactionId()) ||
                TextUtils.isEmpty(video.getAppLinkIntentUri()) || TextUtils.isEmpty(video.getAge())) {
            Log.d(TAG, "insert tvod failed: some required params are empty");
            return null;
        }
        if (TextUtils.isEmpty(video.getVerticalPoster()) && TextUtils.isEmpty(video.getHorizontalPoster())) {
            Log.d(TAG, "insert tvod failed: vertical and horizontal poster are empty");
            return null;
        }

        if (video != null) {
            // The caller's package name is always overwritten with this app's package, so
            // deleteMediaData can later match the row on package_name.
            video.setPackageName(context.getPackageName());
        }

        Uri result = null;
        try {
            result = context.getContentResolver().insert(TransactionalVideo.CONTENT_URI, video.toContentValues());
            // If the resolver returns a null Uri, this log line throws. The catch below logs that
            // as a failure and the method returns null.
            Log.d(TAG, "insert tvod success, uri: " + result.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "insert tvod failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Update {@link TransactionalVideo} information. The record is matched by its transaction id.
     *
     * @param video the {@link TransactionalVideo} to be updated
     */
    public static void updateTransactionalVideo(Context context, TransactionalVideo video) {
        if (TextUtils.isEmpty(video.getTransactionId()) ||
                TextUtils.isEmpty(video.getAppLinkIntentUri()) || TextUtils.isEmpty(video.getAge())) {
            Log.d(TAG, "update tvod failed: some required params are empty");
            return;
        }
        if (TextUtils.isEmpty(video.getVerticalPoster()) && TextUtils.isEmpty(video.getHorizontalPoster())) {
            Log.d(TAG, "update tvod failed: vertical and horizontal poster are empty");
            return;
        }

        if (video != null) {
            video.setPackageName(context.getPackageName());
        }

        try {
            // The media_id column holds the transaction id. If no row matches, the count is 0 and
            // nothing is inserted in its place.
            int result = context.getContentResolver().update(TransactionalVideo.CONTENT_URI, video.toContentValues(),
                    "media_id = ?",
                    new String[]{video.getTransactionId()});
            Log.d(TAG, "update tvod success, num: " + result);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "update tvod failed: " + e.getMessage());
        }
    }

    /**
     * Check whether a {@link TransactionalVideo} with {@code transactionId} exists
     *
     * @return true if {@link TransactionalVideo} with {@code transactionId} exists, otherwise
     * false
     */
    public static boolean existTransactionalVideo(Context context, String transactionId) {
        if (TextUtils.isEmpty(transactionId)) {
            Log.d(TAG, "exist tvod fail: transaction_id is empty");
            return false;
        }
        return queryTransactionalVideo(context, transactionId) != null;
    }

    /**
     * Query {@link TransactionalVideo} information with transaction id
     *
     * @param transactionId the transaction id
     * @return {@link TransactionalVideo}
     */
    public static TransactionalVideo queryTransactionalVideo(Context context, String transactionId) {
        if (TextUtils.isEmpty(transactionId)) {
            Log.d(TAG, "query tvod fail: transaction_id is empty");
            return null;
        }
        TransactionalVideo result = null;
        Cursor cursor = null;
        // Only the cursor is cleaned up here. Exceptions from the provider reach the caller,
        // unlike in the insert and update methods.
        try {
            cursor = context.getContentResolver().query(TransactionalVideo.CONTENT_URI,
                    TransactionalVideo.PROJECTION,
                    "media_id = ?",
                    new String[]{transactionId}, null);
            // If several rows share the id, only the first one is returned.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = TransactionalVideo.fromCursor(cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Query {@link TransactionalVideo}s information filtered by {@code ages}
     *
     * @param ages the list of ages
     *             <p> e.g: <p/>{@code ages = new ArrayList<>()} return all transactionalvideos</p>
     *             <p> e.g: <p/>{@code ages}
     *             = {[ AGE_ALL, AGE_18, ... ]} return transactionalvideos of age all and 18</p>
     * @return the list of transactionalvideos
     */
    public static List<TransactionalVideo> queryTransactionalVideos(Context context, List<String> ages) {
        // The result is never null. Without rows or a provider cursor it is an empty list.
        List<TransactionalVideo> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(TransactionalVideo.CONTENT_URI,
                    TransactionalVideo.PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    TransactionalVideo video = TransactionalVideo.fromCursor(cursor);
                    // Ages are filtered in memory after every row has been read, not in the
                    // selection. A null or empty list keeps every row. With ages = [AGE_ALL], only
                    // rows whose age equals AGE_ALL are kept.
                    if (ages == null || ages.size() == 0 || ages.contains(video.getAge())) {
                        result.add(video);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.d(TAG, "query tvod count: " + result.size());
        return result;
    }

    /**
     * Delete a {@link TransactionalVideo} information
     *
     * @param transactionId the id of transaction
     * @return the number of records that have been removed
     */
    public static int deleteTransactionalVideo(Context context, String transactionId) {
        // An empty id returns -1, which tells it apart from 0 rows deleted.
        if (TextUtils.isEmpty(transactionId)) {
            return -1;
        }
        int result = context.getContentResolver().delete(TransactionalVideo.CONTENT_URI,
                "media_id = ?", new String[]{transactionId});
        Log.d(TAG, "delete tvod num: " + result);
        return result;
    }

    /**
     * Delete all {@link TransactionalVideo} information
     *
     * @return the number of records that have been removed
     */
    public static int deleteTransactionalVideos(Context context) {
        // A null selection removes every transactional video, including those written by other
        // packages.
        int result = context.getContentResolver().delete(TransactionalVideo.CONTENT_URI, null, null);
        Log.d(TAG, "delete tvods num: " + result);
        return result;
    }

    /**
     * Insert {@link Subscription} information to PatchWall.
     *
     * @param subscription the {@link Subscription} to be inserted
     * @return the {@link Uri} of the {@link Subscription}, or null if insertion fails
     */
    public static Uri insertSubscription(Context context, Subscription subscription) {
        // Subscription id and app link are required, and at least one poster must be set.
        if (TextUtils.isEmpty(subscription.getSubscriptionId()) || TextUtils.isEmpty(subscription.getAppLinkIntentUri())) {
            Log.d(TAG, "insert subscription failed: some required params are empty");
            return null;
        }
        if (TextUtils.isEmpty(subscription.getVerticalPoster()) && TextUtils.isEmpty(subscription.getHorizontalPoster())) {
            Log.d(TAG, "insert subscription failed: Vertical and Horizontal poster are empty");
            return null;
        }
        if (!isSupportedV5(context)) {
            // On hosts below v5 the subscription is rebuilt from only these fields, so any other
            // field set on the original is not written. The new object replaces the parameter for
            // the rest of the method.
            subscription = new Subscription.Builder(subscription.getSubscriptionId(), subscription.getAppLinkIntentUri())
                    .setTitle(subscription.getTitle())
                    .setType(subscription.getType())
                    .setHorizontalPoster(subscription.getHorizontalPoster())
                    .setVerticalPoster(subscription.getVerticalPoster())
                    .setDescription(subscription.getDescription())
                    .setExtra(subscription.getExtra())
                    .build();
        }

        if (subscription != null) {
            // The package name is stamped after any rebuild, because the Builder copy does not
            // carry it over. Any package name the caller set is replaced with this app's own.
            subscription.setPackageName(context.getPackageName());
        }

        Uri result = null;
        try {
            result = context.getContentResolver().insert(Subscription.CONTENT_URI, subscription.toContentValues());
            Log.d(TAG, "insert subscription success, uri: " + result.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "insert subscription failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Update {@link Subscription} information. It's impossible to update {@link Subscription}'s
     * {@link AggregationMediaColumns#MEDIA_ID}.
     *
     * @param subscription the {@link Subscription} to be updated
     */
    public static void updateSubscription(Context context, Subscription subscription) {
        if (TextUtils.isEmpty(subscription.getSubscriptionId()) || TextUtils.isEmpty(subscription.getAppLinkIntentUri())) {
            Log.d(TAG, "update subscription failed: some required params are empty");
            return;
        }
        if (TextUtils.isEmpty(subscription.getVerticalPoster()) && TextUtils.isEmpty(subscription.getHorizontalPoster())) {
            Log.d(TAG, "update subscription failed: vertical and horizontal poster are empty");
            return;
        }
        if (!isSupportedV5(context)) {
            subscription = new Subscription.Builder(subscription.getSubscriptionId(), subscription.getAppLinkIntentUri())
                    .setTitle(subscription.getTitle())
                    .setType(subscription.getType())
                    .setHorizontalPoster(subscription.getHorizontalPoster())
                    .setVerticalPoster(subscription.getVerticalPoster())
                    .setDescription(subscription.getDescription())
                    .setExtra(subscription.getExtra())
                    .build();
        }

        if (subscription != null) {
            subscription.setPackageName(context.getPackageName());
        }


        try {
            // Matching is on media_id, which holds the subscription id, so this call cannot change
            // the id itself.
            int result = context.getContentResolver().update(Subscription.CONTENT_URI, subscription.toContentValues(),
                    "media_id = ?", new String[]{subscription.getSubscriptionId()});
            Log.d(TAG, "update subscription success, num: " + result);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "update subscription failed: " + e.getMessage());
        }
    }

    /**
     * Check whether a {@link Subscription} with {@code subscriptionId} exists
     *
     * @param subscriptionId the id of subscription
     * @return true if {@link Subscription} with subscriptionId exists, otherwise false
     */
    public static boolean existSubscription(Context context, String subscriptionId) {
        if (TextUtils.isEmpty(subscriptionId)) {
            Log.d(TAG, "exist subscription failed: subscription_id is empty");
            return false;
        }
        return querySubscription(context, subscriptionId) != null;
    }

    /**
     * Query {@link Subscription} information with subscriptionId
     *
     * @param subscriptionId the id of subscription
     * @return {@link Subscription}
     */
    public static Subscription querySubscription(Context context, String subscriptionId) {
        if (TextUtils.isEmpty(subscriptionId)) {
            Log.d(TAG, "query subscription failed: subscription_id is empty");
            return null;
        }
        Subscription result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Subscription.CONTENT_URI,
                    isSupportedV5(context) ? Subscription.PROJECTION_V5 : Subscription.PROJECTION_V4,
                    "media_id = ?",
                    new String[]{subscriptionId}, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = Subscription.fromCursor(cursor, isSupportedV5(context));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 判断订阅是否已经存在
     *
     * @param type 订阅CP类型
     */
    public static boolean existSubscriptionByCP(Context context, int type) {
        return querySubscriptionByCP(context, type) != null;
    }

    /**
     * 查询订阅数据
     *
     * @param type 订阅CP类型
     */
    public static Subscription querySubscriptionByCP(Context context, int type) {
        // Before v5 this always returns null, so existSubscriptionByCP is false there as well.
        if (!isSupportedV5(context)) {
            return null;
        }

        Subscription result = null;
        Cursor cursor = null;
        try {
            // The source column is compared as text. A type of 3 is sent as "3".
            cursor = context.getContentResolver().query(Subscription.CONTENT_URI,
                    Subscription.PROJECTION_V5, "source = ?",
                    new String[]{String.valueOf(type)}, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // The flag here is always true, because a pre-v5 host already returned above.
                result = Subscription.fromCursor(cursor, isSupportedV5(context));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Query all {@link Subscription}s information
     *
     * @return list of {@link Subscription}s
     */
    public static List<Subscription> querySubscriptions(Context context) {
        List<Subscription> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Subscription.CONTENT_URI,
                    isSupportedV5(context) ? Subscription.PROJECTION_V5 : Subscription.PROJECTION_V4,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Inside the loop the flag must still agree with the projection chosen above,
                    // or fromCursor would read columns the cursor lacks.
                    result.add(Subscription.fromCursor(cursor, isSupportedV5(context)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.d(TAG, "query subscription count: " + result.size());
        return result;
    }

    /**
     * Delete a {@link Subscription} information
     *
     * @param subscriptionId the id of subscription
     * @return the number of records that have been removed
     */
    public static int deleteSubscription(Context context, String subscriptionId) {
        // An empty id returns -1 and skips the delete. Other failures from the provider are not
        // caught.
        if (TextUtils.isEmpty(subscriptionId)) {
            return -1;
        }
        int result = context.getContentResolver().delete(Subscription.CONTENT_URI, "media_id"
                + " = ?", new String[]{subscriptionId});
        Log.d(TAG, "delete subscription num: " + result);
        return result;
    }

    /**
     * Delete all {@link Subscription} information
     *
     * @return the number of records that have been removed
     */
    public static int deleteSubscriptions(Context context) {
        // A null selection removes every subscription, including those written by other packages.
        int result = context.getContentResolver().delete(Subscription.CONTENT_URI, null, null);
        Log.d(TAG, "delete subscriptions num: " + result);
        return result;
    }

    /**
     * Insert {@link HistoryVideo} information to PatchWall.
     *
     * @param context the context
     * @param video   the {@link HistoryVideo} to be inserted
     * @return the {@link Uri} of the {@link HistoryVideo}, or null if insertion fails
     */
    public static Uri insertHistoryVideo(Context context, HistoryVideo video) {
        // Media id and app link are required, and at least one poster must be set. Age is not
        // checked here, unlike for transactional videos.
        if (TextUtils.isEmpty(video.getMediaId()) ||
                TextUtils.isEmpty(video.getAppLinkIntentUri())) {
            Log.d(TAG, "insert history-video failed: some required params are empty");
            return null;
        }
        if (TextUtils.isEmpty(video.getVerticalPoster()) && TextUtils.isEmpty(video.getHorizontalPoster())) {
            Log.d(TAG, "insert history-video failed: vertical and horizontal poster are empty");
            return null;
        }
        if (!isSupportedV5(context)) {
            // On hosts below v5 only the id, link, age and the fields copied here survive.
            // Anything else set on the original HistoryVideo is dropped before writing.
            video = new HistoryVideo.Builder(video.getMediaId(), video.getAppLinkIntentUri(), video.getAge())
                    .setTitle(video.getTitle())
                    .setCP(video.getCP())
                    .setVerticalPoster(video.getVerticalPoster())
                    .setHorizontalPoster(video.getHorizontalPoster())
                    .setEpisodeId(video.getEpisodeId())
                    .setPosition(video.getPosition())
                    .setDuration(video.getDuration())
                    .setModifiedTime(video.getModifiedTime())
                    .build();
        }
        if (video != null) {
            // This stamp must follow the rebuild above, or the v4 copy would be written without a
            // package name.
            video.setPackageName(context.getPackageName());
        }

        // The whole object is logged after the rebuild and stamping, so the log shows what is
        // actually sent.
        Log.d(TAG, "insertHistoryVideo: " + video.toString());


        Uri result = null;
        try {
            result = context.getContentResolver().insert(HistoryVideo.CONTENT_URI, video.toContentValues());
            Log.d(TAG, "insert history-video success, uri: " + result.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "insert history-video failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Update {@link HistoryVideo} information.
     * It's impossible to update {@link HistoryVideo}'s {@link AggregationMediaColumns#MEDIA_ID}
     *
     * @param video the {@link HistoryVideo} to be updated
     */
    public static void updateHistoryVideo(Context context, HistoryVideo video) {
        if (TextUtils.isEmpty(video.getMediaId()) ||
                TextUtils.isEmpty(video.getAppLinkIntentUri())) {
            Log.d(TAG, "update history-video failed: some required params are empty");
            return;
        }
        if (TextUtils.isEmpty(video.getVerticalPoster()) && TextUtils.isEmpty(video.getHorizontalPoster())) {
            Log.d(TAG, "update history-video failed: vertical and horizontal poster are empty");
            return;
        }

        if (!isSupportedV5(context)) {
            video = new HistoryVideo.Builder(video.getMediaId(), video.getAppLinkIntentUri(), video.getAge())
                    .setTitle(video.getTitle())
                    .setCP(video.getCP())
                    .setVerticalPoster(video.getVerticalPoster())
                    .setHorizontalPoster(video.getHorizontalPoster())
                    .setEpisodeId(video.getEpisodeId())
                    .setPosition(video.getPosition())
                    .setDuration(video.getDuration())
                    .setModifiedTime(video.getModifiedTime())
                    .build();
        }
        if (video != null) {
            video.setPackageName(context.getPackageName());
        }
        Log.d(TAG, "updateHistoryVideo: " + video.toString());
        try {
            int result = context.getContentResolver().update(HistoryVideo.CONTENT_URI, video.toContentValues(),
                    "media_id = ?", new String[]{video.getMediaId()});
            Log.d(TAG, "update history-video success, num: " + result);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "update history-video failed: " + e.getMessage());
        }
    }

    /**
     * Check whether a {@link HistoryVideo} with {@code mediaId} exists
     *
     * @param mediaId the id of {@link HistoryVideo}
     * @return true if {@link HistoryVideo} with {@code mediaId} exists, otherwise false
     */
    public static boolean existHistoryVideo(Context context, String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            Log.d(TAG, "exist history-video failed: media_id is empty");
            return false;
        }
        return queryHistoryVideo(context, mediaId) != null;
    }

    /**
     * Query {@link HistoryVideo} information with {@code mediaId}
     *
     * @param mediaId the id of {@link HistoryVideo}
     * @return {@link HistoryVideo}
     */
    public static HistoryVideo queryHistoryVideo(Context context, String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            Log.d(TAG, "query history-video failed: media_id is empty");
            return null;
        }
        HistoryVideo result = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(HistoryVideo.CONTENT_URI,
                    isSupportedV5(context) ? HistoryVideo.PROJECTION_V5 : HistoryVideo.PROJECTION_V4,
                    "media_id = ?",
                    new String[]{mediaId}, null);
            // If several rows share the media id, only the first one is returned.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = HistoryVideo.fromCursor(cursor, isSupportedV5(context));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Query all {@link HistoryVideo}s information
     *
     * @return list of {@link HistoryVideo}s
     */
    public static List<HistoryVideo> queryHistoryVideos(Context context) {
        List<HistoryVideo> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(HistoryVideo.CONTENT_URI,
                    isSupportedV5(context) ? HistoryVideo.PROJECTION_V5 : HistoryVideo.PROJECTION_V4,
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(HistoryVideo.fromCursor(cursor, isSupportedV5(context)));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.d(TAG, "query history count: " + result.size());
        return result;
    }

    /**
     * Delete a {@link HistoryVideo} information
     *
     * @param historyType {@link #LOCAL_HISTORY} or {@link #VOD_HISTORY}
     * @param mediaId     the id of media, or the path for local history
     * @return the number of records that have been removed
     */
    public static int deleteHistoryVideo(Context context, String historyType, String mediaId) {
        if (TextUtils.isEmpty(mediaId)) {
            return -1;
        }
        int result = 0;
        // Local history is matched on path, so mediaId must hold the file path in that case. Any
        // other historyType deletes nothing and returns 0, not -1.
        if (LOCAL_HISTORY.equals(historyType)) {
            result = context.getContentResolver().delete(LocalHistoryVideo.CONTENT_URI, "path"
                    + " = ?", new String[]{mediaId});
        } else if (VOD_HISTORY.equals(historyType)) {
            result = context.getContentResolver().delete(HistoryVideo.CONTENT_URI, "media_id"
                    + " = ?", new String[]{mediaId});
        }
        Log.d(TAG, "delete history num: " + result);
        return result;
    }

    /**
     * Delete all {@link HistoryVideo} information
     *
     * @return the number of records that have been removed
     */
    public static int deleteAllHistoryVideos(Context context) {
        int result = context.getContentResolver().delete(HistoryVideo.CONTENT_URI, null, null);
        // The count is the sum over both history tables. If the first delete throws, the local
        // table is left untouched.
        result += context.getContentResolver().delete(LocalHistoryVideo.CONTENT_URI, null, null);
        Log.d(TAG, "delete all history num: " + result);
        return result;
    }

    /**
     * Insert {@link LocalHistoryVideo} information to PatchWall. If a record with the same path
     * already exists, it is updated instead.
     *
     * @param context the context
     * @param video   the {@link LocalHistoryVideo} to be inserted
     * @return the {@link Uri} of the inserted {@link LocalHistoryVideo}, or null if it was updated
     * or insertion fails
     */
    public static Uri insertLocalHistoryVideo(Context context, LocalHistoryVideo video) {
        Uri result = null;
        Cursor cursor = null;
        try {
            // The row is found by path first. A match is updated in place and null is returned;
            // otherwise a new row is inserted.
            cursor = context.getContentResolver().query(LocalHistoryVideo.CONTENT_URI,
                    LocalHistoryVideo.PROJECTION,
                    "path= ?", new String[]{video.getPath()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                // The update branch writes the values exactly as passed and does not stamp the
                // package name. Only a newly inserted row gets it.
                context.getContentResolver().update(LocalHistoryVideo.CONTENT_URI, video.toContentValues(), "path" +
                        "= ?", new String[]{video.getPath()});
                Log.d(TAG, "update local-history success, modify time: " + video.getModifiedTime());
            } else {
                if (video != null) {
                    video.setPackageName(context.getPackageName());
                }
                result = context.getContentResolver().insert(LocalHistoryVideo.CONTENT_URI, video.toContentValues());
                Log.d(TAG, "insert local-history success, uri: " + result.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "insert local-history failed: " + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Query all {@link LocalHistoryVideo}s information
     *
     * @return list of {@link LocalHistoryVideo}s
     */
    public static List<LocalHistoryVideo> queryLocalHistoryVideos(Context context) {
        // Local history has no v4/v5 projection switch; one projection is always used.
        List<LocalHistoryVideo> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(LocalHistoryVideo.CONTENT_URI,
                    LocalHistoryVideo.PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result.add(LocalHistoryVideo.fromCursor(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.d(TAG, "query local-history count: " + result.size());
        return result;
    }

    /**
     * Delete all {@link LocalHistoryVideo} information
     *
     * @return the number of records that have been removed
     */
    public static int deleteLocalHistoryVideos(Context context) {
        int result = context.getContentResolver().delete(LocalHistoryVideo.CONTENT_URI, null, null);
        Log.d(TAG, "delete all local-history count: " + result);
        return result;
    }

    /**
     * Delete media data by {@code package}
     *
     * @param context      the context
     * @param packageName the id of package
     */
    public static void deleteMediaData(Context context, String packageName) {
        // An empty package name returns without deleting anything, so no table is cleared by
        // accident.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // The four deletes run one after another with no transaction and no catch. If one throws,
        // the tables after it keep their rows.
        int delSubscription = context.getContentResolver().delete(Subscription.CONTENT_URI,
                "package_name = ?",
                new String[]{packageName});
        int delTVod = context.getContentResolver().delete(TransactionalVideo.CONTENT_URI,
                "package_name = ?",
                new String[]{packageName});
        int delHistoryVideo = context.getContentResolver().delete(HistoryVideo.CONTENT_URI,
                "package_name = ?",
                new String[]{packageName});
        int delLocalHistoryVideos = context.getContentResolver().delete(LocalHistoryVideo.CONTENT_URI,
                "package_name = ?",
                new String[]{packageName});
        Log.d(TAG, "delete subscription num: " + delSubscription + ", delete transactional-video num: " + delTVod +
                ", delete history-video num: " + delHistoryVideo + ", delete local-history-video num: " + delLocalHistoryVideos);
    }

    /**
     * Check whether the list of subscription is empty
     *
     * @return true if list of subscription is empty, otherwise false
     */
    public static boolean isSubscriptionsEmpty(Context context) {
        List<Subscription> subscriptions = querySubscriptions(context);
        // querySubscriptions never returns null. The null check only guards against later changes.
        return subscriptions == null || subscriptions.size() == 0;
    }

    /**
     * Check whether the list of {@link TransactionalVideo}s is empty
     *
     * @param ages the list of ages
     * @return true if list of {@link TransactionalVideo}s is empty, otherwise false
     */
    public static boolean isTransactionalVideosEmpty(Context context, List<String> ages) {
        List<TransactionalVideo> transactionalVideos = queryTransactionalVideos(context, ages);
        return transactionalVideos == null || transactionalVideos.size() == 0;
    }

    /**
     * Check whether the list of {@link Subscription}s and {@link TransactionalVideo}s are empty
     *
     * @param ages the list of ages
     * @return true if list of {@link Subscription}s and {@link TransactionalVideo}s are empty,
     * otherwise false
     */
    public static boolean isEmpty(Context context, List<String> ages) {
        // The && short-circuits, so transactional videos are queried only when there are no
        // subscriptions. Both checks load full lists just to count them.
        return isSubscriptionsEmpty(context) && isTransactionalVideosEmpty(context, ages);
    }

    /**
     * Check whether support PatchWall v5.
     *
     * @return true if PatchWall v5 is supported, otherwise false.
     */
    public static boolean isSupportedV5(Context context) {
        int versionCode = 0;
        try {
            // This package lookup runs on every call. The query methods call it once for the
            // projection and again for fromCursor, and the list queries call it once per row.
            versionCode = context.getPackageManager().getPackageInfo("com.fenrerex.tvhome.atv", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // A host package with version code 63 or above counts as v5. If the package is not
        // installed, versionCode stays 0, so the answer is false instead of an exception.
        return versionCode >= 63;
    }
}
