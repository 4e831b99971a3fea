/*
 * Wraps two backend calls: reading the ad sync instructions, which Gson parses into
 * AdInstructions, and reporting a device advertising id. Both go through DataSource with LoaderAll
 * callbacks. saveId keeps the last successfully reported id for each type in a preference named
 * advertisement_id_ plus the type. It skips the request when the id has not changed.
 */
package ag.a24h.api;

import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Advertising ids of the device and the ad sync instructions of the backend.
 * Server: GET advertisement/instructions, POST users/self/advertisement_ids.
 */
public class Advertisement {

    public static class AdInstruction {
        // Scheme-less URL ("//host/path").
        @SerializedName("url")
        public String url;
    }

    public static class AdInstructions {
        @SerializedName("instructions")
        public AdInstruction[] instructions;

        public interface Load extends ResponseObject.LoaderResult {
            void onLoad(AdInstructions data);
        }
    }

    /** The backend address where ad ids are reported (given to the vendor service). */
    public static String url() {
        // Built from the transport's API base on each call, so it follows a change of API address;
        // the path matches the one saveId posts to.
        return DataSource.getTransport().getApi() + "users/self/advertisement_ids";
    }

    public static void init(AdInstructions.Load loader) {
        DataSource.call(new String[]{"advertisement", "instructions"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                AdInstructions result;
                try {
                    // A body that Gson cannot parse becomes onError with code -1 and the
                    // exception's message. An empty body parses to null, which is passed to
                    // onLoad.
                    result = new Gson().fromJson(data, AdInstructions.class);
                } catch (RuntimeException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                if (loader != null) loader.onLoad(result);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    public static void saveId(String id) {
        saveId(id, "gaid");
    }

    /** Reports an advertising id once per value; may be called off the main thread. */
    public static void saveId(String id, String type) {
        if (id == null || id.isEmpty()) return;
        String pref = "advertisement_id_" + type;
        // For id "abc" and type "gaid" the preference advertisement_id_gaid is compared, and an
        // equal value skips the request.
        if (id.equals(GlobalVar.GlobalVars().getPrefStr(pref))) return;
        HashMap<String, String> body = new HashMap<>();
        body.put("id", id);
        body.put("type", type);
        // Posting to the main looper means DataSource is always called from the main thread,
        // whatever thread called saveId.
        new Handler(Looper.getMainLooper()).post(() ->
                DataSource.post(new String[]{"users", "self", "advertisement_ids"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        // The preference is written only on success, so a failed report is sent
                        // again on the next saveId with the same id.
                        GlobalVar.GlobalVars().setPrefStr(pref, id);
                    }

                    @Override
                    public void onError(int code, Message message) {
                    }
                }, body));
    }
}
