package ag.a24h.api.models.contents;

import com.google.gson.annotations.SerializedName;

import ag.common.data.DataLongObject;
import ag.common.data.ResponseObject;

/** Where a content can be watched besides its own stream (contents/{id}/sources): channel catch-ups. */
public class Sources extends DataLongObject {
    @SerializedName("catch_ups")
    public CatchUp[] catchUps;

    public boolean isEmpty() {
        return catchUps == null || catchUps.length == 0;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Sources sources);
    }
}
