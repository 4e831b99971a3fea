/*
 * Builds the promo code entry page and sends the code through PromoCodeDialog.activate. A server
 * success opens page 411 and an error opens page 412, each with the message extra that those pages
 * display.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.dialog.PromoCodeDialog;

import android.content.Intent;

/**
 * Page 4: enter a promo code and send it; the answer opens the ok (411) or fail (412) page.
 */
public class PromocodeFragment extends SettingsMainFragment {

    /**
     * Set during a request so that repeated clicks send one code; cleared in both callbacks.
     */
    protected boolean sending = false;

    @Override
    protected void build() {
        title.setText(R.string.settings_main_promocode);
        showInput(getString(R.string.settings_main_promocode));
        addButton(getString(R.string.promocode_send), () -> send(input.getText().toString().trim()));
    }

    protected void send(String code) {
        if (code == null || sending) return;
        sending = true;
        PromoCodeDialog.activate(code, new PromoCodeDialog.Result.Loader() {
            @Override
            public void onLoad(PromoCodeDialog.Result result) {
                sending = false;
                Intent extras = new Intent();
                // May be null when the reply had no message; page 411 then shows its default text.
                extras.putExtra("message", result.message);
                openPage(411, extras);
            }

            @Override
            public void onError(int code, Message message) {
                sending = false;
                Intent extras = new Intent();
                extras.putExtra("message", message == null ? null : message.getMessage());
                openPage(412, extras);
            }
        });
    }
}
