/*
 * Shows the message extra from the promo request, or a default text when it is missing or empty,
 * and closes with a result code. defaultText and result are the two hooks the fail page overrides.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.common.events.ActivityResult;

import android.content.Intent;

/**
 * Page 411: the promo code was taken; closing refreshes the data of the caller.
 */
public class PromocodeOkFragment extends SettingsMainFragment {

    protected int defaultText() {
        return R.string.promocode_ok;
    }

    protected int result() {
        // update_view asks the caller to refresh its data.
        return ActivityResult.update_view.index();
    }

    @Override
    protected void build() {
        title.setText(R.string.settings_main_promocode);
        Intent intent = getActivity() == null ? null : getActivity().getIntent();
        String message = intent == null ? null : intent.getStringExtra("message");
        setText(message == null || message.isEmpty() ? getString(defaultText()) : message);
        addButton(getString(R.string.bt_close), () -> finish(result(), null));
    }
}
