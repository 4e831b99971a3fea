package ag.common.data;

import ag.a24h.api.FailOver;
import ag.a24h.api.Message;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Watches the backend while an activity runs (R.bool.use_fail_over): a probe that gets no answer (status 0)
 * or a 5xx twice in a row turns fail-over mode on; any answer turns it off again.
 */
public class FailOverChecker {
    static final long PERIOD = 30 * 1000;
    private static int failures;
    private static long lastTest;

    /** Probes the backend (at most once per period), then runs next after the period. */
    public static void testState(Runnable next, Activity activity) {
        long now = System.currentTimeMillis();
        if (now - lastTest >= PERIOD && activity != null && !activity.isFinishing()) {
            lastTest = now;
            DataSource.call(new String[]{"users", "self", "network"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    failures = 0;
                    FailOver.setFailOver(false);
                }

                @Override
                public void onError(int code, Message message) {
                    if (code == 0 || code >= 500) {
                        if (++failures >= 2) FailOver.setFailOver(true);
                    } else {
                        failures = 0;
                        FailOver.setFailOver(false);
                    }
                }
            }, null, false);
        }
        if (next != null) new Handler(Looper.getMainLooper()).postDelayed(next, PERIOD);
    }

    /** Leaves fail-over mode (a fresh start). */
    public static void restore() {
        failures = 0;
        lastTest = 0;
        FailOver.setFailOver(false);
    }
}
