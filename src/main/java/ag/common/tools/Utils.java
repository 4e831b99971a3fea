package ag.common.tools;

import ag.advertising.unique.AdFoxUnique;

/**
 * Small shared helpers.
 */
public class Utils {
    /** Lowercase hex MD5 of the string, "" on failure (the same digest the ad code uses). */
    public static String md5(String s) {
        if (s == null) return "";
        return AdFoxUnique.md5(s);
    }
}
