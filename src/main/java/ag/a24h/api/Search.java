/*
 * Wraps the search endpoints: each public method builds a path array and optional text parameters,
 * hands them to DataSource with an anonymous LoaderAll, and turns the raw JSON reply into typed
 * arrays with Gson before calling the caller's Loader. Suggestion and found-result lookups go
 * through DataSource.call and return its dataClient handle. The object-bound found calls go
 * through DataSource.post and return nothing. Every path turns a Gson parse failure into onError
 * with code -1, so callers see decoding faults and server faults through the same callback.
 */
package ag.a24h.api;

import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Search {

    /**
     * Requests suggestions with a null params map, so the request is fixed by the path alone.
     */
    public static DataSource.dataClient searchTop(SearchTopTitle.Loader loader) {
        String[] serverAPI = {"search","suggest"};
        return DataSource.call(serverAPI, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String resultRaw) {
                try {
                    // A non-array or malformed body makes Gson throw one of the two caught
                    // exceptions. Either one is reported below as error -1 carrying the exception
                    // text.
                    SearchTopTitle[] titles = new Gson().fromJson(resultRaw, SearchTopTitle[].class);
                    if( loader!= null ) loader.onLoad( titles );
                } catch (IllegalStateException | JsonSyntaxException e  ) {
                    if( loader!= null ) loader.onError( -1, new Message(new Message.Error( e.getMessage() )) );
                }

            }

            @Override
            public void onError( int errorCode, Message message) {
                if( loader!= null ) loader.onError(errorCode,message);
            }
        }, null);
    }

    /**
     * Unlike the other lookups, this one parses the reply as a bare JSON array of strings and
     * delivers it through SearchFoundTitle.Loader.
     */
    public static DataSource.dataClient searchFound(SearchFoundTitle.Loader loader) {
        String[] serverAPI = {"search","found","text"};
        return DataSource.call(serverAPI, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String resultRaw) {
                try {
                    String[] titles = new Gson().fromJson(resultRaw, String[].class);
                    if( loader!= null ) loader.onLoad( titles );
                } catch (IllegalStateException | JsonSyntaxException e  ) {
                    if( loader!= null ) loader.onError( -1, new Message(new Message.Error( e.getMessage() )) );
                }

            }

            @Override
            public void onError( int errorCode, Message message) {
                loader.onError(errorCode,message);
            }
        }, null);
    }

    /**
     * Uses the same search/found path as the object-bound found call but sends only the text
     * parameter, through DataSource.call, and returns the handle.
     */
    public static DataSource.dataClient searchFound(String text, SearchTopTitle.Loader loader) {
        Map<String,String> params=new HashMap<>();
        params.put("text", text );
        String[] serverAPI = {"search","found"};

        return DataSource.call(serverAPI, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String resultRaw) {
                try {
                    SearchTopTitle[] titles = new Gson().fromJson(resultRaw, SearchTopTitle[].class);
                    if (loader != null) loader.onLoad(titles);
                } catch (IllegalStateException | JsonSyntaxException e) {
                      if( loader!= null ) loader.onError( -1, new Message(new Message.Error( e.getMessage() )) );
                }

            }

            @Override
            public void onError( int errorCode, Message message) {
                loader.onError(errorCode,message);
            }
        }, params);
    }

    /**
     * Text-bound variant of searchTop that adds the query as the text parameter on the same
     * suggest path.
     */
    public static DataSource.dataClient searchTop(String text, SearchTopTitle.Loader loader) {
        Map<String,String> params=new HashMap<>();
        params.put("text", text );
        String[] serverAPI = {"search","suggest"};

        return DataSource.call(serverAPI, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String resultRaw) {
                try {
                    SearchTopTitle[] titles = new Gson().fromJson(resultRaw, SearchTopTitle[].class);
                    if (loader != null) loader.onLoad(titles);
                } catch (IllegalStateException | JsonSyntaxException e) {
                    if (loader != null)
                        loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError( int errorCode, Message message) {
                loader.onError(errorCode,message);
            }
        }, params);
    }

    /**
     * Maps a data object to the content_type and object_id pair the request carries. A ChannelList
     * sends type channel with its numeric id turned into a string, and a Content sends type
     * content with its string id. The Content check runs second, so it wins when an object passes
     * both tests.
     */
    static public void found(String text, DataObject data, SearchTopTitle.Loader loader) {
        String obj = null;
        String type = "content";

        if( data instanceof ChannelList ) {
            type = "channel";
            obj = String.valueOf( data.getId() );
        }
        if( data instanceof Content ) {
            type = "content";
            obj = ((Content) data).getStringId();
        }

        // Any other object leaves obj null, so no request is made and the loader is never called
        // back.
        if( obj!=null )
            found(text, type, obj, loader );
    }

    /**
     * Sends text, content_type and object_id together through DataSource.post rather than call, so
     * no handle is returned.
     */
    static public void found(String text, String content_type, String object_id, SearchTopTitle.Loader loader) {

        Map<String, String> params = new HashMap<>();
        params.put("text", text);
        params.put("content_type", content_type);
        params.put("object_id", object_id);

        String[] serverAPI = {"search","found"};

        DataSource.post( serverAPI, new ResponseObject.LoaderAll() {

            @Override
            public void onLoad(String resultRaw) {
                try {
                    SearchTopTitle[] titles = new Gson().fromJson(resultRaw, SearchTopTitle[].class);
                    if( loader!= null ) loader.onLoad( titles );
                } catch (IllegalStateException | JsonSyntaxException e  ) {
                    if( loader!= null ) loader.onError( -1, new Message(new Message.Error( e.getMessage() )) );
                }

            }

            @Override
            public void onError( int errorCode, Message message) {
                if( loader!= null )
                    loader.onError(errorCode,message);
            }
        }, params);
    }


    /**
     * One suggestion or found entry; Gson fills text and title from the JSON keys of the same
     * names.
     */
    static public class SearchTopTitle extends DataLongObject {

        static public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(SearchTopTitle[] titles);
        }

        @SerializedName("text")
        public String text;

        @SerializedName("title")
        public String title;
    }

    /**
     * Holds only the Loader for the string-array reply of searchFound(Loader) and declares no
     * fields of its own.
     */
    static public class SearchFoundTitle extends DataLongObject {

        static public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(String[] titles);
        }
    }

}
