/*
 * Holds one TV channel as Gson reads it from the channel API, together with static state for the
 * whole app: the channel catalog in allChannelList, the channel now playing in current, and
 * playback guards. Per-user facts such as purchase, favorite, archive depth and access errors are
 * looked up in UsersChannel by id on each call. Live or archive playback goes from startPlayBack
 * through startAccess and a schedule check to startPlayBackStream. That method calls getStream,
 * which asks the server for a stream and drops any answer that is not from the newest request.
 * Schedules come through scheduleContent, which caches results in ScheduleManager and merges
 * requests for the same range. get and getNumber return null until load or loadSchedule has filled
 * the catalog.
 */
package ag.a24h.api.v3;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.ad.AdVitrinaCounter;
import ag.a24h._leanback.playback.players.exo.CastPlayerState;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.AdLinks;
import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.StreamError;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.BlackOut;
import ag.a24h.api.models.system.Cover;
import ag.a24h.api.models.system.Destination;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.Track;
import ag.a24h.api.models.system.property.Favorite;
import ag.a24h.api.models.system.property.StartType;
import ag.a24h.api.v3.tools.ScheduleManager;
import ag.a24h.api.v3.tools.TracksLanguages;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.tools.FavManager;
import ag.a24h.dialog.NumbersDialog;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.Background;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.wrapper.PropertyWrapper;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;
import ag.counters.TNSCounter;
import ag.service.PlaybackOptions;
import ag.system.ImageShow;
import ag.tools.Is4k;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import es.dmoral.toasty.Toasty;

import java.lang.reflect.GenericSignatureFormatError;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ChannelList extends DataObject implements FavManager.FavObject {

    /**
     * Set by the constructor, or by Gson from the "id" key. Catalog lookups, UsersChannel lookups,
     * API paths and deep links all key on this value.
     */
    @SerializedName("id")
    public final long id;
    @SerializedName("name")
    public final String name;
    /**
     * Remote-control channel number; getNumber matches it against a typed number.
     */
    @SerializedName("num")
    public int num;

    /**
     * Preferred age rating; getAge uses it only when it is above 0 and falls back to ageOld
     * otherwise.
     */
    @SerializedName("rating_age")
    public int age;
    /**
     * Older "age" key, read only when rating_age is 0 or below.
     */
    @SerializedName("age")
    public int ageOld;
    @SerializedName("is_4k")
    public boolean is4k;
    @SerializedName("is_hd")
    public boolean isHd;
    /**
     * Archive depth from the channel JSON. The NotAvailablePay and NotAvailableGlobal checks and
     * the schedule range use it, while getArchivedDays reads the user's own depth from
     * UsersChannel.
     */
    @SerializedName("archived_days")
    public int archivedDays;

    /**
     * Filled only when the list comes from loadSchedule, which sends includes=current_schedules.
     */
    @SerializedName("current_schedule")
    public ScheduleContent currentSchedule;
    /**
     * get(id) also matches a channel by this value, and isPayed checks the parent's UsersChannel
     * entry when the channel has none of its own.
     */
    @SerializedName("parent_id")
    public long parentId;

    /**
     * May be missing on copies that do not come from the catalog; getLogo and imageFocus then copy
     * the cover from the catalog entry.
     */
    @SerializedName("cover")
    public Cover cover;
    /**
     * This field and the two below hold the last track choice; saveTracks compares them with the
     * player's tracks, updates them and posts them to the server.
     */
    @SerializedName("audio_language")
    public String audioLanguage;
    @SerializedName("audio_codec")
    public String audioCodec;
    @SerializedName("subtitle_language")
    public String subtitleLanguage;
    /**
     * Read through getAspectRatio, which fills it lazily from the catalog entry.
     */
    @SerializedName("aspect_ratio")
    protected String aspectRatio;

    public RowSetsDetail.Row row;

    @Override
    public long getId() {
        return id;
    }

    /**
     * Builds a sized logo URL. Example: cover.full "U", sx 200, sy 100 gives "U?w=200&h=100", with
     * "&format=webp" added when the use_webp resource is true. With no cover it falls back to
     * mediaDomain() + "145.jpeg?cover=true&w=200&h=100" for id 145.
     */
    public String getLogo(int sx, int sy) {
        // A missing cover is taken from the catalog entry, and that copy is kept on this instance.
        // Because get also matches parentId, the cover may come from a child channel.
        if (cover == null || cover.full == null) {
            ChannelList channel = get(id);
            if (channel != null)
                cover = channel.cover;
        }
        String uri;
        if (cover != null && cover.full != null) {
            uri = cover.full + "?w=" + sx + "&h=" + sy;
            // The WebP choice comes from a boolean resource, so it can differ between builds and
            // devices.
            int wp = WinTools.getContext().getResources().getBoolean(R.bool.use_webp) ? 1 : 0;
            if (wp != 0)
                uri += "&format=webp";
        } else {
            uri = PropertyWrapper.mediaDomain() + id + ".jpeg?cover=true&w=" + sx + "&h=" + sy;
        }
        return uri;
    }

    /**
     * Gives the same string as getLogo, parsed into a Uri for image loaders that take one.
     */
    public Uri getCommonLogo(int sx, int sy) {
        return Uri.parse(getLogo(sx, sy));
    }

    /**
     * Compares ids only, so two different instances of one channel count as the current one. A
     * null current or a null item gives false.
     */
    public static boolean isCurrent(ChannelList item) {
        if (current == null) return false;
        if (item == null) return false;
        return (current.getId() == item.getId());
    }

    /**
     * Uses the package name of the running app as the content authority.
     */
    public Uri getDeeplLink(long event, String source) {
        //content://ag.a24h.torrents_android_fm/channels/145/32038
        return ChannelList.getDeeplLinkMain(this.getId(), event, source);
    }

    public static Uri getDeeplLinkMain(long channel_id, long event, String source) {
        String uri = "content://" + WinTools.getContext().getPackageName() + "/channels/" + channel_id;
        if (event != 0) {
            uri += "/" + event;
        }
        if (source != null) {
            uri += "?source=" + source;
        }
        Log.i(TAG, "deepLink:" + uri);
        return Uri.parse(uri);
    }

    /**
     * Null when the user has no entry for this channel or the entry has no favorite.
     */
    public Favorite getFavorite() {
        UsersChannel channel = UsersChannel.get(id);
        if (channel != null) {
            return channel.getFavorite();
        }
        return null;
    }

    /*
     *   To user profile info used UserChannels
     * */
    public Float minPrice() {
        // Without a user entry the price is 0, not null, even though the return type is boxed.
        UsersChannel channel = UsersChannel.get(id);
        if (channel != null) {
            return channel.minPrice;
        }
        return 0f;
    }

    /**
     * Overlay icon from the user entry, or null when the user has no entry for this channel.
     */
    public String overlay() {
        UsersChannel channel = UsersChannel.get(id);
        if (channel != null) {
            return channel.overlayIcon;
        }
        return null;
    }

    /**
     * Same lookup as minPrice, but returns a primitive float with 0 as the default.
     */
    public float getMiPrice() {
        UsersChannel channel = UsersChannel.get(id);
        if (channel != null) {
            return channel.minPrice;
        }
        return 0f;
    }

    /**
     * Caches the catalog value on this instance once it is found. An empty string is returned but
     * not cached, so the next call searches the catalog again.
     */
    public String getAspectRatio() {
        if (aspectRatio == null) {
            ChannelList channel = get(id);
            if (channel == null) return "";
            if (channel.aspectRatio == null) return "";
            aspectRatio = channel.aspectRatio;
        }
        return aspectRatio;
    }

    private final static String TAG = ChannelList.class.getSimpleName();

    /**
     * Per-instance guard. startPlayBack sets it, failures clear it, and a loaded stream clears it
     * 100 ms later. While it is true, a new start on the same instance returns StartType.already.
     */
    protected boolean isLoad = false;
    /**
     * True only after a stream for state 0 (live) has loaded; any stream error resets it.
     */
    protected boolean live = false;

    /**
     * Set only by setCurrent, which startPlayBackStream calls once a stream has loaded and
     * playback is about to begin.
     */
    protected static ChannelList current = null;
    /**
     * Replaced only when load or loadSchedule parses a non-null array, so a failed or empty answer
     * keeps the previous catalog.
     */
    protected static ChannelList[] allChannelList = null;

    public static ChannelList getCurrent() {
        return current;
    }

    public static void setCurrent(ChannelList channel) {
        Log.i(TAG, "setCurrent:" + ((channel == null) ? null : channel.name));
        current = channel;
    }

    /**
     * The int id is widened to long; the other fields keep their defaults until set.
     */
    public ChannelList(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Answers at once from the cached user entry. The listener gets null when the user has no
     * entry, so no network call is made.
     */
    @Override
    public void isFavorite(Favorite.LoaderOne listener) {
        UsersChannel channel = UsersChannel.get(this.getId());
        if (channel != null) {
            listener.onLoad(channel.favorite);
        } else {
            listener.onLoad(null);
        }
    }

    /**
     * Both branches change the favorite on the server and then reload UsersChannel with force
     * true, so getFavorite sees the new state. The runnable runs once on every path, after success
     * or error.
     */
    @Override
    public void favorite(boolean add, Runnable runnable) {
        if (add) {
            // Sends this channel to Users.favorites to create the favorite.
            Users.favorites(this, new Channel.LoaderOne() {
                @Override
                public void onLoad(Channel item) {
                    UsersChannel.load(true, new UsersChannel.Loader() {
                        @Override
                        public void onLoad(UsersChannel[] channels) {
                            runnable.run();
                        }

                        @Override
                        public void onError(int code, Message error) {
                            runnable.run();
                        }
                    });
                }

                @Override
                public void onError(int code, Message error) {
                    runnable.run();
                }
            });
        } else {
            UsersChannel channel = UsersChannel.get(this.getId());
            // With no user entry or no favorite there is nothing to remove; the runnable still runs.
            if (channel == null || channel.getFavorite() == null) {
                runnable.run();
                return;
            }
            // update favorite with user profiles
            Users.favoritesDelete(channel.getFavorite().id, new ag.a24h.api.models.system.Favorite.LoaderOne() {
                @Override
                public void onLoad(ag.a24h.api.models.system.Favorite item) {
                    // Reloads user channels so the deleted favorite no longer shows in the cached
                    // entry.
                    UsersChannel.load(true, new UsersChannel.Loader() {
                        @Override
                        public void onLoad(UsersChannel[] channels) {
                            runnable.run();
                        }

                        @Override
                        public void onError(int code, Message error) {
                            runnable.run();
                        }
                    });
                }

                @Override
                public void onError(int code, Message error) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Changes only the cached user entry and makes no server call. It does nothing when the user
     * has no entry.
     */
    @Override
    public void setFavorite(Favorite favorite) {
        UsersChannel channel = UsersChannel.get(this.getId());
        if (channel != null) {
            channel.favorite = favorite;
        }
    }

    /**
     * Receives the whole catalog array from load and loadSchedule, or an error code with a
     * message.
     */
    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(ChannelList[] list);
    }

    public static ChannelList[] getAllChannelList() {
        return allChannelList;
    }

    /*
     *   WARNING channel is from profile or allChannelList?
     * */

    public static ChannelList get(long id) {

        // Linear scan where the first entry matching either id or parentId wins. With catalog
        // [A(id 7, parent 5), B(id 5)], get(5) returns A. Returns null before the catalog is
        // loaded.
        if (allChannelList != null) {
            for (ChannelList channel : allChannelList) {
                if (channel.getId() == id)
                    return channel;
                if (channel.parentId == id)
                    return channel;
            }
        }
        return null;
    }

    /**
     * Returns the first catalog entry with this num, or null when there is none or no catalog has
     * been loaded.
     */
    public static ChannelList getNumber(long number) {

        if (allChannelList != null) {
            for (ChannelList channel : allChannelList) {
                if (channel.num == number)
                    return channel;
            }
        }
        return null;
    }

    /**
     * The archive depth the user may watch, 0 without a user entry. Compare getArchivedDaysMain,
     * which returns the channel's own depth from the JSON.
     */
    public int getArchivedDays() {
        UsersChannel ch = UsersChannel.get(id);
        if (ch == null) return 0;
        return ch.availableArchivedDays;
    }

    public int getArchivedDaysMain() {
        return archivedDays;
    }

    /**
     * state is a Unix time in seconds and 0 means live, which is always available. A state more
     * than 100 s in the future is unavailable. So is one older than the user's archive window:
     * with 3 days and now 1,000,000, the window starts at 740,800, so 740,000 gives a diff of -800
     * and returns true.
     */
    public boolean NotAvailable(long state) {

        if (state == 0) return false;
        long difference_1 = System.currentTimeMillis() / 1000;
        // Days are multiplied in long arithmetic, so large day counts cannot overflow int.
        long difference_2 = (System.currentTimeMillis() / 1000) - ((long) ((long) getArchivedDays() * 24) * 60 * 60);
        if (state > (System.currentTimeMillis() / 1000) + 100) {
            Log.i(TAG, "NotAvailable: " + state + " state: " + difference_1 + " more");
            return true;
        }
        long diff_3 = state - difference_2;
        Log.i(TAG, "NotAvailable: " + state + " state: " + diff_3);
        return (diff_3 < 0) ? true : false;
    }

    /**
     * Same window test as NotAvailable, but with the channel's own archivedDays and no 100 s
     * allowance: any time after now counts as unavailable.
     */
    public boolean NotAvailablePay(long state) {

        if (state == 0) return false;

        long difference_1 = System.currentTimeMillis() / 1000;
        if (state > difference_1) {
            return true;
        }
        long difference_2 = (System.currentTimeMillis() / 1000) - ((long) ((long) getArchivedDaysMain() * 24) * 60 * 60);
        long diff_3 = state - difference_2;
        return (diff_3 < 0) ? true : false;
    }

    /**
     * Same result as NotAvailablePay; it also logs an error when the state is older than the
     * channel's archive window.
     */
    public boolean NotAvailableGlobal(long state) {

        if (state == 0) return false;

        long difference_1 = System.currentTimeMillis() / 1000;
        if (state > difference_1) {
            return true;
        }
        long difference_2 = (System.currentTimeMillis() / 1000) - ((long) ((long) getArchivedDaysMain() * 24) * 60 * 60);
        long diff_3 = state - difference_2;
        if (diff_3 < 0) {
            Log.e(TAG, "error_time: " + diff_3);
        }
        return (diff_3 < 0) ? true : false;
    }

    /**
     * Fetches channels/channel_list when no catalog is loaded or isUpdate is true. Otherwise it
     * answers at once with the cached array. A JSON error goes to onError with code -1 and the old
     * catalog stays. A null parse result, such as from an empty body, also keeps the old catalog,
     * and the listener receives whatever array is then cached.
     */
    public static void load(boolean isUpdate, ChannelList.Loader listener) {
        if ((allChannelList == null) || (isUpdate)) {
            final Loader channelLoad = listener;
            Map<String, String> params = new HashMap<>();
            DataSource.call(new String[]{"channels", "channel_list"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    ChannelList[] channelList = null;
                    Gson gson = new Gson();
                    try {
                        channelList = gson.fromJson(data, ChannelList[].class);
                    } catch (JsonSyntaxException e) {
                        if (channelLoad != null)
                            channelLoad.onError(-1, new Message(new Message.Error(e.getMessage())));
                        return;
                    }
                    if (channelList != null) {
                        allChannelList = channelList;
                    }
                    if (channelLoad != null) 
                        channelLoad.onLoad(allChannelList);
                }

                @Override
                public void onError(int code, Message error) {
                    channelLoad.onError(code, error);
                }
            }, params, true);
        } else {
            listener.onLoad(allChannelList);
        }
    }

    /**
     * Like load, but asks for current_schedules and goes through DataSource.callCache. The catalog
     * it stores therefore carries currentSchedule on each channel.
     */
    public static void loadSchedule(boolean isUpdate, ChannelList.Loader listener) {
        if ((allChannelList == null) || (isUpdate)) {
            final Loader channelLoad = listener;
            Map<String, String> params = new HashMap<>();
            params.put("includes", "current_schedules");
            DataSource.callCache(new String[]{"channels", "channel_list"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String data) {
                    ChannelList[] channelList = null;
                    Gson gson = new Gson();
                    try {
                        channelList = gson.fromJson(data, ChannelList[].class);
                    } catch (JsonSyntaxException e) {
                        if (channelLoad != null)
                            channelLoad.onError(-1, new Message(new Message.Error(e.getMessage())));
                        return;
                    }
                    if (channelList != null) {
                        allChannelList = channelList;
                    }
                    if (channelLoad != null)
                        channelLoad.onLoad(allChannelList);
                }

                @Override
                public void onError(int code, Message error) {
                    channelLoad.onError(code, error);
                }
            }, params, true);
        } else {
            listener.onLoad(allChannelList);
        }
    }

    /**
     * Sizes both views to the scaled size. The color_bg image goes into the focus view at low
     * priority and the dark_bg image into the normal view at high priority. The bg image is loaded
     * with Glide and set as the focus view's background.
     */
    public void imageFocus(final ImageView sImage, final ImageView sImageFocus, int tx, int ty) {

        int sx = GlobalVar.scaleVal(tx);
        int sy = GlobalVar.scaleVal(ty);
        sImage.getLayoutParams().width = sx;
        sImage.getLayoutParams().height = sy;
        sImageFocus.getLayoutParams().width = sx;
        sImageFocus.getLayoutParams().height = sy;

        // The cover is copied from the catalog only when it or its color_bg is missing; dark_bg
        // and bg are then read from that copy.
        if (cover == null || cover.color_bg == null) {
            ChannelList channel = get(id);
            if (channel != null)
                cover = channel.cover;
        }
        if (cover != null) {
            if (cover.color_bg != null) {
                String sPosterNormal = cover.color_bg + "?w=" + sx + "&h=" + sy;
                Log.i(TAG, "channel img: " + sPosterNormal);
                ImageShow.load(sPosterNormal).noFade().priority(Picasso.Priority.LOW).into(sImageFocus);
            }
            if (cover.dark_bg != null) {
                String sPosterNormal = cover.dark_bg + "?w=" + sx + "&h=" + sy;
                Log.i(TAG, "channel img: " + sPosterNormal);
                ImageShow.load(sPosterNormal).noFade().priority(Picasso.Priority.HIGH).into(sImage);
            }
            if (cover.bg != null) {
                String sPosterNormal = cover.bg;
                // An empty bg string is skipped, so no request is made without a URL.
                if (!sPosterNormal.isEmpty()) {
                    sPosterNormal += "?w=" + sx + "&h=" + sy;
                    Log.i(TAG, "channel background: " + sPosterNormal);
                    Glide.with(sImage.getContext())
                            .asBitmap()
                            .load(sPosterNormal)
                            .into(new Background() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    BitmapDrawable d = new BitmapDrawable(sImage.getContext().getResources(), resource);
                                    Log.i(TAG, "onBitmapLoaded");
                                    sImageFocus.setBackground(d);
                                }
                            });
                }
            }
        }
    }

    /**
     * Sizes the logo request to the scaled width and height but does not change the view's layout
     * size, unlike imageFocus.
     */
    public void image(ImageView sImage, int tx, int ty) {
        int sx = GlobalVar.scaleVal(tx);
        int sy = GlobalVar.scaleVal(ty);
        String sPosterNormal = getLogo(sx, sy);
        Log.i(TAG, "sPosterNormal: " + sPosterNormal);
        ImageShow.load(sPosterNormal).noFade().into(sImage);
    }

    /**
     * Live start that first looks up the current program and its Content. For an 18+ program with
     * the parent_control_check resource on, a guest gets StartType.guest. A signed-in user gets
     * StartType.age when ParentalSettings.checkProgramAccess() is true, and otherwise playback
     * goes on. Every other case, errors included, starts live playback at state 0.
     */
    public void startPlayBack(boolean userStart, Start startPlayback) {
        currentSchedule(new Content.LoaderScheduleContent() {
            @Override
            public void onLoad(Content content, ScheduleContent scheduleContent) {
                if (scheduleContent == null) {
                    startPlayBack(0, userStart, null, null, startPlayback);
                } else {
                    if (scheduleContent.content != null) {
                        int age = scheduleContent.content.age;
                        if (age >= 18) {
                            boolean adult_check = WinTools.getContext().getResources().getBoolean(R.bool.parent_control_check);
                            if (adult_check) {
                                if (Users.isGuest()) {
                                    // isLoad and startPlay are cleared here because this path
                                    // returns before the main startPlayBack could set or clear
                                    // them.
                                    isLoad = false;
                                    startPlay = false;
                                    startPlayback.result(StartType.guest);
                                    return;
                                }
                                if (!Users.isGuest()) {
                                    if (!ParentalSettings.checkProgramAccess()) {
                                        startPlayBack(0, userStart, null, null, startPlayback);
                                        return;
                                    }
                                    isLoad = false;
                                    startPlay = false;
                                    startPlayback.result(StartType.age);
                                    return;
                                }
                            }
                        }
                    }
                    startPlayBack(0, userStart, null, null, startPlayback);
                }
            }

            @Override
            public void onError(int code, Message error) {
                startPlayBack(0, userStart, null, null, startPlayback);
            }
        });
    }

    /**
     * The purchase test uses the catalog entry, which may be a child matched by parentId. The time
     * window uses this instance's user archive depth. An unpaid channel gives false even for live
     * (state 0).
     */
    public boolean access(long state) {
        ChannelList channel = get(id);
        if (channel != null && channel.isPayed()) {
            //payed program
            return !NotAvailable(state);
        } else {
            return false;
        }
    }

    /**
     * For example, rating_age 0 and age 16 give 16, while rating_age 12 gives 12 whatever age
     * holds.
     */
    public int getAge() {
        return (age > 0) ? age : ageOld;
    }

    /**
     * Passes when the rating is under 18, or when ParentalSettings.checkAgeAgeAccess() returns
     * false.
     */
    public boolean ageAccess() {
        return (getAge() < 18) || !ParentalSettings.checkAgeAgeAccess();
    }


    /*
     *   There was saved the last selected tracks
     * */
    public void saveTracks() {
        // Builds the body from the player's current tracks and marks a save when the audio
        // language or codec differs from the stored one. Any selected subtitle track also marks a
        // save, even if its language is unchanged, as does a stored subtitle when none is selected
        // now.
        TracksLanguages tracksLanguages = new TracksLanguages();
        boolean needSave = false;
        Track audio = PlaybackOptions.getAudioTrack();
        if (audio != null && audio.lang != null) {
            needSave |= (!audio.lang.equals(audioLanguage));
            tracksLanguages.audioLanguage = audio.lang;
            if (audio.getFormat() != null) {
                tracksLanguages.audioCodec = audio.getFormat().sampleMimeType;
                // A stored codec with no codec on the player's format counts as a change.
                if (tracksLanguages.audioCodec == null) {
                    if (audioCodec != null) needSave |= true;
                } else if (!tracksLanguages.audioCodec.equals(audioCodec))
                    needSave |= true;
            }
        }
        Track subtitle = PlaybackOptions.getSubtitleTrack();
        if (subtitle != null) {
            tracksLanguages.subtitleLanguage = subtitle.lang;
            needSave |= true;
        } else if (subtitleLanguage != null)
            needSave |= true;
        // Local fields are updated before the post and the post's errors are ignored, so the local
        // choice stays even if the server rejects it.
        if (needSave) {
            subtitleLanguage = tracksLanguages.subtitleLanguage;
            audioLanguage = tracksLanguages.audioLanguage;
            audioCodec = tracksLanguages.audioCodec;
            DataSource.post(new String[]{"users", "self", "channels", String.valueOf(getId()),
                            "language"},
                    new ResponseObject.LoaderAll() {
                        @Override
                        public void onLoad(String jsonData) {
                            Log.i(TAG, "SaveTracks: " + jsonData);
                        }

                        @Override
                        public void onError(int code, Message error) {
                        }
                    }, tracksLanguages);
        }
    }

    /**
     * Checks run in a fixed order and the first failure is returned: a start already running,
     * purchase and archive window, blackout, guest on 18+, then parental age check. For example, a
     * guest on an unpaid 18+ channel gets access, not guest.
     */
    public StartType startAccess(long state) {

        if (startPlay) return StartType.already;
        if (!access(state)) return StartType.access;
        // The blackout flag is set to false before every check.
        BlackOut.setIsBlackOut(false);
        // BlackOut is given milliseconds, so the seconds value is multiplied by 1000; live passes
        // 0.
        if (BlackOut.checkBlackOut(state * 1000))
            return StartType.blackOur;
        if (getAge() >= 18 && Users.isGuest())
            return StartType.guest;
        if (!ageAccess()) return StartType.age;
        return StartType.ok;
    }

    /**
     * The parent's entry is tried only when the channel has no user entry of its own and parentId
     * is not 0.
     */
    public boolean isPayed() {

        UsersChannel channel = UsersChannel.get(id);
        if (channel == null) {
            if (parentId != 0) {
                channel = UsersChannel.get(parentId);
            }
        }
        return ((channel != null) && (channel.isPurchased));
    }

    public boolean isFav() {

        boolean isFav = false;
        Favorite favorite = getFavorite();
        if (favorite != null)
            isFav = true;
        return isFav;
    }

    /**
     * Set to true by every getStream call.
     */
    public static boolean startingPlayback = false;
    public static long loadTime = 0;

    /**
     * Shared by all channels: true from a passed startAccess until the stream answers or fails.
     * While it is true, startAccess returns already for any channel.
     */
    private static boolean startPlay = false;

    /**
     * Reports the current channel's per-instance flag; false when nothing has been played.
     */
    public static boolean isLoad() {
        if (current == null) return false;
        return current.isLoad;
    }

    /**
     * Lets callers clear or set the guard on startPlayBack from outside.
     */
    public void setIsLoad(boolean load) {
        isLoad = load;
    }

    public boolean isLive() {
        return live;
    }

    /**
     * Set when a stream is requested and again when it loads; true for live (state 0).
     */
    public static boolean playbackLive = false;

    @SerializedName("resume")
    public long resume;

    /**
     * A user-entry access error is published and returns error before any guard is set. Otherwise
     * it marks isLoad, runs startAccess, and asks TimeFunc.checkNow about state + 30; when that
     * returns true, the stream is requested as live (0). The schedule lookup still uses the
     * original state.
     */
    public void startPlayBack(long state, boolean userStart, Content content,
                              ScheduleContent scheduleContent, Start startPlayback) {

        Log.i(TAG, "startPlay:" + startPlay + " id: " + id + " isLoad: " + isLoad + " position: " + state);
        UsersChannel watching = UsersChannel.get(id);
        if (watching != null) {
            if (watching.accessError != null) {
                StreamError.setLastErrorMessage(watching.accessError);
                startPlayback.result(StartType.error);
                return;
            }
        }
        // Repeated starts on the same instance are refused until the earlier one finishes.
        if (isLoad) {
            if (startPlayback != null) startPlayback.result(StartType.already);
            return;
        }

        isLoad = true;
        StartType startType = startAccess(state);
        // Both guards are cleared on refusal so a later start is not blocked.
        if (startType != StartType.ok) {
            if (startPlayback != null)
                startPlayback.result(startType);
            startPlay = false;
            isLoad = false;
            return;
        }

        startPlay = true;
        long adjust_state = state;
        if (TimeFunc.checkNow(adjust_state + (30)))
            adjust_state = 0;
        long finalAdjust_state = adjust_state;

        currentSchedule(state, new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(ScheduleContent scheduleContent) {
                if (scheduleContent != null) {
                    Log.i(TAG, "current scheduleContent: " + scheduleContent.getStringId() + " age: " + ((scheduleContent.content == null) ? "" : scheduleContent.content.age + " parent: " + ParentalSettings.checkProgramAccess()));
                    // The age check runs only for user-started playback. The found program, not
                    // the one passed in, then goes to startPlayBackStream.
                    if (userStart && !scheduleContent.ageAccess()) {
                        isLoad = false;
                        startPlay = false;
                        if (Users.isGuest()) {
                            startPlayback.result(StartType.guest);
                        } else {
                            startPlayback.result(StartType.age);
                        }
                        return;
                    }
                }
                startPlayBackStream(finalAdjust_state, userStart, content, scheduleContent, startPlayback);
            }

            // When the schedule lookup fails, playback goes on with the caller's content and
            // schedule.
            @Override
            public void onError(int code, Message error) {
                startPlayBackStream(finalAdjust_state, userStart, content, scheduleContent, startPlayback);
            }
        });
    }

    /**
     * Requests the stream with history=true and turns the answer into a StartType for
     * startPlayback. On error all guards and the live flag are cleared before the code is mapped.
     */
    public void startPlayBackStream(long state, boolean userStart, Content content, ScheduleContent scheduleContent,
                                    Start startPlayback) {
        getStream(true, state, new Stream.LoaderOne() {
            @Override
            public void onError(int code, Message error) {
                isLoad = false;
                live = false;
                startPlay = false;
                switch (code) {
                    // 401 becomes auth_error, and the global error display is not called.
                    case 401:
                        if (startPlayback != null) {
                            startPlayback.result(StartType.auth_error);
                        }
                        break;
                    case 403:
                        if (error == null) {
                            if (startPlayback != null)
                                startPlayback.result(StartType.error);
                            // A 403 without a body gives a generic error and is also passed to the
                            // global error display.
                            GlobalVar.GlobalVars().error(error, 2);
                            break;
                        }
                        // Switching on a null String throws NullPointerException in Java, so a
                        // missing code is replaced by "" and reaches the default case.
                        if (error.errorCode == null) error.errorCode = "";
                        switch (error.errorCode) {
                            // The missing subscription is recorded in Metrics and reported as
                            // access, which playBack handles by setting a destination.
                            case "Subscription_needed":
                                Metrics.event("subscription_needed", id);
                                if (startPlayback != null)
                                    startPlayback.result(StartType.access);
                                break;
                            case "Subscription_suspended":
                            case "permission_denied":
                                StreamError.setLastErrorMessage(error.getMessage());
                                // The server message is published for StreamError readers and
                                // cleared after 1000 ms.
                                new Handler().postDelayed(() -> StreamError.setLastErrorMessage(null), 1000);
                                startPlayback.result(StartType.error);
                                break;
                            default:
                                startPlayback.result(StartType.error);
                        }
                        break;
                    // Any other code, including parse errors (-1) and timeouts, reports error and
                    // shows it through the global error display.
                    default:
                        if (startPlayback != null)
                            startPlayback.result(StartType.error);
                        GlobalVar.GlobalVars().error(error, 2);
                }
                startPlay = false;
            }

            @Override
            public void onLoad(Stream item) {
                // isLoad is cleared 100 ms later, so a second start on this channel in that time
                // still gets already.
                new Handler().postDelayed(() -> isLoad = false, 100);
                startPlay = false;
                // Only a vitrina stream may have no URL; any other stream without one shows the
                // playback URL error.
                if (item.url == null && !item.isVitrina()) {
                    Activity activity = WinTools.CurrentActivity();
                    if (activity != null)
                        GlobalVar.GlobalVars().error(new Message(activity.getResources().getString(R.string.error_playback_url)), 4);
                    if (startPlayback != null)
                        startPlayback.result(StartType.error);
                    return;

                }
                Stream.setCurrent(item);
                // Automatic starts drop the pre-roll ad and keep the other ad links.
                if (!userStart) {
                    if (item.adLinks != null) {
                        if (item.adLinks.pre_roll != null)
                            item.adLinks.pre_roll = null;

                    }
                }
                // With a vitrina config, ad links are updated for "vitrina" and dropped when
                // maxAdvertising is 0.
                if (item.config != null && item.adLinks != null) {
                    item.updateAdLinks("vitrina");
                    if (item.adLinks.maxAdvertising == 0) //is All Ad shown
                        item.adLinks = null;

                }
                AdLinks.setCurrent(item.adLinks);
                // Channels without an archive move img to imgSrc and leave img null.
                if (archivedDays == 0) {
                    item.imgSrc = item.img;
                    item.img = null;
                }
                // A preview with a vitrina config, or any pending ad, returns ad before metrics,
                // current channel and actions are set, so those steps run only for a direct start.
                if (!ScreenState.isFullScreen() && item.config != null) {
                    startPlayback.result(StartType.ad);
                    return;
                }
                if (AdStarter.adExist()) {
                    startPlayback.result(StartType.ad);
                    return;
                }

                // Live starts record now as the start time with no Content; archive starts record
                // state and the given Content.
                if (item.stat != null) {
                    if (state == 0) {
                        Metrics.playbackStart(item.stat.id, getId(), null, scheduleContent,
                                userStart ? 1 : 0, System.currentTimeMillis() / 1000, 0);
                    } else {
                        Metrics.playbackStart(item.stat.id, getId(), content, scheduleContent,
                                userStart ? 1 : 0, state, 0);
                    }
                }
                if (state == 0) {
                    FabricWrapper.ratingChannel(ChannelList.this);
                }
                // Both the instance flag and the static flag say whether this stream is live.
                live = (state == 0);
                playbackLive = (state == 0);
                Log.i(TAG, "playUrl:" + state);
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
                ChannelList.setCurrent(ChannelList.this);

                // Listeners get the channel, then the stream with its state. Archive starts also
                // get a progress action in milliseconds (state × 1000).
                GlobalVar.GlobalVars().action("channel", ChannelList.current.getId(), ChannelList.current);
                GlobalVar.GlobalVars().action("play_stream", state, item);
                if (ScreenState.isFullScreen()) {
                    // The profile's channel is stored only when playback is fullscreen, not in
                    // preview.
                    Profiles.setChannel(ChannelList.this);
                }
                if (startPlayback != null)
                    startPlayback.result(StartType.ok);
                if (state != 0) {
                    GlobalVar.GlobalVars().action("progress", state * 1000);
                }

                // For live playback the program now airing is looked up and stored as the current
                // ScheduleContent; lookup errors are ignored.
                if (state == 0) {
                    currentSchedule(new ScheduleContent.LoaderOne() {
                        @Override
                        public void onLoad(ScheduleContent scheduleContent) {
                            ScheduleContent.setScheduleContentCurrent(scheduleContent);
                            if (scheduleContent != null) {
                                Log.i(TAG, "channel current: " + ChannelList.this.id + ": " + scheduleContent.startTime() + " stream: " + ((scheduleContent.content == null) ? "" : scheduleContent.content.name));
                            }
                        }

                        @Override
                        public void onError(int code, Message error) {

                        }
                    });
                }
            }
        });
    }

    /**
     * Vitrina is used only when the use_vitrina resource is on and the user entry marks the
     * channel as vitrina; without a user entry it is off.
     */
    private void getStream(boolean history, long state, Stream.LoaderOne event) {
        boolean vitrine = WinTools.getContext().getResources().getBoolean(R.bool.use_vitrina);
        if (vitrine) {
            UsersChannel channel = UsersChannel.get(id);
            if (channel != null) {
                vitrine = channel.isVitrina();
            } else {
                vitrine = false;
            }
        }
        getStream(history, state, vitrine, event);
    }

    /**
     * Static counter shared by all channels. Each request takes the next number, and answers
     * carrying an older number are dropped. If request 3 is still pending when request 4 starts,
     * the answer to 3 is ignored.
     */
    private static int streamRequests = 0;

    /**
     * Saves the channel id to preferences and sends stop and createPlayer actions before the
     * request. The request carries ts only for state > 0, plus history, a type from the stream
     * type key, and preview when not fullscreen.
     */
    private void getStream(boolean history, long state, boolean vitrina, Stream.LoaderOne event) {
        int request = ++streamRequests;
        startingPlayback = true;
        GlobalVar.stat(id, name);
        playbackLive = (state == 0);
        GlobalVar.GlobalVars().setPrefInt("channel", (int) id);
        Map<String, String> params = new HashMap<>();
        if (state > 0) {
            params.put("ts", String.valueOf(state));
        }
        params.put("history", String.valueOf(history));
        params.put("type", Stream.streamType().getKey(state));

        params.put("preview", String.valueOf(!ScreenState.isFullScreen()));
        GlobalVar.GlobalVars().action("stop", 0);
        GlobalVar.GlobalVars().action("createPlayer", 0);
        if (vitrina) {
            // Vitrina asks for type "config" only when the device SDK is at least the
            // vitrina_sdk_version resource; otherwise the normal type stays.
            if (Build.VERSION.SDK_INT >=
                    WinTools.getContext().getResources().getInteger(R.integer.vitrina_sdk_version)) {
                params.put("type", "config");
            }
        } else {
            // Casting forces HLS. Without casting, a 4K channel whose type key is "local" on a
            // device where Is4k.isSupport() is false also falls back to HLS.
            if (CastPlayerState.getEnable()) {
                params.put("type", "hls");
            } else {
                boolean isSupport4k = Is4k.isSupport();
                Log.i(TAG, "play url: is4k " + is4k +
                        " local:" + Stream.streamType().getKey(state) +
                        " support: " + isSupport4k);
                if (is4k && "local".equals(Stream.streamType().getKey(state)) && !isSupport4k) {
                    params.put("type", "hls");
                }
            }
        }
        AdVitrinaCounter.reset();
        DataSource.call(new String[]{"channels", String.valueOf(id), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                // An answer from a request that is no longer the newest is dropped without any
                // callback.
                if (request != streamRequests) return;
                try {
                    Stream stream = new Gson().fromJson(data, Stream.class);
                    if (stream == null) {
                        if (event != null) event.onError(0, new Message(new Message.Error("")));
                        return;
                    }
                    // A vitrina request that comes back without a config is tried once more
                    // without vitrina. That retry takes a new request number.
                    if (vitrina && stream.config == null) {
                        getStream(history, state, false, event);
                        return;
                    }
                    // init runs before the listener sees the stream, and the TNS tracker
                    // parameters are set after the listener returns.
                    stream.init();
                    event.onLoad(stream);
                    TNSCounter.setParams(stream.getTrackerParams("tns"), state == 0);
                } catch (JsonSyntaxException | OutOfMemoryError | NullPointerException e) {
                    Log.i(TAG, "JsonSyntaxException", e);
                    if (event != null) {
                        event.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (request != streamRequests) return;
                event.onError(code, error);
                // After reporting the error, codes 0 and 504 retry after 5000 ms through the
                // vitrina-checking overload. The retry is skipped if another stream request
                // started in the meantime.
                if (code == 0 || code == 504) {
                    new Handler().postDelayed(() -> {
                        if (request == streamRequests) getStream(history, state, event);
                    }, 5200 - 200);
                }
            }
        }, params);
    }

    /**
     * Waiting schedule loaders keyed by the request's start time. The map is used on the catalog
     * instance of this channel, so separate copies of one channel share one request.
     */
    protected HashMap<Long, ArrayList<ScheduleContent.Loader>> scheduleLoaders = new HashMap<>();

    /**
     * Asks for the schedule with 2 history days, which shrinks the range when the full archive is
     * not cached.
     */
    public void scheduleContent(ScheduleContent.Loader event) {
        scheduleContent(2, event);
    }

    /**
     * Passes 0 history days, so the full archive range is always used.
     */
    public void scheduleContentAll(ScheduleContent.Loader event) {
        scheduleContent(0, event);
    }

    /**
     * True when ScheduleManager holds an entry for this channel under day count 0, the count used
     * by currentSchedule calls.
     */
    public boolean exit() {
        ScheduleContent[] scheduleContents = ScheduleManager.get(id, 0);
        Log.i(TAG, "exit: "+ Arrays.toString(scheduleContents));
        return scheduleContents != null;
    }

    /**
     * The day count is archivedDays + 2, or 2 with no archive: 7 archive days give 9. When
     * history_days is positive, nothing is cached for 9, and 9 > history_days, the count drops to
     * history_days. A cached result for the chosen count is returned at once.
     */
    public void scheduleContent(int history_days, ScheduleContent.Loader event) {
        int local_archived_days_count = ((getArchivedDaysMain() == 0) ? 2 : getArchivedDaysMain() + 2);

        ScheduleContent[] scheduleContentsFull = ScheduleManager.get(id, local_archived_days_count);
        if (history_days > 0 && scheduleContentsFull == null && local_archived_days_count > history_days) {
            local_archived_days_count = history_days;
        }

        ScheduleContent[] scheduleContentsCheck = ScheduleManager.get(id, local_archived_days_count);

        Log.i(TAG, "scheduleContents save id: " + getId() + " archived_days_count:" + local_archived_days_count + " state:" + ((scheduleContentsCheck == null) ? "now" : scheduleContentsCheck.length));
        if (scheduleContentsCheck != null) {
            if (event != null) event.onLoad(scheduleContentsCheck);
            return;
        }

        // Now rounded to the nearest whole day in seconds, UTC. The range runs from count + 1 days
        // before that to 2 days after; a count of 2 gives start = day - 259,200 and end = day +
        // 172,800.
        long date_long = Math.round(System.currentTimeMillis() / (60 * 60 * 24 * 1000F)) * (60 * 60 * 24L);
        long date_start = date_long - ((local_archived_days_count + 1) * 60 * 60 * 24);
        long date_end = date_long + (2 * 60 * 60 * 24);
        Map<String, String> params = new HashMap<>();
        Log.i(TAG, "start date: " + TimeFunc.fullDate2().format((long) date_start * 1000));
        Log.i(TAG, "end date: " + TimeFunc.fullDate2().format((long) date_end * 1000));
        params.put("start", String.valueOf(date_start));
        params.put("end", String.valueOf(date_end));
        // Falls back to this instance when the channel is not in the catalog.
        ChannelList channel_link = get(id);
        if (channel_link == null) channel_link = this;
        if (channel_link.scheduleLoaders == null) {
            channel_link.scheduleLoaders = new HashMap<>();
        }
        // a request for this range is already running: wait for its result
        ArrayList<ScheduleContent.Loader> currentLoaders = channel_link.scheduleLoaders.get(date_start);
        if (currentLoaders != null) {
            Log.i(TAG, "scheduleContents id: " + getId() + " state:addLoader");
            // Joins the running request. This listener is called from the shared list when that
            // request finishes.
            currentLoaders.add(event);
            return;
        }
        // The empty list is stored before the call so requests that arrive meanwhile join it.
        currentLoaders = new ArrayList<ScheduleContent.Loader>();
        channel_link.scheduleLoaders.put(date_start, currentLoaders);
        int finalLocal_archived_days_count = local_archived_days_count;
        ArrayList<ScheduleContent.Loader> finalCurrentLoaders = currentLoaders;
        ChannelList finalChannel_link = channel_link;
        DataSource.call(new String[]{"channels", String.valueOf(id),
                        "content_schedule"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        ScheduleContent[] scheduleContents;
                        try {
                            scheduleContents = new Gson().fromJson(data, ScheduleContent[].class);
                            // Marks the first program of each new calendar day as newDay, except
                            // the very first program. For 22:00 and 23:00 on day one and 01:00 on
                            // day two, only the 01:00 program is marked.
                            String prev_date = "";
                            for (ScheduleContent content : scheduleContents) {
                                content.channel_id = id;
                                if (!prev_date.equals(TimeFunc.dayHumanFormat().format((long) (content.timestamp * 1000L)))) {
                                    if (!prev_date.isEmpty()) {
                                        content.newDay = true;
                                    }
                                    prev_date = TimeFunc.dayHumanFormat().format((long) (content.timestamp * 1000L));
                                }
                            }
                            // The result is stored under both the computed count and history_days,
                            // so later calls with either count find it. A count of 9 with history
                            // 2 stores under 9 and 2.
                            ScheduleManager.put(id, scheduleContents, finalLocal_archived_days_count);
                            ScheduleManager.put(id, scheduleContents, history_days);
                            Log.i(TAG, "Size:" + scheduleContents.length);
                            // The caller's listener runs first, then the joined listeners, and
                            // then the range entry is removed.
                            if (event != null) event.onLoad(scheduleContents);
                            for (ScheduleContent.Loader eventListener : finalCurrentLoaders) {
                                eventListener.onLoad(scheduleContents);
                            }
                            finalChannel_link.scheduleLoaders.remove(date_start);
                        } catch (JsonSyntaxException | NumberFormatException |
                                GenericSignatureFormatError e) {
                            Log.i(TAG, "JsonSyntaxException", e);
                            finalChannel_link.scheduleLoaders.remove(date_start);
                            for (ScheduleContent.Loader eventListener : finalCurrentLoaders) {
                                eventListener.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                            if (event != null) {
                                event.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                            return;
                        } catch (RuntimeException e) {
                            Log.i(TAG, "RuntimeException", e);
                            finalChannel_link.scheduleLoaders.remove(date_start);
                            for (ScheduleContent.Loader eventListener : finalCurrentLoaders) {
                                eventListener.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                            if (event != null) {
                                event.onError(-1, new Message(new Message.Error(e.getMessage())));
                            }
                            return;
                        }
                    }

                    @Override
                    public void onError(int code, Message error) {
                        // A failed request stores an empty array under the computed count, then
                        // notifies the joined listeners and finally the caller.
                        ScheduleManager.put(id, new ScheduleContent[]{}, finalLocal_archived_days_count);
                        for (ScheduleContent.Loader eventListener : finalCurrentLoaders) {
                            eventListener.onError(code, error);
                        }
                        finalChannel_link.scheduleLoaders.remove(date_start);
                        if (event != null)
                            event.onError(code, error);
                    }
                }, params);
    }

    /**
     * Finds the program airing now, searching the full archive range because history_days is 0.
     */
    public void currentSchedule(ScheduleContent.LoaderOne one) {
        currentSchedule(0L, one);
    }

    public void currentSchedule(long state, ScheduleContent.LoaderOne one) {
        currentSchedule(0, state, one);
    }

    /**
     * Like currentSchedule, but matches on startTimeReal and endTimeReal and sends no
     * current_schedule action. A state of 0 means now, rounded to whole seconds.
     */
    public void currentScheduleReal(long state, ScheduleContent.LoaderOne event) {
        scheduleContent(0, new ScheduleContent.Loader() {
            @Override
            public void onLoad(ScheduleContent[] scheduleContents) {

                long state_f = state;
                if (state_f == 0) {
                    state_f = Math.round(System.currentTimeMillis() / 1000D);
                }
                Log.i(TAG, "search: " + TimeFunc.fullDate2().format(state_f * 1000));
                for (ScheduleContent item : scheduleContents) {
                    if (item.startTimeReal() <= state_f && state_f < item.endTimeReal()) {
                        if (event != null) {
                            event.onLoad(item);
                            return;
                        }
                    }
                }
                if (event != null) {
                    event.onError(0, new Message(new Message.Error("not found schedule")));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (event != null)
                    event.onError(code, error);
            }
        });
    }

    /**
     * Returns the first program whose [startTime, endTime) interval contains the state and sends
     * it as a current_schedule action. With one program from 1000 to 2000, a state of 2000 belongs
     * to the next program. No match gives "not found schedule".
     */
    public void currentSchedule(int history_days, long state, ScheduleContent.LoaderOne event) {
        scheduleContent(history_days, new ScheduleContent.Loader() {
            @Override
            public void onLoad(ScheduleContent[] scheduleContents) {

                long state_f = state;
                if (state_f == 0) {
                    state_f = Math.round(System.currentTimeMillis() / 1000D);
                }
                Log.i(TAG, "search: " + TimeFunc.fullDate2().format(state_f * 1000));
                for (ScheduleContent item : scheduleContents) {
                    if (item.startTime() <= state_f && state_f < item.endTime()) {
                        if (event != null) {
                            GlobalVar.GlobalVars().action("current_schedule", item.getId(), item);
                            event.onLoad(item);
                            return;
                        }
                    }
                }
                if (event != null) {
                    event.onError(0, new Message(new Message.Error("not found schedule")));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (event != null)
                    event.onError(code, error);
            }
        });
    }

    /**
     * Finds the live program and loads its full Content by string id. If the Content load fails,
     * the program is still delivered with null Content; a program with no content gives
     * "Not-Found".
     */
    public void currentSchedule(Content.LoaderScheduleContent event) {
        currentSchedule(new ScheduleContent.LoaderOne() {
            @Override
            public void onLoad(ScheduleContent scheduleContent) {
                if (scheduleContent.content != null) {

                    Content.one(scheduleContent.content.getStringId(), new Content.LoaderOne() {
                        @Override
                        public void onLoad(Content contentData) {
                            if (event != null)
                                event.onLoad(contentData, scheduleContent);
                        }

                        @Override
                        public void onError(int code, Message error) {
                            if (event != null)
                                event.onLoad(null, scheduleContent);
                        }
                    });
                } else {
                    if (event != null)
                        event.onError(0, new Message(new Message.Error("Not-Found")));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (event != null)
                    event.onError(code, error);
            }
        });
    }

    /**
     * Turns the start result into UI steps. Both ok and blackOur run play. Access hands a
     * playChannel Destination with this id and state to the current EventsHandler. Age opens the
     * parental code dialog. Any other result is ignored here.
     */
    public void playBack(long state, boolean userStart, Content content, ScheduleContent scheduleContent, Runnable play) {

        startPlayBack(state, userStart, content, scheduleContent, type -> {
            switch (type) {
                case ok:
                case blackOur:
                    play.run();
                    break;
                case access:
                    Log.i(TAG, "channel:" + id + " no access");
                    EventsHandler activity = WinTools.getActivity();
                    if (activity != null)
                        activity.setDestination(new Destination(id, "playChannel", state));
                    startPlay = false;
                    break;
                case age:
                    NumbersDialog.run(WinTools.getActivity(), WinTools.getContext().getString(R.string.parent_control), new NumbersDialog.Result() {
                        @Override
                        public boolean onSubmit(String editTextString) {
                            // if no error, return true; else return false and the dialog will remind the user.
                            boolean check = editTextString.equals(Users.user.parental_code);
                            if (!check) {
                                GlobalVar.GlobalVars().error(new Message(WinTools.getString(R.string.settings_password_error)), 4);
                                Toasty.error(WinTools.getContext(), WinTools.getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                            } else {
                                // The access time is recorded before the whole start is run again
                                // with the same arguments.
                                AgeTime.setAccessTime();
                                playBack(state, userStart, content, scheduleContent, play);
                            }
                            // Returning false keeps the dialog open so the user can try another
                            // code.
                            return check;
                        }

                        @Override
                        public void onHide() {

                        }

                    });

                    break;
            }
        });
    }

    /**
     * Fetches the purchase packets for this channel without parameters; a JSON or state error goes
     * to onError with code -1.
     */
    public void purchases(Purchase.Loader event) {
        DataSource.call(new String[]{"channels", String.valueOf(id),
                "purchasepackets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Purchase[] itemList = new Gson().fromJson(data, Purchase[].class);
                    event.onLoad(itemList);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (event != null) {
                        event.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message error) {
                event.onError(code, error);
            }
        }, null);
    }

    /**
     * Gets the short packet ids for the given time and has Billing map them to PayProduct entries
     * before calling the listener.
     */
    public void purchasePacket(long state, PayProduct.Loader event) {

        Billing.IdsShort.Loader loader = new Billing.IdsShort.Loader() {
            @Override
            public void onLoad(Billing.IdsShort[] packets) {
                if (event != null)
                    event.onLoad(Billing.getInstance().getPayProduct(packets));
            }

            @Override
            public void onError(int code, Message error) {
                if (event != null)
                    event.onError(code, error);

            }
        };
        purchasesShort(state, loader);
    }

    /**
     * The timestamp parameter asks for the packets that cover that moment in seconds; 0 is sent as
     * "0".
     */
    public void purchasesShort(long state, Billing.IdsShort.Loader event) {
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", String.valueOf(state));
        DataSource.call(new String[]{"channels", String.valueOf(id), "purchasepacket_short"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Billing.IdsShort[] itemList = new Gson().fromJson(data, Billing.IdsShort[].class);
                    if (event != null)
                        event.onLoad(itemList);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (event != null) {
                        event.onError(-1, new Message(new Message.Error(e.getMessage())));
                    }
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (event != null)
                    event.onError(code, error);
            }
        }, params);
    }

    /**
     * Fetches quick-sale packets for the given time and numbers them by array position, 0 to n-1,
     * replacing any id from the JSON.
     */
    public void quickPackets(long state, PayProduct.Loader event) {
        Map<String, String> params = new HashMap<>();
        params.put("timestamp", String.valueOf(state));
        DataSource.call(new String[]{"channels", String.valueOf(id), "quick_sales_packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gson g = new Gson();
                try {
                    QuickPackets[] channels = g.fromJson(data, QuickPackets[].class);
                    for (int i = 0; i < channels.length; i++) {
                        channels[i].id = i;
                    }
                    if (event != null)
                        event.onLoad(channels);
                } catch (JsonSyntaxException e) {
                    if (event != null)
                        event.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message error) {
                if (event != null)
                    event.onError(code, error);
            }
        }, params);
    }

}
