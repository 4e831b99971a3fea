/*
 * Keeps the partner the app runs for in one static slot. setActivePartner writes it and
 * getActivePartner reads it back, and it stays null until set.
 */
package ag.a24h.api;

import ag.a24h.api.models.system.Period;
import ag.common.models.JObject;

/** The partner (sales channel) the app runs for, with its promo period. */
public class Partner extends JObject {
    public enum PartnersType {
        unknown;

        public int index() {
            return ordinal();
        }
    }

    private static Partner activePartner;

    public final int type;
    public final String name;
    public final Period period;

    public Partner(int type, String name, Period period) {
        this.type = type;
        this.name = name;
        this.period = period;
    }

    @Override
    public long getId() {
        // The numeric type doubles as the id, so partners of one type share an id.
        return type;
    }

    public static void setActivePartner(Partner partner) {
        activePartner = partner;
    }

    public static Partner getActivePartner() {
        return activePartner;
    }
}
