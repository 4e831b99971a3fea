package ag.a24h.deeplink;

import static org.junit.Assert.assertEquals;

import ag.a24h.api.Profiles;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import org.junit.Test;

/** Channel links start the named channel's playback: by display number or name, by id, next to the profile's channel. */
public class ChannelLinkTest extends DeepLinkBase {

    private long playing() throws InterruptedException {
        for (int i = 0; i < 20 && ChannelList.getCurrent() == null; i++) app.waitFor(0.25);
        return ChannelList.getCurrent() == null ? 0 : ChannelList.getCurrent().getId();
    }

    @Test
    public void channelLinksPlayTheChannel() throws Exception {
        coldStart("channel?display_number=2");
        assertEquals(2, playing());
        send("channels/1");                  // a channel without ads (5 plays its pre-roll first)
        assertEquals(1, playing());
        send("channel?display_name=cartoon");
        assertEquals(7, playing());
        // "#next" plays the channel after the profile's channel in its list
        ChannelList[] list = CategoryList.getCurrentChannelList(Profiles.getChannel());
        long after = 0;
        for (int i = 0; i < list.length; i++)
            if (list[i].getId() == Profiles.getChannel().getId()) after = list[(i + 1) % list.length].getId();
        send("channel#next");
        assertEquals(after, playing());
    }
}
