package ag.a24h.api.models;

import ag.common.data.DataObject;

import com.google.gson.annotations.SerializedName;

import java.util.Random;

/**
 * The ad servers of a stream, by place: VAST banner URLs for pre-, mid-, post- and pause-rolls.
 */
public class AdLinks extends DataObject {

    @SerializedName("allow_disable")
    public boolean allow_disable;

    @SerializedName("pre_roll")
    public Banner[] pre_roll;

    @SerializedName("middle_roll")
    public Banner[] middle_roll;

    @SerializedName("post_roll")
    public Banner[] post_roll;

    @SerializedName("post_pause_roll")
    public Banner[] post_pause_roll;

    // How many ads one session may show.
    @SerializedName("max_advertising")
    public int maxAdvertising;

    // Seconds of content between mid-rolls; 0 means no mid-rolls.
    @SerializedName("middle_roll_period")
    public long middleRollPeriod;

    // Least seconds between two pre-rolls.
    @SerializedName("pre_roll_period")
    public long preRollPeriod;

    // Send unparsable VAST answers to the crash log.
    @SerializedName("log_vast")
    public boolean logVast;

    private static AdLinks current;

    public static void setCurrent(AdLinks adLinks) {
        current = adLinks;
    }

    public static AdLinks getCurrent() {
        return current;
    }

    public static boolean logVast() {
        return current != null && current.logVast;
    }

    public static class Banner extends DataObject {
        @SerializedName("url")
        public String url;

        /** The URL of a wrapped VAST, with a scheme and the cache buster filled in. */
        public String getUrl(String vastTagUri) {
            String result = vastTagUri == null ? "" : vastTagUri;
            if (result.startsWith("//")) result = "http:" + result;
            return result.replace("[CACHEBUSTING]", String.valueOf(new Random().nextInt(100000000)));
        }
    }
}
