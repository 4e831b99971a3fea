/*
 * Reuses the ok page and changes only its fallback text and closing result, so the caller gets
 * no_action instead of update_view.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.common.events.ActivityResult;

/**
 * Page 412: the promo code was refused.
 */
public class PromocodeFailFragment extends PromocodeOkFragment {

    @Override
    protected int defaultText() {
        return R.string.promocode_fail;
    }

    @Override
    protected int result() {
        return ActivityResult.no_action.index();
    }
}
