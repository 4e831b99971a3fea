/*
 * Keeps the user's per-channel state in a static map keyed by channel id. load fills the map and
 * get reads it, and both lock on the map itself, so the network callback and other threads see
 * whole updates. Each successful load replaces the whole map, so channels missing from the new
 * answer are dropped. When update is false and the map is not empty, load answers at once from the
 * map instead of calling the server; an empty map always goes to the server.
 */
package ag.a24h.api.v3;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.property.Favorite;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * The user's own state of a channel (GET users/self/channels): purchase, price, favourite, archive depth.
 */
public class UsersChannel extends DataObject {
    /**
     * Read by CategoryList.getCategoryFavor through get; it stays empty until the first successful
     * load.
     */
    private static final HashMap<Long, UsersChannel> channels = new HashMap<>();

    @SerializedName("channel_id")
    public long channelId;
    @SerializedName("is_purchased")
    public boolean isPurchased;
    @SerializedName("min_price")
    public float minPrice;
    @SerializedName("favorite")
    public Favorite favorite;
    @SerializedName("available_archived_days")
    public int availableArchivedDays;
    @SerializedName("access_error")
    public String accessError;
    @SerializedName("overlay_icon")
    public String overlayIcon;
    @SerializedName("is_vitrina")
    public boolean vitrina;

    @Override
    public long getId() {
        return channelId;
    }

    public Favorite getFavorite() {
        return favorite;
    }

    public boolean isVitrina() {
        return vitrina;
    }

    public static UsersChannel get(long channelId) {
        synchronized (channels) {
            return channels.get(channelId);
        }
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(UsersChannel[] channels);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(UsersChannel channel);
    }

    /** GET users/self/channels (kept list when not update); the result replaces the kept map. */
    public static void load(boolean update, Loader loader) {
        synchronized (channels) {
            if (!update && !channels.isEmpty()) {
                // Answered inside the lock from a copied array, in the map's order rather than the
                // server's.
                if (loader != null) loader.onLoad(channels.values().toArray(new UsersChannel[0]));
                return;
            }
        }
        DataSource.call(new String[]{"users", "self", "channels"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    UsersChannel[] list = new Gson().fromJson(data, UsersChannel[].class);
                    // An empty body parses to null; the map is then cleared, and the loader gets
                    // an empty array.
                    if (list == null) list = new UsersChannel[0];
                    synchronized (channels) {
                        channels.clear();
                        // Entries with the same channel_id overwrite each other, so the later one
                        // wins in the map, while the loader still receives the whole list.
                        for (UsersChannel ch : list) channels.put(ch.channelId, ch);
                    }
                    if (loader != null) loader.onLoad(list);
                } catch (JsonSyntaxException e) {
                    // A parse failure leaves the map untouched and is reported as code -1.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null, true);
    }
}
