/*
 * Builds the subscriptions page of the settings screen: a vertical menu of billing items on the
 * left and a SettingsPacketsFragment on the right that lists the values for the selected item.
 * setup() fills the grid from getMenu(), sizes it, and starts two asynchronous checks (store
 * purchases and vendor pay forms); either check can append a restore item through addRestore().
 * Events arriving in onEvent drive the animated focus frame, focus moves between rows and panes,
 * and the reload after a payment, which runs updateSubscription() and then
 * updateSubscriptionMenu(). settingsMenu, heightItem and the inherited settingsTypeMenuCurrent and
 * verticalGrid are shared by all of these paths, so settingsMenu must always match the data held
 * by the grid adapter.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsPacketsFragment;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.settings.tools.SettingsManager;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayForms;
import ag.a24h.api.billing.PurchaseOffer;
import ag.a24h.api.billing.TransactionManager;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.interfaces.SettingsSelectSingleLineMenu;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.system.BillingWrapper;
import ag.a24h.tools.DataMain;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.widget.LoadingSpinner;
import ag.counters.Metrics;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Menu item ids used here are 201 (active subscription or purchase), 202 (add purchase), 210 (add
 * tariff) and 205 (restore); selectSettingsItem() maps each id to the data shown on the right.
 */
public class SubscriptionsFragment extends SettingsSecondFragment {
    protected static final String TAG = SubscriptionsFragment.class.getSimpleName();

    /**
     * Current menu items in display order. setup() and updateSubscriptionMenu() replace it and
     * addRestore() extends it, and each of them pushes it to the grid adapter, so topPos() and
     * showFocus() can compute row offsets from it.
     */
    protected DataObject[] settingsMenu;

    /**
     * Highlight frame drawn behind the selected row. It starts invisible and shifted 68 scaled
     * units to the left, which is the same spot showBack(0) returns it to.
     */
    protected FrameLayout menuFocus;
    protected FrameLayout menuContainer;
    protected LoadingSpinner subscriptionLoader;
    /**
     * Created lazily by initFragment() and removed and set to null by hideValues(). right() treats
     * null the same as an empty list.
     */
    protected SettingsPacketsFragment settingsPacketsFragment;

    /**
     * Assigned only in sber() when a pay form with the matching id is found. restoreSber() calls
     * it without a null check, so sber() must have found the form before a restore runs on that
     * branch.
     */
    protected PayForms sberPayForms;

    /**
     * Holds the store purchases whose first product id matches the storeId of an available
     * purchase. google() clears and refills it on each query, and restoreGoogle() passes it to the
     * billing restore.
     */
    protected final ArrayList<Purchase> storePurchases = new ArrayList<>();


    /**
     * Views are looked up before init() and setup() run, because setup() reads menuFocus and
     * menuContainer when it sizes the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_subscriptions, container, false);
        menuFocus = mMainView.findViewById(R.id.menu_focus);
        menuFocus.setAlpha(0);
        menuFocus.setTranslationX(-GlobalVar.scaleVal(68));

        menuContainer = mMainView.findViewById(R.id.menu_container);
        subscriptionLoader = mMainView.findViewById(R.id.subscription_loader);
        init();
        setup();
        return mMainView;
    }

    /**
     * Chooses the restore path from the vendor flag. The same flag decides in setup() whether
     * sber() loads the pay forms that restoreSber() depends on.
     */
    @Override
    public void restore() {
        super.restore();
        if (Vendor.isSberValue()) {
            restoreSber();
        } else {
            restoreGoogle();
        }
    }

    /**
     * The spinner is hidden on both error and load. Only a true result sends payment_success, and
     * it sends the value 0, which onEvent ignores, so this path does not by itself schedule
     * updateSubscription().
     */
    protected void restoreSber() {
        subscriptionLoader.setVisibility(View.VISIBLE);
        sberPayForms.restoreStart(new PayForms.SberRestore.load() {
            @Override
            public void onError(int code, Message message) {
                subscriptionLoader.setVisibility(View.GONE);
            }

            @Override
            public void onLoad(PayForms.SberRestore purchase) {
                subscriptionLoader.setVisibility(View.GONE);
                if (purchase.result) {
                    Log.i(TAG, "restore Ok");
                    action("payment_success", 0);
                }
            }
        });
    }

    /**
     * On error, the transaction manager is reset and an error dialog is shown; both of its buttons
     * record a back navigation to the stat name of settings page 2. On load, only the first
     * returned transaction is handed to TransactionManager, and an empty array changes nothing.
     */
    protected void restoreGoogle() {
        Metrics.event("restore_google");
        Billing.getInstance().restorePayment(storePurchases, new PurchaseOffer.Transaction.load() {
            @Override
            public void onError(int code, Message message) {
                Metrics.page("restore_error", code);
                TransactionManager.getInstance().reset();
                BaseDialog dialog = BaseDialog.alertError(getString(R.string.payment_error_title),
                        message.getMessage(),
                        getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
                            @Override
                            public void onCancel() {
                                Metrics.back(SettingsManager.getPage(2).statName);
                            }

                            @Override
                            public void onAccept() {
                                Metrics.back(SettingsManager.getPage(2).statName);
                            }
                        });
                dialog.show();
            }

            @Override
            public void onLoad(PurchaseOffer.Transaction[] purchase) {
                Log.i(TAG, "restoreGoogle: " + purchase.length);
                if (purchase.length > 0) {
                    TransactionManager.getInstance().addTransaction(purchase[0]);
                }
            }
        });
    }

    /**
     * Fades the focus frame out before deciding. The restore item (205) always delegates to
     * super.right(). For any other item the method returns true without delegating when there is
     * no values fragment or it holds no items, so focus stays in the menu.
     */
    @Override
    protected boolean right() {
        Log.i(TAG, "right");
        menuFocus.animate().alpha(0).setDuration(300).start();
        if (settingsTypeMenuCurrent.getId() == 205) {
            return super.right();
        }
        if (settingsPacketsFragment == null || settingsPacketsFragment.count() == 0) {
            return true;
        }
        return super.right();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    /**
     * The result depends on the provider mode. With purchases: 201 is added only when the purchase
     * title is non-empty, then 202 always. Without purchases: 201 is added only when the
     * subscription array is non-empty, then 210 always. So the menu holds one or two items before
     * any restore item. For example, a purchases provider with an empty title yields only [202].
     */
    protected DataObject[] getMenu() {
        ArrayList<DataObject> menu = new ArrayList<>();
        Log.i(TAG, "isHavePurchases: " + Users.Provider.isHavePurchases());

        // With no current activity the method returns an empty array. Callers then size the grid
        // for zero rows, and updateSubscriptionMenu() finds no item to select.
        if (WinTools.CurrentActivity() == null) {
            return new DataObject[0];
        }

        if (Users.Provider.isHavePurchases()) {
            String currentSubscription = Billing.getInstance().getPurchaseTitle();
            Log.i(TAG, "currentSubscription: " + currentSubscription);
            if (!currentSubscription.isEmpty()) {
                menu.add(new SettingsMenu(201, "active_purchase",
                        R.string.settings_active_subscription, "", SettingsTypeMenu.MenuType.SELECT,
                        currentSubscription));
            }
            menu.add(new SettingsSelectSingleLineMenu(202, "add_purchase",
                    R.string.settings_add_subscription, "", SettingsTypeMenu.MenuType.SELECT));
        } else {
            String currentTariff = Billing.getInstance().getSubscriptionsTitle();
            Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
            // l exists only for the log line. A null array counts as zero.
            int l = subscriptions == null ? 0 : subscriptions.length;
            Log.i(TAG, "subscriptions.length: " + l);
            if (subscriptions != null && subscriptions.length > 0) {
                menu.add(new SettingsMenu(201, "active_tariff", R.string.settings_active_subscription,
                        "",
                        SettingsTypeMenu.MenuType.SELECT, currentTariff));
            }
            menu.add(new SettingsSelectSingleLineMenu(210, "add_tariff",
                    R.string.settings_add_subscription, "", SettingsTypeMenu.MenuType.SELECT));

        }

        return menu.toArray(new DataObject[]{});
    }


    /**
     * Moves the grid and the focus frame together by 68 scaled units. pos 0 puts the grid at 0 and
     * the frame at -68; pos 1 and 2 slide the grid right to 68 and bring the frame to 0. Any other
     * value does nothing. The running grid animation is cancelled first so that quick successive
     * calls do not compete.
     */
    protected void showBack(int pos) {
        if (verticalGrid != null) {
            verticalGrid.getVerticalGridView().animate().cancel();
            switch (pos) {
                case 0: {
                    verticalGrid.getVerticalGridView().animate()
                            .translationX(GlobalVar.scaleVal(0)).setDuration(100).start();
                    menuFocus.animate().translationX(-GlobalVar.scaleVal(68)).setDuration(100).start();
                    break;
                }
                case 1:
                case 2: {
                    menuFocus.animate().translationX(GlobalVar.scaleVal(0)).setDuration(100).start();
                    verticalGrid.getVerticalGridView().animate()
                            .translationX(GlobalVar.scaleVal(68)).setDuration(100).start();
                    break;
                }
            }
        }
    }


    /**
     * Returns the unscaled top offset of a row by adding up the heights of the items before it.
     * The sum starts at 16, adds 80 for each single-line item and 108 for each other SettingsMenu,
     * and adds nothing for other types. The single-line check comes first, so an item matching
     * both types adds 80. Example: for [201 SettingsMenu, 202 single-line, 205 single-line] and
     * index 2, the result is 16 + 108 + 80 = 204. An index past the end returns the full sum.
     */
    protected int topPos(int index) {
        int top = 16;
        int i = 0;
        for (DataObject item : settingsMenu) {
            if (i < index) {
                if (item instanceof SettingsSelectSingleLineMenu) {
                    top += 80;
                } else if (item instanceof SettingsMenu) {
                    top += 108;
                }
            }
            i++;
        }
        return top;
    }

    /**
     * Pixel height of the last measured selected row. It stays 0 until a row is measured, and
     * return_top then falls back to 104 scaled units.
     */
    protected int heightItem = 0;

    /**
     * Animates the frame's layout height from its current value to the target over 200 ms, writing
     * the layout params back on each frame so the change is applied. The target is in pixels, so
     * callers pass either scaled values or measured view heights.
     */
    protected void setFocusHeight(int height) {
        ValueAnimator anim = ValueAnimator.ofInt(menuFocus.getLayoutParams().height, height);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = menuFocus.getLayoutParams();
            layoutParams.height = val;
            menuFocus.setLayoutParams(layoutParams);
        });
        anim.setDuration(200);
        anim.start();
    }

    /**
     * Errors from both loads are ignored. Each pay form whose id equals the literal is stored in
     * sberPayForms and checked for restorable subscriptions, and addRestore() is called only when
     * that check reports some.
     */
    protected void sber() {
        PayForms.loadPayForms(new Users.Account.loadAll() {
            @Override
            public void onError(int code, Message objects) {

            }

            @Override
            public void onLoad(PayForms[] payForms) {
                for (PayForms payForm : payForms) {
                    if ("smartpay_tv300".equals(payForm.id)) {
                        // This log line reads payforms[0], so a matching form is expected to carry
                        // at least one entry.
                        Log.i(TAG, "payForms: " + payForm.id + " payForms: " + payForm.payforms[0].shortname);
                        sberPayForms = payForm;
                        payForm.restoreCheck(new PayForms.SberRestore.load() {
                            @Override
                            public void onError(int error, Message message) {

                            }

                            @Override
                            public void onLoad(PayForms.SberRestore values) {
                                if (values.isHaveSubscriptions) {
                                    addRestore();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Each store purchase with at least one product is compared, by its first product id, against
     * the storeId of every available purchase. Each match adds the purchase and increments count,
     * so a purchase matching two entries is added and counted twice. addRestore() runs only when
     * count > 0, and it is posted to the UI thread because it changes views.
     */
    protected void google() {
        Log.i(TAG, "check google");
        BillingWrapper.getInstance().queryUserPurchases(querySkuDetailsResponseListener -> {
            Log.i(TAG, "check google: " + querySkuDetailsResponseListener.size());
            int count = 0;
            ag.a24h.api.v3.Purchase[] availablePurchases = Billing.getInstance().getAvailablePurchase();

            storePurchases.clear();
            for (Purchase purchase : querySkuDetailsResponseListener) {
                if (purchase.getProducts().size() > 0) {
                    String skuDetails = purchase.getProducts().get(0);
                    Log.i(TAG, "skuDetails: " + skuDetails);
                    for (ag.a24h.api.v3.Purchase billing : availablePurchases) {
                        Log.i(TAG, "purchase.storeId: " + billing.storeId + " => " + skuDetails);
                        if (billing.storeId != null
                                && billing.storeId.equals(skuDetails)) {
                            storePurchases.add(purchase);
                            count++;
                            Log.i(TAG, "count: " + count);
                        }
                    }
                    Log.i(TAG, "SKU:" + skuDetails + " name: " + purchase.getOriginalJson());
                }
            }

            if (count > 0) {
                Activity activity = WinTools.CurrentActivity();
                if (activity != null) {
                    Log.i(TAG, "count total: " + count);
                    activity.runOnUiThread(this::addRestore);
                }
            }
        });
    }

    /**
     * Appends one restore item (205, ATTENTION type) to whatever settingsMenu holds, so each call
     * adds another one. It then pushes the new array to the adapter and resizes the views.
     * verticalGrid is used without a null check here.
     */
    protected void addRestore() {
        ArrayList<DataObject> data = new ArrayList<>(Arrays.asList(settingsMenu));
        Log.i(TAG, "menu: " + data.size());
        data.add(new SettingsSelectSingleLineMenu(205, "restore_purchase",
                R.string.settings_restore_subscription, "", SettingsTypeMenu.MenuType.ATTENTION));
        Log.i(TAG, "menu: " + data.size());
        settingsMenu = data.toArray(new DataObject[]{});
        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu);

        // Sizing uses 108 per item whatever the row type. For example, two items plus restore
        // gives 3 rows, so the grid is scaleVal(328) and the container is scaleVal(352).
        verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(108 * settingsMenu.length + 4);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
        params.height = GlobalVar.scaleVal(108 * settingsMenu.length + 28);
        params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        menuContainer.setLayoutParams(params);
    }

    /**
     * Moves the frame to the scaled topPos of the row in 200 ms; the frame's height is set
     * separately.
     */
    protected void showBorder(int index) {
        int pos = topPos(index);
        menuFocus.animate().translationY(GlobalVar.scaleVal(pos)).setDuration(200).start();
    }

    /**
     * Builds the menu first so the listeners and layout sizing see it, then starts the
     * asynchronous restore checks. Those checks may call addRestore() later and change the menu
     * size.
     */
    protected void setup() {
        settingsMenu = getMenu();

        Log.i(TAG, "show_main_loader:dialog");
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {
            // When a row is selected, the frame moves to it and takes the row's measured height.
            // The values pane is opened through select_settings_item only when that row view
            // actually has focus, so a selection made in code without focus changes
            // settingsTypeMenuCurrent but opens nothing.
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item != null) {
                    // The position is looked up by id, which works because getMenu() and
                    // addRestore() never give two items the same id in one menu.
                    int index = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(((DataObject) item).getId());
                    showBorder(index);
                    if (itemViewHolder != null) {
                        heightItem = itemViewHolder.view.getHeight();
                        setFocusHeight(heightItem);
                    }
                    Log.i(TAG, "Select focus: " + menuFocus.getLayoutParams().height);
                }
                if (item instanceof SettingsMenu) {
                    settingsTypeMenuCurrent = (SettingsMenu) item;
                    if (itemViewHolder != null && itemViewHolder.view.isFocused()) {
                        action("select_settings_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                        // Focus metrics are recorded only while settings page 2 is the current
                        // metrics page.
                        if (SettingsManager.getPage(2).statName.equals(Metrics.getCurrentPage())) {
                            metricsFocusCurrent();
                        }
                    }
                }
            });
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {});

            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu);

            // For the unscaled height, the grid gets 108 per item plus 4 and the container gets 28
            // more. With two items that is 220 and 248.
            verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(108 * settingsMenu.length + 4);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(params);

            params = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
            params.height = GlobalVar.scaleVal(108 * settingsMenu.length + 28);
            params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            menuContainer.setLayoutParams(params);

        }

        // The resource flag and the vendor flag are independent, so both checks can run, and each
        // of them can call addRestore().
        if (getResources().getBoolean(R.bool.use_google_play)) {
            google();
        }

        Log.i(TAG, "isSber: " + Vendor.isSberValue());
        if (Vendor.isSberValue()) {
            sber();
        }

    }

    /**
     * Shows the spinner and blocks key events while the payment data reloads. Both success and
     * error continue into updateSubscriptionMenu(true), which is also where key events are
     * unblocked again.
     */
    protected void updateSubscription() {
        Log.i(TAG, "updateSubscription");
        if (subscriptionLoader != null)
            subscriptionLoader.setVisibility(View.VISIBLE);

        WinTools.blockKeyEvents(true);
        if (settingsMenu != null) {
            Log.i(TAG, "updateSubscription(): " + settingsMenu.length);
        }
        GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
            @Override
            public void onError(int error, Message message) {
                updateSubscriptionMenu(true);
            }

            @Override
            public void onLoad() {
                updateSubscriptionMenu(true);
            }

            @Override
            public void onInfo(String message) {
                Log.i(TAG, "message: " + message);
            }

        });

    }

    /**
     * Rebuilds the menu and tries to keep the previously selected item. It looks for the same id
     * in the new menu and otherwise falls back to the first item. Example: with the old current
     * 201 and a new menu of [202], 202 is chosen. After 100 ms the chosen item is selected with
     * isOpen, selected again with true, and right() runs 400 ms after that.
     */
    protected void updateSubscriptionMenu(boolean isOpen) {
        new Handler().postDelayed(() -> {
            if (subscriptionLoader != null)
                subscriptionLoader.setVisibility(View.GONE);
        }, 100);
        Log.i(TAG, "updateSubscriptionMenu");
        DataObject[] menu = getMenu();
        if (menu != null) {
            SettingsTypeMenu current = null;
            Log.i(TAG, "updateSubscription: " + menu.length + " isOpen: " + isOpen);
            settingsMenu = menu;

            if (verticalGrid != null) {
                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(menu);
                verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(108 * settingsMenu.length + 4);
                verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(108 * settingsMenu.length + 4);

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
                params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                verticalGrid.getVerticalGridView().setLayoutParams(params);

                params = (FrameLayout.LayoutParams) menuContainer.getLayoutParams();
                params.height = GlobalVar.scaleVal(108 * settingsMenu.length + 28);
                params.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
                menuContainer.setLayoutParams(params);
            }

            // Matching by id rather than by reference is needed because getMenu() creates new item
            // objects on each call.
            for (DataObject item : menu) {
                if (settingsTypeMenuCurrent != null) {
                    if (item.getId() == settingsTypeMenuCurrent.getId()) {
                        current = (SettingsMenu) item;
                        break;
                    }
                }
            }
            if (current == null && menu.length > 0) {
                current = (SettingsTypeMenu) menu[0];
            }
            // Packet.isOpen is cleared here and again inside the delayed block, just before the
            // selection runs.
            Packet.isOpen = false;
            if (current != null) {
                settingsTypeMenuCurrent = current;
                final SettingsTypeMenu out = current;
                new Handler().postDelayed(() -> {
                    Packet.isOpen = false;
                    selectSettingsItem(out, isOpen);
                    Log.i(TAG, "select_settings_item: " + out.getName() + " isOpen: " + isOpen);
                    selectSettingsItem(out, true);
                    settingsTypeMenuCurrent = out;
                    new Handler().postDelayed(this::right, 400);
                }, 100);
            }
        }
        if (settingsTypeMenuCurrent != null) {
            selectSettingsItem(settingsTypeMenuCurrent, true);
        }
        // Keys are unblocked after 50 ms, which is before the 100 ms delayed selection fires.
        new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 50);
    }


    /**
     * Fades the frame in. When the menu has items, the frame is also snapped to Y 16, the topPos
     * of the first row, and its height is animated to 72 for a single-line first row or 104
     * otherwise.
     */
    protected void showFocus() {
        menuFocus.animate().alpha(1).setDuration(300).start();
        if (settingsMenu != null && settingsMenu.length > 0) {
            setFocusHeight(GlobalVar.scaleVal(settingsMenu[0] instanceof SettingsSelectSingleLineMenu ? 72 : 104 ));

            menuFocus.setTranslationY(GlobalVar.scaleVal(16));
        }

    }

    /**
     * super.onEvent runs first for every type. The listed types are handled by the inner switch,
     * and each case returns. Other types only reach the superclass.
     */
    @Override
    protected void onEvent(String type, long value, Intent data) {
        super.onEvent(type, value, data);
        switch (type) {
            case "show_back": {
                showBack((int) value);
                break;
            }
            case "select_settings_item" :
            case "select_settings_second" :
            case "focus_second":
            case "focus_item":
            case "return_top":
            case "return_settings":
            case "payment_success":
            case "select_second":
            case "restore_click":
            case "restore_focus":
            case "restore_payment": {
                switch (type) {
                    // A value of 0 is ignored; restoreSber() sends exactly that. Any other value
                    // triggers a full reload after 500 ms.
                    case "payment_success": {
                        if (value != 0)
                            new Handler().postDelayed(this::updateSubscription, 500);
                        return;
                    }
                    case "select_second": {
                        if (value == 1)
                            focusPosition(0, 0);
                        return;
                    }
                    case "restore_click": {
                        restore();
                        return;
                    }
                    case "restore_focus": {
                        focus(false);
                        return;
                    }
                    case "restore_payment": {
                        restoreGoogle();
                        return;
                    }
                    // The frame always moves to the first row's offset, whatever item is current.
                    // Its height is animated to heightItem, or to 104 scaled units when nothing
                    // has been measured yet. It becomes visible again 100 ms later, and
                    // returnTop() then moves the focus to the current item.
                    case "return_top": {
                        int pos = topPos(0);
                        setFocusHeight(heightItem);
                        Log.i(TAG, "heightItem: " + heightItem);
                        if (heightItem == 0) {
                            setFocusHeight(GlobalVar.scaleVal(104));
                        }
                        menuFocus.animate().translationY(GlobalVar.scaleVal(pos)).setDuration(200).start();
                        new Handler().postDelayed(() -> {
                            menuFocus.animate().alpha(1f).setDuration(300).start();
                        }, 100);
                        returnTop();
                        return;
                    }
                    // Hides the frame, resets the selection to row 0 and removes the values
                    // fragment, so right() blocks until initFragment() creates the fragment again.
                    case "return_settings": {
                        menuFocus.animate().alpha(0).setDuration(200).start();
                        if (verticalGrid != null) {
                            verticalGrid.setSelectedPosition(0);
                        }
                        hideValues();
                        return;
                    }
                    // A null obj leaves focus unchanged. Otherwise focus(true) is called only when
                    // obj equals the current item.
                    case "focus_item": {
                        DataObject item = (DataObject) data.getSerializableExtra("obj");
                        if (item != null)
                            if ((settingsTypeMenuCurrent != null)) {
                                focus(settingsTypeMenuCurrent.equals(item));
                            } else {
                                focus(false);
                            }
                        return;
                    }
                    // A value of 0 only clears isFocus. Otherwise the current item is shown
                    // without opening it; when no item is current, the first adapter item is used
                    // and row 0 is selected. The adapter is expected to hold SettingsMenu items
                    // for this cast.
                    case "select_settings_second": {
                        showFocus();
                        if (value == 0)  {
                            isFocus = false;
                            return;
                        }
                        if (verticalGrid == null) {
                            return;
                        }
                        if (settingsTypeMenuCurrent != null) {
                            selectSettingsItem(settingsTypeMenuCurrent, false);
                        }
                        if (settingsTypeMenuCurrent == null) {
                            settingsTypeMenuCurrent = (SettingsMenu) verticalGrid.getAdapter().get(0);
                            verticalGrid.setSelectedPosition(0);
                        }
                        selectSettingsItem(settingsTypeMenuCurrent, false);
                        return;
                    }
                    case "select_settings_item": {
                        DataObject item = (DataObject) data.getSerializableExtra("obj");
                        if (item != null && item instanceof SettingsMenu) {
                            SettingsMenu settingsTypeMenu = (SettingsMenu) item;
                            selectSettingsItem(settingsTypeMenu, false);
                        }
                        return;
                    }
                    // The frame is placed at Y 6 with a height of 104, but showFocus() then moves
                    // it to Y 16 and re-animates its height whenever the menu has items. The page
                    // metric is recorded, row 0 gets focus and selection, and its values are shown
                    // without opening.
                    case "focus_second": {
                        if (verticalGrid == null) {
                            return;
                        } else {
                            menuFocus.setTranslationY(GlobalVar.scaleVal(6));

                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuFocus.getLayoutParams();
                            params.height = GlobalVar.scaleVal(104);
                            menuFocus.setLayoutParams(params);
                            Log.i(TAG, "layoutParams: " + params.height);

                            showFocus();
                        }
                        Metrics.pageIndex(SettingsManager.getPage(2).statName);
                        verticalGrid.getVerticalGridView().requestFocus();
                        verticalGrid.setSelectedPosition(0);
                        settingsTypeMenuCurrent = (SettingsMenu) verticalGrid.getAdapter().get(0);
                        selectSettingsItem(settingsTypeMenuCurrent, false);
                        focus(true);
                        new Handler().postDelayed(this::metricsFocusCurrent, 100);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Records a back navigation to page 2 only when that page is not already current. It then
     * refocuses the stored view holder and retries focusing the current item's row through
     * focusPosition(). settingsTypeMenuCurrent must be non-null here.
     */
    protected void returnTop() {
        Log.i(TAG, "returnTop");
        if (!SettingsManager.getPage(2).statName.equals(Metrics.getCurrentPage())) {
            Metrics.back(SettingsManager.getPage(2).statName);
        }
        if (verticalGrid == null) {
            return;
        }
        if (currentViewHolder != null) {
            currentViewHolder.view.requestFocus();
        }
        metricsFocusCurrent();
        int index = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(settingsTypeMenuCurrent.getId());
        Log.i(TAG, "returnTop: " + index + " id: " + settingsTypeMenuCurrent.getId());
        if (index != -1) {
            focusPosition(index, 0);
        }
        isFocus = true;
    }


    /**
     * Makes sure the values fragment exists, then chooses the data by item id. 201 shows active
     * purchases or subscriptions, 202 shows available purchases or packets, 210 shows packets only
     * when DataMain exists, and 205 shows an empty list. Any other id shows nothing. Nothing
     * happens when the fragment has no activity.
     */
    public void selectSettingsItem(SettingsTypeMenu settingsTypeMenu, boolean isOpen) {
        if (getActivity() == null) {
            return;
        }
        initFragment();
        Log.i(TAG, "selectSettingsItem: " + settingsTypeMenu.id);
        switch (settingsTypeMenu.id) {
            case 201: {
                if (Users.Provider.isHavePurchases()) {
                    setData(Billing.getInstance().getActivePurchases(), settingsTypeMenu.id, isOpen);
                } else {
                    setData(Billing.getInstance().getSubscriptions(), settingsTypeMenu.id, isOpen);
                }
                break;
            }
            case 202: { // Покупки
                if (Users.Provider.isHavePurchases()) {
                    // Добавить покупку
                    setData(Billing.getInstance().getAvailablePurchase(), settingsTypeMenu.id, isOpen);
                } else {
                    // Добавить тариф
                    setData(DataMain.instance().getAvailablePackets(), settingsTypeMenu.id, isOpen);
                }
                break;
            }
            case 210: { // Пакеты
                if (DataMain.instance() != null) {
                    setData(DataMain.instance().getAvailablePackets(), settingsTypeMenu.id, isOpen);
                }
                break;
            }
            case 205: {
                setData(new DataObject[0], settingsTypeMenu.id, isOpen);
                break;
            }
        }
    }

    /**
     * The data handed to the values fragment always ends with one extra WidthEmpty entry (id -1,
     * 2560). The empty check uses the original length, so that entry does not count. Example:
     * selecting 205 with isOpen true passes no items, so the code moves back to the menu.
     */
    protected void setData(DataObject[] data, int id, boolean isOpen) {
        Log.i(TAG, "setData: " + data.length);
        ArrayList<DataObject> array = new ArrayList(Arrays.asList(data));
        array.add(new WidthEmpty(-1, 2560));
        settingsPacketsFragment.setData(array.toArray(new DataObject[]{}), id, isOpen);
        // Nothing to show on the right side: move back to the menu
        if (isOpen && data.length == 0) {
            action("show_back", 1);
            new Handler().postDelayed(() -> {
                action("return_top", id);
            }, 300);
        }
    }

/**
 * Retries every 10 ms until the row's view holder exists and holds focus. Calls with point above
 * 100 stop, so a call starting at 0 makes at most 101 attempts. On success the frame moves to the
 * row and takes its height. Without a grid view, the call only logs and does not retry.
 */
@Override
public void focusPosition(int index, int point) {
    Log.i(TAG, "position: " + index);
    if (point > 100) {
        return;
    }
    if (this.verticalGrid != null && this.verticalGrid.getVerticalGridView() != null) {
        RecyclerView.ViewHolder viewHolder = this.verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(index);
        if (viewHolder != null && (viewHolder.itemView.requestFocus() || viewHolder.itemView.isFocused())) {
            showBorder(index);
            heightItem = viewHolder.itemView.getHeight();
            setFocusHeight(heightItem);
             Log.i(TAG, "position: " + index + " ok");
        } else {
            final int p = point + 1;
            new Handler().postDelayed(() -> focusPosition(index,p), 10);
        }
    } else {
        Log.i(TAG, "position: " + index + " skip");
    }
}

    /**
     * Creates the values fragment once. When there is no activity, the object is still created but
     * never added, and later calls will not try to add it again. commitAllowingStateLoss only
     * schedules the add, so the fragment may not be attached yet when setData() runs right after
     * this.
     */
    protected void initFragment() {
        if (settingsPacketsFragment == null) {
            settingsPacketsFragment = new SettingsPacketsFragment();
            if (getActivity() != null)
                getChildFragmentManager().beginTransaction().add(R.id.valueContent, settingsPacketsFragment).commitAllowingStateLoss();
        }
    }


    /**
     * Removes the fragment synchronously with commitNow and clears the field, so the next
     * selectSettingsItem() creates a new one.
     */
    protected void hideValues() {
        Log.i(TAG, "hideValues");
        if (settingsPacketsFragment != null && getActivity() != null) {
            getChildFragmentManager().beginTransaction().remove(settingsPacketsFragment).commitNowAllowingStateLoss();
            settingsPacketsFragment = null;
        }
    }

}
