package ag.a24h._leanback.playback.players.models;

/** Text of a playback failure for the user: the player's message and the media host it came from. */
public class PlaybackErrorMessage {
    private final String message;
    private final String host;

    public PlaybackErrorMessage(String message, String host) {
        this.message = message == null ? "" : message;
        this.host = host == null ? "" : host;
    }

    public String getValue() {
        return host.isEmpty() ? message : message + " (" + host + ")";
    }
}
