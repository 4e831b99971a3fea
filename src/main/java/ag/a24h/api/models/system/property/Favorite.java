package ag.a24h.api.models.system.property;

import com.google.gson.annotations.SerializedName;

import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

/** A favourite mark on an object: the id of the user's favourites entry (needed to delete it). */
public class Favorite extends DataObject {
    @SerializedName("id")
    public String id;

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Favorite favorite);
    }
}
