/*
 * Keeps one process-wide Configuration instance. It starts as a default object, with both switches
 * false and the URL null, and load replaces it only when the server's JSON parses to a non-null
 * object. The static getters read whatever instance is current, so callers before load, or after a
 * failed parse, see the defaults. On a transport error the kept instance is left unchanged, and
 * the error is passed on to the loader.
 */
package ag.a24h.api.platform;

import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/** Remote switches of the app (GET platform/configuration); defaults apply until loaded or when absent. */
public class Configuration extends DataObject {
    private static final String TAG = Configuration.class.getSimpleName();
    /**
     * Never null: it is set here and replaced only by a non-null parse result, so the static
     * getters need no null check.
     */
    private static Configuration configuration = new Configuration();

    @SerializedName("stop_hls_migration")
    public boolean stopHLSMigration;
    @SerializedName("catchup_blackout_mattress_url")
    public String catchupBlackoutMattressUrl;
    @SerializedName("show_clock_in_player")
    public boolean showClockInPlayer;

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Configuration configuration);
    }

    public static void load(Loader loader) {
        DataSource.call(new String[]{"platform", "configuration"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    // Gson returns null for an empty body, which keeps the earlier instance. A
                    // body that fails to parse is only logged, and in both cases the loader still
                    // gets the kept instance.
                    Configuration c = new Gson().fromJson(data, Configuration.class);
                    if (c != null) configuration = c;
                } catch (JsonSyntaxException | IllegalStateException e) {
                    Log.i(TAG, "JsonSyntaxException", e);
                }
                if (loader != null) loader.onLoad(configuration);
            }

            @Override
            public void onError(int code, Message message) {
                Log.i(TAG, "configuration: " + code);
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static boolean getStopHLSMigration() {
        return configuration.stopHLSMigration;
    }

    public static String getCatchupBlackoutMattressUrl() {
        String url = configuration.catchupBlackoutMattressUrl;
        // An empty string from the server counts as no URL, so callers get null both for "" and
        // for an absent field.
        return url == null || url.isEmpty() ? null : url;
    }

    public static boolean getShowClockInPlayer() {
        return configuration.showClockInPlayer;
    }
}
