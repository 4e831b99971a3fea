package ag.common.wrapper;

import ag.common.tools.GlobalVar;

/**
 * A provider / remote address fixed for this install (prefs "fix_provider", "fix_remote"), sent
 * with users/self/network; empty = the server decides.
 */
public class FixProviderWrapper {
    public static String getFixProvider() {
        return value("fix_provider");
    }

    public static String getFixRemote() {
        return value("fix_remote");
    }

    private static String value(String key) {
        String v = GlobalVar.GlobalVars().getPrefStr(key);
        return v == null ? "" : v;
    }
}
