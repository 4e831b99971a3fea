package ag.a24h._leanback.settings.tools;

import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.PromoCodeDialog;
import ag.common.tools.WinTools;

/**
 * Settings tasks started from outside the settings screen (deep links).
 */
public class SettingsTaskManager {

    /** Opens the promo code entry on the current activity; null without one. */
    public static PromoCodeDialog enterPromoCode() {
        EventsHandler handler = WinTools.getActivity();
        if (!(handler instanceof EventsActivity)) return null;
        PromoCodeDialog dialog = new PromoCodeDialog((EventsActivity) handler);
        dialog.show();
        return dialog;
    }
}
