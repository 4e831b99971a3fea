package ag.a24h.api.models.settings;

import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

/** Playback speed in percent (pref play_speed, 100 = normal); the player uses id / 100 on mobile. */
public class SpeedType extends DataObject {
    private static final long[] values = {50, 75, 100, 125, 150, 200};
    private final long id;

    SpeedType(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return id;
    }

    public static long[] values() {
        return values;
    }

    public static SpeedType current() {
        return new SpeedType(GlobalVar.GlobalVars().getPrefInt("play_speed", 100));
    }

    public static void setCurrent(long id) {
        GlobalVar.GlobalVars().setPrefInt("play_speed", (int) id);
    }
}
