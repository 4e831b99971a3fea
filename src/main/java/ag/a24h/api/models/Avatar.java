/*
 * Describes a profile picture to choose from and loads the list. load sends GET avatars, parses
 * the body with Gson as an Avatar array and hands it to the loader; JSON errors become onError(-1,
 * message), and request errors are passed on with their code.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/** A profile picture to choose from (GET avatars). */
public class Avatar extends DataObject {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;
    @SerializedName("src")
    public String src;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Avatar[] avatars);
    }

    @Override
    public long getId() {
        return id;
    }

    public static void load(Loader loader) {
        DataSource.call(new String[]{"avatars"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // The loader must not be null; an empty body reaches onLoad as a null array.
                    loader.onLoad(new Gson().fromJson(data, Avatar[].class));
                } catch (JsonSyntaxException | IllegalStateException e) {
                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, null);
    }
}
