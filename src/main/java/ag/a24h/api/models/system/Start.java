package ag.a24h.api.models.system;

import ag.a24h.api.models.system.property.StartType;

/**
 * Result of a playback start check.
 */
public interface Start {
    void result(StartType type);
}
