/*
 * Runs the payment flow and caches the user's purchases and subscriptions, from which an account
 * state string is derived. A request enters through subscribe, offer or offerMap, may fetch store
 * product details through BillingWrapper, and loads a PurchaseOffer. It then branches by what the
 * offer allows: balance, store purchase, provider account, linked card, a SberWrapper message or
 * the full OfferDialog. Results return through OfferResult, Metrics events and GlobalVar actions,
 * and started transactions go to TransactionManager. The static offerDialog keeps a second offer
 * out while one is open, and the setters of cached data clear the cached state.
 */
package ag.a24h.api.billing;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.dialog.ConfirmMoreDialog;
import ag.a24h._leanback.dialog.OfferDialog;
import ag.a24h._leanback.dialog.PeriodDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsHandler;
import ag.a24h.system.BillingWrapper;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.system.DeviceType;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.sberdevices.messaging.MessageName;
import ru.sberdevices.messaging.ServerActionMode;
import ru.sberdevices.messaging.StateLevel;

/**
 * Most flow methods build dialogs and no-argument Handler objects directly, so they need a thread
 * with a Looper, normally the main thread. Callbacks that may arrive elsewhere are moved to the UI
 * thread with runOnUiThread.
 */
public class Billing {
    private static final String TAG = "Billing";

    /**
     * Created on the first getInstance() call and reused afterwards. The public constructor still
     * allows separate instances, and those do not share these cached purchases.
     */
    private static Billing billing;
    /**
     * Non-null only while the OfferDialog opened by offerStarDialog is on screen. While it is set,
     * offer(), offerStarFull and offerStarDialog skip their work. The dialog's dismiss listener
     * sets it back to null.
     */
    public static OfferDialog offerDialog;
    /**
     * Holds the confirm dialog built in sberPayInternal. It is shown with setDialogVisible(false)
     * and then driven by paySbol and startSberPay, which put it into its loading state or dismiss
     * it.
     */
    protected ConfirmDialog baseDialog;

    public static Billing getInstance() {
        if (billing == null) {
            billing = new Billing();
        }
        return billing;
    }


    /**
     * Result callback for one offer flow. onSuccess comes from a completed balance payment, a
     * successful OfferDialog or a linked-card status of "complete". onFail comes from cancels and
     * errors. Some branches call neither method, such as the store purchase in google(PaySystems,
     * ...) and the sberPay path.
     */
    public interface OfferResult {
        void onSuccess();
        void onFail();
    }

    public Billing() {
    }


    /**
     * Captures the page that is current now, so every Metrics.back in the flow returns to the
     * screen the offer was started from.
     */
    public void offer(Purchase purchase, Purchase.PurchasePeriod[] purchasesTypes, ProductDetails skuDetails, OfferResult offerResult) {

        offer(purchase, purchasesTypes, skuDetails, Metrics.getCurrentPage(), offerResult);
    }

    /**
     * Запуск предложения оплаты по произвольным параметрам.
     *
     * @param _data параметры запроса предложения
     */
    public void offerMap(HashMap<String, Object> _data, OfferResult offerResult) {
        // Read before the asynchronous request, because by the time the callbacks run, the
        // Metrics.page calls of the offer's own screens may have changed the current page.
        final String current_page = Metrics.getCurrentPage();
        // The request parameters in _data go to PurchaseOffer.call as they are; only the loaded
        // offer or the error decides what follows.
        PurchaseOffer.call(_data, new PurchaseOffer.LoaderOne() {
            @Override
            public void onLoad(PurchaseOffer offer) {
                // TransactionManager is cleared first and then given the new offer id, so
                // transactions added later in this flow are recorded under this offer.
                TransactionManager.getInstance().reset();
                TransactionManager.getInstance().setOfferId(offer.getId());
                Metrics.eventTarget("offer_start", offer.getId(), "offer");
                // There is no Purchase or product details for an arbitrary request, so both are
                // passed as null. offerStarDialog builds a Purchase from the offer's first
                // purchase when it needs one.
                offerStar(null, offer, null, current_page, offerResult);
            }

            @Override
            public void onError(int code, Message message) {
                // A null message still reaches GlobalVar.error below, but no alert is shown, so
                // offerResult is not called in that case.
                if (message != null)
                    Log.i(TAG, "message: " + message.getMessage());
                Metrics.page("purchase_error", -1L);
                if (message != null){
                    BaseDialog.alertError("", message.getMessage(), WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                        @Override
                        public void onAccept() {
                            Metrics.back(current_page);
                            if (offerResult != null)
                                offerResult.onFail();
                        }

                        @Override
                        public void onCancel() {
                            Metrics.back(current_page);
                            if (offerResult != null)
                                offerResult.onFail();
                        }
                    }).show();
                }
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    /**
     * Entry point for a known purchase; the number of periods picks the path. Zero periods shows a
     * "no tariffs" alert. One period loads its offer and continues in offerStar. More than one
     * opens a PeriodDialog whose choice calls this method again with a one-element array. Example:
     * with three periods, if the user picks the second, the recursive call gets {second} and takes
     * the single-period branch.
     */
    public void offer(Purchase purchase, Purchase.PurchasePeriod[] purchasesTypes, ProductDetails skuDetails, String current_page, OfferResult offerResult) {
        // While an OfferDialog is open, a second offer is dropped without calling offerResult.
        if (offerDialog != null) {
            return;
        }
        Log.i(TAG, "offer purchasesTypes: " +  (purchasesTypes == null ? 0 : purchasesTypes.length));
        // purchase.getId() is used here and in the later branches, so purchase must not be null on
        // this path. Both alert buttons restore the page and report onFail.
        if (purchasesTypes == null || purchasesTypes.length == 0) {
            Metrics.page("offer_empty", purchase.getId());
            final ConfirmDialog dialog = BaseDialog.alertError(WinTools.getString(R.string.pay_title), WinTools.getString(R.string.no_tariffs), WinTools.getString(R.string.OK), new BaseDialog.ConfirmAction() {
                @Override
                public void onCancel() {
                    Metrics.back(current_page);
                    if (offerResult != null)
                        offerResult.onFail();
                }

                @Override
                public void onAccept() {
                    Metrics.back(current_page);
                    if (offerResult != null)
                        offerResult.onFail();
                }
            });
            // About 10 ms after show(), the dialog's inner view is widened to the scaled width.
            // The null check skips the resize when findViewById finds no such view.
            dialog.show();
            final android.os.Handler mHandler = new android.os.Handler();
            mHandler.postDelayed(() -> {
                if (dialog.findViewById(R.id.dialog) != null) {
                    dialog.findViewById(R.id.dialog).getLayoutParams().width = GlobalVar.scaleVal(650);
                }
            }, 10);
            return;
        }
        // The offer is requested by the string id of the object returned by the single period's
        // get().
        if (purchasesTypes.length == 1) {
            PurchaseOffer.call(purchasesTypes[0].get().getStringId(), new PurchaseOffer.LoaderOne() {
                @Override
                public void onLoad(PurchaseOffer offer) {
                    TransactionManager.getInstance().reset();
                    TransactionManager.getInstance().setOfferId(offer.getId());
                    Metrics.eventTarget("offer_start", offer.getId(), "offer");
                    // skuDetails is whatever the caller passed; it is null when no store product
                    // was looked up. It is used only if offerStarLink picks the store purchase.
                    offerStar(purchase, offer, skuDetails, current_page, offerResult);
                }

                @Override
                public void onError(int code, Message message) {
                    if (message != null)
                        Log.i(TAG, "message: " + message.getMessage());
                    Metrics.page("purchase_error", purchase.getId());
                    if (message != null) {
                        // The error alert is titled with the purchase name and shows the server
                        // message.
                        BaseDialog.alertError(purchase.name, message.getMessage(), WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                Metrics.back(current_page);
                                if (offerResult != null)
                                    offerResult.onFail();
                                else
                                    GlobalVar.GlobalVars().action("payment_error", 0);
                            }

                            @Override
                            public void onCancel() {
                                Metrics.back(current_page);
                                if (offerResult != null)
                                    offerResult.onFail();
                                else
                                    GlobalVar.GlobalVars().action("payment_error", 0);
                            }
                        }).show();
                    }
                    GlobalVar.GlobalVars().error(message, 4L);
                }
            });
        } else {
            // With several periods, the page event is recorded and the choice is left to the user
            // in the PeriodDialog.
            Metrics.page("purchase_period", purchase.getId());
            final PeriodDialog dialog = new PeriodDialog(WinTools.getActivity());
            dialog.setPurchasesTypes(purchasesTypes);
            dialog.setOnDismissListener((dialogInterface) -> {
                // A cancelled picker only restores the metrics page; offerResult is not called.
                if (dialog.getCancel()) {
                    Metrics.back(current_page);
                } else {
                    JObject o = dialog.getPurchasePeriod();
                    // Any selection that is not a PurchasePeriod, null included, ends the flow
                    // without a callback.
                    if (o instanceof Purchase.PurchasePeriod) {
                        Purchase.PurchasePeriod purchasesType = (Purchase.PurchasePeriod) o;
                        // Only the first purchase type of the chosen period, and that type's first
                        // store source, are checked. If that source has an external id and the
                        // billing client is connected, the store product details are fetched
                        // before re-entering offer. Otherwise the existing skuDetails are passed
                        // on.
                        if (purchasesType.purchasesType[0].storeSources != null && purchasesType.purchasesType[0].storeSources.length > 0
                                && purchasesType.purchasesType[0].storeSources[0].externalId != null && BillingWrapper.getInstance().isConnected()) {
                            String storeId = purchasesType.purchasesType[0].storeSources[0].externalId;
                            BillingWrapper.getInstance().querySubs(storeId, new BillingWrapper.Query() {
                                @Override
                                public void onResult(List<ProductDetails> list) {
                                    // The first returned product is used. An empty result is
                                    // treated as a missing product: it is reported as
                                    // "payment_error" with "SKU not found" and passed to onFail.
                                    if (!list.isEmpty()) {
                                        ProductDetails skuDetails = list.get(0);
                                        Log.i(TAG, "getSku: " + skuDetails.getProductId());
                                        offer(purchase, new Purchase.PurchasePeriod[]{purchasesType}, skuDetails, current_page, offerResult);
                                    } else {
                                        GlobalVar.GlobalVars().action("payment_error", 0, new Message(new Message.Error("SKU not found")));
                                        if (offerResult != null)
                                            offerResult.onFail();
                                    }
                                }

                                @Override
                                public void onFailed() {
                                    GlobalVar.GlobalVars().action("payment_error", 0, new Message(new Message.Error("SKU not found")));
                                    if (offerResult != null)
                                        offerResult.onFail();
                                }
                            });
                        } else {
                            offer(purchase, new Purchase.PurchasePeriod[]{purchasesType}, skuDetails, current_page, offerResult);
                        }

                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Store purchase path. CheckPurchase is asked about the purchase type. Its purchaseToken, when
     * one is returned, goes to launchPurchaseFlow together with the product details. When the flow
     * reports purchases, the list is sent to the server through notifyPayment, and the returned
     * transaction is handed to TransactionManager. With no current activity or null skuDetails
     * nothing is launched, and offerResult is not used anywhere on this path.
     */
    protected void google(PurchaseOffer.PaySystems paySystem, ProductDetails skuDetails) {
        CheckPurchase.chek(paySystem.purchaseTypeId, new CheckPurchase.Loader() {
            @Override
            public void onLoad(CheckPurchase checkPurchase) {
                Log.i(TAG, "purchaseToken:" + (checkPurchase == null ? "" : checkPurchase.purchaseToken));
                Log.i(TAG, "skuDetails:" + (skuDetails != null ? skuDetails.getProductId() : ""));
                Activity currentActivity = WinTools.CurrentActivity();
                if (currentActivity != null && skuDetails != null)
                    BillingWrapper.getInstance().launchPurchaseFlow(
                            skuDetails,
                            (checkPurchase == null ? null : checkPurchase.purchaseToken),
                            list -> {
                                // The result is handled on the UI thread of the activity captured
                                // before the flow was launched.
                                currentActivity.runOnUiThread(() -> {
                                    Log.i(TAG, "search:" + skuDetails.getProductId());
                                    // A purchase counts as a match when its first product id
                                    // equals the offered product id. Example: products ["a"]
                                    // against product id "a" sets ok, but ["b","a"] does not,
                                    // because only index 0 is compared. Without a match, the list
                                    // is not sent to the server.
                                    boolean ok = false;
                                    for (com.android.billingclient.api.Purchase p : list) {
                                        Log.i(TAG, "search:" + p.getProducts());
                                        if (p.getProducts().get(0).equals(skuDetails.getProductId()))
                                            ok = true;
                                    }
                                    if (ok) {
                                        GlobalVar.GlobalVars().action("show_main_loader", 0);
                                        notifyPayment(list, new PurchaseOffer.Transaction.loadOne() {
                                            @Override
                                            public void onLoad(PurchaseOffer.Transaction one) {
                                                TransactionManager.getInstance().addTransaction(one);
                                            }

                                            @Override
                                            public void onError(int code, Message message) {
                                                GlobalVar.GlobalVars().error(message, 4L);
                                            }

                                        });
                                    }
                                });
                            });
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });

    }


    /**
     * Chooses the payment path for a loaded offer. Balance is tried first: if the offer has
     * purchases and isHaveMoneyOnBalance() is true, offerBalance runs even when pay systems exist,
     * and its other buttons lead on to them. An offer that is null or has no pay systems ends in
     * an error alert. Everything else goes to offerStarLink. Example: an offer with one purchase,
     * enough balance and two pay systems opens the balance dialog.
     */
    protected void offerStar(Purchase purchase, PurchaseOffer offer, ProductDetails skuDetails, String current_page, OfferResult offerResult) {
        if (offer != null && offer.purchases != null && offer.purchases.length > 0 && offer.isHaveMoneyOnBalance()) {
            offerBalance(purchase, offer, skuDetails, offerResult);
        } else if (offer == null || offer.paySystems == null || offer.paySystems.length == 0) {
            // offer and purchase are null-checked separately, because offerMap passes a null
            // purchase and this branch also handles a null offer.
            if (offer != null)
                Metrics.eventTarget("offer_error", offer.getId(), "offer");
            if (purchase != null)
                Metrics.page("offer_paysystem_empty", purchase.getId());
            final ConfirmDialog dialog = BaseDialog.alertError(WinTools.getString(R.string.pay_offer_title_error), WinTools.getString(R.string.no_paysystem), WinTools.getString(R.string.OK), new BaseDialog.ConfirmAction() {
                @Override
                public void onAccept() {
                    Metrics.back(current_page);
                    if (offerResult != null)
                        offerResult.onFail();
                }

                @Override
                public void onCancel() {
                    Metrics.back(current_page);
                    if (offerResult != null)
                        offerResult.onFail();
                }
            });
            // The same delayed 10 ms resize as in offer(), applied after the dialog is shown.
            dialog.show();
            final android.os.Handler mHandler = new android.os.Handler();
            mHandler.postDelayed(
                    () -> {
                        if (dialog.findViewById(R.id.dialog) != null) {
                            dialog.findViewById(R.id.dialog).getLayoutParams().width = GlobalVar.scaleVal(650);
                        }
                    }, 10
            );
        } else {
            offerStarLink(purchase, offer, skuDetails, offerResult);
        }
    }

    /**
     * The store purchase is used only when the use_google_play resource flag is set, the offer has
     * a "store" pay system, purchase.storeId is set and the billing client is connected. Otherwise
     * the next step is wrapped in a Runnable: offerLinkCard when a "linkedcard" pay system exists,
     * else offerNoLink. If a "provider_account" pay system exists, its dialog comes first, and the
     * Runnable runs only when its error dialog is accepted. Without one, the Runnable runs at
     * once.
     */
    protected void offerStarLink(Purchase purchase, PurchaseOffer offer, ProductDetails skuDetails, OfferResult offerResult) {
        PurchaseOffer.PaySystems paySystem = offer.paySystemExist("store");
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_google_play) && paySystem != null && purchase.storeId != null && BillingWrapper.getInstance().isConnected()) {
            google(paySystem, skuDetails);
        } else {
            Runnable runnable = () -> {
                PurchaseOffer.PaySystems paySystemCard = offer.paySystemExist("linkedcard");
                Log.i(TAG, "offerLinkCard linkedcard");
                if (paySystemCard != null) {
                    offerLinkCard(purchase, offer, paySystemCard, offerResult);
                } else {
                    offerNoLink(purchase, offer, offerResult);
                }
            };

            PurchaseOffer.PaySystems paySystemAccount = offer.paySystemExist("provider_account");
            if (paySystemAccount != null )
                offerProviderAccount(offer, paySystemAccount, runnable, offerResult);
            else
                runnable.run();
        }
    }

    /**
     * Offers payment from the provider account, using the pay system's own title and description.
     * The start button's listener puts the dialog into its loading state and, 100 ms later, asks
     * the offer for a transaction; a loaded transaction goes to TransactionManager. On error the
     * dialog closes and onFail is called. An error dialog then lets the user accept, which runs
     * the fallback Runnable from offerStarLink, or cancel the offer.
     */
    protected void offerProviderAccount(
            PurchaseOffer offer,
            PurchaseOffer.PaySystems paySystem,
            Runnable runnable,
            OfferResult offerResult) {
        Log.i(TAG, "offerProviderAccount");
        // The purchase is looked up by the pay system's purchaseTypeId and asked for its id right
        // away, so the offer must contain a purchase of that type.
        PurchaseOffer.Purchase purchase = offer.getPurchases(paySystem.purchaseTypeId);
        String messageDescriptionOffer = paySystem.description;
        String messageTitleOffer = paySystem.title;
        // Captured here because Metrics.page just below changes the current page, and cancelling
        // must return to the page that was current before.
        String current_page = Metrics.getCurrentPage();
        Metrics.page("payment_provider_account", purchase.getId());
        // Maps the title view to the green title colour; it is applied through setColorMaps when
        // the dialog is shown.
        final HashMap<Integer, Integer> map = new HashMap<>();
        map.put(R.id.title, WinTools.getContext().getResources().getColor(R.color.dialog_title_green));
        // With no activity, no dialog appears and neither offerResult method is called.
        if (WinTools.getActivity() != null) {
            final ConfirmDialog dialog = BaseDialog.confirm(
                    messageTitleOffer,
                    messageDescriptionOffer,
                    WinTools.getString(R.string.payment_start),
                    WinTools.getString(R.string.payment_cancel),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onCancel() {
                            if (offerResult != null)
                                offerResult.onFail();
                            Metrics.back(current_page);
                            Metrics.eventTarget("offer_cancel", offer.getId(), "offer");
                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                        }

                        // onAccept only restores the page. The transaction request is made by the
                        // listener passed to setOnClickListener below.
                        @Override
                        public void onAccept() {
                            Metrics.back(current_page);
                        }

                    });
            dialog.setOnClickListener(view ->  {
                dialog.loader();
                dialog.setFakeCancel(true);
                // The request is posted with a no-argument Handler, so it runs on the thread that
                // handled the click, 100 ms after the loader state is set.
                new android.os.Handler().
                        postDelayed(
                                () -> {
                                    offer.transaction(paySystem, new PurchaseOffer.Transaction.loadOne() {
                                                @Override
                                                public void onLoad(PurchaseOffer.Transaction one) {
                                                    Metrics.event("payment_provider_accept", purchase.getId());
                                                    TransactionManager.getInstance().addTransaction(one);
                                                }

                                                @Override
                                                public void onError(int code, Message message) {
                                                    dialog.dismiss();
                                                    if (offerResult != null)
                                                        offerResult.onFail();
                                                    Metrics.event("payment_provider_error", purchase.getId());
                                                    // The server error text is used when a message is
                                                    // present; a null message gives an empty text.
                                                    showError(paySystem.title, (message == null ? "" : message.error.message), new BaseDialog.ConfirmAction() {
                                                        @Override
                                                        public void onCancel() {
                                                            if (offerResult != null)
                                                                offerResult.onFail();
                                                            Metrics.eventTarget("offer_cancel", offer.getId(), "offer");
                                                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                                                        }

                                                        @Override
                                                        public void onAccept() {
                                                            runnable.run();
                                                        }
                                                    });
                                                }
                                            }
                                    );
                                }
                                , 100);
                    }
            );
            dialog.setColorMaps(map).show();
        }
    }

    /**
     * Routes an offer paid without a linked card. A "store" pay system named "smartpay_tv300" goes
     * to sberPay; anything else goes to offerStarFull. offerResult is not passed to sberPay, so
     * the caller gets no result from that branch.
     */
    protected synchronized void offerNoLink(Purchase purchase, PurchaseOffer offer, OfferResult offerResult) {
        Log.i(TAG, "offerNoLink");
        PurchaseOffer.PaySystems paySystem = offer.paySystemExist("store");
        if (paySystem != null) {
            if (paySystem.name.equals("smartpay_tv300")) {
                sberPay(offer, paySystem);
            } else {
                offerStarFull(purchase, offer, offerResult);
            }
        } else {
            offerStarFull(purchase, offer, offerResult);
        }
    }

    /**
     * A pay system that carries priceChangeDialog texts first asks the user to confirm them.
     * Accepting continues to sberPayInternal; cancelling records the cancel and fires
     * "payment_sber_cancel". Without such texts, payment continues at once.
     */
    protected synchronized void sberPay(PurchaseOffer offer, PurchaseOffer.PaySystems paySystem) {
        if (paySystem.priceChangeDialog != null) {
            Metrics.page("price_change", paySystem.getPurchaseTypeId());
            BaseDialog.confirm(paySystem.priceChangeDialog.title, paySystem.priceChangeDialog.message,
                    paySystem.priceChangeDialog.buttonOk, paySystem.priceChangeDialog.buttonCancel,
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onCancel() {
                            Metrics.eventTarget("offer_cancel", offer.getId(), "offer");
                            GlobalVar.GlobalVars().action("payment_sber_cancel", 0);
                        }

                        @Override
                        public void onAccept() {
                            sberPayInternal(offer, paySystem);
                        }

                    }).setShowErrorTitle(true).show();
        } else
            sberPayInternal(offer, paySystem);
    }

    /**
     * Does nothing at all unless Vendor.isSberValue() is true. Otherwise it builds a confirm
     * dialog, stores it in baseDialog, shows it with setDialogVisible(false) and starts paySbol,
     * which drives that same dialog. With no current activity, the page is restored and
     * "payment_sber_cancel" is fired instead.
     */
    protected synchronized void sberPayInternal(PurchaseOffer offer, PurchaseOffer.PaySystems paySystem) {
        if (Vendor.isSberValue()) {
            String current_page = Metrics.getCurrentPage();
            PurchaseOffer.Purchase purchase = offer.getPurchases(paySystem.purchaseTypeId);
            Metrics.page("payment_sber", purchase.getId());
            String messageDescriptionOffer = paySystem.description;
            String messageTitleOffer = paySystem.title;
            final HashMap<Integer, Integer> map = new HashMap<>();
            map.put(R.id.title, WinTools.getContext().getResources().getColor(R.color.dialog_title_green));
            if (WinTools.CurrentActivity() != null) {
                baseDialog = BaseDialog.confirm(messageTitleOffer, messageDescriptionOffer,
                                WinTools.getString(R.string.start_payment_tile),
                                WinTools.getString(R.string.payment_cancel),
                                new BaseDialog.ConfirmAction() {
                                    @Override
                                    public void onCancel() {
                                        Metrics.eventTarget("offer_cancel", offer.getId(), "offer");
                                        Metrics.event("payment_sber_cancel", purchase.getId());
                                        Metrics.back(current_page);
                                        GlobalVar.GlobalVars().action("payment_sber_cancel", 0);
                                    }

                                    // The confirm button has no action of its own; cancelling is
                                    // the only choice this dialog reacts to.
                                    @Override
                                    public void onAccept() {
                                    }

                                }).setColorMaps(map);
                // Returns to the starting page on dismiss only when the page has changed. Example:
                // the flow started on "catalog" and Metrics.page moved it to "payment_sber", so
                // dismissal calls back("catalog"). If the page is already "catalog", no second
                // back is recorded.
                baseDialog.setOnDismissListener((dialogInterface) -> {
                        if (!current_page.equals(Metrics.getCurrentPage()))
                            Metrics.back(current_page);
                    });
                baseDialog.setDialogVisible(false);
                baseDialog.show();
                paySbol(baseDialog, offer, paySystem);
            } else {
                Metrics.back(current_page);
                GlobalVar.GlobalVars().action("payment_sber_cancel", 0);
            }
        }
    }

    /**
     * Requests a transaction for the pay system. A transaction without priceChangeDialog goes
     * straight to startSberPay. With one, the user must confirm the new price first, and declining
     * cancels the hidden dialog. A failed request records the error and fires "payment_error" with
     * the server message.
     */
    protected void paySbol(ConfirmDialog dialog, PurchaseOffer offer, PurchaseOffer.PaySystems paySystem) {
        PurchaseOffer.Purchase purchase = offer.getPurchases(paySystem.purchaseTypeId);
        Metrics.eventTarget("payment_sber_accept", purchase.getId(), "offer");
        offer.transaction(paySystem, new PurchaseOffer.Transaction.loadOne() {
                    @Override
                    public void onLoad(PurchaseOffer.Transaction one) {
                        if (one.priceChangeDialog == null) {
                            startSberPay(offer, one, dialog);
                        } else {
                            Metrics.page("price_change", paySystem.getPurchaseTypeId());
                            BaseDialog.confirm(one.priceChangeDialog.title, one.priceChangeDialog.message,
                                            one.priceChangeDialog.buttonOk, one.priceChangeDialog.buttonCancel,
                                            new BaseDialog.ConfirmAction() {
                                                @Override
                                                public void onCancel() {
                                                    Metrics.eventTarget("offer_cancel", offer.getId(), "offer");
                                                    Metrics.event("payment_price_change_cancel");
                                                    dialog.cancel();
                                                }

                                                @Override
                                                public void onAccept() {
                                                    Metrics.event("payment_price_change_accept");
                                                    startSberPay(offer, one, dialog);
                                                }

                                            })
                                    .setShowErrorTitle(true).show();
                        }

                    }

                    @Override
                    public void onError(int code, Message message) {
                        Metrics.event("payment_sber_error", purchase.getId());
                        GlobalVar.GlobalVars().action("payment_error", 0, message);
                    }
                }
        );
    }

    /**
     * Sends the invoice of a transaction through SberWrapper. A callback is registered with
     * SberWrapper.initMessage before the sending thread starts. Its first success registers a
     * second callback for the following message, and a failure at either stage dismisses the
     * dialog. The message is sent on a new thread; every UI change from the callbacks or that
     * thread goes through the activity captured at the start. The transaction reaches
     * TransactionManager as soon as the thread is started, before any reply.
     */
    protected void startSberPay(PurchaseOffer offer, PurchaseOffer.Transaction one, ConfirmDialog dialog) {
        Log.i(TAG, "transaction_id:" + one.getStringId());
        Log.i(TAG, "!invoice_id:" + one.invoice_id);
        // SberData is built from the transaction's invoice_id alone; its payload() is what gets
        // sent.
        SberWrapper.SberData data = new SberWrapper.SberData(one.invoice_id);
        Log.i(TAG, "Payload:" + data);
        Log.i(TAG, ">SberWrapper.messaging:" + MessageName.SERVER_ACTION + " data: " + data);
        Activity activity = WinTools.CurrentActivity();
        dialog.loader();
        SberWrapper.initMessage(new SberWrapper.Callback() {
            @Override
            public void onSuccess(SberWrapper.CallbackData data) {
                if (activity != null)
                    activity.runOnUiThread(dialog::loader);
                SberWrapper.initMessage(new SberWrapper.Callback() {
                    @Override
                    public void onSuccess(SberWrapper.CallbackData data) {
                        Log.i(TAG, "onSuccess:" + activity);
                        if (activity != null)
                            activity.runOnUiThread(dialog::loader);
                    }

                    @Override
                    public void onFail(SberWrapper.CallbackData response) {
                        Log.i(TAG, "onFail");
                        if (activity != null)
                            activity.runOnUiThread(dialog::dismiss);
                    }
                });
            }

            @Override
            public void onFail(SberWrapper.CallbackData response) {
                if (activity != null)
                    activity.runOnUiThread(() -> {
                        Metrics.eventTarget("offer_error", offer.getId(), "offer");
                        dialog.dismiss();
                    });
            }
        });
        new Thread(() -> {
            // With no messaging object the send is not attempted and an error dialog is shown
            // instead. A NullPointerException thrown during sendAction leads to the same dialog
            // under the "payment_sber_crash" page index.
            if (SberWrapper.messaging != null) {
                try {
                    SberWrapper.messaging.sendAction(
                            MessageName.SERVER_ACTION,
                            data.payload(),
                            StateLevel.UNSUPPORTED,
                            ServerActionMode.FOREGROUND
                    );
                    Log.i(TAG, "SberWrapper.messaging:" + MessageName.SERVER_ACTION);
                } catch (NullPointerException ex) {
                    Log.i(TAG, "NullPointerException", ex);
                    if (activity != null)
                        activity.runOnUiThread(
                                () -> showError("payment_sber_crash", offer, offer.purchases[0].title, WinTools.getString(R.string.pay_sber_error), () -> activity.runOnUiThread(dialog::dismiss))
                        );
                }
            } else {
                if (activity != null)
                    activity.runOnUiThread(() ->
                            showError("payment_sber_error", offer, offer.purchases[0].title, WinTools.getString(R.string.pay_sber_error), () -> activity.runOnUiThread(dialog::dismiss))
                    );
            }
        }).start();
        Log.i(TAG, ">invoice:" + one.invoice_id);
        TransactionManager.getInstance().addTransaction(one);
    }

    /**
     * Works on the UI thread of the current activity. When countPaySystemCount() returns 1 and the
     * payFormShortName of firstPaySystemCount() is not "qrcode", OfferDialog.onePay pays directly.
     * Otherwise offerStarDialog opens the full dialog, but only if WinTools.getActivity() returns
     * a handler and no OfferDialog is open; if neither applies, nothing happens. With no current
     * activity, the offer is recorded as cancelled and onFail is called.
     */
    protected synchronized void offerStarFull(Purchase purchase, PurchaseOffer offer, OfferResult offerResult) {
        Log.i(TAG, "offerStarFull");
        Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                        EventsHandler eh = WinTools.getActivity();
                        if (offer.countPaySystemCount() == 1 && !"qrcode".equals(offer.firstPaySystemCount().payFormShortName)) {
                            OfferDialog.onePay(offer, offer.firstPaySystemCount(), offerResult);
                        } else if (eh != null && offerDialog == null) {
                            // Key events are blocked and re-enabled 50 ms later, so key input
                            // arriving while the dialog opens is dropped.
                            WinTools.blockKeyEvents(true);
                            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);
                            offerStarDialog(purchase, offer, offerResult);
                        }
                    }
            );
        } else {
            Metrics.eventTarget("offer_cancel", offer.getId(), "offer");
            if (offerResult != null)
                offerResult.onFail();
        }
    }

    /**
     * Opens the full OfferDialog and keeps it in the static offerDialog, which holds other offers
     * out until it is dismissed. A null purchase is replaced by one built from the offer's first
     * purchase: its string id, its description, and its title as the name. The dismiss listener
     * reports the result and then clears offerDialog so that the next offer can open.
     */
    protected synchronized void offerStarDialog(Purchase purchase, PurchaseOffer offer, OfferResult offerResult) {
        EventsHandler eh = WinTools.getActivity();
        if (eh != null && offerDialog == null) {
            offerDialog = new OfferDialog(eh);
            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);
            offerDialog = new OfferDialog(eh);
            if (purchase == null) {
                purchase = new Purchase();
                PurchaseOffer.Purchase p = offer.purchases[0];
                purchase.setId(p.getStringId());
                purchase.description = p.description;
                purchase.name = p.title;
            }
            offerDialog.setPurchaseOffer(offer, purchase);
            // On dismiss, keys are blocked again and re-enabled after 50 ms through the
            // two-argument blockKeyEvents. A successful payment calls onSuccess. Anything else
            // fires "offer_cancel", and onFail plus the cancel metric follow only when isCancel()
            // is true. Example: a dismissal that is neither paid nor cancelled fires the action
            // but leaves offerResult uncalled.
            offerDialog.setOnDismissListener((dialog) -> {
                WinTools.blockKeyEvents(true);
                new Handler().postDelayed(() -> WinTools.blockKeyEvents(false, true), 50);
                if (offerDialog.getPaymentSuccess()) {
                    if (offerResult != null)
                        offerResult.onSuccess();
                } else {
                    GlobalVar.GlobalVars().action("offer_cancel", 0);
                    if (offerDialog.isCancel()) {
                        if (offerResult != null)
                            offerResult.onFail();
                        Metrics.eventTarget("offer_cancel", offer.getId(), "offer");
                    }
                }
                // Cleared last, because getPaymentSuccess() and isCancel() above are read through
                // this same field.
                offerDialog = null;
            });
            offerDialog.show();
        }
    }

    /**
     * Error dialog that offers to try another way to pay (payment_start_more) or to cancel; the
     * caller's confirmAction decides what each button does.
     */
    protected void showError(String message, String alternativeText, BaseDialog.ConfirmAction confirmAction) {
        BaseDialog.confirmError(message, alternativeText,  WinTools.getString(R.string.payment_start_more), WinTools.getString(R.string.payment_cancel), confirmAction).show();

    }

    /**
     * Records the page index, then picks the dialog by the number of pay systems. With more than
     * one, accepting runs action to try another path, and cancelling fires "offer_cancel". With
     * one or none, a plain alert is shown, both buttons fire "offer_cancel", and action never
     * runs. Example: paySystems of length 1 shows only the alert.
     */
    protected void showError(String index, PurchaseOffer offer, String title, String message, Runnable action) {
        Metrics.pageIndex(index);
        if (offer.paySystems != null && offer.paySystems.length > 1) {
            BaseDialog.confirmError(title, message,
                    WinTools.getString(R.string.payment_start_more),
                    WinTools.getString(R.string.payment_cancel),
                    new BaseDialog.ConfirmAction() {
                        @Override
                        public void onCancel() {
                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                        }

                        @Override
                        public void onAccept() {
                            if (action != null)
                                action.run();
                        }

                    }
            ).show();
        } else {
            BaseDialog.alertError(title, message, WinTools.getString(R.string.payment_cancel), new BaseDialog.ConfirmAction() {
                @Override
                public void onCancel() {
                    GlobalVar.GlobalVars().action("offer_cancel", 0);
                }

                @Override
                public void onAccept() {
                    GlobalVar.GlobalVars().action("offer_cancel", 0);
                }

            }).show();
        }
    }

    /**
     * Offers payment from the account balance with three choices. Paying calls offer.pay with
     * purchaseMoneyOnBalance(). On success, GlobalDataLoader's payment task runs, and success is
     * reported only after it loads. "Another way" goes to the linked card or the no-link path.
     * Cancel reports onFail and fires "offer_cancel".
     */
    protected void offerBalance(Purchase purchase, PurchaseOffer offer, ProductDetails skuDetails, OfferResult offerResult) {
        Metrics.page("payment_balance", offer.getId());
        final HashMap<Integer, Integer> map = new HashMap<>();
        map.put(R.id.title, WinTools.getContext().getResources().getColor(R.color.dialog_title_green));
        // With no activity, nothing is shown and offerResult is not called.
        if (WinTools.getActivity() != null) {

            final ConfirmMoreDialog dialog = BaseDialog.confirm( WinTools.getString(R.string.start_payment_tile),
                offer.paymentFromBalanceMessage(),
                WinTools.getString(R.string.payment_start),
                WinTools.getString(R.string.payment_start_more),
                WinTools.getString(R.string.payment_cancel),
                new BaseDialog.ConfirmMoreAction() {
                    @Override
                    public void onCancel() {
                        if (offerResult != null)
                            offerResult.onFail();
                        Metrics.eventTarget("offer_cancel", offer.getId(), "offer");
                        GlobalVar.GlobalVars().action("offer_cancel", 0);
                    }

                    @Override
                    public void onAccept() {
                        GlobalVar.GlobalVars().action("show_main_loader", 0);
                        Metrics.event("payment_balance_ok", offer.getId());
                        // show_main_loader is fired before the request. The success action, the
                        // loader-task error and the payment error below each fire
                        // hide_main_loader.
                        offer.pay(offer.purchaseMoneyOnBalance(), new Purchase.UserPurchase.LoaderOne() {
                            @Override
                            public void onLoad(Purchase.UserPurchase user_purchases) {
                                Metrics.eventTarget("offer_success", offer.getId(), "offer");
                                Metrics.event("payment_balance_accept", offer.getId());
                                GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
                                    @Override
                                    public void onLoad() {
                                        Runnable action = () -> {
                                            if (offerResult != null) {
                                                offerResult.onSuccess();
                                            }
                                            GlobalVar.GlobalVars().action("payment_success", user_purchases.getId(), user_purchases);
                                            GlobalVar.GlobalVars().action("hide_main_loader", 0);

                                        };
                                        // The flag is cleared on the purchase before the status
                                        // dialog is built, so the success text is shown once. The
                                        // OfferStatus carries the offer id and the purchase's
                                        // message, and action is handed to showSuccess instead of
                                        // running here.
                                        if (user_purchases.mustShowSuccessText) {
                                            user_purchases.mustShowSuccessText = false;
                                            PurchaseOffer.OfferStatus status = new PurchaseOffer.OfferStatus();
                                            status.id = offer.id;
                                            status.mustShowSuccessText = true;
                                            status.statusDescription = user_purchases.message;
                                            status.showSuccess("", action);
                                        } else
                                            action.run();
                                    }

                                    @Override
                                    public void onInfo(String message) {
                                    }

                                    @Override
                                    public void onError(int code, Message message) {
                                        GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                        if (offerResult != null) {
                                            offerResult.onFail();
                                        }
                                    }
                                });


                            }

                            @Override
                            public void onError(int code, Message message) {
                                if (offerResult != null)
                                    offerResult.onFail();
                                Metrics.eventTarget("offer_error", offer.getId(), "offer");
                                Metrics.event("payment_balance_error", offer.getId());
                                GlobalVar.GlobalVars().action("hide_main_loader", 0);
                                // The retry from this error dialog restarts at offerStarLink,
                                // which skips the balance check, so another pay system is tried.
                                showError("payment_balance_error", offer, offer.purchases[0].title, (message == null ? "" : message.error.message),
                                        () -> offerStarLink(purchase, offer, skuDetails, offerResult)
                                );
                            }

                        });
                    }

                    @Override
                    public void onMore() {
                        PurchaseOffer.PaySystems paySystemCard = offer.paySystemExist("linkedcard");
                        Log.i(TAG, "offerLinkCard linkedcard: "+ paySystemCard);
                        if (paySystemCard != null) {
                            offerLinkCard(purchase, offer, paySystemCard, offerResult);
                        } else {
                            offerNoLink(purchase, offer, offerResult);
                        }
                    }
                }
        );
        // Extra offer info lines are attached to the dialog when the offer has them.
        if (offer.info != null )
            dialog.setMessages(offer.info.getMap());
        dialog.setColorMaps(map).show();
        }
    }

    /**
     * Offers payment with the linked card. On mobile, the title keeps its default colour, the
     * cancel button is hidden and setFakeCancel is set with the loader. Starting payment requests
     * a transaction 100 ms after the click. A 400 error ends the offer; any other error offers a
     * retry through offerStarFull. "Another way" goes to offerNoLink.
     */
    protected void offerLinkCard(
        Purchase purchase,
        PurchaseOffer offer,
            PurchaseOffer.PaySystems paySystemCard,
        OfferResult offerResult) {
        Log.i(TAG, "offerLinkCard");
        PurchaseOffer.Purchase purchaseOne = offer.getPurchases(paySystemCard.purchaseTypeId);
        String messageDescriptionOffer = paySystemCard.description;
        String current_page = Metrics.getCurrentPage();

        Metrics.page("payment_link", purchaseOne.getId());

        final HashMap<Integer, Integer> map = new HashMap<>();
        if (!DeviceType.isMobile())
            map.put(R.id.title, WinTools.getContext().getResources().getColor(R.color.dialog_title_green));
        if (WinTools.getActivity() != null) {
            final ConfirmMoreDialog dialog = BaseDialog.confirm(
                    WinTools.getString(R.string.start_payment_tile),
                    messageDescriptionOffer,
                    WinTools.getString(R.string.payment_start),
                    WinTools.getString(R.string.payment_start_more),
                    WinTools.getString(R.string.payment_cancel),
                    new BaseDialog.ConfirmMoreAction() {
                        @Override
                        public void onCancel() {
                            Metrics.back(current_page);
                            Metrics.eventTarget("offer_cancel", offer.getId(), "offer");
                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                            if (offerResult != null)
                                offerResult.onFail();
                        }

                        @Override
                        public void onAccept() {
                            Log.i(TAG, "onAccept");
                            // The outcome comes from PurchaseOffer's last stored status, not from
                            // this dialog. "complete" reports onSuccess and "error" reports
                            // onFail; any other status, or a null one, reports nothing.
                            PurchaseOffer.OfferStatus status = PurchaseOffer.getLastOfferStatus();
                            if (status != null) {
                                if (status.status.equals("complete") && offerResult != null)
                                    offerResult.onSuccess();
                                if (status.status.equals("error") && offerResult != null)
                                    offerResult.onFail();
                            }
                            Metrics.back(current_page);
                        }

                        @Override
                        public void onMore() {
                            offerNoLink(purchase, offer, offerResult);
                        }
                    }
            );
            if (offer.info != null )
                dialog.setMessages(offer.info.getMap());
            dialog.setOnClickListener(view -> {
                if (!dialog.isLoad()) { // делаем для устранения возможного повторного нажатия
                    dialog.loader();
                    if (DeviceType.isMobile())
                        dialog.setFakeCancel(true);
                    new Handler().
                            postDelayed(
                                    () -> {
                                        offer.transaction(paySystemCard, new PurchaseOffer.Transaction.loadOne() {
                                                    @Override
                                                    public void onLoad(PurchaseOffer.Transaction one) {
                                                        Metrics.event("payment_link_accept", purchaseOne.getId());
                                                        TransactionManager.getInstance().addTransaction(one);
                                                    }

                                                    @Override
                                                    public void onError(int code, Message message) {
                                                        dialog.dismiss();
                                                        Metrics.event("payment_link_error", purchaseOne.getId());
                                                        // A 400 response is treated as final: a single close
                                                        // button ends the offer and reports onFail. Other
                                                        // codes let the user accept a retry through
                                                        // offerStarFull.
                                                        if (code == 400) {
                                                            BaseDialog.alertError(paySystemCard.title,
                                                                    (message != null ? message.error.message : ""),
                                                                    WinTools.getString(R.string.bt_close), new BaseDialog.ConfirmAction() {
                                                                        @Override
                                                                        public void onCancel() {
                                                                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                                                                            if (offerResult != null)
                                                                                offerResult.onFail();
                                                                        }

                                                                        @Override
                                                                        public void onAccept() {
                                                                            GlobalVar.GlobalVars().action("offer_cancel", 0);
                                                                            if (offerResult != null)
                                                                                offerResult.onFail();
                                                                        }
                                                                    }
                                                            ).show();
                                                        } else {
                                                            showError(paySystemCard.title, (message != null ? message.error.message : ""), new BaseDialog.ConfirmAction() {
                                                                @Override
                                                                public void onCancel() {
                                                                    GlobalVar.GlobalVars().action("offer_cancel", 0);
                                                                    if (offerResult != null)
                                                                        offerResult.onFail();
                                                                }

                                                                @Override
                                                                public void onAccept() {
                                                                    offerStarFull(purchase, offer, offerResult);
                                                                }

                                                            });
                                                        }
                                                    }
                                                }
                                        );
                                    }
                                    , 100);
                }
            });
            dialog.setShowButtonCancel(!DeviceType.isMobile());
            dialog.setColorMaps(map).show();
        }
    }

    /**
     * Short record from the server: a purchase id and whether not all episodes are available.
     * getPayProduct joins it with the cached purchases.
     */
    public static class IdsShort extends DataObject {
        @SerializedName("id")
        public int id;

        @SerializedName("not_all_episodes_available")
        public boolean notAllEpisodesAvailable;

        @Override
        public long getId() {
            return id;
        }

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(final IdsShort[] data);
        }

    }

    /**
     * Stores the state, persists it under "user.stat" and drops Users.subscriptions. setPurchases
     * and setPurchasesUser pass null here, so userState() derives the state again on its next
     * call.
     */
    public void setUserState(String path) {
        userState = path;
        Users.subscriptions = null;
        GlobalVar.GlobalVars().setPrefStr("user.stat", userState);
    }


    /**
     * Replaces the subscriptions and clears the cached state without persisting anything.
     * setSubscriptions, by contrast, leaves the cached state alone.
     */
    public void setSubscription(
            Subscription[] subscription
    ) {
        subscriptions = subscription;
        userState = null;
    }

    /**
     * Cached result of userState(); null means it must be derived again.
     */
    private String userState;

    /**
     * Derives the state once and caches it. For providers with purchases the result starts as
     * "free". A paid purchase priced above zero gives "full_payment" and ends the scan; a paid
     * free one gives "promo" and the scan continues. Example: paid purchases priced 0 and then 199
     * give "promo", then "full_payment". Other providers use userStateOld(). The result is passed
     * to setUserState, which also clears Users.subscriptions.
     */
    public String userState() {
        if (userState == null) {
            if (Users.Provider.isHavePurchases()){
                if (Billing.getInstance().getPurchases() == null) {
                    userState = "free";
                } else {
                    userState = "free";
                    for(Purchase p : Billing.getInstance().getPurchases()) {
                        if (p.isPayed()){
                            if (p.price > 0) {
                                userState = "full_payment";
                                break;
                            } else {
                                userState = "promo";
                            }
                        }
                    }
                }
            } else {
                userState = userStateOld();
            }
            setUserState(userState);
        }
        return userState;
    }

    /**
     * Ranks the state from subscriptions that are not paused and have a packet. A "trial" only
     * replaces "free". A priced base packet gives "full_payment", and a priced non-base packet
     * gives "payment" unless "full_payment" is already set. A free packet, while the result is
     * still "free", gives "promo" for a base packet or "promo_exist" otherwise. Example: a trial
     * followed by a priced non-base packet gives "trial", then "payment".
     */
    public String userStateOld() {
        Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
        String result = "free";
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if (subscription != null && subscription.packet != null) {
                    if (!subscription.isPaused) {
                        if (subscription.type != null && "trial".equals(subscription.type)) {
                            if (result.equals("free"))
                                result = "trial";
                        } else {
                            if (subscription.packet.price > 0) {
                                if (subscription.packet.base) {
                                    result = "full_payment";
                                } else {
                                    if (!result.equals("full_payment"))
                                        result = "payment";
                                }
                            } else {
                                if (result.equals("free")) {
                                    if (subscription.packet.base)
                                        result = "promo";
                                    else
                                        result = "promo_exist";
                                }
                            }
                        }
                    }
                }
            }
        }
        // Applied after the loop: a free base subscription from DataMain forces "promo" whatever
        // the loop found. Any paid purchase then forces "full_payment", which wins over both.
        Subscription subscriptionBase = DataMain.instance().getBase();
        if (subscriptionBase != null && subscriptionBase.packet != null && subscriptionBase.packet.price == 0 )
            result = "promo";
        Purchase[] purchases = Billing.getInstance().getPurchases();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.isPayed()){
                    result = "full_payment";
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Sends every purchase BillingWrapper currently holds to the googleplay client endpoint. Each
     * purchase's original JSON is parsed into GooglePurchase, and the array is posted with loader
     * passed to DataSource.post as it is.
     */
    public void notifyPayment(ResponseObject.LoaderAll loader) {
        com.android.billingclient.api.Purchase[] list = BillingWrapper.getInstance().getPurchases();
        List<GooglePurchase> googlePurchaseList = new ArrayList<>();
        Gson gson = new Gson();
        for (com.android.billingclient.api.Purchase purchase : list) {
            googlePurchaseList.add(gson.fromJson(purchase.getOriginalJson(), GooglePurchase.class));
        }

        Log.i(TAG, "JSON:" + gson.toJson(googlePurchaseList.toArray(new GooglePurchase[0])));
        DataSource.post(new String[]{"billing", "paysystem", "googleplay", "client"}, loader,
                googlePurchaseList.toArray(new GooglePurchase[0])
        );

    }

    /**
     * Posts the given purchases to the restore endpoint and parses the reply as an array of
     * transactions. A reply that cannot be parsed is reported as onError(-1, null); loader may be
     * null.
     */
    public void restorePayment(List<com.android.billingclient.api.Purchase> list, PurchaseOffer.Transaction.load loader) {
        List<GooglePurchase> googlePurchaseList = new ArrayList<>();
        Gson gson = new Gson();
        for (com.android.billingclient.api.Purchase purchase : list) {
            googlePurchaseList.add(gson.fromJson(purchase.getOriginalJson(), GooglePurchase.class));
        }
        Log.i(TAG, "JSON:" + gson.toJson(googlePurchaseList.toArray(new GooglePurchase[0])));
        DataSource.post(new String[]{"billing", "paysystem", "googleplay", "restore"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        try {
                            Log.i(TAG, "restore:" + data);
                            // loader.onLoad runs inside the same try, so an exception thrown by it
                            // is also reported as onError(-1, null).
                            PurchaseOffer.Transaction[] dates = new Gson().fromJson(data, PurchaseOffer.Transaction[].class);
                            if (loader != null)
                                loader.onLoad(dates);
                        } catch (Exception e) {
                            if (loader != null)
                                loader.onError(-1, null);
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (loader != null)
                            loader.onError(code, message);
                    }
                },
                googlePurchaseList.toArray(new GooglePurchase[0]));

    }


    /**
     * Same conversion and endpoint as the other notifyPayment, but for an explicit list, with the
     * reply parsed as a single transaction.
     */
    public void notifyPayment(List<com.android.billingclient.api.Purchase> list, PurchaseOffer.Transaction.loadOne loader) {
        List<GooglePurchase> googlePurchaseList = new ArrayList<>();
        Gson gson = new Gson();
        for (com.android.billingclient.api.Purchase purchase : list) {
            googlePurchaseList.add(gson.fromJson(purchase.getOriginalJson(), GooglePurchase.class));
        }

        Log.i(TAG, "JSON:" + gson.toJson(googlePurchaseList.toArray(new GooglePurchase[0])));
        DataSource.post(new String[]{"billing", "paysystem", "googleplay", "client"},
                new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String data) {
                        try {
                            PurchaseOffer.Transaction dates = new Gson().fromJson(data, PurchaseOffer.Transaction.class);
                            if (loader != null) {
                                loader.onLoad(dates);
                            }
                        } catch (Exception e) {
                            if (loader != null)
                                loader.onError(-1, null);
                        }
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (loader != null)
                            loader.onError(code, message);
                    }
                },
                googlePurchaseList.toArray(new GooglePurchase[0]));

    }

    /**
     * Mirrors the fields of a store purchase's original JSON, so Gson can read that JSON into
     * typed fields. getId returns 0 for every instance.
     */
    public static class GooglePurchase extends JObject {
        @SerializedName("acknowledged")
        public boolean acknowledged;
        @SerializedName("autoRenewing")
        public boolean autoRenewing;
        @SerializedName("orderId")
        public String orderId;
        @SerializedName("packageName")
        public String packageName;
        @SerializedName("productId")
        public String productId;
        @SerializedName("purchaseState")
        public int purchaseState;
        @SerializedName("purchaseTime")
        public long purchaseTime;
        @SerializedName("purchaseToken")
        public String purchaseToken;
        @SerializedName("quantity")
        public int quantity;

        @Override
        public long getId() {
            return 0;
        }

    }

    /**
     * Decides whether store product details are fetched before offer(). All of these must hold for
     * the first store source of the first period's first type: the use_google_play flag is set,
     * the source exists, its store_source name is "google_play", and it has an external id.
     * Otherwise offer() runs without details; for example, a source with any other name skips the
     * query. A found product continues on the UI thread, and if there is no current activity
     * nothing further happens.
     */
    protected void google(Purchase purchase, Purchase.PurchasePeriod[] purchasesTypes, OfferResult offerResult) {
        if (!WinTools.getContext().getResources().getBoolean(R.bool.use_google_play) || purchasesTypes[0].purchasesType[0].storeSources == null || purchasesTypes[0].purchasesType[0].storeSources.length <= 0
                || !"google_play".equals(purchasesTypes[0].purchasesType[0].storeSources[0].store_source.name)
                || purchasesTypes[0].purchasesType[0].storeSources[0].externalId == null
        ) {
            offer(purchase, purchasesTypes, null, offerResult);
        } else {
            String storeId = purchasesTypes[0].purchasesType[0].storeSources[0].externalId;
            Log.i(TAG, "storeId: " + storeId);
            BillingWrapper.getInstance().querySubs(storeId, new BillingWrapper.Query() {
                @Override
                public void onResult(List<ProductDetails> list) {
                    Log.i(TAG, "querySubs: " + list.size());
                    if (!list.isEmpty()) {
                        ProductDetails skuDetails = list.get(0);
                        Log.i(TAG, "getSku: " + skuDetails.getProductId());
                        Activity activity = WinTools.CurrentActivity();
                        if (activity != null )
                            activity.runOnUiThread(() ->
                                    offer(purchase, purchasesTypes, skuDetails, offerResult));
                    } else {
                        GlobalVar.GlobalVars().action("payment_error", 0, new Message(new Message.Error("SKU not found")));
                        if (offerResult != null)
                            offerResult.onFail();
                    }
                }

                @Override
                public void onFailed() {
                    GlobalVar.GlobalVars().action("payment_error", 0, new Message(new Message.Error("SKU not found")));
                    if (offerResult != null)
                        offerResult.onFail();
                }
            });
        }
    }

    /**
     * Entry point for buying a purchase, starting by loading its periods. Non-empty periods with
     * the use_google_play flag go through google(), which may look up the store product.
     * Everything else, an empty array included, goes to offer(), which shows the "no tariffs"
     * alert when empty. On a load error an alert is shown if there is an activity, and the error
     * always goes to GlobalVar.
     */
    public void subscribe(Purchase purchase, OfferResult offerResult) {
        purchase.periods(new Purchase.PurchasePeriod.Loader() {
            @Override
            public void onLoad(Purchase.PurchasePeriod[] purchasesTypes) {
                if (purchasesTypes.length > 0 && WinTools.getContext().getResources().getBoolean(R.bool.use_google_play)) {
                    google(purchase, purchasesTypes, offerResult);
                } else {
                    offer(purchase, purchasesTypes, null, offerResult);
                }
            }

            @Override
            public void onError(int code, Message message) {
                Metrics.page("purchase_error", purchase.getId());
                if (WinTools.CurrentActivity() != null) {
                    BaseDialog.alertError(purchase.name,
                            message == null ? "" : message.getMessage(),
                            WinTools.getString(R.string.dialog_ok),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.backLast();
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.backLast();
                                }
                            }).show();
                }
                GlobalVar.GlobalVars().error(message, 4L);
            }
        });
    }

    /**
     * Maps server ids to cached purchases. Ids with no cached purchase are skipped, and a null
     * input gives an empty array. The episode flag is written onto the cached object itself, so
     * later readers of that purchase see it too.
     */
    public PayProduct[] getPayProduct(IdsShort[] idsShort) {
        ArrayList<PayProduct> result = new ArrayList<>();
        if (idsShort != null)
            for (IdsShort ids : idsShort) {
                PayProduct payProduct = getPurchase(ids.id);
                if (payProduct != null) {
                    payProduct.notAllEpisodesAvailable = ids.notAllEpisodesAvailable;
                    result.add(payProduct);
                }
            }
        return result.toArray(new PayProduct[0]);

    }

    /**
     * Loads pay products for content, a channel list or a library, using the packet call that
     * matches whether the provider has purchases; id is used only for channel lists. Any other
     * object type reports a "no tariffs" error, or nothing when loader is null.
     */
    public void loadPayProduct(DataObject object, long id, PayProduct.Loader loader) {
        if (object instanceof Content) {
            Content content = (Content) object;
            if (Users.Provider.isHavePurchases())
                content.purchasePacket(loader);
            else
                content.packets(loader);
        } else if (object instanceof ChannelList) {
            ChannelList channel_list = (ChannelList) object;
            if (Users.Provider.isHavePurchases())
                channel_list.purchasePacket(id, loader);
            else
                channel_list.quickPackets(id, loader);
        } else if (object instanceof Library) {
            Library library = (Library) object;
            if (Users.Provider.isHavePurchases())
                library.purchasePacket(loader);
            else
                library.quickPackets(loader);
        } else if (loader == null) {
            return;
        } else {
            loader.onError(-1, new Message(new Message.Error(WinTools.getString(R.string.no_tariffs))));
        }
    }

    /**
     * Replaced as a whole by setPurchases. The lookups below scan it linearly and treat null as an
     * empty list.
     */
    protected Purchase[] purchases;
    /**
     * Пользовательские покупки
     */
    protected Purchase[] userPurchases;

    public Purchase[] getPurchases() {
        return purchases;
    }

    /**
     * Alert that a purchase type is unavailable; both buttons go back one page.
     */
    public void purchaseUnavailable(long purchases_type_id) {
        Metrics.page("purchase_unavailable", purchases_type_id);
        BaseDialog.alertError(WinTools.getString(R.string.purchase_unavailable),
                WinTools.getString(R.string.purchase_unavailable_description),
                WinTools.getString(R.string.button_close),
                new BaseDialog.ConfirmAction() {
                    @Override
                    public void onAccept() {
                        Metrics.backPage();
                    }

                    @Override
                    public void onCancel() {
                        Metrics.backPage();
                    }
                }).show();
    }

    /**
     * Returns the first cached purchase whose id equals id, or null; getPayProduct relies on it.
     */
    public Purchase getPurchase(int id) {
        if (purchases != null)
            for (Purchase purchase : purchases) {
                if (purchase.getId() == id)
                    return purchase;
            }
        return null;
    }

    protected Packet[] packets;

    /**
     * Searches the static Packet.packets. Each top-level packet is checked before the packets in
     * its available list. Example: for A with available [B], the id of B is found in A's inner
     * loop, while the id of A returns A first. Returns null when nothing matches or the list is
     * null.
     */
    public Packet getPacket(int id) {
        if (Packet.packets != null) {
            for (Packet packet : Packet.packets) {
                if (packet.getId() == id)
                    return packet;
                if (packet.available != null)
                    for (Packet pack : packet.available) {
                        if (pack.getId() == id)
                            return pack;
                    }
            }
        }
        return null;
    }

    /**
     * Replaces the cached purchases and resets the state, so the next userState() derives it from
     * the new list. A null array is accepted.
     */
    public void setPurchases(Purchase[] data) {
        if (data != null)
            Log.i(TAG, "setPurchases: " + data.length);
        setUserState(null);

        purchases = data;
    }

    /**
     * Returns true only when a purchase with this id is cached and not yet paid. Example: id 7
     * paid gives false, id 7 unpaid gives true, and an unknown id or a null list gives false.
     */
    public boolean purchasesExist(long id) {
        if (purchases != null) {
            Log.i(TAG, "purchasesExist: " + id);
            for (Purchase one : purchases) {
                if (id == one.getId() ) { // если уже оплачен - нет смысла продолжать
                    return ! one.isPayed();
                }
            }
        } else {
            Log.i(TAG, "purchases is null:  " + id);
        }
        return false;
    }

    /**
     * Stores the user's own purchases and resets the cached state.
     */
    public void setPurchasesUser(Purchase[] data) {
        userPurchases = data;
        setUserState(null);
    }

    /**
     * Replaces the subscriptions without resetting the cached state, so userState() keeps its old
     * value until something else clears it.
     */
    public void setSubscriptions(Subscription[] data) {
        subscriptions = data;
    }

    private Subscription[] subscriptions;

    public Subscription[] getSubscriptions() {
        return subscriptions;
    }

    /**
     * Joins the names of subscription packets with " • ", skipping subscriptions without a packet
     * or with an empty name. Example: "Base" and "Kids" give "Base • Kids"; none gives "".
     */
    public String getSubscriptionsTitle() {
        StringBuilder result = new StringBuilder();
        String temp = "";
        if (subscriptions != null) {
            for (Subscription subscription : subscriptions) {
                if (subscription.packet != null && !subscription.packet.name.isEmpty()) {
                    result.append(temp).append(subscription.packet.name);
                    temp = " • ";
                }
            }
        }
        return result.toString();
    }

    /**
     * Joins cached purchase names with " • ". Purchases that offer a "can_subscribe" action are
     * left out, as are those without a name; the whole list is logged as JSON first.
     */
    public String getPurchaseTitle() {
        StringBuilder result = new StringBuilder();
        String temp = "";
        if (purchases != null) {
            Log.i(TAG, new Gson().toJson(purchases));
            for (Purchase purchase : purchases) {
                if (!purchase.existAction("can_subscribe") && purchase.name != null && !purchase.name.isEmpty()) {
                    result.append(temp).append(purchase.name);
                    temp = " • ";
                }
            }
        }
        return result.toString();
    }

    /**
     * Returns the cached purchase with this id whether it is paid or not; getPurchases(long) does
     * the same lookup.
     */
    public Purchase getActivePurchase(long id) {
        if (purchases != null)
            for (Purchase purchase : purchases) {
                if (purchase.getId() == id) {
                    return purchase;
                }
            }
        return null;

    }

    /**
     * Paid purchases only. getAvailablePurchase returns the unpaid rest, so the two split the
     * cached list.
     */
    public Purchase[] getActivePurchases() {
        ArrayList<Purchase> result = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.isPayed())
                    result.add(purchase);
            }
        }
        return result.toArray(new Purchase[0]);
    }

    public Purchase getPurchases(long id) {
        if (purchases != null)
            for (Purchase purchase : purchases) {
                if (purchase.getId() == id) {
                    return purchase;
                }
            }
        return null;
    }

    /**
     * Unpaid purchases in cache order; empty when the list is null.
     */
    public Purchase[] getAvailablePurchase() {
        ArrayList<Purchase> result = new ArrayList<>();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                if (!purchase.isPayed())
                    result.add(purchase);
            }
        }
        return result.toArray(new Purchase[0]);
    }

    /**
     * Stores the packet array as given.
     */
    public void setPackets(Packet[] dates) {
        packets = dates;
    }

}
