package ag.a24h._leanback.playback.players;

/**
 * Stand-in: the real PlayerVitrine needs the vitrina TV player SDK, not available here. It hands every stream on to the
 * PlayerExo (media3) path, so PlayerSelector can still pick it.
 */
public class PlayerVitrine extends PlayerExo {
}
