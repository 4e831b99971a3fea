package ag.a24h.api.models.system.property;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

/** What happens when an episode ends (pref auto_playback): 0 play the next, 1 ask, 2 stop. */
public class AutoPlayback extends DataObject {
    private final long id;

    AutoPlayback(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    public static AutoPlayback currentObject() {
        return new AutoPlayback(GlobalVar.GlobalVars().getPrefInt("auto_playback", 1));
    }
}
