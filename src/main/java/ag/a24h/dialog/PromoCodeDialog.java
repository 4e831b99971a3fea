/*
 * Sends a promo code to the server and shows the answer in a full-screen pay-simple dialog. The
 * static activate call is shared with the settings promo pages: it posts the code, turns the reply
 * into a Result and hands it to a Result.Loader. In the dialog, sendPromoCode reads the input and
 * blocks a second send while one is pending. It then writes the server message, or a default text,
 * into the description, and after a success reloads the payment data before closing.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.EventsActivity;
import ag.common.data.DataObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.DataLoader;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Enters a promo code and sends it to the server (POST users/self/promocodes); whatever the code
 * gives is decided there, and the user data is reloaded after a success.
 */
public class PromoCodeDialog extends PaySimpleDialog {

    /**
     * Parsed reply of the promo code call; the shown code reads only its message.
     */
    public static class Result extends DataObject {
        @SerializedName("message")
        public String message;

        public interface Loader extends ResponseObject.LoaderResult {
            void onLoad(Result result);
        }
    }

    /** POST users/self/promocodes {code}. */
    public static void activate(String code, Result.Loader loader) {
        HashMap<String, String> body = new HashMap<>();
        body.put("code", code);
        DataSource.post(new String[]{"users", "self", "promocodes"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String data) {
                Result result;
                try {
                    result = new Gson().fromJson(data, Result.class);
                } catch (RuntimeException e) {
                    // A reply that is not valid JSON ends here with result null, and an empty
                    // reply also gives null from Gson.
                    result = null;
                }
                // The loader always gets a Result, never null, so callers can read result.message
                // directly; after a parse failure that message is null.
                if (loader != null) loader.onLoad(result == null ? new Result() : result);
            }

            @Override
            public void onError(int code, Message message) {
                if (loader != null) loader.onError(code, message);
            }
        }, body);
    }

    /**
     * Last code typed or given through setValue, never null, so it can be set before onCreate
     * creates the input.
     */
    protected String value = "";
    protected boolean success = false;
    /**
     * True while a request is out; set before activate and cleared in both loader callbacks.
     */
    protected boolean sending = false;
    protected EditText input;
    protected TextView description;

    public PromoCodeDialog(EventsActivity activity) {
        super(activity);
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
        // Before onCreate the input does not exist yet; onCreate copies value into it later.
        if (input != null) input.setText(this.value);
    }

    public boolean isSuccess() {
        return success;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPaySimpleContent();
        ((TextView) findViewById(R.id.pay_title)).setText(R.string.settings_main_promocode);
        description = findViewById(R.id.pay_description);
        input = findViewById(R.id.pay_value);
        input.setVisibility(View.VISIBLE);
        input.setText(value);
        okButton(R.string.promocode_send, v -> sendPromoCode());
        closeButton(R.string.bt_close);
        input.requestFocus();
        Metrics.pageIndex("promo_code");
    }

    public void sendPromoCode() {
        // The typed text wins over value; before onCreate the stored value is sent as it is.
        if (input != null) value = input.getText().toString().trim();
        // An empty code or a pending request sends nothing and changes no text.
        if (value.isEmpty() || sending) return;
        sending = true;
        Metrics.event("promo_code_send");
        activate(value, new Result.Loader() {
            @Override
            public void onLoad(Result result) {
                sending = false;
                success = true;
                Metrics.event("promo_code_ok");
                if (description != null)
                    description.setText(result.message != null ? result.message : getContext().getString(R.string.promocode_ok));
                // The dialog stays open with the success message until the payment reload ends,
                // then closes on either outcome. isShowing keeps it from dismissing after the user
                // has already closed it.
                GlobalDataLoader.getInstance().start(DataLoader.TaskType.payment, new DataLoader.Loader() {
                    @Override
                    public void onLoad() {
                        if (isShowing()) dismiss();
                    }

                    @Override
                    public void onInfo(String message) {
                    }

                    @Override
                    public void onError(int code, Message message) {
                        if (isShowing()) dismiss();
                    }
                });
            }

            @Override
            public void onError(int code, Message message) {
                sending = false;
                // An error leaves success false, so isSuccess reports the failure and the user can
                // edit the code and send again.
                Metrics.event("promo_code_error");
                if (description != null)
                    description.setText(message != null && !message.getMessage().isEmpty() ? message.getMessage() : getContext().getString(R.string.promocode_fail));
            }
        });
    }
}
