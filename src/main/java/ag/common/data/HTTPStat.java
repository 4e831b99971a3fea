package ag.common.data;

import java.util.Locale;

/**
 * Request timing counters of the API and metrics transports (shown in the player's debug info).
 */
public class HTTPStat {
    private static long count, total, max, errors, errorTotal;

    public static synchronized void add(long ms) {
        count++;
        total += ms;
        if (ms > max) max = ms;
    }

    public static synchronized void addError(long ms) {
        errors++;
        errorTotal += ms;
    }

    public static synchronized String show() {
        return String.format(Locale.US, "http: %d avg: %d ms max: %d ms errors: %d avg: %d ms",
                count, count == 0 ? 0 : total / count, max, errors, errors == 0 ? 0 : errorTotal / errors);
    }
}
