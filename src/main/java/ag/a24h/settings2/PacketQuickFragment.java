package ag.a24h.settings2;

/**
 * Page 210: buying a quick-sale bundle of packets, like a single packet.
 */
public class PacketQuickFragment extends PacketFragment {
}
