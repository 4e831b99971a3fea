package ag.a24h._leanback.tools;

/** Marks screen data as changed (e.g. a favourite added or removed) so lists reload it on return. */
public class UpdateManager {
    private static boolean needUpdate = false;

    public static void setNeedUpdate(boolean state) {
        needUpdate = state;
    }

    public static boolean isNeedUpdate() {
        return needUpdate;
    }

    /** Reads and clears the mark. */
    public static boolean take() {
        boolean was = needUpdate;
        needUpdate = false;
        return was;
    }
}
