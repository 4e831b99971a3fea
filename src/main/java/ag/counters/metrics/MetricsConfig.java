/*
 * Holds the metrics server's config as parsed by Gson, telling whether events are sent; events
 * count as enabled unless the server says otherwise.
 */
package ag.counters.metrics;

import ag.common.data.ResponseObject;
import ag.common.models.JObject;

import com.google.gson.annotations.SerializedName;

/**
 * The metrics server's config (GET <metrics_url>config): whether events are sent.
 */
public class MetricsConfig extends JObject {
    @SerializedName("show_events")
    public Boolean showEvents;

    public boolean showEvents() {
        // A missing field (null) counts as true, so only an explicit false from the server turns
        // events off.
        return showEvents == null || showEvents;
    }

    @Override
    public long getId() {
        return 0;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(MetricsConfig config);
    }
}
