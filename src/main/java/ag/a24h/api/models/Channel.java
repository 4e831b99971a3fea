package ag.a24h.api.models;

import ag.a24h.api.models.system.property.Favorite;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * A channel as the user API returns it (users/self/channels, favourites).
 */
public class Channel extends DataObject {
    /** Set while live playback runs / while a channel is starting; read by the players. */
    public static boolean bPlaybackLive = false;
    public static boolean startingPlayback = false;

    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("favorite")
    public Favorite favorite;

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Channel[] channels);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Channel channel);
    }
}
