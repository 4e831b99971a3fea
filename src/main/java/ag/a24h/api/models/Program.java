/*
 * Maps a programme's JSON id, name and favourite marker. It also declares callbacks for receiving
 * a list of programmes or a single one, and does no loading itself.
 */
package ag.a24h.api.models;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * A programme (users/self/programs/recommended, favourites).
 */
public class Program extends DataObject {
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

    /**
     * Here the favourite's id is a string, unlike the numeric programme id.
     */
    public static class Favorite extends DataObject {
        @SerializedName("id")
        public String id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Program[] programs);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Program program);
    }
}
