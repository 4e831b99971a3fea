/*
 * Keeps the last loaded category array and a chosen current category in static fields. Readers go
 * through getAllCategoryList, which falls back to one id-0 category holding the whole ChannelList
 * catalogue when nothing, or an empty array, is loaded. A category's short channel entries are
 * matched by id against ChannelList.get, so it shows full channel data once the catalogue is
 * loaded. getCategoryFavor builds an id -1 category from UsersChannel favourites, so it finds none
 * until UsersChannel has been loaded. clear resets both fields.
 */
package ag.a24h.api.v3;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A channel category (GET channels/categories). Its channels arrive as short entries and are resolved
 * against the full catalogue (ChannelList). A "favourites" category is built from the user's channels.
 */
public class CategoryList extends DataObject {
    private static CategoryList[] categories = null;
    private static CategoryList currentCategoryList = null;

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("channels")
    protected ChannelList[] channels;

    public CategoryList() {
    }

    public CategoryList(long id, String name, ChannelList[] channels) {
        this.id = id;
        this.name = name;
        this.channels = channels;
    }

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(CategoryList[] categories);
    }

    /** GET channels/categories: kept for getAllCategoryList. */
    public static void load(Loader loader) {
        DataSource.call(new String[]{"channels", "categories"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    CategoryList[] list = new Gson().fromJson(data, CategoryList[].class);
                    // A null result from an empty body keeps the previous array, but the loader is
                    // still answered with getAllCategoryList.
                    if (list != null) categories = list;
                    if (loader != null) loader.onLoad(getAllCategoryList());
                } catch (JsonSyntaxException e) {
                    // Only JsonSyntaxException is caught here; code -1 marks a parse failure
                    // rather than an HTTP status.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    public static void clear() {
        categories = null;
        currentCategoryList = null;
    }

    /** The loaded categories, or one "all channels" category while none are loaded. */
    public static CategoryList[] getAllCategoryList() {
        if (categories == null || categories.length == 0) {
            ChannelList[] all = ChannelList.getAllChannelList();
            // Built anew on each call, so two calls never return the same object and changes to it
            // are not kept.
            return new CategoryList[]{new CategoryList(0, "", all == null ? new ChannelList[0] : all)};
        }
        return categories;
    }

    public static CategoryList getCategory(long id) {
        // Only loaded categories or the fallback are searched, so the favourites category (id -1)
        // is not found here.
        for (CategoryList c : getAllCategoryList())
            if (c.id == id) return c;
        return null;
    }

    /** The first category holding the channel. */
    public static CategoryList search(long channelId) {
        for (CategoryList c : getAllCategoryList())
            if (c.existChannel(channelId)) return c;
        return null;
    }

    public static void setCurrentCategoryList(CategoryList category) {
        currentCategoryList = category;
    }

    /** Channels to switch through around the given one: the current category, else its own, else all. */
    public static ChannelList[] getCurrentChannelList(ChannelList channel) {
        CategoryList category = currentCategoryList;
        // The current category is dropped when it lacks the channel; with a null channel it is
        // kept as it is. Example: the current category holds channels 5 and 7 and the channel is
        // 9, so search(9) picks the first category holding 9, and when none does, the whole
        // catalogue is used.
        if (category == null || (channel != null && !category.existChannel(channel.id)))
            category = channel == null ? null : search(channel.id);
        if (category != null) return category.getSortList();
        ChannelList[] all = ChannelList.getAllChannelList();
        return all == null ? new ChannelList[0] : all;
    }

    /** The user's favourite channels as a category, or null when there are none. */
    public static CategoryList getCategoryFavor() {
        ChannelList[] all = ChannelList.getAllChannelList();
        if (all == null) return null;
        List<ChannelList> fav = new ArrayList<>();
        for (ChannelList ch : all) {
            UsersChannel uc = UsersChannel.get(ch.id);
            // A channel counts only if UsersChannel has an entry for it with a favourite object;
            // channels missing from that map are left out.
            if (uc != null && uc.getFavorite() != null) fav.add(ch);
        }
        if (fav.isEmpty()) return null;
        return new CategoryList(-1, "", fav.toArray(new ChannelList[0]));
    }

    /** The category's channels, taken from the full catalogue where possible. */
    public ChannelList[] getChannels() {
        if (channels == null) return new ChannelList[0];
        List<ChannelList> list = new ArrayList<>();
        for (ChannelList ch : channels) {
            ChannelList full = ChannelList.get(ch.id);
            // A channel not found in the catalogue keeps its short entry from the category JSON.
            list.add(full != null ? full : ch);
        }
        return list.toArray(new ChannelList[0]);
    }

    public ChannelList[] getSortList() {
        ChannelList[] list = getChannels();
        // Sorts a fresh array, so the category's own order is untouched; Arrays.sort on objects is
        // stable, so channels with equal numbers keep their order.
        Arrays.sort(list, Comparator.comparingInt(c -> c.num));
        return list;
    }

    public boolean existChannel(long channelId) {
        // Compares the short entries by id only, without consulting the catalogue.
        if (channels != null)
            for (ChannelList ch : channels)
                if (ch.id == channelId) return true;
        return false;
    }
}
