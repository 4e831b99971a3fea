/*
 * Keeps the account's viewer profiles and the one in use in static fields, and calls
 * users/self/profiles to list, load, select, create, rename, re-avatar and delete them. list
 * replaces the cached array. Every single-profile reply goes through one(), which swaps the
 * matching cached entry and copies name, icon and avatar onto the current profile, and delete
 * drops the entry. The remembered channel is dropped when the current profile changes, and reading
 * it falls back to a per-profile preference, so setCurrent should come before getChannel or
 * setChannel.
 */
package ag.a24h.api;

import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * A viewer profile of the account (users/self/profiles). The profile in use is kept statically
 * (getCurrent); its last watched channel is remembered per profile (preference last_channel_<id>).
 */
public class Profiles extends DataObject {
    /**
     * Assigned only in setCurrent; one() updates its name, icon and avatar in place.
     */
    private static Profiles current;
    /**
     * The last list from the server, null until list() has answered; getProfile and getProfileType
     * search it, and one() and delete() keep it in step.
     */
    private static Profiles[] all;
    /**
     * Channel remembered in memory; null makes getChannel read the saved preference instead.
     */
    private static ChannelList channel;
    private static DataObject currentCategory;

    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("icon")
    public String icon;
    @SerializedName("avatar_id")
    public long avatarId;
    @SerializedName("profile")
    public Profile profile;
    @SerializedName("is_adult")
    public Boolean is_adult;

    /** The profile type (adult, child, ...). */
    public static class Profile extends DataObject {
        @SerializedName("id")
        public Integer id;
        @SerializedName("name")
        public String name;
        @SerializedName("is_adult")
        public boolean is_adult;
        @SerializedName("age")
        public int age;

        @Override
        public long getId() {
            return id == null ? 0 : id;
        }
    }

    public interface LoadProfiles extends ResponseObject.LoaderResult {
        void onLoad(Profiles[] profiles);
    }

    public interface LoadProfile extends ResponseObject.LoaderResult {
        void onLoad(Profiles profile);
    }

    @Override
    public long getId() {
        try {
            // Ids arrive as strings; a non-numeric one such as "abc" gives 0, the same as a null
            // id.
            return id == null ? 0 : Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getStringId() {
        return id;
    }

    @Override
    public String toString() {
        return id + ":" + name;
    }

    public boolean isAdult() {
        // The top-level is_adult flag wins when the server sent it; otherwise the profile type's
        // flag decides, and with no type the profile is not adult.
        if (is_adult != null) return is_adult;
        return profile != null && profile.is_adult;
    }

    public static boolean isAdultProfile() {
        return current != null && current.isAdult();
    }

    public static Profiles getCurrent() {
        return current;
    }

    public static void setCurrent(Profiles profile) {
        // The remembered channel is kept only when the same profile is chosen again. Example:
        // switching from profile "3" to "7" drops it, so getChannel reads last_channel_7 instead
        // of returning profile 3's channel.
        if (current == null || profile == null || !String.valueOf(current.id).equals(profile.id))
            channel = null;
        current = profile;
    }

    /** A profile of the last loaded list by id (null when unknown). */
    public static Profiles getProfile(String id) {
        if (all == null || id == null) return null;
        for (Profiles p : all)
            if (id.equals(p.id)) return p;
        return null;
    }

    /** The first profile of the last loaded list with this type. */
    public static Profiles getProfileType(long type) {
        if (all == null) return null;
        // Returns the first match in list order. A type whose id is null reports 0, so asking for
        // type 0 also matches such profiles.
        for (Profiles p : all)
            if (p.profile != null && p.profile.getId() == type) return p;
        return null;
    }

    /** The channel last watched in the current profile (null when none or channels not loaded). */
    public static ChannelList getChannel() {
        if (channel != null) return channel;
        // The fallback result is not stored in channel, so each call without a set channel reads
        // the preference again.
        return getLast(0);
    }

    /** The current profile's last channel, or the channel with id def when none was saved. */
    public static ChannelList getLast(long def) {
        // Without a current profile the preference is not read and id stays 0. Example:
        // last_channel_7 = 12 gives ChannelList.get(12), while a stored 0 makes it use def.
        long id = current == null ? 0 : GlobalVar.GlobalVars().getPrefInt("last_channel_" + current.id);
        return ChannelList.get(id == 0 ? def : id);
    }

    public static void setChannel(ChannelList ch) {
        channel = ch;
        // Saved only when both a profile and a channel exist; passing null clears memory but keeps
        // the saved value, so getChannel falls back to it.
        if (current != null && ch != null)
            GlobalVar.GlobalVars().setPrefInt("last_channel_" + current.id, (int) ch.getId());
    }

    public static void setCurrentCategory(DataObject category) {
        currentCategory = category;
    }

    public static DataObject getCurrentCategory() {
        return currentCategory;
    }

    // ---- server

    private static ResponseObject.LoaderAll one(LoadProfile loader) {
        // Shared reply handler for every call that returns one profile: load, select, create,
        // rename and avatar change.
        return new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Profiles p;
                try {
                    p = new Gson().fromJson(data, Profiles.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // Replaces the cached entry that has the same id with the fresh object, so
                // getProfile returns the server's version. A newly created profile is not added to
                // the list here.
                if (p != null && all != null)
                    for (int i = 0; i < all.length; i++)
                        if (all[i].id != null && all[i].id.equals(p.id)) all[i] = p;
                // The current object is updated field by field, not replaced, so code holding it
                // sees the new name, icon and avatar; is_adult and profile keep their old values.
                if (p != null && current != null && p.id != null && p.id.equals(current.id)) {
                    current.name = p.name;
                    current.icon = p.icon;
                    current.avatarId = p.avatarId;
                }
                if (loader != null) loader.onLoad(p);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        };
    }

    /** GET users/self/profiles. */
    public static void list(LoadProfiles loader) {
        DataSource.call(new String[]{"users", "self", "profiles"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Profiles[] list;
                try {
                    list = new Gson().fromJson(data, Profiles[].class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // list must be given a loader, because it is called here without a null check.
                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // A JSON null reply leaves an empty array, not null, so later searches simply find
                // nothing.
                all = list == null ? new Profiles[0] : list;
                loader.onLoad(all);
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }

    /** GET users/self/profiles/{id}. */
    public static void load(String id, LoadProfile loader) {
        DataSource.call(new String[]{"users", "self", "profiles", id}, one(loader), null);
    }

    /** POST users/self/profiles/{id}/select: the session watches as this profile. */
    public static void setProfile(String id, LoadProfile loader) {
        // Selecting sends an empty JSON object as the body.
        DataSource.post(new String[]{"users", "self", "profiles", id, "select"}, one(loader), (Object) new HashMap<String, String>());
    }

    public void setProfile(LoadProfile loader) {
        setProfile(id, loader);
    }

    /** POST users/self/profiles {profile_type_id} with the server's default name and avatar. */
    public static void create(long type, LoadProfile loader) {
        // Passes a null name and avatar 0, which create leaves out of the body.
        create(type, null, 0, loader);
    }

    /** POST users/self/profiles {name, profile_type_id, avatar_id}. */
    public static void create(long type, String name, long avatarId, LoadProfile loader) {
        Map<String, Object> body = new HashMap<>();
        body.put("profile_type_id", type);
        // Name and avatar are left out when empty or not positive, so the server picks its own.
        if (name != null && !name.isEmpty()) body.put("name", name);
        if (avatarId > 0) body.put("avatar_id", avatarId);
        DataSource.post(new String[]{"users", "self", "profiles"}, one(loader), (Object) body);
    }

    /** DELETE users/self/profiles/{id}. */
    public void delete(LoadProfile loader) {
        DataSource.delete(new String[]{"users", "self", "profiles", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                // On success the deleted profile is removed from the cached list by id. current is
                // not touched, so deleting the profile in use leaves it set.
                if (all != null) {
                    java.util.List<Profiles> rest = new java.util.ArrayList<>();
                    for (Profiles p : all) if (p.id == null || !p.id.equals(id)) rest.add(p);
                    all = rest.toArray(new Profiles[0]);
                }
                // Hands back this same object, because the delete reply body is not parsed.
                if (loader != null) loader.onLoad(Profiles.this);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        });
    }

    /** PATCH users/self/profiles/{id} {name}. */
    public void changeName(String newName, LoadProfile loader) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", newName);
        // Goes through one(), so the renamed profile replaces its cached entry and, when it is the
        // current one, updates the current name.
        DataSource.patch(new String[]{"users", "self", "profiles", id}, one(loader), body);
    }

    /** PATCH users/self/profiles/{id} {avatar_id}. */
    public void changeAvatarIcon(long avatarId, LoadProfile loader) {
        Map<String, Object> body = new HashMap<>();
        body.put("avatar_id", avatarId);
        DataSource.patch(new String[]{"users", "self", "profiles", id}, one(loader), body);
    }
}
