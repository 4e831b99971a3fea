package ag.counters;

import ag.a24h.api.v3.ChannelList;

import android.util.Log;

/**
 * Stand-in for the crash-reporting SDK's channel counters, which is not served: it only logs.
 */
public class FabricWrapper {
    private static final String TAG = FabricWrapper.class.getSimpleName();

    public static void ratingChannel(ChannelList channel) {
        if (channel != null) Log.i(TAG, "ratingChannel: " + channel.getId());
    }
}
