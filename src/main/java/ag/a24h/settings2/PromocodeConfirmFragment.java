/*
 * Shows the promo code from the activity's code extra and offers to send it with the inherited
 * send, or to close with no_action.
 */
package ag.a24h.settings2;

import ag.a24h.R;

import android.content.Intent;

/**
 * Page 401: confirms sending the promo code given in the "code" extra.
 */
public class PromocodeConfirmFragment extends PromocodeFragment {

    @Override
    protected void build() {
        Intent intent = getActivity() == null ? null : getActivity().getIntent();
        // A missing extra gives null; send then returns without a request.
        String code = intent == null ? null : intent.getStringExtra("code");
        title.setText(R.string.settings_main_promocode);
        setText(code);
        addButton(getString(R.string.promocode_send), () -> send(code));
        addButton(getString(R.string.dialog_cancel), () -> finish(ag.a24h.common.events.ActivityResult.no_action.index(), null));
    }
}
