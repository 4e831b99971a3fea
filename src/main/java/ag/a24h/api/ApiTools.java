package ag.a24h.api;

/**
 * Path helpers of the API client.
 */
public class ApiTools {
    /** Puts the location (a path prefix such as "region/5") before the segments; no location leaves them as they are. */
    public static String[] getLocation(String location, String[] path) {
        if (location == null || location.isEmpty()) return path;
        String[] pre = location.replaceAll("^/+|/+$", "").split("/+");
        String[] out = new String[pre.length + path.length];
        System.arraycopy(pre, 0, out, 0, pre.length);
        System.arraycopy(path, 0, out, pre.length, path.length);
        return out;
    }
}
