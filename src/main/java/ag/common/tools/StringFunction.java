package ag.common.tools;

/**
 * String helpers.
 */
public class StringFunction {
    /** Null-safe comparison: null sorts before any string, "" before any non-empty one. */
    public static int stringCompare(String a, String b) {
        if (a == null) return b == null ? 0 : -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }
}
