package ag.advertising.unique;

/**
 * Applies the per-network user id rules to an ad URL before it is requested.
 */
public class UniqueManager {
    public static String updateUrl(String url) {
        if (url == null) return null;
        return AdFoxUnique.updateUrl(url);
    }
}
