/*
 * Publishes the app's rows to the Android TV home screen through the TV provider: it creates
 * preview channels, fills them with favourite TV channels or the content being watched, and adds
 * Watch Next entries for live programmes. The init methods create a channel once and keep its id
 * through NotificationWrapper or GlobalVar preferences. The publishing methods return early while
 * that id is 0, so an init method has to run first. Notify is the entry point during full-screen
 * playback: it throttles itself to once a minute and hands work to background threads, which call
 * AndroidTVContent or AndroidTVLive. Rows are refreshed by deleting the row with the same id, then
 * inserting it again.
 */
package ag.common.wrapper;

import ag.a24h.R;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.UiModeManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.tvprovider.media.tv.Channel;
import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.PreviewProgram;
import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

/**
 * Holds only static helpers; the only shared state is lastContent, lastStart and the ids and
 * preferences stored through NotificationWrapper and GlobalVar.
 */
public class AndroidTVWrapper extends Wrapper{
    private static final String TAG = "AndroidTVWrapper";

    /**
     * Renames an existing provider channel and points its app link at the favourites deep link,
     * then replaces its logo and records the current icon version. The rename is skipped when the
     * channel row is missing, but the logo and the version are still written.
     */
    public static void updateChannels(long channelId, String name){

        try {
            String androidChannels = "content://android.media.tv/channel/" + channelId;
            Log.i(TAG, "androidChannelId:" + channelId + " => " + name);
            // Reads the single channel row by its content URI; a null cursor or zero rows means
            // the channel is not in the provider.
            Cursor query = WinTools.getContext().getContentResolver().query(Uri.parse(androidChannels),
                    null, null, null, null);
            if (query != null && query.getCount() != 0) {
                String packageName = WinTools.getContext().getPackageName();
                String appLink = WinTools.getString(R.string.deeplink_scheme) + "://" + packageName + "/fav_channel/0";
                // Moves the cursor onto the first row before Channel.fromCursor reads it; the
                // cursor is closed before the update so it is not held open during the write.
                query.moveToNext();
                Channel channel = Channel.fromCursor(query);
                query.close();
                // Copies every column of the existing channel and changes only the display name
                // and the app link.
                Channel updateChannel = new Channel.Builder(channel).setDisplayName(name).setAppLinkIntentUri(Uri.parse(appLink)).build();
                WinTools.getContext().getContentResolver().update(TvContractCompat.buildChannelUri(updateChannel.getId()), updateChannel.toContentValues(), null, null);
                Log.i(TAG, "channel_icon_version:update name");
            } else if (query != null) {
                query.close();
            }
            Log.i(TAG, "channel_icon_version:update icon");

            Bitmap logo = BitmapFactory.decodeResource(WinTools.getContext().getResources(), R.drawable.ic_round);
            ChannelLogoUtils.storeChannelLogo(WinTools.getContext(), channelId, logo);

            // Storing the resource version marks the refresh as done, so initTVChannels and
            // initChannels stop starting this update until the resource integer changes.
            GlobalVar.GlobalVars().setPrefInt("channel_ico_version",
                    WinTools.getContext().getResources().getInteger(R.integer.channel_icon_version));
        }catch (NoClassDefFoundError | SQLiteException | NullPointerException e){
            Log.i(TAG, "NoClassDefFoundError | SQLiteException", e);
        }
    }

    /**
     * Syncs the favourite channels row with a list of channels, or with the favourites category
     * when cl is null, and runs end exactly once when finished. The branch with a list never calls
     * end itself; only the null branch does, after its recursive call returns, so the callback
     * does not run twice.
     */
    public static void AndroidTVFavoritesChannelsList(ChannelList[] cl, Runnable end) {
        Log.i(TAG, "AndroidTVFavoritesChannels update");
        if(cl == null){
            CategoryList fav = CategoryList.getCategoryFavor();
            if(fav == null){
                if(end != null){
                    end.run();
                }
                return;
            }
            try {
                // The recursive call takes the non-null branch, which does the actual publishing.
                AndroidTVFavoritesChannelsList(fav.getChannels(), end);
                if(end != null){
                    end.run();
                }
            } catch (ConcurrentModificationException e) {
                Log.i(TAG, "ConcurrentModificationException", e);
                if(end != null){
                    end.run();
                }
            }

        }else {
            // "atv_fav" holds the JSON array of channel ids published on the previous sync; what
            // is left of it after the loop is the set of rows to remove.
            String prefStr = GlobalVar.GlobalVars().getPrefStr("atv_fav");
            ArrayList<Long> delChannels = new ArrayList<Long>();
            if(!prefStr.isEmpty()){
                delChannels = new Gson().fromJson(prefStr, new TypeToken<ArrayList<Long>>() {}.getType());
            }
            int i = 0;
            ArrayList<Long> newChannels = new ArrayList<>();
            // For each channel, its id is recorded for the next sync, struck from the old list,
            // and published with its position as weight. Example: stored [1,2,3] and cl with ids
            // [2,4] give a stored list of [2,4], rows for 2 and 4 at weights 0 and 1, and
            // deletions of 1 and 3.
            for (ChannelList channel : cl) {
                Log.i(TAG, "Favorites: " + channel.getId());

                newChannels.add(channel.getId());
                for(Long channelId: delChannels){
                    if(channelId == channel.getId()){
                        // Removes the Long by value, not by index. The break is needed because the
                        // for-each iterator would throw ConcurrentModificationException on its
                        // next step after the list changes.
                        delChannels.remove(channelId);
                        break;
                    }
                }

                AndroidTVChannel(channel, i++);
            }
            // The new list is saved before the deletions run, so the stored ids describe the
            // current favourites even when a deletion fails.
            String json = new Gson().toJson(newChannels.toArray(new Long[0]));
            GlobalVar.GlobalVars().setPrefStr("atv_fav", json);
            for(Long channelId: delChannels){
                Log.i(TAG, "delete: " + channelId);
                AndroidTVChannelRemove(channelId);
            }

        }
    }

    /**
     * Deletes the preview program whose row id equals channelId; AndroidTVChannel inserts each
     * favourite under its channel id, so this removes that channel's card, not a provider channel.
     */
    public static void AndroidTVChannelRemove(Long channelId) {
        try {
            ContentResolver resolver = WinTools.getContext().getContentResolver();
            resolver.delete(TvContractCompat.buildPreviewProgramUri(channelId), null, null);
        } catch (IllegalArgumentException | NoClassDefFoundError | SQLiteException e){
            Log.i(TAG, "AndroidTV error delete"+e.getMessage(), e);
        }
    }

    /**
     * Creates the favourites preview channel when NotificationWrapper holds no id for it, or else
     * starts a logo and name refresh when the icon version resource changed. It then initialises
     * the recommendation channels. It is synchronized so two concurrent callers cannot both see id
     * 0 and each insert a channel.
     */
    public static synchronized void initTVChannels(){
        Log.i(TAG, "initTVChannels");
        try{
            // Home screen channels need at least API 22, and only television UI mode has a home
            // screen to show them.
            if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
                return;
            }

            UiModeManager uiModeManager = (UiModeManager) WinTools.getContext().getSystemService(Context.UI_MODE_SERVICE);
            if ( uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION ) {
                return;
            }

            long androidTVChannelId = NotificationWrapper.getAndroidTVChannelId();
            // An id of 0 means no favourites channel was created yet.
            if(0 == androidTVChannelId){
                String appLink = "24h://" + WinTools.getContext().getPackageName() + "/catalog/0";
                Log.i(TAG, "appLink:" + appLink);
                Channel.Builder builder = new Channel.Builder();
                builder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
                        .setDisplayName( WinTools.getContext().getString(R.string.app_name) + " - " + WinTools.getContext().getString(R.string.favorite_channels))
                        .setAppLinkIntentUri(Uri.parse(appLink));
                builder.setAppLinkIntent(new Intent(WinTools.getContext(), ActivityManager.getStartActivity()));
                // The row is only inserted on API 26 and above; on older versions the builder is
                // made but nothing is written and the id stays 0.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
                    try {
                        Uri channelUri = WinTools.getContext().getContentResolver().insert(
                                TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
                        if(channelUri != null){
                            Log.i(TAG, "channelUri: " + channelUri);
                            // The new row id is the last path segment of the returned URI; it is
                            // stored first so AndroidTVChannel can address the channel, then the
                            // logo is added and the user is asked to show the channel.
                            long channelId = ContentUris.parseId(channelUri);
                            NotificationWrapper.setAndroidTvChannelId(channelId);
                            Log.i(TAG, "Create Notification Android TV channelId: " + NotificationWrapper.getAndroidTVChannelId());
                            Bitmap logo = BitmapFactory.decodeResource(WinTools.getContext().getResources(), R.drawable.ic_round);
                            ChannelLogoUtils.storeChannelLogo(WinTools.getContext(), channelId, logo);
                            TvContractCompat.requestChannelBrowsable(WinTools.getContext(), channelId);
                        }
                    } catch (IllegalArgumentException e) {
                        Log.i(TAG, "IllegalArgumentException", e);
                    }
                }
            }else {
                Log.i(TAG, "Notification AndroidTV channelId:" + NotificationWrapper.getAndroidChannelId());
                // Compares the icon version in the resources with the one last recorded; a default
                // of 0 makes a first run with a non-zero resource value count as changed.
                if (WinTools.getContext().getResources().getInteger(R.integer.channel_icon_version)
                        != GlobalVar.GlobalVars().getPrefInt("channel_ico_version", 0)) {
                    // The version is saved before the background refresh starts, so a failed
                    // refresh is not retried on the next start.
                    GlobalVar.GlobalVars().setPrefInt("channel_ico_version",
                            WinTools.getContext().getResources().getInteger(R.integer.channel_icon_version));
                    Metrics.event("update_tv_channels", WinTools.getContext().getResources().getInteger(R.integer.channel_icon_version));

                    // The provider work runs off the calling thread, and the id is read again
                    // inside it in case it was reset to 0 in the meantime.
                    new Thread(() -> {
                        long channelId = NotificationWrapper.getAndroidTVChannelId();
                        if( 0 != channelId){
                            updateChannels(channelId, WinTools.getContext().getString(R.string.app_name) + " - " + WinTools.getContext().getString(R.string.favorite_channels));
                        }
                    }).start();
                }
            }
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
                NotificationWrapper.initChannelsRecommend();
            }



        } catch (NullPointerException | OutOfMemoryError | NoSuchFieldError | NoSuchMethodError e){
            Log.i(TAG, "NullPointerException", e);
        } catch (IllegalArgumentException | ClassCircularityError | SQLiteException e){
            Log.i(TAG, "IllegalArgumentException", e);
        } catch (RuntimeException e){
            Log.i(TAG, "RuntimeException", e);
        }
    }


    /**
     * Publishes one favourite channel as a 16:9 card in the favourites preview channel, with order
     * as its weight and channel.id as row id, content id and provider id. The card's intent opens
     * the start activity at the fav_channel deep link for that channel.
     */
    public static void AndroidTVChannel(ChannelList channel, int order) {
        Log.i(TAG, "AndroidTVChannel: "+NotificationWrapper.getAndroidTVChannelId());


        // When Vendor.isWildRed() is true, no card is published.
        if(Vendor.isWildRed()) return;


        // With no favourites channel created yet there is nowhere to attach the card.
        if( 0 == NotificationWrapper.getAndroidTVChannelId()){
            return;
        }

        PreviewProgram.Builder builder = new PreviewProgram.Builder();
        String logo = channel.getLogo(640, 360);

        Log.i(TAG, "Add channel PosterNormal:" + logo);
        builder.setChannelId(NotificationWrapper.getAndroidTVChannelId())
                .setType(TvContractCompat.PreviewPrograms.TYPE_CHANNEL)
                .setTitle(channel.name)
                .setDescription(WinTools.getContext().getString(R.string.watch_live))
                .setPosterArtUri(Uri.parse(logo))
                .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
                .setId(channel.id)
                .setWeight(order)
                .setContentId(String.valueOf(channel.id))
                .setInternalProviderId(String.valueOf(channel.id))
        ;

        Intent intent = new Intent(WinTools.getContext(), ActivityManager.getStartActivity());
        intent.setData(Uri.parse("24tv" + "://" + WinTools.getContext().getPackageName() + "/fav_channel" + "/" + channel.id));
        builder.setIntent(intent);

        try {
            ContentResolver resolver = WinTools.getContext().getContentResolver();
            Log.i(TAG, "AndroidTV insert channel builder:" + builder);
            // The old card with the same row id is removed first, so the insert that reuses
            // channel.id does not clash with it.
            AndroidTVChannelRemove(channel.getId());
            Uri uri = resolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI,
                    builder.build().toContentValues());
            Log.i(TAG, "AndroidTV insert channel:"+uri+" channel: "+NotificationWrapper.getAndroidTVChannelId());

        } catch (IllegalArgumentException e){
            Log.i(TAG, "AndroidTV error delete: "+e.getMessage(), e);
        }


    }
    /**
     * Reports whether a preview program row with this id exists, closing the cursor in every case.
     */
    private static  boolean exist(long id){
        Cursor cursor = WinTools.getContext().getContentResolver().query(TvContractCompat.buildPreviewProgramUri(id), null, null, null, null);
        boolean res = cursor != null && cursor.getCount() > 0;
        if(cursor != null)
            cursor.close();
        return res;
    }

    /**
     * Last content published by AndroidTVContent(Content, long); it is compared by id so repeated
     * progress updates for the same title, or for episodes of the same parent, do not rewrite the
     * row.
     */
    public static Content lastContent = null;


    /**
     * Publishes what is being watched to the preview channel whose id comes from
     * getAndroidChannelId, showing the parent title in place of an episode. If the parent is known
     * only by parent_id, it loads the parent, attaches it and calls itself again; the publishing
     * then happens on that second call.
     */
    public static void AndroidTVContent(Content content, long pos){

        if(Vendor.isWildRed()) return;

        // Early check on the incoming id; a second check below runs after the switch to the
        // parent.
        if( null != lastContent){
            if(lastContent.getId() == content.getId()){
                return;
            }
        }

        Log.i(TAG, "parent_id: "+ content.parent_id + " shortDescription: "+content.shortDescription);
        if(content.getParent() == null && content.parent_id != null && !content.parent_id.isEmpty()){
            Content finalContent = content;
            // Loads the parent in the background. onLoad copies the child's libraries, and its
            // shortDescription when the parent has none, then calls this method again now that
            // getParent() is set. A load error drops the update.
            Content.one(content.parent_id,new Content.LoaderOne(){

                @Override
                public void onLoad(Content content) {
                    finalContent.setParent(content);
                    content.libraries = finalContent.libraries;
                    if(null == content.shortDescription || content.shortDescription.isEmpty()) {
                        content.shortDescription = finalContent.shortDescription;
                    }
                    AndroidTVContent(finalContent, pos);
                }

                @Override
                public void onError(int code, Message error) {

                }
            });
            return;
        }
        Content child = content;
        if(null != content.getParent()){
            // From here the parent stands for the child, so every episode of one series maps to
            // the same card id.
            content = content.getParent();
        }

        if( null != lastContent){
            if(lastContent.getId() == content.getId()){
                return;
            }
        }

        // lastContent is set before the name check, so content with an empty name also blocks
        // later repeats of the same id.
        lastContent = content;
        if(null == lastContent.shortDescription || lastContent.shortDescription.isEmpty()){
            // This writes into the parent object itself, the same instance returned by
            // content.getParent().
            lastContent.shortDescription = child.shortDescription;
        }


        PreviewProgram.Builder builder = new PreviewProgram.Builder();

        String logo = lastContent.getCover16x9();
        int ASPECT_RATIO = TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9;
        // Without a 16:9 cover it falls back to the 2:3 cover and declares the movie poster ratio
        // so the card matches that artwork.
        if(null == logo || logo.isEmpty()){
            logo = lastContent.getCover2x3();
            ASPECT_RATIO = TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_MOVIE_POSTER;

        }

        Log.i(TAG, "PosterNormal: " + logo + " id: " + lastContent.getId());
        Log.i(TAG, "name: " + lastContent.name);
        int type = getType(lastContent);


        Log.i(TAG, "type: " + type + " shortDescription: " + lastContent.shortDescription);

        String shortDescription = lastContent.shortDescription;
        if(null == shortDescription || shortDescription.isEmpty()) {
            // The button_continue string serves as the description when neither parent nor child
            // provides one.
            shortDescription = WinTools.getString(R.string.button_continue);
        }

        if(!lastContent.name.isEmpty()) {

            // A null logo becomes an empty URI; http links are rewritten to https.
            logo = null == logo ? "" : logo.replace("http://", "https://");

            builder
                    .setType(type)
                    .setTitle(lastContent.name)
                    .setChannelId(NotificationWrapper.getAndroidChannelId())
                    .setWeight((int) (System.currentTimeMillis() / 1000))
                    .setDescription(shortDescription)
                    .setPosterArtUri(Uri.parse(logo))
                    .setId(lastContent.getId())
                    .setContentId("content" + lastContent.getId())
                    .setPosterArtAspectRatio(ASPECT_RATIO)
                    .setInternalProviderId(lastContent.getStringId())
            ;
            Library library = Library.getLibrary(lastContent.library_id);
            if (library != null) {
                builder.setLogoUri(library.getCommonLogo());
            }

            Intent intent = new Intent(WinTools.getContext(), ActivityManager.getStartActivity());
            intent.setData(lastContent.getDeepLink("android-tv", library, 0));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setIntent(intent);
            ContentResolver resolver = WinTools.getContext().getContentResolver();

            try {
                // The previous row with the same id is deleted first; any failure there is only
                // logged so the insert is still tried.
                resolver.delete(TvContractCompat.buildPreviewProgramUri(lastContent.getId()), null, null);
            } catch (Exception e){
                Log.i(TAG, "AndroidTV error: "+e.getMessage(), e);
                Log.i(TAG, "Exception", e);

            }
            try {
                Uri uri = resolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());
                Log.i(TAG, "AndroidTV Content:" + uri);
            } catch (IllegalArgumentException | SecurityException e){
                Log.i(TAG, "AndroidTV error: "+e.getMessage(), e);
            }
        }
    }

    /**
     * Maps content_type to a preview program type: "series", "season", "episode" and "program"
     * have their own types, and null or any other value counts as a movie.
     */
    private static int getType(Content content) {
        if ( null != content.content_type) {
            switch (content.content_type) {
                case "series":
                    return TvContractCompat.PreviewPrograms.TYPE_TV_SERIES;
                case "season":
                    return TvContractCompat.PreviewPrograms.TYPE_TV_SEASON;
                case "episode":
                    return TvContractCompat.PreviewPrograms.TYPE_TV_EPISODE;
                case "program":
                    return TvContractCompat.PreviewPrograms.TYPE_EVENT;
            }
        }
        return TvContractCompat.PreviewPrograms.TYPE_MOVIE;
    }


    /**
     * Publishes one content item as is, with no parent lookup, no check against lastContent and no
     * poster fallback: it always uses the 16:9 cover and falls back to the full description when
     * shortDescription is empty.
     */
    public static void AndroidTVContent(Content content) {

        if(Vendor.isWildRed()) return;

        Log.i(TAG, "parent_id: "+ content.parent_id + " shortDescription: "+content.shortDescription);


        PreviewProgram.Builder builder = new PreviewProgram.Builder();

        String logo = content.getCover16x9();

        Log.i(TAG, "PosterNormal: " + logo + " id: " + content.getId());
        Log.i(TAG, "name: " + content.name);
        int type = getType(content);
        Log.i(TAG, "type: " + type + " shortDescription: "+content.shortDescription);

        String shortDescription = content.shortDescription;
        if(null == shortDescription || shortDescription.isEmpty()){
            shortDescription = content.description;
        }

        // A content item with an empty name is skipped entirely, with no delete and no insert.
        if(!content.name.isEmpty()) {

            logo = null == logo ? "" : logo.replace("http://", "https://");

            builder
                    .setType(type)
                    .setTitle(content.name)
                    .setChannelId(NotificationWrapper.getAndroidChannelId())
                    .setWeight((int) (System.currentTimeMillis() / 1000))
                    .setDescription(shortDescription)
                    .setPosterArtUri(Uri.parse(logo))
                    .setId(content.getId())
                    .setContentId("content" + content.getId())
                    .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
                    .setInternalProviderId(content.getStringId())
            ;
            Library library = Library.getLibrary(content.library_id);
            if (library != null) {
                builder.setLogoUri(library.getCommonLogo());
            }

            Intent intent = new Intent(WinTools.getContext(), ActivityManager.getStartActivity());
            intent.setData(content.getDeepLink("android-tv", library, 0));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setIntent(intent);
            ContentResolver resolver = WinTools.getContext().getContentResolver();

            try {
                resolver.delete(TvContractCompat.buildPreviewProgramUri(content.getId()), null, null);
            } catch (Exception e){
                Log.i(TAG, "AndroidTV error: "+e.getMessage(), e);
            }
            try {
                Uri uri = resolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, builder.build().toContentValues());
                Log.i(TAG, "AndroidTV Content:" + uri);
            } catch (IllegalArgumentException | SecurityException | SQLiteException e){
                Log.i(TAG, "AndroidTV error: "+e.getMessage(), e);
            }
        }
    }

    /**
     * Minimum gap in milliseconds between two publishes started by Notify.
     */
    static final long difTime = 60000L;
    
    /**
     * Time of the last accepted Notify call; its start value of 0 lets the first call through.
     */
    static long lastStart = 0;

    /**
     * Called with the playback position. It publishes only in full screen, once the main preview
     * channel exists and at most once per difTime, then handles VOD or live playback on a
     * background thread. Example: a call accepted at t=100000 blocks a call at t=130000 (30000 <
     * 60000), and one at t=160000 passes. The time is stored before the thread starts, so a
     * publish that fails still uses up the minute.
     */
    public static void Notify(long position) {

        if(Vendor.isWildRed()) return;

        if(!ScreenState.isFullScreen()) return;

        if(0 == NotificationWrapper.getAndroidChannelId()){
            return;
        }

        if(System.currentTimeMillis() - lastStart < difTime){
            return;
        }

        lastStart = System.currentTimeMillis();

        switch (PlaybackObjectType.getPlaybackObjectType()){
            case vod:
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
                    new Thread(() -> {
                        Content content = Content.getCurrent();
                        if(content != null) {
                            try {
                                // The current content is cloned so filling in a fallback
                                // description does not change the shared Content.getCurrent()
                                // object.
                                content = (Content) content.clone();
                            } catch (CloneNotSupportedException e) {
                                throw new RuntimeException(e);
                            }
                            if (null == content.shortDescription || content.shortDescription.isEmpty()) {
                                Library library = Library.getCurrent();
                                content.shortDescription = WinTools.getContext().getString(R.string.icon_menu_title_library, library.title);
                            }

                            AndroidTVContent(content, position);

                            // The second publisher receives the uncloned current content, not the
                            // copy with the fallback description.
                            PatchWall.VOD(Content.getCurrent(), position);
                        }
                    }).start();
                }
                break;
            case live:
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
                    new Thread(() -> {
                        ScheduleContent scheduleContent = ScheduleContent.getScheduleContentCurrent();
                        if(null != scheduleContent) {
                            // Adds the live programme to Watch Next; AndroidTVLive also
                            // republishes the channel's current content.
                            AndroidTVLive(scheduleContent, position);//show watch next

                            PatchWall.Live(scheduleContent, position);
                        }
                    }).start();
                }

        }



    }
    /**
     * Adds the playing live programme to the Watch Next row and then publishes its channel's
     * current content as a preview card. It passes the schedule item to FirebaseWrapper first,
     * then stops on any failed guard: no programme content, channel id 0, no current channel,
     * channel age 18 or over, no current content, or a channel with no archive days.
     */
    public static void AndroidTVLive(ScheduleContent content, long pos){

        FirebaseWrapper.scheduleContent(content);

        if(null == content.content) return;

        if(0 == content.channel_id) return;

        ChannelList channel = ChannelList.getCurrent();
        if(channel == null) return;

        if(channel.age >= 18) return;

        Content parent = Content.getCurrent();
        if( null == parent) return;


        // A channel without archive days has no recording to return to, so there is nothing to put
        // in Watch Next.
        if(channel.getArchivedDays() == 0){
            return;
        }

        WatchNextProgram.Builder builder = new WatchNextProgram.Builder();

        String logo = parent.getCover16x9();

        logo = null == logo ? "" : logo.replace("http://", "https://");

        Log.i(TAG, "PosterNormal: " + logo);



        // Type and artwork come from the current content, while title, description and ids come
        // from the programme.
        int type = getType(parent);

        if(!content.content.name.isEmpty()) {
            builder
                    .setLastEngagementTimeUtcMillis(System.currentTimeMillis())
                    .setType(type)
                    .setTitle(content.content.name)
                    .setDescription(content.content.shortDescription)
                    .setPosterArtUri(Uri.parse(logo))
                    .setId(content.content.getId())
                    .setContentId(String.valueOf(content.content.getStringId()))
                    .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_16_9)
                    .setInternalProviderId(content.content.getStringId())
            ;

            // Season and episode numbers are set only when positive, and an episode subtitle
            // replaces the programme's short description.
            if(null != content.contentEpisode){
                if(content.contentEpisode.season > 0)
                    builder.setSeasonNumber(content.contentEpisode.season);
                if(content.contentEpisode.series > 0)
                    builder.setEpisodeNumber(content.contentEpisode.series);
                if(null != content.contentEpisode.subtitle){
                    builder.setDescription(content.contentEpisode.subtitle);
                }
            }

            String logoChannel = content.getCommonLogo();
            Log.i(TAG, "getCommonLogo: "+logoChannel);
            builder.setLogoUri(logoChannel);
            builder.setLogoContentDescription(channel.name);
            builder.setSearchable(true);

            // The intent opens the deep-link activity at the channel link for pos, so selecting
            // the entry resumes at that position.
            Intent intent = new Intent(WinTools.getContext(), ActivityManager.deepActivity);
            intent.setData(channel.getDeeplLink(pos,"android-tv"));
            builder.setIntent(intent);

            ContentResolver resolver = WinTools.getContext().getContentResolver();

            try {
                // The old Watch Next row with this programme's id is removed before the new
                // insert; a failed delete is only logged.
                resolver.delete(TvContractCompat.buildWatchNextProgramUri(content.content.getId()), null, null);
            } catch (Exception e){
                Log.i(TAG, "Exception", e);
            }
            try {
                Uri uri = resolver.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI, builder.build().toContentValues());
                Log.i(TAG, "AndroidTV scheduleContent:" + uri);
            } catch (IllegalArgumentException | SecurityException | SQLiteDiskIOException e){
                Log.i(TAG, "IllegalArgumentException", e);
            }

            // The current content is cloned before a channel-based description is filled in, so
            // Content.getCurrent() is not changed.
            if(null == parent.shortDescription || parent.shortDescription.isEmpty()){
                try {
                    parent = (Content) parent.clone();
                } catch (CloneNotSupportedException e) {
                    throw new RuntimeException(e);
                }
                parent.shortDescription = WinTools.getContext().getString(R.string.icon_menu_title_channel, channel.name);
            }


            AndroidTVContent(parent, pos);

        }
    }

    /**
     * On API 21 and above, passes the schedule item and position to PatchWallUtils on a background
     * thread, but only when the boolean resource flag for it is true.
     */
    public static void NotifyLive(Schedule schedule, long pos) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            new Thread(() -> {
                if(WinTools.getContext().getResources().getBoolean(R.bool.xiaomi)){
                    PatchWall.PatchWallUtils(schedule, pos);
                }

            }).start();
        }
    }

    /**
     * Counterpart of initTVChannels for the main channel, named after the app, whose id comes from
     * getAndroidChannelId. A new channel's id is stored in the "AndroidTVChannel" preference, and
     * its app link is an intent-style URI that opens the TvLoginActivity component as a launcher.
     * There is no synchronized guard here, unlike initTVChannels.
     */
    public static void initChannels() {
        try{
            if( Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
                return;
            }

            UiModeManager uiModeManager = (UiModeManager) WinTools.getContext().getSystemService(Context.UI_MODE_SERVICE);
            if ( uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION ) {
                return;
            }

            long androidTVChannel = NotificationWrapper.getAndroidChannelId();
            if(0 == androidTVChannel){
                String packageName = WinTools.getContext().getPackageName();
                String appLink = "content://" + packageName +
                        "/#Intent;" +
                        "category=android.intent.category.LAUNCHER;" +
                        "launchFlags=0x20000000;" +
                        "package="+packageName+";" +
                        "component=" + packageName + "/."+"TvLoginActivity;end";
                Log.i(TAG, "appLink:" + appLink);

                Channel.Builder builder = new Channel.Builder();
                builder.setType(TvContractCompat.Channels.TYPE_PREVIEW)
                        .setDisplayName( WinTools.getContext().getString(R.string.app_name))
                        .setAppLinkIntentUri(Uri.parse(appLink));
                builder.setAppLinkIntent(new Intent(WinTools.getContext(), ActivityManager.getStartActivity()));
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
                    try {
                        Uri channelUri = WinTools.getContext().getContentResolver().insert(
                                TvContractCompat.Channels.CONTENT_URI, builder.build().toContentValues());
                        if(channelUri != null){
                            Log.i(TAG, "channelUri:"+channelUri);
                            long channelId = ContentUris.parseId(channelUri);
                            // The row id is stored before the logo and browsable request, so a
                            // failure in those steps still keeps the channel from being created
                            // again on the next call.
                            GlobalVar.GlobalVars().setPrefLong("AndroidTVChannel", channelId);
                            Bitmap logo = BitmapFactory.decodeResource(WinTools.getContext().getResources(), R.drawable.ic_round);
                            ChannelLogoUtils.storeChannelLogo(WinTools.getContext(), channelId, logo);
                            TvContractCompat.requestChannelBrowsable(WinTools.getContext(), channelId);
                            Log.i(TAG, "Create Notification Notification Android channelId: " + NotificationWrapper.getAndroidChannelId());
                        }

                        NotificationWrapper.initChannelsRecommend();

                    } catch (IllegalArgumentException e) {
                        Log.i(TAG, "IllegalArgumentException", e);
                    }
                }
            }else {
                Log.i(TAG, "Notification AndroidTV channelId:" + NotificationWrapper.getAndroidChannelId());
                // On an icon version change the version is saved first, then both the main channel
                // and a recommendation channel are refreshed on a background thread.
                if (WinTools.getContext().getResources().getInteger(R.integer.channel_icon_version)
                        != GlobalVar.GlobalVars().getPrefInt("channel_ico_version", 0)) {
                    GlobalVar.GlobalVars().setPrefInt("channel_ico_version",
                            WinTools.getContext().getResources().getInteger(R.integer.channel_icon_version));
                    Metrics.event("update_channels", WinTools.getContext().getResources().getInteger(R.integer.channel_icon_version));

                    new Thread(() -> {
                        updateChannels(NotificationWrapper.getAndroidChannelId(), WinTools.getContext().getString(R.string.app_name) );
                        // A recommendation channel id of 0 means none was created, so only the
                        // main channel is refreshed.
                        long recommend = GlobalVar.GlobalVars().getPrefLong("AndroidTVChannelRecommend", 0);
                        if( 0 != recommend){
                            updateChannels(recommend, WinTools.getContext().getString(R.string.app_name));
                        }
                    }).start();
                }
            }
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
                NotificationWrapper.initChannelsRecommend();
            }



        } catch (NullPointerException | OutOfMemoryError | NoSuchFieldError | NoSuchMethodError e){
            Log.i(TAG, "NullPointerException", e);
        } catch (IllegalArgumentException | ClassCircularityError | SQLiteException e){
            Log.i(TAG, "NullPointerException", e);
        } catch (RuntimeException e){
            Log.i(TAG, "RuntimeException", e);
        }
    }

}
