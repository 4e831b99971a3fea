package ag.a24h.api.models.system;

import com.google.gson.annotations.SerializedName;

import ag.a24h.api.models.Channel;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Video;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

/** An entry of users/self/favorites: its id and the object it marks (program, video or channel). */
public class Favorite extends DataObject {
    @SerializedName("id")
    public String id;
    @SerializedName("program")
    public Program program;
    @SerializedName("video")
    public Video video;
    @SerializedName("channel")
    public Channel channel;

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Favorite favorite);
    }
}
