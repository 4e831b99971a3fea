/*
 * Maps one subscription record from JSON: the packet, the pause and renewal flags, the start and
 * end times kept as unparsed strings, and the type. Loader and LoaderOne are callbacks for a list
 * of subscriptions or a single one, and Video adds only a name to its base.
 */
package ag.a24h.api.models;

import ag.a24h.api.billing.Packet;
import ag.common.data.DataLongObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * A subscription of the user to a packet (users/self/subscriptions).
 */
public class Subscription extends DataLongObject {

    @SerializedName("packet")
    public Packet packet;

    @SerializedName("is_paused")
    public boolean isPaused;

    @SerializedName("renew")
    public boolean renew;

    @SerializedName("start_at")
    public String startAt;

    @SerializedName("end_at")
    public String endAt;

    // "trial" for a trial subscription.
    @SerializedName("type")
    public String type;

    /** A video included in a packet. */
    public static class Video extends DataLongObject {
        @SerializedName("name")
        public String name;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Subscription[] subscriptions);
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(Subscription subscription);
    }
}
