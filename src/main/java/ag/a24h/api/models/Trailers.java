/*
 * Maps a trailer's url and duration and produces a playable Stream for it. When the trailer has
 * its own url, stream wraps it without a request. When the url is null or empty, it fetches
 * trailers/{id}/stream instead. Both paths call init, so the stream's origin position equals its
 * start position.
 */
package ag.a24h.api.models;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import ag.a24h.api.Message;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

/**
 * A content's trailer (Content.trailers[]). Its stream is the url it carries, or else GET trailers/{id}/stream.
 */
public class Trailers extends DataLongObject {
    @SerializedName("url")
    public String url;
    @SerializedName("duration")
    public long duration;

    private static Stream currentTrailerStream;

    public static void setCurrentTrailerStream(Stream stream) {
        currentTrailerStream = stream;
    }

    /**
     * The loader must not be null, because unlike the other loaders in these models it is called
     * without a check.
     */
    public void stream(Stream.LoaderOne loader) {
        // This path answers synchronously, before stream returns. The network path answers later,
        // from the callback.
        if (url != null && !url.isEmpty()) {
            Stream stream = new Stream();
            stream.url = url;
            stream.init();
            loader.onLoad(stream);
            return;
        }
        DataSource.call(new String[]{"trailers", getStringId(), "stream"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    Stream stream = new Gson().fromJson(data, Stream.class);
                    // A missing body or url is reported as code -1 with an empty message.
                    if (stream == null || stream.url == null) {
                        loader.onError(-1, new Message(new Message.Error("")));
                        return;
                    }
                    stream.init();
                    loader.onLoad(stream);
                } catch (JsonSyntaxException e) {
                    loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                loader.onError(code, message);
            }
        }, new HashMap<>());
    }
}
