/*
 * Looks up a gift offer for one account type and shows it as a dialog. getInstance keeps one
 * GiftManager per type string in a static map, so its checked flag lasts as long as the process
 * does. exist reports whether check has run for that type yet. check sends the type as a query
 * parameter and passes the first element of the returned JSON array to the CheckResult. show then
 * presents that gift's title and description with an OK button and runs the continuation when the
 * dialog closes.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.models.JObject;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * Gifts offered before the profile screen ("guest" or "main" accounts): GET users/self/gifts ?type=.
 * Each type is asked once per session; a gift the server marks to show gets a dialog.
 */
public class GiftManager {
    /**
     * Keyed by the type string and only touched inside the synchronized getInstance, so two
     * threads asking for the same type get the same object.
     */
    private static final Map<String, GiftManager> instances = new HashMap<>();

    protected final String type;
    /**
     * Set at the start of check, before the answer arrives, so a request that fails or returns
     * nothing still counts as asked.
     */
    protected boolean checked = false;

    public static class Gift extends DataObject {
        @SerializedName("id")
        public String id;
        @SerializedName("name")
        public String name;
        @SerializedName("title")
        public String title;
        @SerializedName("description")
        public String description;
        /**
         * Defaults to true, so a gift whose JSON has no show field counts as one to show.
         */
        @SerializedName("show")
        public boolean show = true;

        public boolean isShow() {
            return show;
        }

        public String getName() {
            return name;
        }
    }

    public interface CheckResult {
        void result(Gift res, boolean hasGift, JObject obj, Gift task);
    }

    protected GiftManager(String type) {
        this.type = type;
    }

    public static synchronized GiftManager getInstance(String type) {
        GiftManager m = instances.get(type);
        if (m == null) {
            m = new GiftManager(type);
            instances.put(type, m);
        }
        return m;
    }

    /** True while this type has not been asked in this session. */
    public boolean exist() {
        return !checked;
    }

    public void check(CheckResult result) {
        checked = true;
        Map<String, String> params = new HashMap<>();
        params.put("type", type);
        DataSource.call(new String[]{"users", "self", "gifts"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Gift gift = null;
                try {
                    Gift[] gifts = new Gson().fromJson(data, Gift[].class);
                    if (gifts != null && gifts.length > 0) gift = gifts[0];
                } catch (JsonSyntaxException | IllegalStateException e) {
                    // no gift
                }
                // The same first gift fills the res, obj and task slots. hasGift is false for an
                // empty array, a null body or JSON that is not an array.
                result.result(gift, gift != null, gift, gift);
            }

            @Override
            public void onError(int code, Message message) {
                // An error reports no gift, so the caller goes on as it would for an empty list.
                result.result(null, false, null, null);
            }
        }, params);
    }

    /** Shows the gift; done runs when it is closed. */
    public static void show(Gift gift, Runnable done) {
        // A null gift skips the dialog and continues at once, so callers can pass check's result
        // straight in.
        if (gift == null) {
            done.run();
            return;
        }
        Metrics.pageIndex("gift");
        // Accept and cancel both run done, so the flow goes on however the dialog is closed.
        BaseDialog.alert(gift.title, gift.description, WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction() {
            @Override
            public void onAccept() {
                done.run();
            }

            @Override
            public void onCancel() {
                done.run();
            }
        }).show();
    }
}
