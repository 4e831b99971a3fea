package ag.a24h.api.models.interfaces;

import ag.a24h.settings2.models.SettingsTypeMenu;

/**
 * A settings menu row with a title line and a value line.
 */
public class SettingsMenu extends SettingsTypeMenu {
    public SettingsMenu(int id, String key, int titleId, String description, MenuType type, String value) {
        super(id, key, titleId, description, type, value);
    }
}
