/*
 * Starts a packet purchase by opening the settings activity on a payment page with the product and
 * its price. Afterwards subscribeStart runs the payment task of the global data loader. When it
 * finishes, subscribed tests whether every wanted packet is now an active subscription, and
 * success fires the payment_success action. A loader error or a missing packet reports false, and
 * both paths record Metrics.back for the page.
 */
package ag.a24h.api.billing;

import ag.a24h.api.Message;
import ag.a24h.api.models.Subscription;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * Buying packets for account money (providers without purchases): the settings screen's payment
 * pages take the money and subscribe; afterwards the subscriptions are reloaded and the result is
 * what the server then reports.
 */
public class BillingProvider {
    private static BillingProvider instance;

    public interface SubscribeResult {
        void onResult(boolean success);
    }

    public static BillingProvider getInstance() {
        // Created lazily on first call, without synchronization.
        if (instance == null) instance = new BillingProvider();
        return instance;
    }

    public void subscribe(PayProduct data, ActivityResultLauncher<Intent> launcher) {
        subscribe(data, false, launcher);
    }

    /** Opens the payment page for a packet (202) or a quick-sale bundle (210). */
    public void subscribe(PayProduct data, boolean quick, ActivityResultLauncher<Intent> launcher) {
        Activity activity = WinTools.CurrentActivity();
        // With no current activity, product or launcher, nothing opens and no metric is sent.
        if (activity == null || data == null || launcher == null) return;
        // A QuickPackets product always gets the bundle page, even when quick is false.
        boolean bundle = quick || data instanceof QuickPackets;
        Intent intent = new Intent(activity, ActivityManager.settingsActivity);
        intent.putExtra("page", bundle ? 210 : 202);
        intent.putExtra("obj", data);
        // Bundles pass their totalPrice, single packets their own price.
        intent.putExtra("price", data instanceof QuickPackets ? ((QuickPackets) data).totalPrice : data.price);
        intent.putExtra("packet", data);
        Metrics.event("subscribe_start", data.getId());
        launcher.launch(intent);
    }

    /**
     * Runs after the payment pages returned success: reloads the user's subscriptions and reports
     * whether all packets of data are now among them.
     */
    public void subscribeStart(String page, PayProduct data, ActivityResultLauncher<Intent> launcher, SubscribeResult result) {
        GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
            @Override
            public void onLoad() {
                // Read only after the payment task has loaded, so the check uses the subscriptions
                // Billing holds at that point.
                boolean ok = subscribed(data);
                Metrics.back(page);
                if (ok) GlobalVar.GlobalVars().action("payment_success", data.getId(), data);
                if (result != null) result.onResult(ok);
            }

            @Override
            public void onInfo(String message) {
            }

            @Override
            public void onError(int code, Message message) {
                Metrics.back(page);
                if (result != null) result.onResult(false);
            }
        });
    }

    protected static boolean subscribed(PayProduct data) {
        List<Long> wanted = new ArrayList<>();
        if (data instanceof QuickPackets && ((QuickPackets) data).packets != null) {
            // For a bundle each packet it holds must be subscribed. A bundle whose packets are
            // null falls to the else branch and is checked by its own id.
            for (Packet p : ((QuickPackets) data).packets) wanted.add(p.getId());
        } else if (data != null)
            wanted.add(data.getId());
        Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
        // Null data, or no subscription list, gives false.
        if (wanted.isEmpty() || subscriptions == null) return false;
        for (long id : wanted) {
            boolean found = false;
            for (Subscription s : subscriptions)
                if (s != null && s.packet != null && s.packet.getId() == id && !s.isPaused) found = true;
            if (!found) return false;
        }
        return true;
    }
}
