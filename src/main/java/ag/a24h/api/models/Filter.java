/*
 * Maps a filter's JSON id and name, and fetches one filter by id. load sends a GET on
 * filters/{id}, parses the reply into a Filter and passes it, or a transport or parse failure, to
 * the same LoaderOn callback.
 */
package ag.a24h.api.models;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * An old-style catalogue filter (deep link "filter").
 */
public class Filter extends DataObject {
    @SerializedName("id")
    public long id;
    @SerializedName("name")
    public String name;

    @Override
    public long getId() {
        return id;
    }

    public interface LoaderOn extends ResponseObject.LoaderResult {
        void onLoad(Filter filter);
    }

    /** GET filters/{id}. */
    public static void load(long id, LoaderOn loader) {
        DataSource.call(new String[]{"filters", String.valueOf(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Filter filter = new Gson().fromJson(data, Filter.class);
                    if (loader != null) loader.onLoad(filter);
                } catch (JsonSyntaxException e) {
                    // Malformed JSON is reported with code -1, which is not an HTTP status, and
                    // the parser's message. A null loader drops both outcomes.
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
