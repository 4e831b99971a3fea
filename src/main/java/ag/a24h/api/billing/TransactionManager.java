/*
 * Runs one process-wide poller, reached through getInstance, on a Handler bound to the main
 * looper. setOfferId names the offer to watch, and addTransaction registers a created payment and
 * starts the loop. Each round polls every pending transaction, then the offer unless it is done,
 * and reschedules itself while any transaction remains. A finished offer clears all transactions,
 * which ends the loop. The fields are guarded by the instance lock, since the poll runnable and
 * the network callbacks both change them.
 */
package ag.a24h.api.billing;

import ag.a24h.api.Message;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Follows the payments of the current offer. Every added transaction is polled
 * (GET billing/transactions/{id}) and broadcast as "transaction_info"; while a payment is pending
 * the offer itself is polled (GET billing/offers/{id}/status) and broadcast as "offer_info".
 * Polling of an item stops on "complete" or "error", or after MAX_POLLS rounds.
 */
public class TransactionManager {
    private static final String TAG = "TransactionManager";
    /**
     * 2 s between rounds; with MAX_POLLS at 300, one loop gives up after about 300 × 2 s = 10
     * minutes.
     */
    private static final long INTERVAL = 2000;
    private static final int MAX_POLLS = 300;

    private static TransactionManager instance;

    /**
     * Poll rounds are posted to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending transactions keyed by string id, in insertion order; adding the same id again
     * replaces the entry.
     */
    private final LinkedHashMap<String, PurchaseOffer.Transaction> transactions = new LinkedHashMap<>();
    private long offerId = 0;
    /**
     * Set once the offer reaches a final status; it stops offer polling until setOfferId or reset.
     */
    private boolean offerDone = false;
    /**
     * Rounds run since the last addTransaction; the loop stops once the count passes MAX_POLLS.
     */
    private int polls = 0;
    /**
     * True while a round is posted, so schedule never queues two rounds at once.
     */
    private boolean scheduled = false;

    public static TransactionManager getInstance() {
        if (instance == null) instance = new TransactionManager();
        return instance;
    }

    /**
     * Drops all tracked state and any posted round, so nothing from a previous offer is polled
     * again.
     */
    public synchronized void reset() {
        transactions.clear();
        offerId = 0;
        offerDone = false;
        polls = 0;
        handler.removeCallbacks(poll);
        scheduled = false;
    }

    /**
     * Leaves the transactions and the loop as they are; a new id makes pollOffer ignore late
     * answers for the old one.
     */
    public synchronized void setOfferId(long id) {
        offerId = id;
        offerDone = false;
    }

    /**
     * Ignores null transactions and those without an id. Resets the round count, so each new
     * payment gets a full MAX_POLLS rounds; schedule does nothing when a round is already posted.
     */
    public synchronized void addTransaction(PurchaseOffer.Transaction transaction) {
        if (transaction == null || transaction.getStringId() == null) return;
        transactions.put(transaction.getStringId(), transaction);
        polls = 0;
        schedule(INTERVAL);
    }

    /** Checks the offer once at once, e.g. when the app returns from an outside payment screen. */
    public synchronized void checkOfferStatus() {
        // Acts only when there is something to check: a known, unfinished offer with at least one
        // pending transaction.
        if (offerId != 0 && !offerDone && !transactions.isEmpty()) {
            // Cancels the delayed round and clears the flag, so schedule(0) can post an immediate
            // round instead of waiting out the interval.
            handler.removeCallbacks(poll);
            scheduled = false;
            schedule(0);
        }
    }

    /**
     * Callers must hold the lock; every caller here is synchronized or runs inside a synchronized
     * block.
     */
    private void schedule(long delay) {
        if (scheduled) return;
        scheduled = true;
        handler.postDelayed(poll, delay);
    }

    /**
     * The final statuses; anything else, including null, keeps polling.
     */
    private static boolean finished(String status) {
        return "complete".equals(status) || "error".equals(status);
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            ArrayList<String> ids;
            long offer;
            synchronized (TransactionManager.this) {
                // Cleared first so this same round can reschedule itself at the end.
                scheduled = false;
                // The pre-increment counts this round: with MAX_POLLS at 300, round 301 returns
                // without polling or rescheduling, so the loop stays stopped until addTransaction
                // resets polls.
                if (transactions.isEmpty() || ++polls > MAX_POLLS) return;
                // Ids and the offer are copied under the lock and the requests are sent outside
                // it, so callbacks that remove entries do not change the set being iterated.
                ids = new ArrayList<>(transactions.keySet());
                // 0 means skip the offer, either because it finished or because none was set.
                offer = offerDone ? 0 : offerId;
            }
            for (String id : ids) pollTransaction(id);
            if (offer != 0) pollOffer(offer);
            synchronized (TransactionManager.this) {
                // Reschedules while any transaction is pending; removals by answers, by a finished
                // offer or by reset end the loop.
                if (!transactions.isEmpty()) schedule(INTERVAL);
            }
        }
    };

    private void pollTransaction(String id) {
        DataSource.call(new String[]{"billing", "transactions", id}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                PurchaseOffer.TransactionInfo info;
                try {
                    info = new Gson().fromJson(data, PurchaseOffer.TransactionInfo.class);
                } catch (RuntimeException e) {
                    return;
                }
                if (info == null) return;
                // Takes the id from the request when the answer lacks one, so the broadcast
                // carries the polled transaction's id.
                if (info.getStringId() == null) info.setId(id);
                synchronized (TransactionManager.this) {
                    // An answer for a transaction already removed (finished, cleared by the offer,
                    // or dropped by reset) is neither applied nor broadcast.
                    if (!transactions.containsKey(id)) return;
                    // A final status removes the entry so later rounds stop polling it; this last
                    // info is still broadcast below.
                    if (finished(info.status)) transactions.remove(id);
                }
                Log.i(TAG, "transaction " + id + ": " + info.status);
                GlobalVar.GlobalVars().action("transaction_info", info.getId(), info);
            }

            @Override
            public void onError(int code, Message message) {
                // Errors are only logged; the transaction stays and is polled again in the next
                // round.
                Log.i(TAG, "transaction " + id + " error: " + code);
            }
        }, null);
    }

    private void pollOffer(long id) {
        DataSource.call(new String[]{"billing", "offers", String.valueOf(id), "status"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                PurchaseOffer.OfferStatus status;
                try {
                    status = new Gson().fromJson(data, PurchaseOffer.OfferStatus.class);
                } catch (RuntimeException e) {
                    return;
                }
                if (status == null) return;
                if (status.id == 0) status.id = id;
                synchronized (TransactionManager.this) {
                    // Drops answers for an offer that is no longer followed or is already
                    // finished, so a late answer cannot replace the stored status.
                    if (offerId != id || offerDone) return;
                    if (finished(status.status)) {
                        // A final offer status ends all polling: clearing the transactions stops
                        // the loop at its next check.
                        offerDone = true;
                        transactions.clear();
                    }
                }
                // Stored for PurchaseOffer.getLastOfferStatus before listeners get "offer_info".
                PurchaseOffer.setLastOfferStatus(status);
                GlobalVar.GlobalVars().action("offer_info", status.getId(), status);
            }

            @Override
            public void onError(int code, Message message) {
                // Only logged; the offer is asked again in the next round while transactions
                // remain.
                Log.i(TAG, "offer " + id + " error: " + code);
            }
        }, null);
    }
}
