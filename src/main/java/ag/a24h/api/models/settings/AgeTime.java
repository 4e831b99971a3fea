package ag.a24h.api.models.settings;

/** After a right parental code the age checks stay open for a while (minutes). */
public class AgeTime {
    private static final int DEFAULT_MINUTES = 5;
    private static long accessUntil = 0;

    public static void setAccessTime() {
        setAccessTime(DEFAULT_MINUTES);
    }

    public static void setAccessTime(int minutes) {
        accessUntil = System.currentTimeMillis() + minutes * 60000L;
    }

    public static boolean isAccess() {
        return System.currentTimeMillis() < accessUntil;
    }

    public static void clear() {
        accessUntil = 0;
    }
}
