package ag.a24h.tools;

import ag.a24h.api.Message;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.DataObject;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The main data of a profile (channels, categories, row sets, user, subscriptions): reload and the lookups
 * over what is loaded.
 */
public class DataMain {
    private static DataMain instance;
    private static boolean loading;

    public interface Loader extends DataLoader.Loader {
    }

    public static synchronized DataMain instance() {
        if (instance == null) instance = new DataMain();
        return instance;
    }

    /** No channel list is loaded (the app must load again before it can play). */
    public static boolean isNullChannel() {
        ChannelList[] list = ChannelList.getAllChannelList();
        return list == null || list.length == 0;
    }

    public static boolean isLoading() {
        return loading;
    }

    /** Reloads everything that depends on the profile. */
    public void load(Loader loader) {
        loading = true;
        GlobalDataLoader.getInstance().start(DataLoader.TaskType.profile, new DataLoader.Loader() {
            @Override
            public void onLoad() {
                loading = false;
                if (loader != null) loader.onLoad();
            }

            @Override
            public void onInfo(String msg) {
                if (loader != null) loader.onInfo(msg);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        });
    }

    /** The subscription of the base packet, or null. */
    public Subscription getBase() {
        Subscription[] list = Billing.getInstance().getSubscriptions();
        if (list != null)
            for (Subscription s : list)
                if (s != null && s.packet != null && s.packet.base) return s;
        return null;
    }

    /** The subscription with this id, else the one to the packet with this id. */
    public Subscription getSubscription(long id) {
        Subscription[] list = Billing.getInstance().getSubscriptions();
        if (list == null) return null;
        for (Subscription s : list)
            if (s != null && s.getId() == id) return s;
        for (Subscription s : list)
            if (s != null && s.packet != null && s.packet.getId() == id) return s;
        return null;
    }

    /** Packets the user can still buy: the packet list (or the packets the subscriptions offer) minus the subscribed. */
    public DataObject[] getAvailablePackets() {
        Map<Long, Packet> out = new LinkedHashMap<>();
        Subscription[] subs = Billing.getInstance().getSubscriptions();
        if (Packet.packets != null) {
            for (Packet p : Packet.packets) if (p != null) out.put(p.getId(), p);
        } else if (subs != null) {
            for (Subscription s : subs)
                if (s != null && s.packet != null && s.packet.available != null)
                    for (Packet p : s.packet.available) if (p != null) out.put(p.getId(), p);
        }
        if (subs != null)
            for (Subscription s : subs)
                if (s != null && s.packet != null) out.remove(s.packet.getId());
        return new ArrayList<>(out.values()).toArray(new Packet[0]);
    }
}
