/*
 * Loads platform/resources and keeps the result in a static field that stays null until the first
 * answer arrives. A body that fails to parse, a null parse and a 404 each yield an empty
 * Resources. After any of those, getResources returns an object whose maps are null, and
 * getHotfixFTE and getContentName turn them into an empty map or "". Other error codes reach the
 * loader without changing the field. Unlike Configuration.load, the loader here is called without
 * a null check.
 */
package ag.a24h.api.platform;

import ag.a24h.api.Message;
import ag.a24h.api.models.system.FullScaleImage;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.TreeMap;

/**
 * Server-side texts and images of the app (GET platform/resources): the first-time slides
 * (hotfix_fte, ordered by key) and content type names. A server without them (404) gives empty ones.
 */
public class Resources extends DataObject {
    private static final String TAG = Resources.class.getSimpleName();
    /**
     * Null before the first answer; getContentName checks for that, but callers of getResources
     * must check it themselves.
     */
    private static Resources resources;

    @SerializedName("hotfix_fte")
    public TreeMap<String, FullScaleImage> hotfixFTE;
    @SerializedName("content_names")
    public HashMap<String, String> contentNames;

    public interface load extends ResponseObject.LoaderResult {
        void onLoad(Resources resources);
    }

    public static Resources getResources() {
        return resources;
    }

    public TreeMap<String, FullScaleImage> getHotfixFTE() {
        // Returns a fresh empty map instead of storing one, so anything put into that map is not
        // kept.
        return hotfixFTE == null ? new TreeMap<>() : hotfixFTE;
    }

    /** Localised name of a content type, "" when unknown. */
    public static String getContentName(String type) {
        if (resources == null || resources.contentNames == null || type == null) return "";
        String name = resources.contentNames.get(type);
        return name == null ? "" : name;
    }

    public static void load(load loader) {
        DataSource.call(new String[]{"platform", "resources"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Resources r = null;
                try {
                    r = new Gson().fromJson(data, Resources.class);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    Log.i(TAG, "JsonSyntaxException", e);
                }
                // Assigned before the callback so that the loader can also reach it through
                // getResources.
                resources = r == null ? new Resources() : r;
                loader.onLoad(resources);
            }

            @Override
            public void onError(int code, Message message) {
                // A server without the resource gives an empty object, so first-time slides and
                // names simply come out empty instead of as an error.
                if (code == 404) {
                    resources = new Resources();
                    loader.onLoad(resources);
                } else
                    loader.onError(code, message);
            }
        }, null);
    }
}
