/*
 * Maps one purchasable product of the v3 billing API onto PayProduct, with nested types for its
 * design, its sale periods and the user's paid result. setId turns the string id into the
 * inherited id through DataLongObject.getLong. getStringId turns it back with toUnsignedString,
 * and that form is used in request paths such as periods. periods fetches the sale periods
 * asynchronously and on success hands them to the loader as an array that is never null. Parse
 * failures are reported as code -1. The nested Loader interfaces carry these results back to
 * callers.
 */
package ag.a24h.api.v3;

import ag.a24h.api.Message;
import ag.a24h.api.billing.PayProduct;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

/**
 * A purchase (v3 billing): a product the user can buy through an offer.
 */
public class Purchase extends PayProduct {

    @SerializedName("description")
    public String description;

    // Play store product id, when the purchase is sold in the store.
    @SerializedName("store_id")
    public String storeId;

    @SerializedName("design")
    public Design design;

    // Actions the server allows on it, e.g. "can_subscribe".
    @SerializedName("actions")
    public String[] actions;

    // True while the user owns it (the server decides).
    @SerializedName("is_payed")
    public boolean payed;

    public void setId(String id) {
        // Pairs with getStringId, which gives the string form used in request paths.
        this.id = DataLongObject.getLong(id);
    }

    public String getStringId() {
        return DataLongObject.toUnsignedString(id);
    }

    public boolean isPayed() {
        return payed;
    }

    public boolean existAction(String action) {
        // Exact, case-sensitive match; null entries are skipped, and a null actions array means no
        // action is allowed.
        if (actions != null)
            for (String one : actions)
                if (one != null && one.equals(action)) return true;
        return false;
    }

    /**
     * GET purchases/{id}/periods: the purchase periods the offer can be made for.
     */
    public void periods(PurchasePeriod.Loader loader) {
        DataSource.call(new String[]{"purchases", getStringId(), "periods"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                try {
                    PurchasePeriod[] result = new Gson().fromJson(data, PurchasePeriod[].class);
                    // An empty body parses to null and is reported as an empty array, so callers
                    // need no null check.
                    if (loader != null) loader.onLoad(result == null ? new PurchasePeriod[0] : result);
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // Both kinds of parse failure are reported as code -1, which no HTTP status
                    // uses.
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                }
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, null);
    }

    public interface Loader extends ResponseObject.LoaderResult {
        void onLoad(Purchase[] purchases);
    }

    public static class Design extends JObject {
        @SerializedName("mini_logo")
        public Logo miniLogo;

        @Override
        public long getId() {
            // Design, Logo and the store helpers have no id of their own and always return 0.
            return 0;
        }
    }

    public static class Logo extends JObject {
        @SerializedName("src")
        public String url;

        public String getUrl(int width, int height) {
            if (url == null || url.isEmpty()) return "";
            // Appends the size with "&" when the URL already has a query, otherwise starts one.
            // Example: "a.png?v=2" with 120 by 60 gives "a.png?v=2&w=120&h=60"; a null or empty
            // src gives "".
            return url + (url.contains("?") ? "&" : "?") + "w=" + width + "&h=" + height;
        }

        @Override
        public long getId() {
            return 0;
        }
    }

    /**
     * One period a purchase is sold for (its id is what an offer is asked for), with its purchase
     * types and their store sources.
     */
    public static class PurchasePeriod extends DataLongObject {
        @SerializedName("name")
        public String name;

        @SerializedName("price")
        public float price;

        @SerializedName("period")
        public String period;

        @SerializedName("purchases_type")
        public PurchasesType[] purchasesType;

        public PurchasePeriod get() {
            return this;
        }

        public String getTitle() {
            // A null name is shown as an empty title.
            return name == null ? "" : name;
        }

        public static class PurchasesType extends DataLongObject {
            /**
             * Each purchase type lists its store sources, and each source pairs an external_id
             * with the name of its store.
             */
            @SerializedName("store_sources")
            public StoreSource[] storeSources;
        }

        public static class StoreSource extends JObject {
            @SerializedName("external_id")
            public String externalId;

            @SerializedName("store_source")
            public StoreSourceName store_source;

            @Override
            public long getId() {
                return 0;
            }
        }

        public static class StoreSourceName extends JObject {
            @SerializedName("name")
            public String name;

            @Override
            public long getId() {
                return 0;
            }
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(PurchasePeriod[] periods);
        }
    }

    /**
     * The user's paid purchase, as returned after paying an offer.
     */
    public static class UserPurchase extends DataLongObject {
        @SerializedName("must_show_success_text")
        public boolean mustShowSuccessText;

        @SerializedName("message")
        public String message;

        public interface LoaderOne extends ResponseObject.LoaderResult {
            void onLoad(UserPurchase userPurchase);
        }
    }
}
