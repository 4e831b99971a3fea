package ag.a24h._leanback.playback.players;

/**
 * Stand-in: the real PlayerCast needs the Google Cast sender SDK (play-services-cast), not available here. It hands every stream on to the
 * PlayerExo (media3) path, so PlayerSelector can still pick it.
 */
public class PlayerCast extends PlayerExo {
}
