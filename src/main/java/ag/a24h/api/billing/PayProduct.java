package ag.a24h.api.billing;

import ag.a24h.api.models.system.Period;
import ag.common.data.DataObject;
import ag.common.data.ResponseObject;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of everything that can be bought: packets, purchases and quick-sale bundles.
 */
public class PayProduct extends DataObject {

    @SerializedName("id")
    public long id;

    @SerializedName("name")
    public String name;

    @SerializedName("price")
    public float price;

    @SerializedName("period")
    public String period;

    @SerializedName("period_human")
    public Period periodHuman;

    @SerializedName("is_base")
    public boolean base;

    // Agreement page the user accepts before paying; empty for none.
    @SerializedName("agreement")
    public String agreement;

    // Set from the short id list (IdsShort), not sent with the product itself.
    public transient boolean notAllEpisodesAvailable;

    // Whether the settings packet list is shown opened.
    public static boolean isOpen = false;

    /** The server's human period, else the raw period parsed. */
    public Period getPeriod() {
        if (periodHuman != null) return periodHuman;
        return new Period(period);
    }

    @Override
    public long getId() {
        return id;
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(PayProduct[] products);
    }
}
