package ag.common.wrapper;

/**
 * One-time toast setup of the process. The toasts (Toasty) use their default look, so there is
 * nothing to configure beyond marking it done.
 */
public class ToastyWrapper {
    private static boolean init = false;

    public static void init() {
        init = true;
    }

    public static boolean isInit() {
        return init;
    }
}
