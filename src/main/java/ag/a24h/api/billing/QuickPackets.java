package ag.a24h.api.billing;

import com.google.gson.annotations.SerializedName;

/**
 * A quick-sale bundle of packets offered for a channel or content.
 */
public class QuickPackets extends PayProduct {

    @SerializedName("packets")
    public Packet[] packets;

    @SerializedName("total_price")
    public float totalPrice;

    /**
     * The bundle name when the server sends one, else the packet names joined with " • ".
     */
    public String getTitle() {
        if (name != null && !name.isEmpty()) return name;
        StringBuilder result = new StringBuilder();
        String sep = "";
        if (packets != null)
            for (Packet packet : packets) {
                if (packet != null && packet.name != null && !packet.name.isEmpty()) {
                    result.append(sep).append(packet.name);
                    sep = " • ";
                }
            }
        return result.toString();
    }
}
