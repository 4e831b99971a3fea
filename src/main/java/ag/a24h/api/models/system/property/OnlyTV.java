package ag.a24h.api.models.system.property;

import ag.common.tools.GlobalVar;

/** "TV only" mode (pref onlyTV, also kept in the device settings as tv_only): the app is just the player. */
public class OnlyTV {
    public static boolean isActive() {
        return GlobalVar.GlobalVars().getPrefBoolean("onlyTV", false);
    }
}
