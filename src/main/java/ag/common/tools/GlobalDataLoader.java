/*
 * Builds one shared loader whose initTasks registers ten Task objects with Add, each bound to a
 * string resource and its TaskType tags. A task's run either returns at once when its owner has
 * been cancelled, or clears its own cancel flag and calls load, which starts one backend request.
 * That request's callback ends in done or fail, and these pass the outcome to dataLoader only
 * while the task is not cancelled and dataLoader is set. Nine tasks use the model classes' own
 * loaders and just signal completion; the tenth fetches the purchases catalogue through
 * DataSource, parses it with Gson and stores it in Billing before reporting.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.api.v3.Purchase;
import ag.a24h.api.v3.UsersChannel;

/**
 * The app-start loader: channels, the user's channel rights, libraries, categories, row sets, the user, subscriptions, purchases and packets,
 * each task tagged with the TaskTypes that reload it (TaskType.none runs them all):
 * v3 = live TV data, v2 = catalogue, profile = what depends on the profile, language = localized data,
 * payment = what changes after a payment.
 */
public class GlobalDataLoader extends DataLoader {
    /**
     * Created on the first getInstance call and kept in this static field afterwards.
     */
    private static GlobalDataLoader instance;

    /**
     * Synchronized so two threads calling at once cannot both see null and build two loaders.
     */
    public static synchronized GlobalDataLoader getInstance() {
        if (instance == null) instance = new GlobalDataLoader();
        return instance;
    }

    /** A task whose result goes to the loader unless the task was cancelled meanwhile. */
    abstract static class Task extends DataTask {
        /**
         * message is a string resource id handed to DataTask; the TaskType arguments tag which
         * reload kinds include this task, for example channels carry v3, profile and language.
         */
        Task(int message, TaskType... types) {
            super(message);
            setTaskTypes(types);
        }

        @Override
        protected void run() {
            // A retry that fires after the loader was cancelled does nothing; a new start runs afresh.
            if (owner != null && owner.isCancel()) return;
            // Clears a cancel left from an earlier run; otherwise done and fail of this new
            // request would be dropped.
            isCancel = false;
            load();
        }

        abstract void load();

        /**
         * Called from a loader's onLoad; a result that arrives after this task was cancelled, or
         * while dataLoader is unset, is dropped.
         */
        void done() {
            if (!isCancel && dataLoader != null) dataLoader.onLoad();
        }

        /**
         * Same filter as done, passing the backend's code and message on unchanged.
         */
        void fail(int code, Message message) {
            if (!isCancel && dataLoader != null) dataLoader.onError(code, message);
        }
    }

    @Override
    protected void initTasks() {
        // Channels reload on v3, profile and language changes, but not after a payment.
        Add(new Task(R.string.foundation_loading_channels, TaskType.v3, TaskType.profile, TaskType.language) {
            @Override
            void load() {
                ChannelList.load(true, new ChannelList.Loader() {
                    @Override
                    public void onLoad(ChannelList[] list) { done(); }

                    @Override
                    public void onError(int code, Message message) { fail(code, message); }
                });
            }
        });
        // User channel rights are tagged payment as well, so a payment reload refreshes them; a
        // language change does not.
        Add(new Task(R.string.foundation_loading_user_channels, TaskType.v3, TaskType.profile, TaskType.payment) {
            @Override
            void load() {
                UsersChannel.load(true, new UsersChannel.Loader() {
                    @Override
                    public void onLoad(UsersChannel[] channels) { done(); }

                    @Override
                    public void onError(int code, Message message) { fail(code, message); }
                });
            }
        });
        // Libraries carry no profile tag, so a profile change leaves them as loaded.
        Add(new Task(R.string.foundation_loading_libraries, TaskType.v2, TaskType.language) {
            @Override
            void load() {
                Library.load(new Library.Loader() {
                    @Override
                    public void onLoad(Library[] libraries) { done(); }

                    @Override
                    public void onError(int code, Message message) { fail(code, message); }
                });
            }
        });
        Add(new Task(R.string.foundation_loading_categories, TaskType.v3, TaskType.profile, TaskType.language) {
            @Override
            void load() {
                CategoryList.load(new CategoryList.Loader() {
                    @Override
                    public void onLoad(CategoryList[] categories) { done(); }

                    @Override
                    public void onError(int code, Message message) { fail(code, message); }
                });
            }
        });
        Add(new Task(R.string.foundation_loading_rows, TaskType.v2, TaskType.profile, TaskType.language) {
            @Override
            void load() {
                RowSets.list(new RowSets.Loader() {
                    @Override
                    public void onLoad(RowSets[] rowSets) { done(); }

                    @Override
                    public void onError(int code, Message message) { fail(code, message); }
                });
            }
        });
        // The user object reloads only on profile and payment changes.
        Add(new Task(R.string.foundation_loading_user, TaskType.profile, TaskType.payment) {
            @Override
            void load() {
                Users.self(new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) { done(); }

                    @Override
                    public void onError(int code, Message message) { fail(code, message); }
                });
            }
        });
        Add(new Task(R.string.foundation_loading_subscriptions, TaskType.payment, TaskType.profile) {
            @Override
            void load() {
                Users.subscriptions(true, new Subscription.Loader() {
                    @Override
                    public void onLoad(Subscription[] subscriptions) { done(); }

                    @Override
                    public void onError(int code, Message message) { fail(code, message); }
                });
            }
        });
        // Tagged payment alone, so only TaskType.payment and TaskType.none reload it.
        Add(new Task(R.string.foundation_loading_purchases, TaskType.payment) {
            @Override
            void load() {
                Users.purchases(new Purchase.Loader() {
                    @Override
                    public void onLoad(Purchase[] purchases) { done(); }

                    @Override
                    public void onError(int code, Message message) { fail(code, message); }
                });
            }
        });
        // Uses the same progress string resource as the purchases task but loads the separate
        // catalogue, passing no parameter map to DataSource.call.
        Add(new Task(R.string.foundation_loading_purchases, TaskType.payment, TaskType.language) {
            @Override
            void load() {
                // the catalogue of purchases that Billing looks products up in (getPurchase/getPayProduct)
                DataSource.call(new String[]{"purchases"}, new ResponseObject.LoaderAll() {
                    @Override
                    public void onLoad(String body) {
                        try {
                            // Stored before done() so that Billing lookups already find the
                            // catalogue when the loader hears of this task; a null body makes Gson
                            // return null, which setPurchases receives as is.
                            Billing.getInstance().setPurchases(new Gson().fromJson(body, Purchase[].class));
                            done();
                        } catch (JsonSyntaxException e) {
                            // Malformed JSON becomes code -1 with the parser's message, so the
                            // loader sees it like any other failure and done is not called.
                            fail(-1, new Message(new Message.Error(e.getMessage())));
                        }
                    }

                    @Override
                    public void onError(int code, Message message) { fail(code, message); }
                }, null);
            }
        });
        Add(new Task(R.string.foundation_loading_packets, TaskType.payment, TaskType.language) {
            @Override
            void load() {
                // Packets reload on payment and language changes.
                Packet.packets(new Packet.Loader() {
                    @Override
                    public void onLoad(Packet[] packets) { done(); }

                    @Override
                    public void onError(int code, Message message) { fail(code, message); }
                });
            }
        });
    }
}
