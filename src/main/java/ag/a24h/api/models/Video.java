/*
 * Maps an old-style video's id, name and favourite state, and fetches one video by id. one sends a
 * GET on videos/{id} and passes the parsed Video, or an error, to a LoaderOne.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.property.Favorite;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * An old-style video item (deep link "video", favourites).
 */
public class Video extends DataObject {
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

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Video video);
    }

    /** GET videos/{id}. */
    public static void one(long id, LoaderOne loader) {
        DataSource.call(new String[]{"videos", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // An empty body parses to null, which reaches onLoad as a null video rather
                    // than as an error.
                    Video video = new Gson().fromJson(data, Video.class);
                    if (loader != null) loader.onLoad(video);
                } catch (JsonSyntaxException e) {
                    // Malformed JSON is reported as code -1 with the parser's message. A null
                    // loader drops both outcomes.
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
