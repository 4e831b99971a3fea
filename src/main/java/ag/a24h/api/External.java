/*
 * Turns an old programme, video or filter id into its place in the new catalogue by asking the
 * server at external/{type}/{id} and passing the parsed mapping to a Load callback. The three
 * public entry points differ only in the type segment they hand to load. A malformed reply becomes
 * an error with code -1 that carries the parser's message.
 */
package ag.a24h.api;

import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * Maps an old id (programme, video, filter) to the new catalogue: a content, a row or a row set.
 */
public class External extends DataObject {
    @SerializedName("content_id")
    public String content_id;
    @SerializedName("row_id")
    public String row_id;
    @SerializedName("rowset_id")
    public String rowset_id;

    public interface Load extends ResponseObject.LoaderResult {
        void onLoad(External external);
    }

    public static void fromProgram(String id, Load loader) {
        load("program", id, loader);
    }

    public static void fromVideo(String id, Load loader) {
        load("video", id, loader);
    }

    public static void fromFilter(String id, Load loader) {
        load("filter", id, loader);
    }

    /** GET external/{type}/{id}. */
    protected static void load(String type, String id, Load loader) {
        DataSource.call(new String[]{"external", type, id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    External external = new Gson().fromJson(data, External.class);
                    // Gson returns null for an empty or "null" body, so the loader then gets an
                    // External whose three ids are all null, never null itself.
                    if (loader != null) loader.onLoad(external == null ? new External() : external);
                } catch (JsonSyntaxException e) {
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
