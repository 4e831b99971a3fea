package ag.a24h._leanback.playback.players.ad;

/** Set while an ad is on screen (keys go to the ad overlay). */
public class AdState {
    public static boolean adShow = false;
}
