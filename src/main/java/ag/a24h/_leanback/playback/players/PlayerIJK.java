package ag.a24h._leanback.playback.players;

/**
 * Stand-in: the real PlayerIJK needs the IJK media player library (ijkplayer), not available here. It hands every stream on to the
 * PlayerExo (media3) path, so PlayerSelector can still pick it.
 */
public class PlayerIJK extends PlayerExo {
}
