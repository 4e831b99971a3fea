package ag.a24h._leanback.playback.players.exo;

/**
 * Whether playback goes to a cast device (then streams are asked for as hls and PlayerCast plays).
 * No cast session can be opened here (the Cast SDK is not available), so it stays false.
 */
public class CastPlayerState {
    private static boolean enable = false;

    public static boolean getEnable() {
        return enable;
    }
}
