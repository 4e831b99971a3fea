package ag.common.models;

import java.io.Serializable;

/**
 * Base of every object that travels on the app's event bus (GlobalVar.action, EventsActivity.callMain)
 * and in intents (serializable extra "obj").
 */
public abstract class JObject implements Serializable {
    public abstract long getId();
}
