package ag.a24h.Managers;

/**
 * Base of the static managers (deep links, network settings, time zone, updates).
 */
public abstract class Manager {
}
