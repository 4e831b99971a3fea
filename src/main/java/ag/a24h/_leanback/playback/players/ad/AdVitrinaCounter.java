package ag.a24h._leanback.playback.players.ad;

/** Ads shown by a vitrina stream since the last stream request. */
public class AdVitrinaCounter {
    private static int count = 0;

    public static void reset() {
        count = 0;
    }
}
