/*
 * Keeps the film libraries fetched from the server in a static list and starts playback of a
 * content from one of them. load fills the shared list that getLibraries and getLibrary read.
 * startPlayBack fetches the content's stream and records the library, content, stream and ad links
 * as current. It then either reports a pending ad or broadcasts the actions that start the player.
 * purchasePacket and quickPackets fetch the library's sale offers for a PayProduct loader.
 */
package ag.a24h.api.models;

import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.Start;
import ag.a24h.api.models.system.property.StartType;
import ag.advertising.AdStarter;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.system.ImageShow;

import android.net.Uri;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A film library (VOD section): its title and logo, the list loaded at start (GET libraries) and the
 * start of a content's playback from it (GET contents/{id}/stream).
 */
public class Library extends DataObject {
    /**
     * Starts as an empty array rather than null, so getLibraries and getLibrary work before load
     * has answered. Until then getLibrary returns null for any id.
     */
    private static Library[] libraries = new Library[0];
    /**
     * The library of the last stream set up by startPlayBack, or whatever setCurrent was last
     * given.
     */
    private static Library current;

    @SerializedName("id")
    public long id;
    @SerializedName("title")
    public String title;
    @SerializedName("logo")
    public Logo logo;
    @SerializedName("cover")
    public String cover;

    public static class Logo extends DataObject {
        @SerializedName("src")
        public String src;
        /** Logo size on a TV screen, in scaled points. */
        @SerializedName("tv_width")
        public int tvWidthPT = 110;
        /**
         * The defaults of 110 and 50 remain when the JSON lacks the keys, because Gson builds Logo
         * through its no-argument constructor, which runs these initializers.
         */
        @SerializedName("tv_height")
        public int tvHeightPT = 50;

        /**
         * Returns an empty string instead of null, so callers can parse it or append to it without
         * a check.
         */
        public String getValue() {
            return src == null ? "" : src;
        }
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Library[] libraries);
    }

    @Override
    public long getId() {
        return id;
    }

    public static Library[] getLibraries() {
        return libraries;
    }

    /**
     * Searches linearly by id over the list from the last successful load. Returns null when no
     * entry matches.
     */
    public static Library getLibrary(long id) {
        for (Library library : libraries)
            if (library.id == id) return library;
        return null;
    }

    public static Library getCurrent() {
        return current;
    }

    public static void setCurrent(Library library) {
        current = library;
    }

    /** GET libraries: keeps the list for getLibrary. */
    public static void load(Loader loader) {
        DataSource.call(new String[]{"libraries"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Library[] list = new Gson().fromJson(data, Library[].class);
                    // A null parse result, as from an empty body, keeps the previous list, so the
                    // callback then gets the old libraries.
                    if (list != null) libraries = list;
                    if (loader != null) loader.onLoad(libraries);
                } catch (JsonSyntaxException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    public Uri getCommonLogo() {
        return Uri.parse(logo == null ? "" : logo.getValue());
    }

    /** Shows the library cover (or logo) in the view at the given size. */
    public void image(ImageView view, int width, int height) {
        // The cover wins over the logo. With neither, nothing is loaded and the view keeps
        // whatever it showed.
        String url = cover != null ? cover : (logo == null ? "" : logo.getValue());
        if (url.isEmpty()) return;
        // Width and height are scaled by GlobalVar.scaleVal and appended as w and h. For 200 by
        // 100 the url ends in ?w=scaleVal(200)&h=scaleVal(100).
        ImageShow.load(url + "?w=" + GlobalVar.scaleVal(width) + "&h=" + GlobalVar.scaleVal(height)).into(view);
    }

    public void startPlayBack(Content content, boolean userStart, Start start) {
        startPlayBack(content, userStart, 0, start);
    }

    /**
     * Loads the content's stream from this library and hands it to the player ("play_stream"; the start
     * position in seconds goes in the stream's start_position, which the player seeks to). 401 gives auth_error, 403 Subscription_needed gives access,
     * a pre-roll due gives ad (before play_stream).
     */
    public void startPlayBack(Content content, boolean userStart, long seconds, Start start) {
        DataSource.call(new String[]{"contents", content.getStringId(), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Stream stream;
                try {
                    stream = new Gson().fromJson(data, Stream.class);
                } catch (JsonSyntaxException e) {
                    if (start != null) start.result(StartType.error);
                    return;
                }
                // A body without a url cannot be played, so it is reported as an error, the same
                // as a parse failure.
                if (stream == null || stream.url == null) {
                    if (start != null) start.result(StartType.error);
                    return;
                }
                // Only a playback the user started keeps its pre-roll. For any other start the
                // pre-roll is removed before the ad links become current.
                if (!userStart && stream.adLinks != null) stream.adLinks.pre_roll = null;
                // These statics are set before the ad check, so they stay set even when an ad is
                // reported instead of playback.
                setCurrent(Library.this);
                Content.setCurrent(content);
                Stream.setCurrent(stream);
                AdLinks.setCurrent(stream.adLinks);
                // When AdStarter reports an ad, none of the player actions below are sent and the
                // caller only receives StartType.ad.
                if (AdStarter.adExist()) {
                    if (start != null) start.result(StartType.ad);
                    return;
                }
                // Marks playback as vod, so Stream.getStreamContent answers vod when no content
                // type was set on the stream.
                PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.vod);
                stream.startPosition = seconds;
                GlobalVar.GlobalVars().action("start_playback_content", content.getId(), content);
                GlobalVar.GlobalVars().action("play_stream", 0, stream);
                GlobalVar.GlobalVars().action("play_library_fullScreen", content.getId());
                if (start != null) start.result(StartType.ok);
            }

            @Override
            public void onError(int code, Message message) {
                // Without a Start callback every error is dropped, including the text that would
                // go to StreamError.
                if (start == null) return;
                // The checks run in order: 401 first, then 403 with errorCode Subscription_needed.
                // Any other code, including other 403s, keeps the message text in StreamError
                // before reporting an error.
                if (code == 401) start.result(StartType.auth_error);
                else if (code == 403 && message != null && "Subscription_needed".equals(message.errorCode))
                    start.result(StartType.access);
                else {
                    if (message != null) StreamError.setLastErrorMessage(message.getMessage());
                    start.result(StartType.error);
                }
            }
        }, null);
    }

    /** Offers of this library (ids from GET libraries/{id}/purchasepacket_short). */
    public void purchasePacket(PayProduct.Loader loader) {
        DataSource.call(new String[]{"libraries", String.valueOf(id), "purchasepacket_short"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // Short ids are resolved to products through Billing. An IllegalStateException
                    // from parsing or resolving is reported with code -1, like malformed JSON.
                    Billing.IdsShort[] shorts = new Gson().fromJson(data, Billing.IdsShort[].class);
                    if (loader != null) loader.onLoad(Billing.getInstance().getPayProduct(shorts));
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    /** Quick-sale packets of this library (GET libraries/{id}/quick_sales_packets). */
    public void quickPackets(PayProduct.Loader loader) {
        DataSource.call(new String[]{"libraries", String.valueOf(id), "quick_sales_packets"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    QuickPackets[] packets = new Gson().fromJson(data, QuickPackets[].class);
                    // Packets are numbered by position, so three packets get ids 0, 1 and 2,
                    // replacing any id from the JSON.
                    for (int i = 0; i < packets.length; i++) packets[i].id = i;
                    if (loader != null) loader.onLoad(packets);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }
}
