package ag.a24h._leanback.playback.players.exo;

/** Format of the video now playing (for the debug overlay and metrics). */
public class PlayStatus {
    public static int height;
    public static int width;
    public static int bitrate;
}
