package ag.a24h.ads;

import static org.junit.Assert.assertEquals;

import ag.a24h.R;
import ag.a24h._leanback.playback.players.PlayerSelector;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.main.MainScreenBase;
import ag.a24h.tools.AppDriver;
import android.view.View;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Helpers of the ad tests: the seed's channel with a pre-roll, the ad player on screen, the trackers the ad service got. */
public abstract class AdsBase extends MainScreenBase {

    /** Home, "On air now", Classic Films (the seed's free channel with ads), chosen. */
    protected void chooseAdChannel() throws Exception {
        home();
        press("DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT", "DPAD_RIGHT");
        assertEquals("Classic Films", focusedCard());
        press("DPAD_CENTER");
    }

    /** The ad player's timer (AdVideoFragment in the ad dialog), or null when no ad shows. */
    protected static TextView adTimer() {
        for (View w : AppDriver.windows()) {
            View t = w.findViewById(R.id.time_view);
            if (t != null && t.isShown()) return (TextView) t;
        }
        return null;
    }

    protected static boolean playing(long channelId) {
        return ChannelList.getCurrent() != null && ChannelList.getCurrent().getId() == channelId
                && PlayerSelector.getPlayerSelector().getVideoHolder() != null && PlayerSelector.getPlayerSelector().getVideoHolder().isPlaying();
    }

    /** How many times the ad service's tracker of this event was called. */
    protected int hits(String event) throws Exception {
        int n = 0;
        for (JsonElement e : backend("GET", "/debug/state", null).getAsJsonArray("ad_trackers"))
            if (event.equals(e.getAsJsonObject().get("event").getAsString())) n++;
        return n;
    }

    /** As {@link #hits}, 0 while the stand-in does not answer: for waitFor. */
    protected int hitsOr0(String event) {
        try {
            return hits(event);
        } catch (Exception x) {
            return 0;
        }
    }

    /** The impression metrics (ad events) the stand-in got, as "event" values; each must carry a valid signature. */
    protected java.util.List<String> impressions() throws Exception {
        java.util.List<String> r = new java.util.ArrayList<>();
        for (JsonObject p : calls("impression")) r.add(p.get("e").getAsString());
        return r;
    }
}
