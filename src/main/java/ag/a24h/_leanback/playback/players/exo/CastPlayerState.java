package ag.a24h._leanback.playback.players.exo;

/** Whether playback goes to a cast device (then streams are asked for as hls and PlayerCast plays). */
public class CastPlayerState {
    private static boolean enable = false;

    public static boolean getEnable() {
        return enable;
    }

    public static void setEnable(boolean value) {
        enable = value;
    }
}
