package ag.a24h.api.models.settings;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

/** Playback speed in percent (pref play_speed, 100 = normal); the player uses id / 100 on mobile. */
public class SpeedType extends DataObject {
    private final long id;

    SpeedType(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    public static SpeedType current() {
        return new SpeedType(GlobalVar.GlobalVars().getPrefInt("play_speed", 100));
    }
}
