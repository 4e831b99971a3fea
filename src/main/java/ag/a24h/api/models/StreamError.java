package ag.a24h.api.models;

/** Last playback-refusal text from the server (403 suspended/permission), read by whoever handles StartType.error. */
public class StreamError {
    private static String lastErrorMessage;

    public static void setLastErrorMessage(String message) {
        lastErrorMessage = message;
    }

    public static String getLastErrorMessage() {
        return lastErrorMessage;
    }
}
