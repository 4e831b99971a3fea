/*
 * Models an offer the server makes for a purchase period or for a content button's data, and wraps
 * the calls made against it. call() posts to billing/offers and hands the parsed offer to a
 * LoaderOne. On that offer, transaction() creates a payment through one pay system and pay() pays
 * a purchase from the balance, both addressed by the offer's id. Every answer passes through
 * loaderAll, which parses it with Gson and reports parse failures or empty results as onError(-1,
 * ...). The static lastOfferStatus is filled by the offer polling in this package and read through
 * getLastOfferStatus and getMustShowSuccessText.
 */
package ag.a24h.api.billing;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.a24h.api.models.system.Period;
import ag.a24h.api.v3.Purchase.UserPurchase;
import ag.common.data.DataLongObject;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.WinTools;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * An offer made by the server for one purchase period (or for the data of a content button):
 * what can be bought, for how much, and through which pay systems.
 * Server: POST billing/offers, POST billing/offers/{id}/transactions, POST billing/offers/{id}/pay,
 * GET billing/offers/{id}/status (see TransactionManager).
 */
public class PurchaseOffer extends DataObject {

    /**
     * Server id of the offer; it goes into the path of the pay and transactions requests.
     */
    @SerializedName("id")
    public long id;

    /**
     * May be null when the server omits it; getPurchases and purchaseMoneyOnBalance both check for
     * that.
     */
    @SerializedName("purchases")
    public Purchase[] purchases;

    /**
     * May be null; every reader here checks for that and skips null entries.
     */
    @SerializedName("pay_systems")
    public PaySystems[] paySystems;

    @SerializedName("info")
    public Info info;

    /**
     * Returned as-is by paymentFromBalanceMessage() when non-empty; otherwise that method builds a
     * text from the purchases.
     */
    @SerializedName("payment_from_balance_message")
    public String paymentFromBalanceMessage;

    /**
     * Latest offer status accepted by polling, shared by all offers; null until the first status
     * arrives.
     */
    private static OfferStatus lastOfferStatus;

    @Override
    public long getId() {
        return id;
    }

    public static OfferStatus getLastOfferStatus() {
        return lastOfferStatus;
    }

    static void setLastOfferStatus(OfferStatus status) {
        lastOfferStatus = status;
    }

    /**
     * False while no status has arrived. It stays true only until OfferStatus.showSuccess is
     * called on the stored status, because that method clears the flag first.
     */
    public static boolean getMustShowSuccessText() {
        return lastOfferStatus != null && lastOfferStatus.mustShowSuccessText;
    }

    public interface LoaderOne extends ResponseObject.LoaderResult {
        void onLoad(PurchaseOffer offer);
    }

    /** Offer for arbitrary request data, e.g. the button_data of a content button. */
    public static void call(HashMap<String, Object> data, LoaderOne loader) {
        // With a null loader the request is still sent and the answer is parsed, then dropped. A
        // null data map is replaced by an empty body.
        DataSource.post(new String[]{"billing", "offers"}, loaderAll(PurchaseOffer.class, loader == null ? null : new Parsed<PurchaseOffer>() {
            public void onLoad(PurchaseOffer o) { loader.onLoad(o); }
            public void onError(int code, Message message) { loader.onError(code, message); }
        }), data == null ? new HashMap<String, Object>() : data);
    }

    /** Offer for one purchase period. */
    public static void call(String periodId, LoaderOne loader) {
        // Example: call("7", loader) posts {"purchase_period_id": "7"}.
        HashMap<String, Object> data = new HashMap<>();
        data.put("purchase_period_id", periodId);
        call(data, loader);
    }

    /**
     * Compares pay_form_shortname exactly, so shortName must not be null, since equals is called
     * on it. Returns the first match in server order, or null.
     */
    public PaySystems paySystemExist(String shortName) {
        if (paySystems != null)
            for (PaySystems one : paySystems)
                if (one != null && shortName.equals(one.payFormShortName)) return one;
        return null;
    }

    /**
     * Matches purchaseTypeId against each purchase's purchase_type_id or its string id. With no
     * match, or with a null purchaseTypeId, it falls back to the first purchase. Example:
     * purchases with types "a" and "b" queried with "c" give the "a" purchase. The result is null
     * only when purchases is null or empty.
     */
    public Purchase getPurchases(String purchaseTypeId) {
        if (purchases != null) {
            for (Purchase one : purchases)
                if (purchaseTypeId != null && (purchaseTypeId.equals(one.purchaseTypeId) || purchaseTypeId.equals(one.getStringId()))) return one;
            if (purchases.length > 0) return purchases[0];
        }
        return null;
    }

    // Pay systems that are listed to the user ("linkedcard" and "store" never are).
    protected static boolean listed(PaySystems one) {
        return one != null && !"linkedcard".equals(one.payFormShortName) && !"store".equals(one.payFormShortName);
    }

    /**
     * Counts only entries that listed() accepts, so an offer holding just store and linkedcard
     * entries gives 0.
     */
    public int countPaySystemCount() {
        int count = 0;
        if (paySystems != null)
            for (PaySystems one : paySystems)
                if (listed(one)) count++;
        return count;
    }

    /**
     * Returns the first entry that listed() accepts, in server order, or null when there is none.
     */
    public PaySystems firstPaySystemCount() {
        if (paySystems != null)
            for (PaySystems one : paySystems)
                if (listed(one)) return one;
        return null;
    }

    /**
     * True exactly when purchaseMoneyOnBalance finds a purchase flagged is_have_money_on_balance.
     */
    public boolean isHaveMoneyOnBalance() {
        return purchaseMoneyOnBalance() != null;
    }

    /** The first purchase the balance already covers, or null. */
    public Purchase purchaseMoneyOnBalance() {
        if (purchases != null)
            for (Purchase one : purchases)
                if (one != null && one.haveMoneyOnBalance) return one;
        return null;
    }

    /**
     * Prefers the server's payment_from_balance_message. Otherwise it takes the first purchase the
     * balance covers and returns its title, a space and its amount formatted by Constants.amount;
     * with a null title only the amount remains. Returns "" when no purchase is covered.
     */
    public String paymentFromBalanceMessage() {
        if (paymentFromBalanceMessage != null && !paymentFromBalanceMessage.isEmpty())
            return paymentFromBalanceMessage;
        Purchase p = purchaseMoneyOnBalance();
        if (p == null) return "";
        return (p.title == null ? "" : p.title + " ") + ag.a24h.tools.Constants.amount(p.amount);
    }

    /** Pays the purchase from the account balance: POST billing/offers/{id}/pay. */
    public void pay(Purchase purchase, UserPurchase.LoaderOne loader) {
        HashMap<String, Object> data = new HashMap<>();
        // A null purchase sends purchase_type_id as null instead of failing here.
        data.put("purchase_type_id", purchase == null ? null : purchase.getStringId());
        // The answer is parsed as a UserPurchase and passed on through the Parsed adapter.
        DataSource.post(new String[]{"billing", "offers", String.valueOf(id), "pay"}, loaderAll(UserPurchase.class, loader == null ? null : new Parsed<UserPurchase>() {
            public void onLoad(UserPurchase o) { loader.onLoad(o); }
            public void onError(int code, Message message) { loader.onError(code, message); }
        }), data);
    }

    /** Creates a payment through one pay system: POST billing/offers/{id}/transactions. */
    public void transaction(PaySystems paySystem, Transaction.loadOne loader) {
        HashMap<String, Object> data = new HashMap<>();
        // paySystem must not be null. Its id and purchase_type_id choose how and what to pay.
        data.put("pay_system_id", paySystem.getId());
        data.put("purchase_type_id", paySystem.purchaseTypeId);
        // The extra data map, for example a phone number, is added to the body only when present.
        if (paySystem.data != null) data.put("data", paySystem.data);
        DataSource.post(new String[]{"billing", "offers", String.valueOf(id), "transactions"}, loaderAll(Transaction.class, loader == null ? null : new Parsed<Transaction>() {
            public void onLoad(Transaction o) { loader.onLoad(o); }
            public void onError(int code, Message message) { loader.onError(code, message); }
        }), data);
    }

    /**
     * Typed callback used by loaderAll; each public request adapts its own loader type to it.
     */
    interface Parsed<T> extends ResponseObject.LoaderResult {
        void onLoad(T one);
    }

    /**
     * Adapts the raw-string callback of DataSource to a typed one. Both the parse error and the
     * network error paths end in loader.onError, and each is skipped when loader is null.
     */
    static <T> ResponseObject.LoaderAll loaderAll(Class<T> type, Parsed<T> loader) {
        return new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                T one;
                try {
                    // A JSON syntax or type mismatch throws a RuntimeException, which is reported
                    // as code -1 with the exception text.
                    one = new Gson().fromJson(data, type);
                } catch (RuntimeException e) {
                    if (loader != null) loader.onError(-1, new Message(new Message.Error(e.getMessage())));
                    return;
                }
                // When loader is null the parse still runs, but its result is dropped.
                if (loader == null) return;
                // Gson returns null for an empty body; that case is reported as code -1 with
                // "empty" instead of calling onLoad with null.
                if (one == null) loader.onError(-1, new Message(new Message.Error("empty")));
                else loader.onLoad(one);
            }

            @Override
            public void onError(int code, Message message) {
                // Network and server errors keep the code and message from DataSource.
                if (loader != null) loader.onError(code, message);
            }
        };
    }

    /** What is sold, for one purchase type of the offer. */
    public static class Purchase extends DataLongObject {
        @SerializedName("purchase_type_id")
        public String purchaseTypeId;

        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;

        /**
         * Formatted into the balance text by paymentFromBalanceMessage.
         */
        @SerializedName("amount")
        public float amount;

        @SerializedName("is_have_trial")
        public boolean isHaveTrial;

        @SerializedName("trial_period")
        public Period trialPeriod;

        @SerializedName("period")
        public PeriodInfo period;

        @SerializedName("next_payment")
        public NextPayment nextPayment;

        /**
         * Read by purchaseMoneyOnBalance to pick the purchase that can be paid from the balance.
         */
        @SerializedName("is_have_money_on_balance")
        public boolean haveMoneyOnBalance;
    }

    public static class PeriodInfo extends DataLongObject {
        @SerializedName("title")
        public String title;

        /**
         * Returns "" for a missing title, so callers never receive null.
         */
        public String getTitle() {
            return title == null ? "" : title;
        }
    }

    public static class NextPayment extends DataObject {
        // Time of the next payment, ms since the epoch.
        @SerializedName("next_pay_at")
        public long nextPayAt;

        @SerializedName("amount")
        public float amount;
    }

    /** Product texts for an offer made for content (SVOD/VOD). */
    public static class Info extends DataObject {
        @SerializedName("product_title")
        public String productTitle;

        @SerializedName("distribution_type")
        public String distributionType;

        @SerializedName("distribution_info")
        public String distributionInfo;

        /**
         * Builds a new map each call in which all three keys are always present; a null field maps
         * to "".
         */
        public Map<String, String> getMap() {
            HashMap<String, String> map = new HashMap<>();
            map.put("product_title", productTitle == null ? "" : productTitle);
            map.put("distribution_type", distributionType == null ? "" : distributionType);
            map.put("distribution_info", distributionInfo == null ? "" : distributionInfo);
            return map;
        }
    }

    /**
     * Texts for a dialog; the server may attach one both to a pay system and to a created
     * transaction.
     */
    public static class PriceChangeDialog extends DataObject {
        @SerializedName("title")
        public String title;

        @SerializedName("message")
        public String message;

        @SerializedName("button_ok")
        public String buttonOk;

        @SerializedName("button_cancel")
        public String buttonCancel;
    }

    /** One way to pay the offer. */
    public static class PaySystems extends DataObject {
        @SerializedName("id")
        public long id;

        @SerializedName("purchase_type_id")
        public String purchaseTypeId;

        @SerializedName("name")
        public String name;

        @SerializedName("title")
        public String title;

        @SerializedName("description")
        public String description;

        // linkedcard, store, qrcode, info, short_url, phone, provider_account
        @SerializedName("pay_form_shortname")
        public String payFormShortName;

        @SerializedName("how_to_use_packet")
        public String howToUsePacket;

        @SerializedName("skip_parental_control")
        public boolean skipParentalControl;

        // Extra values sent with the transaction, e.g. "phone".
        @SerializedName("data")
        public HashMap<String, Object> data = new HashMap<>();

        @SerializedName("price_change_dialog")
        public PriceChangeDialog priceChangeDialog;

        @Override
        public long getId() {
            return id;
        }

        /**
         * purchase_type_id arrives as a string; this converts it through DataLongObject.getLong.
         */
        public long getPurchaseTypeId() {
            return DataLongObject.getLong(purchaseTypeId);
        }
    }

    /** A payment created for an offer. */
    public static class Transaction extends DataLongObject {
        @SerializedName("status")
        public String status;

        @SerializedName("full_url")
        public String fullUrl;

        @SerializedName("qrcode_url")
        public String qrcodeUrl;

        @SerializedName("invoice_id")
        public String invoice_id;

        @SerializedName("price_change_dialog")
        public PriceChangeDialog priceChangeDialog;

        public interface load extends ResponseObject.LoaderResult {
            void onLoad(Transaction[] list);
        }

        public interface loadOne extends ResponseObject.LoaderResult {
            void onLoad(Transaction one);
        }
    }

    /** Polled state of one transaction (GET billing/transactions/{id}). */
    public static class TransactionInfo extends DataLongObject {
        @SerializedName("status")
        public String status;

        @SerializedName("status_description")
        public String statusDescription;

        @SerializedName("must_show_success_text")
        public boolean mustShowSuccessText;
    }

    /** Polled state of the offer (GET billing/offers/{id}/status). */
    public static class OfferStatus extends DataObject {
        /**
         * Is 0 when the status answer omits it; TransactionManager.pollOffer then fills in the
         * polled offer's id.
         */
        @SerializedName("id")
        public long id;

        // in_progress, pre_complete, complete, error
        @SerializedName("status")
        public String status;

        @SerializedName("status_description")
        public String statusDescription;

        /**
         * Read through PurchaseOffer.getMustShowSuccessText and cleared by showSuccess.
         */
        @SerializedName("must_show_success_text")
        public boolean mustShowSuccessText;

        @Override
        public long getId() {
            return id;
        }

        /** Shows the server's success text once, then runs action. */
        public void showSuccess(String title, Runnable action) {
            // Cleared before anything else, so the text is not requested again even when no dialog
            // ends up shown.
            mustShowSuccessText = false;
            // With no current activity or no text, the action runs at once and no dialog is shown.
            if (WinTools.CurrentActivity() == null || statusDescription == null || statusDescription.isEmpty()) {
                if (action != null) action.run();
                return;
            }
            // Both accept and cancel run the action, so the caller's next step happens however the
            // dialog is closed.
            BaseDialog.alert(title, statusDescription, WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                @Override
                public void onAccept() {
                    if (action != null) action.run();
                }

                @Override
                public void onCancel() {
                    if (action != null) action.run();
                }
            }).show();
        }
    }
}
