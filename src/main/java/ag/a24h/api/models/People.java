/*
 * Maps a person's JSON, including id, name, role, photo, favourite state and the contents they
 * appear in, and fetches one person by id. load sends a GET on persons/{id} and passes the parsed
 * People, or an error, to a Loader.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.system.property.Favorite;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A person (actor, director...) with a photo and, from GET persons/{id}, the contents they are in.
 */
public class People extends DataObject {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("role")
    public String role;
    @SerializedName("cover")
    public Photo cover;
    @SerializedName("favorite")
    public Favorite favorite;
    @SerializedName("contents")
    public Content[] contents;

    public static class Photo extends DataObject {
        @SerializedName("src")
        public String src;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getImage() {
        // Returns an empty string when either the photo object or its src is missing, so image
        // code always gets a non-null value.
        return cover == null || cover.src == null ? "" : cover.src;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(People people);
    }

    /** GET persons/{id}. */
    public static void load(long id, Loader loader) {
        DataSource.call(new String[]{"persons", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // An empty body parses to null, which reaches onLoad as a null person rather
                    // than as an error.
                    People people = new Gson().fromJson(data, People.class);
                    if (loader != null) loader.onLoad(people);
                } catch (JsonSyntaxException e) {
                    // A parse failure is reported with code -1 and the parser's message. With a
                    // null loader both outcomes are ignored.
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
