package ag.a24h.tools;

import ag.common.wrapper.PropertyWrapper;

/**
 * Shared formats of the app.
 */
public class Constants {
    /** A money amount in the user's currency and format (e.g. "12.50 €"). */
    public static String amount(float amount) {
        return PropertyWrapper.amount(amount);
    }
}
