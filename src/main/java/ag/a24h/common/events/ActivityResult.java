package ag.a24h.common.events;

/**
 * Result codes the app's activities hand back to each other (setResult / onActivityResult).
 * Codes stay clear of RESULT_OK (-1) and RESULT_CANCELED (0); an unknown code maps to none.
 */
public enum ActivityResult {
    none(0),
    start_app(100), start_app_device(101), restart_app(102), login_next(103), exit_app(104),
    update_language(105), hide_dialog(106), start_payment(107), payment_success(108),
    payment_restart(109), error_web_form(110), no_action(111), update_view(112),
    ad_return(113), ad_return_empty(114), ad_return_skip(115);

    private final int index;

    ActivityResult(int index) {
        this.index = index;
    }

    public int index() {
        return index;
    }

    public static ActivityResult getValue(int index) {
        for (ActivityResult r : values())
            if (r.index == index) return r;
        return none;
    }
}
